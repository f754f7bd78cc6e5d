/*
 * Holds the state and server operations of the basic delivery note module. It fetches the list of
 * delivery notes and a config template from the server, parses them into DeliveryNoteBasic objects
 * and persists both through SharedPreferences-backed storages that the constructor loads. UI code
 * fills pageViews, gridViewObjectRectPhotos, abortReason and customResponse, then
 * sendDeliveryNoteBasic uploads the selected note and, once the server accepts it, removes it from
 * the stored list. Order updates are matched against each stored note's order name and start
 * events, which can select a note, close all tracked activities and relaunch LoginActivity. Abort
 * reasons come from the tour management path and are cached as raw JSON for offline use.
 */
package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.forms.StartEventList;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.deliverynotebasic.DeliveryNoteBasicListActivity;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRectPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewPhotoObject;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities and fragments share this instance's public fields as the working state for the note
 * being edited and sent.
 */
public class DeliveryNoteBasicConfiguration extends ConfigurationPart {
    public static final String APP_NAME = "deliverynote_basic";
    public static final String APP_PATH_NETWORK = "deliverynote-basic";
    private static final String TAG = "DelBasicConf";


    /**
     * Server operation identifiers. getValue returns the hyphenated string passed to the network
     * API, not the constant name, so renaming a constant leaves the request unchanged but editing
     * the string changes it.
     */
    public enum Operations{
        GET_DELIVERY_NOTES_BASIC("get-delivery-notes-basic"),
        SEND_DELIVERY_NOTE_BASIC("send-delivery-notes-basic"),
        GET_DELIVERY_NOTES_BASIC_CONFIG("get-delivery-notes-basic-config");


        private final String name;

        private Operations(String s){ name = s; }

        public String getValue() { return name; }
    }

    /**
     * Default SharedPreferences of the context given to the constructor. Both storages, the abort
     * reason cache and the per-user dialog flags are kept here.
     */
    private final SharedPreferences sharedPreferences;

    public boolean isTabletSize;
    public int screenHeight;
    public int screenWidth;

    /**
     * Page bitmaps by page position. buildImagesArray encodes them in list order and
     * setImageByPosition replaces entries in place, so positions must stay aligned with the pages
     * shown.
     */
    public List<Bitmap> pageViews = new ArrayList<>();

    /**
     * Set in the constructor and not null afterwards, because each load falls back to a new, saved
     * instance.
     */
    public DeliveryNoteBasicStorage deliveryNoteBasicStorage;
    public DeliveryNoteBasicConfigStorage deliveryNoteBasicConfigStorage;
    /**
     * Note currently being edited or sent. While it is null, sending builds no operation,
     * buildImagesArray returns an empty string and setImageByPosition does nothing. It is set by
     * handleStartEvent, by createSelectedDeliveryNoteEmpty or by any caller, since the field is
     * public.
     */
    public DeliveryNoteBasic selectedDeliveryNoteBasic;

    public Activity mainActivity;
    private Context mContext;


    //OrderManagement
    public String orderNr;
    /**
     * Order type recorded from the order that selected a note; 0 acts as a wildcard in
     * checkOrderType.
     */
    public int orderType;
    /**
     * The caller's intent, stored with the extra from_delivery_note_basic once an order update has
     * selected a note.
     */
    public Intent orderManagementIntent = null;
    public boolean fromOrderManagement;

    //Mode
    public boolean isSignMode;
    /**
     * Editing mode flags, the signature bitmap and the last touch coordinates, shared with the
     * page editing UI.
     */
    public boolean isTextMode;
    public boolean isCheckMode;
    public boolean isDrawMode;
    public Bitmap signature;
    public int touchX;
    public int touchY;

    //Photo
    public boolean photoDrawn;
    /**
     * Photo edit flags and the grid photo currently selected.
     */
    public boolean photoDeleted;
    public GridViewPhotoObject selectedPhotoObject;

    //PageFragments
    private PageFragment currentPageFragment;
    /**
     * Fragments in the order they were added; an entry's index in this list is the position used
     * by getCurrentPageFragmentByPosition.
     */
    private List<PageFragment> currentPageFragments = new ArrayList<>();

    //FB
    public String[] abortReasons;
    /**
     * abortReasons is filled from the "delivery_note_reasons" array, either online or from the
     * cached JSON. abortReason and customResponse start empty and are sent as fb_reason and
     * custom_response.
     */
    public String abortReason = "";
    public String customResponse = "";
    private String abortReasonResultString;

