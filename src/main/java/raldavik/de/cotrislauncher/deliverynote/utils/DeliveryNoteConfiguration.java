/*
 * Runs the delivery note part of the launcher. It keeps the notes fetched from the server in one
 * preferences-backed storage and the notes the driver saved locally in a second one. Fetches use
 * one of three endpoints: all notes, notes by vehicle or notes by tour. Which one depends on
 * vehicleNumber and tourName, and every successful fetch replaces the stored list through
 * initializeDeliveryNoteData. An order state update is matched against each note's order number,
 * start events and order type, and a match can select that note and restart the screens at
 * LoginActivity. Saving, sending, deleting and resetting all act on the shared
 * selectedDeliveryNote, so it must be set before those calls. Abort reasons come from the tour
 * management endpoint, and the raw response is cached for offline use.
 */
package raldavik.de.cotrislauncher.deliverynote.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.DeliveryNoteListActivity;
import raldavik.de.cotrislauncher.deliverynote.forms.CompanyData;
import raldavik.de.cotrislauncher.deliverynote.forms.CustomerData;
import raldavik.de.cotrislauncher.deliverynote.forms.DeliveryNoteData;
import raldavik.de.cotrislauncher.deliverynote.forms.DeliveryTableRow;
import raldavik.de.cotrislauncher.deliverynote.forms.ExtraData;
import raldavik.de.cotrislauncher.deliverynote.forms.ExtraDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.FooterData;
import raldavik.de.cotrislauncher.deliverynote.forms.ListDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.LogoData;
import raldavik.de.cotrislauncher.deliverynote.forms.OrderData;
import raldavik.de.cotrislauncher.deliverynote.forms.PhotoData;
import raldavik.de.cotrislauncher.deliverynote.forms.SignatureData;
import raldavik.de.cotrislauncher.deliverynote.forms.SignatureDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.StartEventList;
import raldavik.de.cotrislauncher.deliverynote.forms.TableData;
import raldavik.de.cotrislauncher.deliverynote.forms.TableDataList;
import raldavik.de.cotrislauncher.deliverynote.forms.TableRowValue;
import raldavik.de.cotrislauncher.deliverynote.forms.TableRows;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Logger;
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
 * Several ConfigurationPart hooks are left empty here. The ones that do something are fullReset,
 * onTimedOperationsInit, the app name, display name, icon and start activity overrides, and the
 * two overrides near the end, which return null.
 */
public class DeliveryNoteConfiguration extends ConfigurationPart {

    /**
     * Every network call except the abort reason call passes these two names to the network API,
     * so they pick the delivery note server app. The abort reason call passes the tour management
     * names instead.
     */
    public static final String APP_PATH_NETWORK = "deliverynote-app";
    public static final String APP_NAME = "deliverynote_app";
    private static final String TAG = "DelNoteConf";

    /**
     * The default preferences of the context. They hold both note storages, the cached abort
     * reason response, the selected vehicle and tour, and the per-user dialog flags.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Set together by onRALDAVIKOrderUpdated only when a note was started from an order update
     * outside the login flow.
     */
    public boolean fromOrderManagement;
    public Intent orderManagementIntent = null;
    public String orderNr;
    /**
     * The current order type, used by checkOrderType. A value of 0 matches a note of any type.
     */
    public int orderType;

    /**
     * Holds the notes from the server. Every successful fetch replaces its contents, and a
     * successful send removes the sent note from it.
     */
    public DeliveryNotesStorage deliveryNotesStorage;
    /**
     * Holds locally saved copies of edited notes. checkAndAddSelectedToStorage removes any copy
     * with the same id before adding, so there is at most one copy per note id.
     */
    private DeliveryNotesStorage modifiedDeliveryNotesStorage;
    /**
     * The note being viewed or edited. Most methods below read it without a null check, so it has
     * to be set first.
     */
    public DeliveryNote selectedDeliveryNote;

    /**
     * Sent as the "issue" parameter when the note is uploaded. An empty string sends "issue=".
     */
    public String abortReason = "";
    /**
     * These eight bitmaps are cleared in groups of four by resetSigns and resetPhotos.
     */
    public Bitmap sign1;
    public Bitmap sign2;
    public Bitmap sign3;
    public Bitmap sign4;
    public Bitmap photo1;
    public Bitmap photo2;
    public Bitmap photo3;
    public Bitmap photo4;
    /**
     * Filled from the "delivery_note_reasons" array, either by the network call or by
     * loadAbortReasonsOffline. It stays null until one of them succeeds.
     */
    public String[] abortReasons;

    public ScrollView drawerLayout;
    public ScrollView viewerLayout;
    /**
     * The raw JSON of the last abort reason response that parsed. It is cached under
     * "abort_reasons_result".
     */
    private String abortReasonResultString;

    /**
     * The wait value given to each TimedNetworkOperation built in onTimedOperationsInit.
     */
    private int operationWaitingTime = 300;

    /**
     * These two fields choose the fetch endpoint. When they are empty, the build methods load them
     * from preferences.
     */
    public String vehicleNumber;
    public String tourName;

    private Context mContext;
    /**
     * Both start at 0 and are sent as "lat" and "lng" with the uploaded note. They stay 0.0 until
     * setLocation is called.
     */
    double longitude = 0;
    double latitude = 0;

    /**
     * The storages are loaded from preferences straight away. A storage that is missing or
     * unreadable is created empty and written back, so both keys exist once construction is done.
     */
    public DeliveryNoteConfiguration(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadStorages();

        setContext(context);
    }

    //////////////////////LOCATION SERVICE////////////////////////
    public void setLocation(double lati, double longi) {
        longitude = longi;
        latitude = lati;
    }
    //////////////////////LOCATION SERVICE////////////////////////


    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////// NETWORKING ///////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    public enum Operations {
        /**
         * Each constant carries the operation name string that the network API sends. The name for
         * abort reasons differs from the constant's name.
         */
        GET_DELIVERY_NOTES("get-delivery-notes"),
        SEND_DELIVERY_NOTE("send-delivery-notes"),
        GET_ABORT_REASONS("get-barcode-reasons"),
        GET_DELIVERY_NOTES_BY_VEHICLE("get-delivery-notes-by-vehicle"),
        GET_DELIVERY_NOTES_BY_TOUR("get-delivery-notes-by-tour");

        private final String name;

        Operations(String name) {
            this.name = name;
        }