    //TimedOps
    private int operationWaitingTime = 5*60;

    //Photo Image
    public List<GridViewObjectRectPhoto> gridViewObjectRectPhotos = new ArrayList<>();


    /**
     * SharedPreferences is fetched first because loadStorages reads from it. Both storages are
     * loaded, or created if absent, before the context is stored.
     */
    public DeliveryNoteBasicConfiguration(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        loadStorages();
        setContext(context);
    }

    /**
     * Targets this module's own path and app name through the new-server-URL variant of the
     * network API. The second argument is false for every operation built here.
     */
    private NetworkOperation networkExecuteOpNewServerUrl(Operations op, String[] params, boolean showWheel, NetworkOperation.OperationResultListener resultListener, boolean isUpload) {
        return Configuration.getInstance().networkApi.generateNetworkOperationNewServerUrl(op.getValue(), false, params, showWheel, isUpload, APP_PATH_NETWORK, APP_NAME, resultListener);
    }

    /**
     * Uses an operation defined in DeliveryNoteConfiguration and routes it to the tour management
     * path instead of this module's path.
     */
    private NetworkOperation networkExecuteOpAbortReasons(DeliveryNoteConfiguration.Operations op, String[] params, boolean showWheel, NetworkOperation.OperationResultListener resultListener, boolean isUpload) {
        return Configuration.getInstance().networkApi.generateNetworkOperation(op.getValue(), false, params, showWheel, isUpload, "tourmanagement-app", "tourmanagement_app", resultListener);
    }

    private void setContext(Context context) {
        this.mContext = context;
    }

    // ------------------------------------------ Base ConfigurationPart Methods ------------------------------------------ //
    @Override
    public void onCreateConfig(AppConfig appConfig) {
        // Nothing to do
    }

    @Override
    public void reset(Context context) {
        // Only the grid photo list is replaced. Stored notes, the selection and page bitmaps are
        // kept, while fullReset clears the persisted storages instead.
        gridViewObjectRectPhotos = new ArrayList<>();
    }

    /**
     * Clears the persisted notes and config but leaves the selection, abort reasons and page
     * bitmaps in memory.
     */
    @Override
    public void fullReset(Context context) {
        resetStorages();
    }

    @Override
    public void loadUserStorages() {
        // Nothing to do
    }

    @Override
    public void resetForAutoLogout(Context context) {
        // Nothing to do
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_delivery_note_basic_title);
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_delivery_note;
    }

    @Override
    public Class<?> getStartActivity() {
        return DeliveryNoteBasicListActivity.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
        // No settings screen and no tutorial pages: both methods return null, so callers must
        // handle a null result.
        return null;
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operations) {

        // Both timed operations are built with a null listener, so their results only update
        // storage. Each one receives operationWaitingTime (5*60 = 300) and is registered through
        // addOperationByName under its name.
        NetworkOperation op = buildGetDeliveryNotesBasicCall(null);
        addOperationByName(operations, new TimedNetworkOperation("GetDeliveryNotesBasic", operationWaitingTime, op));

        NetworkOperation opConfig = buildGetDeliveryNotesBasicConfigCall(null);
        addOperationByName(operations, new TimedNetworkOperation("GetDeliveryNotesBasicConfig", operationWaitingTime, opConfig));
    }

    // ------------------------------------------ Methods ------------------------------------------ //

    public void loadAbortReasons(NetworkOperation.OperationDoneListener doneListener){
        // Runs at once through the network API. doneListener may be null, and it receives true
        // only after the reasons were parsed and cached.
        Configuration.getInstance().networkApi.execute(loadAbortReasonsOperation(doneListener));
    }

    private NetworkOperation loadAbortReasonsOperation(NetworkOperation.OperationDoneListener doneListener){
        return buildAbortReasonsCall(doneListener);
    }

    private NetworkOperation buildAbortReasonsCall(final NetworkOperation.OperationDoneListener list)
    {
        return networkExecuteOpAbortReasons(DeliveryNoteConfiguration.Operations.GET_ABORT_REASONS, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result)
            {
                // Every listener call is null-checked because callers such as the timed operations
                // pass no listener.
                if (!success)
                {
                    if(list != null){list.operationExecuted(false);}
                    return;
                }
                try
                {
                    if (!Util.checkServerResult(result))
                    {
                        if(list != null){list.operationExecuted(false);}
                        return;
                    }

                    // A missing "delivery_note_reasons" array throws JSONException. The catch
                    // below turns that into a false result without touching the current reasons.
                    JSONArray jsonArray = result.getJSONArray("delivery_note_reasons");

                    abortReasons = Util.buildStringArray(jsonArray);
                    abortReasonResultString = result.toString();
                    // The whole response is cached, not just the array, so loadAbortReasonsOffline
                    // can parse it with the same key path.
                    saveAbortReasonsResult();
                    if(list != null){list.operationExecuted(true);}
                    return;
                }
                catch (Exception e)
                {
                    if(list != null){list.operationExecuted(false);}
                    return;
                }
            }
        }, false);
    }

    private void saveAbortReasonsResult(){
        sharedPreferences.edit().putString("abort_reasons_result", abortReasonResultString).apply();
    }

    public void loadAbortReasonsOffline(){
        abortReasonResultString = sharedPreferences.getString("abort_reasons_result", "");
        // When nothing is cached the method returns early and abortReasons keeps whatever it held.
        // A malformed cache is only logged.
        if(abortReasonResultString == null || abortReasonResultString.equals("")){return;}
        try {
            JSONObject result = new JSONObject(abortReasonResultString);
            JSONArray jsonArray = result.getJSONArray("delivery_note_reasons");
            abortReasons = Util.buildStringArray(jsonArray);
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Replaces the stored note list with the entries of the response's "data" array. Every entry
     * must carry images, events and each scalar field read below, or the whole update fails.
     * empty_pdf becomes a boolean by comparison with 1, so a value of 1 gives true and 0 or 2 give
     * false.
     */
    private void initializeDeliveryNoteBasicData(JSONObject result) {
        // Entries are parsed into a separate list first. If an entry fails to parse, the in-memory
        // list and the stored copy both keep their previous content.
        List<DeliveryNoteBasic> parsed = new ArrayList<>();
        try{
            JSONArray content = result.getJSONArray("data");

            for(int i = 0; i < content.length(); i++){
                DeliveryNoteBasic deliveryNoteBasic = new DeliveryNoteBasic();
                JSONObject object = (JSONObject) content.get(i);

                final JSONArray images = object.getJSONArray("images");
                final JSONArray events = object.getJSONArray("events");
                StartEventList startEvents = new StartEventList(events);

                // Server entries always get 0 and an empty string as the last two arguments.
                // createSelectedDeliveryNoteEmpty passes the mail in that last position instead.
                deliveryNoteBasic.initialize(object.getInt("id"), object.getString("extern_number"), object.getString("pdf_name"), images, object.getString("customer"), object.getString("order_name"), object.getString("group_name"), object.getInt("feedback_images_allowed"), object.getInt("photo_signature_allowed"), object.getInt("empty_pdf") == 1, startEvents, 0, "");
                parsed.add(deliveryNoteBasic);
            }
            // The list is cleared and refilled only after every entry parsed, and it is replaced
            // rather than merged: two stored notes and a response with three leave exactly those
            // three. The same list object is kept.
            deliveryNoteBasicStorage.deliveryNotesBasic.clear();
            deliveryNoteBasicStorage.deliveryNotesBasic.addAll(parsed);
            // Parse errors are logged here and rethrown, so the caller's listener receives false.
            saveDeliveryNoteBasicStorage();
        } catch (Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the single "data" object into a template note for the config storage. Failures are
     * only logged, not rethrown, so buildGetDeliveryNotesBasicConfigCall still reports true.
     */
    private void initializeDeliveryNoteBasicConfigData(JSONObject result) {
        try{
            DeliveryNoteBasic deliveryNoteBasic = new DeliveryNoteBasic();
            JSONObject content = result.getJSONObject("data");

            final JSONArray images = content.getJSONArray("images");
            final JSONArray events = content.getJSONArray("events");
            StartEventList startEvents = new StartEventList(events);

            deliveryNoteBasic.initialize(content.getInt("id"), content.getString("extern_number"), content.getString("pdf_name"), images, content.getString("customer"), content.getString("order_name"), content.getString("group_name"), content.getInt("feedback_images_allowed"), content.getInt("photo_signature_allowed"), content.getInt("empty_pdf") == 1, startEvents, 0, "");
            // Assigned only after initialize returns, so a failing getter leaves the old config
            // both in memory and in preferences.
            deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig = deliveryNoteBasic;

            saveDeliveryNoteBasicConfigStorage();

        } catch (Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    // ------------------------------------------ Get Operations ------------------------------------------ //

    public void getDeliveryNotesBasic(NetworkOperation.OperationDoneListener listener){
        // The listener gets false on network failure, a failed server check or a parse error. It
        // gets true once the new list is saved.
        Configuration.getInstance().networkApi.execute(getDeliveryNotesBasicOperation(listener));
    }

    private NetworkOperation getDeliveryNotesBasicOperation(NetworkOperation.OperationDoneListener listener){
        return buildGetDeliveryNotesBasicCall(listener);
    }

    private NetworkOperation buildGetDeliveryNotesBasicCall(final NetworkOperation.OperationDoneListener list)
    {
        return networkExecuteOpNewServerUrl(Operations.GET_DELIVERY_NOTES_BASIC, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result)
            {
                if (!success)
                {
                    if(list != null){list.operationExecuted(false);}
                    return;
                }
                try
                {
                    if (!Util.checkServerResult(result))
                    {
                        if(list != null){list.operationExecuted(false);}
                        return;
                    }
                    initializeDeliveryNoteBasicData(result);
                    if(list != null){list.operationExecuted(true);}
                    return;
                }
                catch (Exception e)
                {
                    if(list != null){list.operationExecuted(false);}
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    return;
                }
            }
        }, false);
    }

    public void getDeliveryNotesBasicConfig(NetworkOperation.OperationDoneListener listener){
        Configuration.getInstance().networkApi.execute(getDeliveryNotesBasicConfigOperation(listener));
    }

    private NetworkOperation getDeliveryNotesBasicConfigOperation(NetworkOperation.OperationDoneListener listener){
        return buildGetDeliveryNotesBasicConfigCall(listener);
    }

    private NetworkOperation buildGetDeliveryNotesBasicConfigCall(final NetworkOperation.OperationDoneListener list)
    {
        return networkExecuteOpNewServerUrl(Operations.GET_DELIVERY_NOTES_BASIC_CONFIG, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result)
            {
                if (!success)
                {
                    if(list != null){list.operationExecuted(false);}
                    return;
                }
                try
                {
                    if (!Util.checkServerResult(result))
                    {
                        if(list != null){list.operationExecuted(false);}
                        return;
                    }
                    initializeDeliveryNoteBasicConfigData(result);
                    if(list != null){list.operationExecuted(true);}
                    return;
                }
                catch (Exception e)
                {
                    if(list != null){list.operationExecuted(false);}
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    return;
                }
            }
        }, false);
    }

    // ------------------------------------------ Send Operations ------------------------------------------ //
    public void sendDeliveryNoteBasic(NetworkOperation.OperationDoneListener listener) {
        // Parameters are captured when the operation is built, so later changes to pages, photos
        // or reasons do not affect this upload.
        Configuration.getInstance().networkApi.execute(sendDeliveryNoteBasicOperation(listener));
    }

    private NetworkOperation sendDeliveryNoteBasicOperation(NetworkOperation.OperationDoneListener listener){
        return buildSendDeliveryNoteBasicCall(listener);
    }

    private NetworkOperation buildSendDeliveryNoteBasicCall(final NetworkOperation.OperationDoneListener list)
    {
        // With no selected note no operation is built, and null is handed to the network API.
        if(selectedDeliveryNoteBasic == null) {return null;}

        // Each parameter is a "key=value" string. images is a comma-separated list of Base64 page
        // bitmaps and photos is a JSON array string, both built by the helpers below. fb_type is
        // always fb_var.
        String[] params = new String[]{"id=" + selectedDeliveryNoteBasic.id, "images=" + buildImagesArray(), "photos=" + buildPhotoData(), "fb_type=fb_var", "fb_reason=" + abortReason, "custom_response=" + customResponse, "mail=" + selectedDeliveryNoteBasic.mail, "customer=" + selectedDeliveryNoteBasic.customer, "order_name=" + selectedDeliveryNoteBasic.orderName};

        // The final true marks this as an upload, unlike the get operations.
        return networkExecuteOpNewServerUrl(Operations.SEND_DELIVERY_NOTE_BASIC, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result)
            {
                if (!success)
                {
                    if(list != null){list.operationExecuted(false);}
                    return;
                }
                try
                {
                    if (!Util.checkServerResult(result))
                    {
                        if(list != null){list.operationExecuted(false);}
                        return;
                    }
                    // The note is removed from storage only after the server accepted it, so a
                    // failed upload keeps it for another attempt.
                    deleteDeliveryNoteBasic();

                    if(list != null){list.operationExecuted(true);}
                    return;
                }
                catch (Exception e)
                {
                    if(list != null){list.operationExecuted(false);}
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    return;
                }
            }
        }, true);
    }

    // ------------------------------------------ Storages ------------------------------------------ //
    private void loadStorages() {
        // The config storage is loaded before the note list, and each falls back to a new instance
        // on its own.
        loadDeliveryNotesBasicConfigStorage();
        loadDeliveryNotesBasicStorage();
    }

    private void loadDeliveryNotesBasicStorage() {
        try {
            // An IOException is ignored and leaves the field null, which the check below treats
            // like a missing entry.
            deliveryNoteBasicStorage = (DeliveryNoteBasicStorage) DeliveryNoteBasicStorage.load("delivery_notes_basic_storage", sharedPreferences, DeliveryNoteBasicStorage.class);
        } catch (IOException ignored) {}

        // Saving the fresh storage at once writes an empty list under the key, so the next load
        // finds it.
        if (deliveryNoteBasicStorage == null) {
            deliveryNoteBasicStorage = new DeliveryNoteBasicStorage();
            saveDeliveryNoteBasicStorage();
        }
    }

    /**
     * Public so callers can reload the config from preferences, which replaces the in-memory
     * object.
     */
    public void loadDeliveryNotesBasicConfigStorage() {
        try {
            deliveryNoteBasicConfigStorage = (DeliveryNoteBasicConfigStorage) DeliveryNoteBasicConfigStorage.load("delivery_note_basic_config_storage", sharedPreferences, DeliveryNoteBasicConfigStorage.class);
        } catch (IOException ignored) {}

        if (deliveryNoteBasicConfigStorage == null) {
            deliveryNoteBasicConfigStorage = new DeliveryNoteBasicConfigStorage();
            saveDeliveryNoteBasicConfigStorage();
        }
    }

    private void saveDeliveryNoteBasicStorage() {
        deliveryNoteBasicStorage.save("delivery_notes_basic_storage", sharedPreferences);
    }

    private void saveDeliveryNoteBasicConfigStorage() {
        deliveryNoteBasicConfigStorage.save("delivery_note_basic_config_storage", sharedPreferences);
    }

    /**
     * The list is replaced rather than cleared, so references to the old list keep their content.
     * Both storages are persisted in their empty state.
     */
    private void resetStorages(){
        deliveryNoteBasicStorage.deliveryNotesBasic = new ArrayList<>();
        saveDeliveryNoteBasicStorage();
        deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig = new DeliveryNoteBasic();
        saveDeliveryNoteBasicConfigStorage();
    }

    private void deleteDeliveryNoteBasic() {
        // Matches by id, not identity, so the selection may be a separate object with the same id.
        // The break right after remove is required, since continuing a for-each loop after
        // removing would throw ConcurrentModificationException. Only the first note with that id
        // is removed, and storage is saved even when none matched.
        if(selectedDeliveryNoteBasic == null) return;
        for(DeliveryNoteBasic d : deliveryNoteBasicStorage.deliveryNotesBasic){
            if(d.id == selectedDeliveryNoteBasic.id){
                deliveryNoteBasicStorage.deliveryNotesBasic.remove(d);
                break;
            }
        }
        saveDeliveryNoteBasicStorage();
    }

    // ------------------------------------------ PageFragment ------------------------------------------ //
    public void setCurrentPageFragment(int position){
        // Stores null when no fragment has been added at that position yet.
        currentPageFragment = getCurrentPageFragmentByPosition(position);
    }

    public PageFragment getCurrentPageFragment(){
        return currentPageFragment;
    }

    public void clearCurrentPageFragments(){
        currentPageFragments.clear();
    }

    public PageFragment getCurrentPageFragmentByPosition(int position){
        // A position past the end returns null. A negative position passes this check and makes
        // get throw, so callers must pass 0 or more.
        if(currentPageFragments.size() > position){
            return currentPageFragments.get(position);
        } else {
            return null;
        }
    }

    /**
     * Fragments must be added in page order for position lookups to match pages.
     * clearCurrentPageFragments empties this list but does not reset currentPageFragment.
     */
    public void addCurrentPageFragmentToList(PageFragment pageFragment){
        currentPageFragments.add(pageFragment);
    }

    /**
     * Does nothing while no current fragment is set.
     */
    public void setCurrentPageFragmentMode(){
        if(getCurrentPageFragment() != null){
            getCurrentPageFragment().setFragmentByMode();
        }
    }

    /**
     * Joins the Base64 encodings of all non-null page bitmaps with commas. For example, pages [A,
     * null, B] give "a,b", where a and b are the encodings of A and B.
     */
    private String buildImagesArray() {
        if(selectedDeliveryNoteBasic == null) {return "";}
        StringBuilder images = new StringBuilder("");
        for(Bitmap bitmap: pageViews){
            if(bitmap != null){
                images.append(PhotoHelper.bitmapToBase64(bitmap));
                images.append(",");
            }
        }
        String result = images.toString();
        // With no bitmaps the builder is empty, and substring(0, -1) would throw, so an empty
        // string is returned here.
        if(result.isEmpty()) {return "";}
        // Drop the trailing separator
        return result.substring(0, result.length()-1);
    }

    /**
     * Replaces the bitmap at position and keeps the list size. An out-of-range position makes
     * remove throw before add, so the list stays unchanged and the error is only logged; appending
     * at position == size therefore fails the same way.
     */
    public void setImageByPosition(Bitmap bitmap, int position){
        if(selectedDeliveryNoteBasic == null) {return;}
        try{
            pageViews.remove(position);
            pageViews.add(position, bitmap);
        } catch (Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Returns a JSON array of {index, photo} objects for grid entries that hold a photo. index
     * counts only included photos, so entries [p, no photo, q] yield indices 0 and 1. A null or
     * empty list yields "[]".
     */
    private String buildPhotoData(){
        JSONArray jsonArray = new JSONArray();

        if(gridViewObjectRectPhotos != null && gridViewObjectRectPhotos.size() > 0){
            int i = 0;
            for(GridViewObjectRectPhoto gridViewObjectRectPhoto : gridViewObjectRectPhotos){
                if(gridViewObjectRectPhoto.photoObject != null && gridViewObjectRectPhoto.photoObject.photo != null){
                    JSONObject tempObj = new JSONObject();
                    try {
                        tempObj.put("index",i);
                        tempObj.put("photo",PhotoHelper.bitmapToBase64(gridViewObjectRectPhoto.photoObject.photo));
                        jsonArray.put(tempObj);
                        // Incremented only after the object was added, so a failed put leaves no
                        // gap in the indices.
                        i++;
                    } catch (JSONException e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    }
                }
            }
        }

        return jsonArray.toString();
    }

    /**
     * Returns whether a stored note matches the order. With onlyCheck set nothing changes;
     * otherwise a match selects the note, relaunches LoginActivity and records the order below.
     * When forced_oder_state is true the order state is not consulted and startEventType stays -1,
     * which accepts any start event.
     */
    public boolean onRALDAVIKOrderUpdated(Context context, Order order, Intent intent, boolean onlyCheck, boolean forced_oder_state){
        // Some event appears, check the available event types and check on the orders list
        int startEventType = -1;
        if(!forced_oder_state){
            startEventType = Util.getEventForOrderState(order);
            // An order state that maps to no event (-1) ends the check before any search.
            if(startEventType == -1) {return false;}
        }

        boolean res = handleStartEvent(context, startEventType, order.number, onlyCheck);
        // The order fields are recorded only after handleStartEvent has already started
        // LoginActivity.
        if (res && !onlyCheck){
            fromOrderManagement = true;
            orderNr = order.number;
            orderType = order.ordertype;
            // putExtra returns the same intent, so the caller's intent object is modified and
            // stored.
            orderManagementIntent = intent.putExtra("from_delivery_note_basic", true);
        }
        return res;
    }

    /**
     * 0 on either side is a wildcard. A note of type 3 matches a stored orderType of 0 or 3 but
     * not 5.
     */
    public boolean checkOrderType(DeliveryNoteBasic client){
        if(client.orderType == 0){
            return true;
        }
        if(orderType == 0){
            return true;
        }
        return client.orderType == orderType;
    }

    //Checks the event and custom type and returns if a client with those starts is available
    private boolean checkEventAndType(DeliveryNoteBasic client, int startEventType, int startEvent) {

        // A startEventType of -1 accepts every start event of the note, leaving only the order
        // type check.
        return checkOrderType(client) && (startEvent == startEventType || startEventType == -1);
    }

    /**
     * The first note whose orderName equals the order number and that has an accepted start event
     * wins; later notes are not examined. equals is called on orderName, so each stored note needs
     * a non-null orderName.
     */
    private boolean handleStartEvent(Context context, int startEventType, String number, boolean onlyCheck) {
        // Search for the events in all deliverynotes
        for (DeliveryNoteBasic deliverynoteBasic : deliveryNoteBasicStorage.deliveryNotesBasic) {
            if (deliverynoteBasic.orderName.equals(number)) {
                // Start Event matches this order name

                if (deliverynoteBasic.startEvents != null) {
                    for (int a : deliverynoteBasic.startEvents.startEvents) {
                        if (checkEventAndType(deliverynoteBasic, startEventType, a)) {
                            if (onlyCheck) {return true;}
                            selectedDeliveryNoteBasic = deliverynoteBasic;

                            // Every tracked activity is finished and the list cleared before
                            // LoginActivity starts, so the module opens from a fresh activity
                            // stack.
                            for (StandardActivity stdAct : Configuration.getInstance().activeActivities) {
                                if (stdAct != null && !stdAct.isFinishing()) {
                                    stdAct.finish();
                                }
                            }
                            Configuration.getInstance().activeActivities.clear();

                            Intent intent = new Intent(context, LoginActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
                            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task
                            // and removes the activities above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Registers this instance, holding the selected note, in the shared
                            // Configuration before LoginActivity starts.
                            Configuration.getInstance().startAppConfigurationDeliveryBasic = this;
                            context.startActivity(intent);

                            Logger.getInstance().log("Delivery Note started from Event", Logger.LogLevel.VERBOSE);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //--CheckMessage--//
    public void saveCheckShowMessage(){
        // Stores a per-user false flag so the check dialog is not shown again for this login user.
        // With no login user nothing is stored.
        if(Configuration.getInstance().loginUser != null && !Configuration.getInstance().loginUser.equals("")){
            sharedPreferences.edit().putBoolean("show_check_dialog_"+Configuration.getInstance().loginUser, false).apply();
        }
    }

    /**
     * Defaults to true, both for a user who never dismissed the dialog and when no user is logged
     * in. For user "u1" the key read is show_check_dialog_u1.
     */
    public boolean loadCheckShowMessage(){
        if(Configuration.getInstance().loginUser != null && !Configuration.getInstance().loginUser.equals("")){
            return sharedPreferences.getBoolean("show_check_dialog_"+Configuration.getInstance().loginUser, true);
        } else {
            return true;
        }
    }

    //--EmptyMessage--//
    public void saveEmptyShowMessage(){
        // Same scheme as the check dialog flag, with the key prefix show_empty_dialog_.
        if(Configuration.getInstance().loginUser != null && !Configuration.getInstance().loginUser.equals("")){
            sharedPreferences.edit().putBoolean("show_empty_dialog_"+Configuration.getInstance().loginUser, false).apply();
        }
    }

    public boolean loadEmptyShowMessage(){
        if(Configuration.getInstance().loginUser != null && !Configuration.getInstance().loginUser.equals("")){
            return sharedPreferences.getBoolean("show_empty_dialog_"+Configuration.getInstance().loginUser, true);
        } else {
            return true;
        }
    }

    /**
     * Replaces the selection with a locally built note. It has id 0, no images or start events and
     * the empty PDF flag set, and it keeps the given mail for sending.
     */
    public void createSelectedDeliveryNoteEmpty(String externNumber, String orderName, String customer, String mail){
        selectedDeliveryNoteBasic = new DeliveryNoteBasic();
        selectedDeliveryNoteBasic.initialize(0, externNumber, "", null, customer, orderName, "", 0, 0, true, null, 0, mail);
    }

    //----------------------Not Supported RALDAVIK Methods----------------------//

    @Override
    public void onTomTomNewOrder(Context context, com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order order) {
        //Not supported
    }

    /**
     * These order, driver, text and lifecycle callbacks are left empty, so such events have no
     * effect on this module.
     */
    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {
        //Not supported
    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {
        //Not supported
    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {
        //Not supported
    }

    @Override
    public void onBootUpReceiver(Context context) {
        //Not supported
    }

    @Override
    public void onAppStarted(Context context) {
        //Not supported
    }

    /**
     * Returns the same value as APP_NAME.
     */
    @Override
    public String getAppName() {
        return "deliverynote_basic";
    }
}