        public String getValue() {
            return this.name;
        }
    }

    /**
     * Builds an operation against this app's server path through the network API's new-server-URL
     * variant. The flag after the operation name is always false here.
     */
    private NetworkOperation networkExecuteOpNewServerUrl(Operations op, String params[], boolean useTempTicket,
                                                          NetworkOperation.OperationResultListener listener, boolean forSAPSystem) {
        return Configuration.getInstance().networkApi.generateNetworkOperationNewServerUrl(op.getValue(), false, params, useTempTicket, forSAPSystem, APP_PATH_NETWORK, APP_NAME, listener);
    }

    // abort reasons are served by the tour management app
    private NetworkOperation networkExecuteOpAbortReasons(Operations op, String params[], boolean useTempTicket,
                                                                 NetworkOperation.OperationResultListener listener, boolean forSAPSystem) {
        // Unlike the method above, this calls generateNetworkOperation rather than the
        // new-server-URL variant.
        return Configuration.getInstance().networkApi.generateNetworkOperation(op.getValue(), false, params, useTempTicket, forSAPSystem, "tourmanagement-app", "tourmanagement_app", listener);
    }

    @Override
    public void reset(Context context) {

    }

    @Override
    public void resetForAutoLogout(Context context) {

    }


    @Override
    public void fullReset(Context context) {
        // Clears both note lists and saves them. The saved vehicle, tour, abort reason cache and
        // dialog flags are kept.
        resetStorages();
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_delivery_note_title);
    }

    @Override
    public void onAppStarted(Context context) {

    }

    @Override
    public void onCreateConfig(AppConfig config) {

    }

    @Override
    public Class<?> getStartActivity() {
        return DeliveryNoteListActivity.class;
    }

    @Override
    public void onBootUpReceiver(Context context) {

    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_delivery_note;
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operations) {
        // Registers exactly one fetch operation and then the abort reason operation. A non-empty
        // tourName wins over vehicleNumber. For example, tourName "" with vehicleNumber "V12" uses
        // the by-vehicle call, while tourName "T1" uses the by-tour call whatever the vehicle is.
        // The fields are checked as they are in memory, so values saved only in preferences do not
        // count here. The operations get a null listener, so their results only update the stored
        // data.
        NetworkOperation operation;
        if((tourName == null || tourName.equals("")) && (vehicleNumber == null || vehicleNumber.equals(""))) {
            operation = buildGetDeliveryNotesCall(null);
            addOperationByName(operations, new TimedNetworkOperation("GetDeliveryNotes", operationWaitingTime, operation));
        } else {
            if(tourName == null || tourName.equals("")) {
                operation = buildGetDeliveryNotesByVehicleCall(null);
                addOperationByName(operations, new TimedNetworkOperation("GetDeliveryNotesByVehicles", operationWaitingTime, operation));
            } else {
                operation = buildGetDeliveryNotesByTourCall(null);
                addOperationByName(operations, new TimedNetworkOperation("GetDeliveryNotesByTour", operationWaitingTime, operation));
            }
        }
        operation = buildAbortReasonsCall(null);
        addOperationByName(operations, new TimedNetworkOperation("GetAbortReasons", operationWaitingTime, operation));
    }

    //listener for order updates of the RALDAVIK API
    public boolean onRALDAVIKOrderUpdated(Context context, Order order, Intent receivedIntent,
                                        boolean fromLogin, boolean forceStart) {
        // An event of -1 matches every start event in checkEventAndType. forceStart keeps it at -1
        // so any note for the order number can start. Without forceStart, an order state with no
        // event (-1 from Util) returns false at once.
        int event = -1;

        if(!forceStart) {
            event = Util.getEventForOrderState(order);
            if(event == -1) {
                return false;
            }
        }

        // The type of this order must be in place while the notes are checked against it.
        int previousOrderType = orderType;
        orderType = order.ordertype;
        boolean result = handleStartEvent(context, event, order.number, fromLogin);
        if(result && !fromLogin) {
            fromOrderManagement = true;
            orderNr = order.number;
            orderType = order.ordertype;
            // putExtra returns the same Intent, so the field refers to receivedIntent itself, now
            // carrying the "from_delivery_note" extra.
            orderManagementIntent = receivedIntent.putExtra("from_delivery_note", true);
        } else {
            // The previous type is restored when no note started, and also when one matched during
            // login. In both cases the order type is not kept.
            orderType = previousOrderType;
        }
        return result;
    }

    //listener for order updates of the TomTom API
    @Override
    public void onTomTomNewOrder(Context context, com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {

    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {

    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {

    }

    /**
     * A 0 on either side matches anything, and otherwise the types must be equal. For example,
     * note type 3 with current type 0 gives true, and note type 3 with current type 2 gives false.
     */
    public boolean checkOrderType(DeliveryNote deliveryNote) {
        if(deliveryNote.orderType == 0) {
            return true;
        }
        if(orderType == 0) {
            return true;
        }

        if(deliveryNote.orderType != orderType) {
            return false;
        }
        return true;
    }

    /**
     * Passes when the order type fits and either the event equals this start event or the event is
     * -1, which is the wildcard.
     */
    private boolean checkEventAndType(DeliveryNote deliveryNote, int event, int startEvent) {
        if(checkOrderType(deliveryNote)) {
            if (startEvent == event || event == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the notes in storage order and acts on the first note and start event that pass. In
     * the auto-login case it only reports the match and changes no state. Otherwise it selects the
     * note, finishes every live tracked activity and starts LoginActivity as a new task with this
     * configuration stored in startAppConfigurationDelivery.
     */
    private boolean handleStartEvent(Context context, int event, String orderNr, boolean fromAutoLogin) {
        for(DeliveryNote deliveryNote : deliveryNotesStorage.deliveryNotes) {
            if(deliveryNote.orderNr.equals(orderNr)) {
                for(Integer startEvent : deliveryNote.startEvents.startEvents) {
                    if(checkEventAndType(deliveryNote, event, startEvent)) {
                        if(fromAutoLogin) {
                            return true;
                        }
                        selectedDeliveryNote = deliveryNote;
                        //switch to deliveryNote
                        for (StandardActivity activity : Configuration.getInstance().activeActivities) {
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                        // Clears the tracked list after finishing, so activities that were already
                        // finishing are dropped too.
                        Configuration.getInstance().activeActivities.clear();
                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK allows the start from a context that is not an activity, and
                        // CLEAR_TOP removes activities above an existing LoginActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Configuration.getInstance().startAppConfigurationDelivery = this;
                        context.startActivity(intent);
                        Logger.getInstance().log("Delivery Note started from Event", Logger.LogLevel.VERBOSE);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////// APP-SPECIFIC CONFIGURATION ///////////////////////
    /////////////////////////////////////////////////////////////////////////////

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Called from the constructor, before mContext is set.
     */
    private void loadStorages() {
        loadDeliveryNotesStorage();
        loadModifiedDeliveryNotesStorage();
    }

    /**
     * A load that throws IOException is ignored, and the null check below then creates a new
     * storage and saves it. Any notes stored under the key are replaced by an empty list.
     */
    private void loadDeliveryNotesStorage() {
        try {
            deliveryNotesStorage = (DeliveryNotesStorage) DeliveryNotesStorage.load("delivery_notes_storage", sharedPreferences, DeliveryNotesStorage.class);
        } catch (IOException e) {}
        if(deliveryNotesStorage == null) {
            deliveryNotesStorage = new DeliveryNotesStorage();
            saveDeliveryNotesStorage();
        }
    }

    private void saveDeliveryNotesStorage() {
        deliveryNotesStorage.save("delivery_notes_storage", sharedPreferences);
    }

    private void loadModifiedDeliveryNotesStorage() {
        try {
            modifiedDeliveryNotesStorage = (DeliveryNotesStorage) DeliveryNotesStorage.load("modified_delivery_notes_storage", sharedPreferences, DeliveryNotesStorage.class);
        } catch (IOException e) {}
        if(modifiedDeliveryNotesStorage == null) {
            modifiedDeliveryNotesStorage = new DeliveryNotesStorage();
            saveModifiedDeliveryNotesStorage();
        }
    }

    private void saveModifiedDeliveryNotesStorage() {
        modifiedDeliveryNotesStorage.save("modified_delivery_notes_storage", sharedPreferences);
    }

    /**
     * Gives each storage a new empty list rather than clearing the old one, then saves each
     * storage right after its list is swapped.
     */
    private void resetStorages() {
        deliveryNotesStorage.deliveryNotes = new ArrayList<>();
        saveDeliveryNotesStorage();

        modifiedDeliveryNotesStorage.deliveryNotes = new ArrayList<>();
        saveModifiedDeliveryNotesStorage();
    }

    /**
     * Runs the abort reason call once, outside the timed schedule. The listener gets true only
     * after the reasons were parsed and cached.
     */
    public void loadAbortReasons(NetworkOperation.OperationDoneListener doneListener) {
        Configuration.getInstance().networkApi.execute(loadAbortReasonsOperation(doneListener));
    }

    private NetworkOperation loadAbortReasonsOperation(NetworkOperation.OperationDoneListener doneListener) {
        return buildAbortReasonsCall(doneListener);
    }

    /**
     * Calls the listener with false in three cases: transport failure, a server result that Util
     * rejects, or any exception while reading the array. On the last case abortReasons keeps its
     * earlier value. The arguments after the listener mean no parameters, the temporary ticket on,
     * and the SAP flag off.
     */
    private NetworkOperation buildAbortReasonsCall(NetworkOperation.OperationDoneListener listener) {
        return networkExecuteOpAbortReasons(DeliveryNoteConfiguration.Operations.GET_ABORT_REASONS, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject obj) {
                if (!success) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (!Util.checkServerResult(obj)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }

                    JSONArray abortReasonsJSON = obj.getJSONArray("delivery_note_reasons");
                    abortReasons = Util.buildStringArray(abortReasonsJSON);

                    // The string is cached only after the array was read, so a cached response
                    // always contained "delivery_note_reasons" when it was stored.
                    abortReasonResultString = obj.toString();
                    saveAbortReasonsResult();
                    if (listener != null) {
                        listener.operationExecuted(true);
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
            }
        }, false);
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
     * once.
     */
    private void saveAbortReasonsResult() {
        sharedPreferences.edit().putString("abort_reasons_result", abortReasonResultString).apply();
    }

    /**
     * The empty default means nothing was cached, and then abortReasons stays as it was. A parse
     * failure is logged and also leaves abortReasons untouched.
     */
    public void loadAbortReasonsOffline() {
        abortReasonResultString = sharedPreferences.getString("abort_reasons_result", "");
        if(abortReasonResultString != null && !abortReasonResultString.equals("")) {
            try {
                JSONObject obj = new JSONObject(abortReasonResultString);
                JSONArray abortReasonsJSON = obj.getJSONArray("delivery_note_reasons");
                abortReasons = Util.buildStringArray(abortReasonsJSON);
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     * The response fully replaces the stored notes. Every key read below is required: one missing
     * key throws and ends the whole import. The list is replaced and saved only after all entries
     * have parsed, so on a JSONException the notes stay as they were and the error is rethrown.
     */
    private void initializeDeliveryNoteData(JSONObject obj) {
        List<DeliveryNote> parsed = new ArrayList<>();
        try {
            JSONArray deliveryNotesJSON = obj.getJSONArray("data");
            for (int i = 0; i < deliveryNotesJSON.length(); i++) {
                // If an entry is not a JSON object, the cast throws ClassCastException, which the
                // catch below does not handle. The list is still left unchanged because clearing
                // happens only after the loop, and the caller's catch of Exception reports the
                // failure.
                JSONObject deliveryNoteJSON = (JSONObject) deliveryNotesJSON.get(i);

                JSONObject logoDataJSON = deliveryNoteJSON.getJSONObject("logo");
                JSONObject companyDataJSON = deliveryNoteJSON.getJSONObject("company_data");
                JSONObject customerDataJSON = deliveryNoteJSON.getJSONObject("customer_data");
                JSONObject deliveryNoteDataJSON = deliveryNoteJSON.getJSONObject("deliverynote_data");
                JSONObject footerDataJSON = deliveryNoteJSON.getJSONObject("footer_data");
                JSONObject orderDataJSON = deliveryNoteJSON.getJSONObject("order_data");

                JSONArray tableDataJSON = deliveryNoteJSON.getJSONArray("table_data");
                JSONArray extraDataJSON = deliveryNoteJSON.getJSONArray("extra_data");
                JSONArray signatureDataJSON = deliveryNoteJSON.getJSONArray("signature_data");
                JSONArray tableRowsJSON = deliveryNoteJSON.getJSONArray("table_row_data");
                JSONArray listDataJSON = deliveryNoteJSON.getJSONArray("list_data");
                JSONArray eventsJSON = deliveryNoteJSON.getJSONArray("events");

                LogoData logoData = new LogoData(logoDataJSON.getString("base64"), logoDataJSON.getInt("width"), logoDataJSON.getInt("height"));
                CompanyData companyData = new CompanyData(companyDataJSON.getString("name"), companyDataJSON.getString("street"), companyDataJSON.getString("city"));
                CustomerData customerData = new CustomerData(customerDataJSON.getString("name"), customerDataJSON.getString("street"), customerDataJSON.getString("city"));
                DeliveryNoteData deliveryNoteData = new DeliveryNoteData(deliveryNoteDataJSON.getString("pos_1"), deliveryNoteDataJSON.getString("pos_2"), deliveryNoteDataJSON.getString("pos_3"), deliveryNoteDataJSON.getString("pos_4"), deliveryNoteDataJSON.getString("pos_5"), deliveryNoteDataJSON.getString("pos_6"), deliveryNoteDataJSON.getString("pos_7"));

                ExtraDataList extraDataList = new ExtraDataList(extraDataJSON);
                TableDataList tableData = new TableDataList(tableDataJSON);
                TableRows tableRows = new TableRows(tableRowsJSON);
                SignatureDataList signatureDataList = new SignatureDataList(signatureDataJSON);
                ListDataList listDataList = new ListDataList(listDataJSON);
                StartEventList startEventList = new StartEventList(eventsJSON);

                OrderData orderData = new OrderData(orderDataJSON.getString("val_1"), orderDataJSON.getString("val_2"), orderDataJSON.getString("val_3"), orderDataJSON.getString("val_4"), orderDataJSON.getString("val_5"), orderDataJSON.getString("val_6"), orderDataJSON.getString("val_7"));
                FooterData footerData = new FooterData(footerDataJSON.getString("pos_1_1"), footerDataJSON.getString("pos_1_2"), footerDataJSON.getString("pos_1_3"), footerDataJSON.getString("pos_1_4"), footerDataJSON.getString("pos_1_5"),
                                                       footerDataJSON.getString("pos_2_1"), footerDataJSON.getString("pos_2_2"), footerDataJSON.getString("pos_2_3"), footerDataJSON.getString("pos_2_4"), footerDataJSON.getString("pos_2_5"),
                                                       footerDataJSON.getString("pos_3_1"), footerDataJSON.getString("pos_3_2"), footerDataJSON.getString("pos_3_3"), footerDataJSON.getString("pos_3_4"), footerDataJSON.getString("pos_3_5"));

                // Only an integer 1 turns the photo flags on, so a value of 2 gives false. The
                // last argument is always 0, the type every note gets here. That type later acts
                // as "any type" in checkOrderType.
                DeliveryNote deliveryNote = new DeliveryNote(
                        deliveryNoteJSON.getInt("id"),
                        deliveryNoteJSON.getString("order_nr"),
                        deliveryNoteJSON.getInt("order_id"),
                        deliveryNoteJSON.getString("deliverynote_number"),
                        logoData,
                        companyData,
                        customerData,
                        deliveryNoteData,
                        extraDataList,
                        tableData,
                        tableRows,
                        signatureDataList,
                        orderData,
                        footerData,
                        listDataList,
                        startEventList,
                        (deliveryNoteJSON.getInt("photo_mandatory") == 1),
                        (deliveryNoteJSON.getInt("photo_sign") == 1),
                        0
                );
                parsed.add(deliveryNote);
            }
            // The list is cleared and refilled in place, so any code holding the list reference
            // sees the new notes.
            deliveryNotesStorage.deliveryNotes.clear();
            deliveryNotesStorage.deliveryNotes.addAll(parsed);
            saveDeliveryNotesStorage();
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            // Wrapping the exception in a RuntimeException lets it pass the
            // OperationResultListener signature. All three fetch callbacks catch Exception and
            // turn it into a false result.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches all notes, with no parameters. On success the stored list is replaced, and only then
     * does the listener get true.
     */
    private NetworkOperation buildGetDeliveryNotesCall(NetworkOperation.OperationDoneListener listener) {
        return networkExecuteOpNewServerUrl(DeliveryNoteConfiguration.Operations.GET_DELIVERY_NOTES, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject obj) {
                if (!success) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (!Util.checkServerResult(obj)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }

                    // initializeDeliveryNoteData rethrows JSON errors, so the listener gets false
                    // below when parsing fails.
                    initializeDeliveryNoteData(obj);

                    if (listener != null) {
                        listener.operationExecuted(true);
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
    }


    /**
     * Runs the by-vehicle fetch once with the given listener.
     */
    public void getDeliveryNotesByVehicle(NetworkOperation.OperationDoneListener doneListener) {
        Configuration.getInstance().networkApi.execute(getDeliveryNotesByVehicleOperation(doneListener));
    }

    private NetworkOperation getDeliveryNotesByVehicleOperation(NetworkOperation.OperationDoneListener doneListener) {
        return buildGetDeliveryNotesByVehicleCall(doneListener);
    }

    /**
     * When vehicleNumber is empty, it is read from preferences. If preferences hold nothing
     * either, the request goes out as "vehicle_nr=" with an empty value. The parameter string is
     * fixed when the operation is built, so a timed operation keeps sending the vehicle number
     * that was current at build time.
     */
    private NetworkOperation buildGetDeliveryNotesByVehicleCall(NetworkOperation.OperationDoneListener listener) {
        if(vehicleNumber == null || vehicleNumber.equals("")) {
            loadSelectedVehicle();
        }

        String params[] = {"vehicle_nr=" + vehicleNumber};
        return networkExecuteOpNewServerUrl(DeliveryNoteConfiguration.Operations.GET_DELIVERY_NOTES_BY_VEHICLE, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject obj) {
                if (!success) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (!Util.checkServerResult(obj)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }

                    initializeDeliveryNoteData(obj);

                    if (listener != null) {
                        listener.operationExecuted(true);
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
    }

    /**
     * Runs the by-tour fetch once with the given listener.
     */
    public void getDeliveryNotesByTour(NetworkOperation.OperationDoneListener doneListener) {
        Configuration.getInstance().networkApi.execute(getDeliveryNotesByTourOperation(doneListener));
    }

    private NetworkOperation getDeliveryNotesByTourOperation(NetworkOperation.OperationDoneListener doneListener) {
        return buildGetDeliveryNotesByTourCall(doneListener);
    }

    /**
     * Works like the vehicle variant. An empty tourName is loaded from preferences and sent as
     * "tour=" plus its value, fixed when the operation is built.
     */
    private NetworkOperation buildGetDeliveryNotesByTourCall(NetworkOperation.OperationDoneListener listener) {
        if(tourName == null || tourName.equals("")) {
            loadSelectedTour();
        }

        String params[] = {"tour=" + tourName};
        return networkExecuteOpNewServerUrl(DeliveryNoteConfiguration.Operations.GET_DELIVERY_NOTES_BY_TOUR, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject obj) {
                if (!success) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (!Util.checkServerResult(obj)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }

                    initializeDeliveryNoteData(obj);

                    if (listener != null) {
                        listener.operationExecuted(true);
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
    }

    /**
     * Runs the all-notes fetch once with the given listener.
     */
    public void getDeliveryNotes(NetworkOperation.OperationDoneListener doneListener) {
        Configuration.getInstance().networkApi.execute(getDeliveryNotesOperation(doneListener));
    }

    private NetworkOperation getDeliveryNotesOperation(NetworkOperation.OperationDoneListener doneListener) {
        return buildGetDeliveryNotesCall(doneListener);
    }

    /**
     * Returns null when no note is selected, and sendDeliveryNote passes that result on to execute
     * as it is. All payload strings and the coordinates are built now from the selected note. The
     * trailing true sets the SAP flag, which every other call here leaves false.
     */
    private NetworkOperation buildSendDeliveryNoteCall(NetworkOperation.OperationDoneListener listener) {
        if(selectedDeliveryNote == null) {
            return null;
        }

        String params[] = {"id=" + selectedDeliveryNote.id, "table_row_data=" + buildTableRowData(), "extra_data=" + buildExtraData(),
                            "signature_data=" + buildSignatureData(), "photo_data=" + buildPhotoData(),
                            "issue=" + abortReason, "lat=" + latitude, "lng=" + longitude};
        return networkExecuteOpNewServerUrl(Operations.SEND_DELIVERY_NOTE, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject obj) {
                if (!success) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (!Util.checkServerResult(obj)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }

                    // This removes the note that is selected when the response arrives, not
                    // necessarily the one built into the request. It removes both its modified
                    // copy and its server copy, and saves both storages.
                    deleteDeliveryNote();

                    if (listener != null) {
                        listener.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, true);
    }

    public void sendDeliveryNote(NetworkOperation.OperationDoneListener doneListener) {
        Configuration.getInstance().networkApi.execute(sendDeliveryNoteOperation(doneListener));
    }

    private NetworkOperation sendDeliveryNoteOperation(NetworkOperation.OperationDoneListener doneListener) {
        return buildSendDeliveryNoteCall(doneListener);
    }

    /**
     * Builds a JSON array of rows, where each row is an array of cell objects. A cell's typed text
     * takes the place of its preset value when the text is non-empty. For example, value "5" with
     * text "7" sends "7". "checked" is added only for cells whose column type is "check". A cell
     * whose put fails is left out, but its row is still added.
     */
    private String buildTableRowData() {
        JSONArray rowsFullJSON = new JSONArray();

        for(DeliveryTableRow tableRow : selectedDeliveryNote.tableRows.tableRows) {
            JSONArray rowJSON = new JSONArray();
            for(TableRowValue cell : tableRow.rowCells) {
                // The column type is looked up by cell name for every cell, and it falls back to
                // "text" when no column matches.
                String type = getRowType(cell.name, selectedDeliveryNote.tableDataList);

                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", cell.name);
                    if(cell.text == null || cell.text.equals("")) {
                        obj.put("value", cell.value);
                    } else {
                        obj.put("value", cell.text);
                    }
                    if(type.equals("check")) {
                        obj.put("checked", cell.getCheckedValue());
                    }
                    obj.put("type", type);
                    rowJSON.put(obj);
                } catch (JSONException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
            rowsFullJSON.put(rowJSON);
        }
        return rowsFullJSON.toString();
    }

    /**
     * Each extra field is sent with its index, value and type. "text" is added only when it is
     * non-empty, and "checked" only for the "check" type.
     */
    private String buildExtraData() {
        JSONArray extraDataJSON = new JSONArray();
        for(ExtraData extraData : selectedDeliveryNote.extraDataList.extraDataList) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("index", extraData.index);
                obj.put("value", extraData.value);
                if(extraData.text != null && !extraData.text.equals("")) {
                    obj.put("text", extraData.text);
                }
                if(extraData.type != null && extraData.type.equals("check")) {
                    obj.put("checked", extraData.getCheckedValue());
                }
                obj.put("type", extraData.type);
                extraDataJSON.put(obj);
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
        return extraDataJSON.toString();
    }

    /**
     * Sends signatureSend as the "signature" value, not the signature field itself.
     */
    private String buildSignatureData() {
        JSONArray signatureJSON = new JSONArray();
        for(SignatureData signatureData : selectedDeliveryNote.signatureDataList.signatureDataList) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("index", signatureData.index);
                obj.put("value", signatureData.value);
                obj.put("signature", signatureData.signatureSend);
                signatureJSON.put(obj);
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
        return signatureJSON.toString();
    }

    /**
     * Sends one index and photo string pair for each entry in the selected note's photo list.
     */
    private String buildPhotoData() {
        JSONArray signatureJSON = new JSONArray();
        for(PhotoData photoData : selectedDeliveryNote.photoDataList.photoDataList) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("index", photoData.index);
                obj.put("photo", photoData.photo);
                signatureJSON.put(obj);
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
        return signatureJSON.toString();
    }

    /**
     * Records per login user that the draw dialog was seen. Without a logged-in user, nothing is
     * written.
     */
    public void saveDrawShowMessage() {
        if(Configuration.getInstance().loginUser == null || Configuration.getInstance().loginUser.equals("")) {
            return;
        }
        sharedPreferences.edit().putBoolean("show_draw_dialog_" + Configuration.getInstance().loginUser, false).apply();
    }

    /**
     * Does the same as saveDrawShowMessage for the view dialog.
     */
    public void saveViewShowMessage() {
        if(Configuration.getInstance().loginUser == null || Configuration.getInstance().loginUser.equals("")) {
            return;
        }
        sharedPreferences.edit().putBoolean("show_view_dialog_" + Configuration.getInstance().loginUser, false).apply();
    }

    /**
     * Returns true, meaning show the dialog, when no user is logged in or the user never saved the
     * flag. It returns false only after saveDrawShowMessage ran for that user.
     */
    public boolean loadDrawShowMessage() {
        if(Configuration.getInstance().loginUser == null || Configuration.getInstance().loginUser.equals("")) {
            return true;
        }
        return sharedPreferences.getBoolean("show_draw_dialog_" + Configuration.getInstance().loginUser, true);
    }

    /**
     * Uses the same rule as loadDrawShowMessage for the view dialog key.
     */
    public boolean loadViewShowMessage() {
        if(Configuration.getInstance().loginUser == null || Configuration.getInstance().loginUser.equals("")) {
            return true;
        }
        return sharedPreferences.getBoolean("show_view_dialog_" + Configuration.getInstance().loginUser, true);
    }

    /**
     * An unset preference gives "", so vehicleNumber is never null after this call.
     */
    private void loadSelectedVehicle() {
        vehicleNumber = sharedPreferences.getString("vehicle_number", "");
    }

    /**
     * Stores whatever vehicleNumber holds, including "" or null.
     */
    public void saveSelectedVehicle() {
        sharedPreferences.edit().putString("vehicle_number", vehicleNumber).apply();
    }

    /**
     * Resetting also writes the empty tour to preferences, so later lazy loads find "" as well.
     */
    public void resetTour() {
        tourName = "";
        saveSelectedTour();
    }

    /**
     * Clears the vehicle in the same way, in memory and in preferences.
     */
    public void resetVehicle() {
        vehicleNumber = "";
        saveSelectedVehicle();
    }


    /**
     * Loads the tour the same way as the vehicle, with "" when nothing is saved.
     */
    private void loadSelectedTour() {
        tourName = sharedPreferences.getString("tour_name", "");
    }

    /**
     * Writes the current tourName under "tour_name".
     */
    public void saveSelectedTour() {
        sharedPreferences.edit().putString("tour_name", tourName).apply();
    }

    /**
     * The same null-or-empty rule that onTimedOperationsInit uses to choose the endpoint.
     */
    public boolean checkVehicleNumber() {
        return vehicleNumber != null && !vehicleNumber.equals("");
    }

    public boolean checkTourName() {
        return tourName != null && !tourName.equals("");
    }

    /**
     * Sets maxWidth to 0 on every cell of the server notes only. Locally saved copies are not
     * touched, and nothing is saved.
     */
    public void resetMaxWidths() {
        for(DeliveryNote deliveryNote : deliveryNotesStorage.deliveryNotes) {
            for(DeliveryTableRow tableRow : deliveryNote.tableRows.tableRows) {
                for(TableRowValue rowValue : tableRow.rowCells) {
                    rowValue.maxWidth = 0;
                }
            }
        }
    }

    /**
     * Does nothing when no note is selected. Otherwise it stores the selected note as the locally
     * modified version.
     */
    public void saveCurrentDeliveryNote() {
        if(selectedDeliveryNote == null) {
            return;
        }
        //save table rows + extra data + signature data
        checkAndAddSelectedToStorage();
    }

    /**
     * Removing the old copy first keeps one copy per id. The selected note object is then added
     * and the storage saved, and the save covers the removal too.
     */
    private void checkAndAddSelectedToStorage() {
        deleteSavedNoteVersion(false);
        modifiedDeliveryNotesStorage.deliveryNotes.add(selectedDeliveryNote);
        saveModifiedDeliveryNotesStorage();
    }

    /**
     * Compares by id, so a saved copy counts even if it is a different object from the selected
     * note. selectedDeliveryNote must be non-null here.
     */
    public boolean isModified() {
        for(DeliveryNote deliveryNote : modifiedDeliveryNotesStorage.deliveryNotes) {
            if(deliveryNote.id == selectedDeliveryNote.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the selection to the saved copy with the same id. Without such a copy the selection
     * stays as it is.
     */
    public void setSavedNoteVersion() {
        for(DeliveryNote deliveryNote : modifiedDeliveryNotesStorage.deliveryNotes) {
            if(deliveryNote.id == selectedDeliveryNote.id) {
                selectedDeliveryNote = deliveryNote;
                return;
            }
        }
    }

    /**
     * Removes the first copy with the selected id and returns straight away. It does not save:
     * checkAndAddSelectedToStorage and deleteDeliveryNote save the storage after calling it.
     */
    public void deleteSavedNoteVersion(boolean setOriginal) {
        for(DeliveryNote deliveryNote : modifiedDeliveryNotesStorage.deliveryNotes) {
            if(deliveryNote.id == selectedDeliveryNote.id) {
                modifiedDeliveryNotesStorage.deliveryNotes.remove(deliveryNote);

                // When setOriginal is true, resetModifications clears user input on the note in
                // deliveryNotesStorage with the selected id. It changes memory only and runs
                // only if a modified copy for the selected id existed.
                if(setOriginal) {
                    resetModifications();
                }
                return;
            }
        }
    }

    /**
     * Clears typed text, check marks, both signature strings and photo strings on the server note
     * whose id is selected. It also sets each photo index to 0. Nothing is saved.
     */
    private void resetModifications() {
        for(DeliveryNote deliveryNote : deliveryNotesStorage.deliveryNotes) {
            if(deliveryNote.id != selectedDeliveryNote.id) {
                continue;
            }
            for(DeliveryTableRow tableRow : deliveryNote.tableRows.tableRows) {
                for(TableRowValue rowValue : tableRow.rowCells) {
                    rowValue.text = "";
                    rowValue.checked = false;
                }
            }
            for(ExtraData extraData : deliveryNote.extraDataList.extraDataList) {
                extraData.text = "";
                extraData.checked = false;
            }
            for(SignatureData signatureData : deliveryNote.signatureDataList.signatureDataList) {
                signatureData.signature = "";
                signatureData.signatureSend = "";
            }
            for(PhotoData photoData : deliveryNote.photoDataList.photoDataList) {
                photoData.index = 0;
                photoData.photo = "";
            }
        }
    }

    /**
     * Clears the four signature bitmaps held in this configuration.
     */
    public void resetSigns() {
        sign1 = null;
        sign2 = null;
        sign3 = null;
        sign4 = null;
    }

    /**
     * Clears the four photo bitmaps held in this configuration.
     */
    public void resetPhotos() {
        photo1 = null;
        photo2 = null;
        photo3 = null;
        photo4 = null;
    }

    /**
     * Matches the cell name against each column's value and returns the first column's type. For
     * example, cell "qty" with a column of value "qty" and type "check" gives "check", and a name
     * with no match gives "text".
     */
    public String getRowType(String cellName, TableDataList data) {
        for(TableData tableData : data.tableDataList) {
            if(tableData.value.equals(cellName)) {
                return tableData.type;
            }
        }
        return "text";
    }


    /**
     * Clears the photo string of every entry with this index, not only the first. An index with no
     * entry changes nothing.
     */
    public void resetPhoto(int index) {
        for(PhotoData photoData : selectedDeliveryNote.photoDataList.photoDataList) {
            if(photoData.index == index) {
                photoData.photo = "";
            }
        }
    }

    /**
     * Removes the selected note's saved copy and its server copy, then saves both storages. The
     * loop stops right after the removal.
     */
    private void deleteDeliveryNote() {
        if(selectedDeliveryNote == null) {
            return;
        }

        deleteSavedNoteVersion(false);
        saveModifiedDeliveryNotesStorage();

        for(DeliveryNote deliveryNote : deliveryNotesStorage.deliveryNotes) {
            if(deliveryNote.id == selectedDeliveryNote.id) {
                deliveryNotesStorage.deliveryNotes.remove(deliveryNote);
                break;
            }
        }
        saveDeliveryNotesStorage();
    }

    /**
     * No tutorial pages and no settings activity are supplied; both overrides return null.
     */
    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }
}
