/*
 * Manages the digital-document module: it fetches form templates and filled document data from the
 * server, keeps them and locally edited copies in three SharedPreferences-backed storages, and
 * tracks which document and form are currently selected. Each public network method builds a
 * NetworkOperation whose result listener parses the JSON reply, replaces and saves the matching
 * storage, and then reports success or failure to an optional OperationDoneListener.
 * onTimedOperationsInit registers the same builders as periodic operations without a listener.
 * Order-management events are matched against stored data and form start events to pick a document
 * and restart the UI at LoginActivity with this object handed over. The constructor must run
 * first, because every later method reads the storages it loads.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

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
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.DigitalDocumentListActivity;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRectPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRoundPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewPhotoObject;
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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugs into the launcher as one ConfigurationPart; several lifecycle hooks are left empty, and
 * the real work sits in the network builders, the storage helpers and the selection logic.
 */
public class DigitalDocumentConfiguration extends ConfigurationPart {

    /**
     * Passed as the app name to the network generator for every document operation; the
     * abort-reason call uses the tour-management app name instead.
     */
    public static final String APP_NAME = "documents_app";
    /**
     * Network path segment for the document operations built by networkExecuteOpNewServerUrl.
     */
    public static final String APP_PATH_NETWORK = "documents-app";

    private static final String TAG = "DigDocConf";
    /**
     * Default preferences of the app; they hold the three storages under fixed keys, plus the
     * saved vehicle, the tour and the raw abort-reason reply.
     */
    private final SharedPreferences sharedPreferences;
    private Context mContext;
    /**
     * Raw JSON text of the last successful abort-reason reply, persisted so
     * loadAbortReasonsOffline can rebuild abortReasons without the network.
     */
    private String abortReasonResultString;
    /**
     * 5 * 60 = 300 seconds, handed to every TimedNetworkOperation created in
     * onTimedOperationsInit.
     */
    private int operationWaitingTime = 5 * 60; // in seconds
    public Bitmap currentSign;
    public Bitmap currentSketchPhoto;
    public boolean photoDrawn;
    public boolean photoDeleted;
    public Bitmap currentSketch;
    public boolean newSketchPhotoTaken;
    public boolean fromOrderManagement;
    public boolean fromGlobalMain;
    public boolean useRoundPhotos;
    /**
     * Sent as the "issue" parameter with the next document send and reset to "" as soon as that
     * send operation is built.
     */
    public String abortReason = "";
    public String[] abortReasons;
    /**
     * When true, deleteSavedDocumentVersion empties the whole modified storage instead of removing
     * only the copy belonging to selectedDocument.
     */
    public boolean clearModifiedData;
    public DigitalDocumentDataStorage digitalDocumentDataStorage;
    public DigitalDocumentFormsStorage digitalDocumentFormsStorage;
    /**
     * Locally edited form copies, matched to server data through their dataId; entries with
     * emptyBuilt set are documents created without server data.
     */
    public DigitalDocumentFormsStorage modifiedDigitalDocumentFormsStorage;
    public List<GridViewObjectRoundPhoto> gridViewObjectRoundPhotos = new ArrayList<>();
    public List<GridViewObjectRectPhoto> gridViewObjectRectPhotos = new ArrayList<>();
    public boolean initAutoScan;
    public String vehicleNumber;
    public String tourName;
    /**
     * Filled from the order in onRALDAVIKOrderUpdated and sent as "order_id"; a null value is
     * turned into "" before sending.
     */
    public String orderId;
    /**
     * Order type of the current order; 0 lets checkOrderType accept every form.
     */
    public int orderType;
    public Intent orderManagementIntent = null;
    /**
     * Set together with selectedForm by openStandardFormFromOrderManagement and cleared by
     * setFromGlobalMain(true).
     */
    public boolean openEmptyDocumentFromOrdermanagement;
    public boolean skipLoadingData;
    public String address;
    public GridViewPhotoObject selectedPhotoObject;
    /**
     * Server data entry currently opened; its id is the key used to find, replace or delete the
     * matching edited copy in the modified storage.
     */
    public DigitalDocumentData selectedDocument;
    public DigitalDocumentForm selectedForm;

    /**
     * Each constant carries the server operation name that networkExecuteOpNewServerUrl passes to
     * the network layer.
     */
    public enum Operations {
        GET_DOCUMENT_FORMS("get-document-forms"),
        SEND_DOCUMENT("send-digital-document"),
        GET_DOCUMENTS("get-documents"),
        GET_DOCUMENTS_BY_VEHICLE("get-documents-by-vehicle"),
        GET_DOCUMENTS_BY_TOUR("get-documents-by-tour");

        private final String name;

        Operations(String name) {
            this.name = name;
        }

        public String getValue() {
            return this.name;
        }
    }

    /**
     * Preferences are assigned before loadStorages because every load reads from them; after
     * construction all three storage fields are non-null.
     */
    public DigitalDocumentConfiguration(Context context) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadStorages();
        setContext(context);
    }

    /**
     * Builds, but does not run, an operation on the document server path; callers either pass it
     * to networkApi.execute or wrap it in a TimedNetworkOperation.
     */
    private NetworkOperation networkExecuteOpNewServerUrl(Operations operation, String[] params, boolean withLoginData, NetworkOperation.OperationResultListener resultListener, boolean multiPart) {
        return Configuration.getInstance().networkApi.generateNetworkOperationNewServerUrl(operation.getValue(), false, params, withLoginData, multiPart, APP_PATH_NETWORK, APP_NAME, resultListener);
    }

    /**
     * Same wrapper for the abort-reason call, which uses a DeliveryNoteConfiguration operation and
     * the tour-management path and name via generateNetworkOperation.
     */
    private NetworkOperation networkExecuteOpAbortReasons(DeliveryNoteConfiguration.Operations operation, String[] params, boolean withLoginData, NetworkOperation.OperationResultListener resultListener, boolean multiPart) {
        return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(), false, params, withLoginData, multiPart, "tourmanagement-app", "tourmanagement_app", resultListener);
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_digitial_document_title);
    }

    @Override
    public List<Fragment> getTutorialFragments(final Context context) {
        return null;
    }

    @Override
    public void onCreateConfig(AppConfig appConfig) {

    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    /**
     * Schedules periodic loads with no listener, since no screen waits on them: forms are loaded
     * only while none are stored, and documents are loaded by exactly one of three calls chosen
     * from the vehicle and tour fields.
     */
    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operations) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "start loading digital documents");
        // Makes sure the storages exist before the emptiness check below reads them.
        if (digitalDocumentFormsStorage == null) {
            loadStorages();
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "digital document forms loaded from storage");
        }

        // Once a forms reply has been parsed and saved, later inits skip this fetch entirely.
        if (digitalDocumentFormsStorage.digitalDocumentForms == null || digitalDocumentFormsStorage.digitalDocumentForms.size() == 0) {
            NetworkOperation getDigitalDocumentFormsOperation = buildGetDigitalDocumentFormsCall(null);
            TimedNetworkOperation timedOp = new TimedNetworkOperation("GetDigitalDocumentsForms", operationWaitingTime, getDigitalDocumentFormsOperation);
            addOperationByName(operations, timedOp);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loading digital forms added as timed operation. waiting time in seconds: " + operationWaitingTime);
        }
        // Example: tour "" and vehicle "" → general call; vehicle "V7" with any tour → by vehicle,
        // so the vehicle wins when both are set; vehicle "" with tour "T1" → by tour.
        if ((tourName == null || tourName.equals("")) && (vehicleNumber == null || vehicleNumber.equals(""))) {
            NetworkOperation getDigitalDocumentsOperation = buildGetDigitalDocumentsCall(null);
            TimedNetworkOperation timedOp = new TimedNetworkOperation("GetDigitalDocuments", operationWaitingTime, getDigitalDocumentsOperation);
            addOperationByName(operations, timedOp);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loading digital documents added as timed operation. waiting time in seconds: " + operationWaitingTime);
        } else if (vehicleNumber != null && !vehicleNumber.equals("")) {
            NetworkOperation getDigitalDocumentsByVehicleOperation = buildGetDigitalDocumentsByVehicleCall(null);
            TimedNetworkOperation timedOp = new TimedNetworkOperation("GetDigitalDocumentsByVehicles", operationWaitingTime, getDigitalDocumentsByVehicleOperation);
            addOperationByName(operations, timedOp);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loading digital documents by vehicle added as timed operation. waiting time in seconds: " + operationWaitingTime);
        } else {
            NetworkOperation getDigitalDocumentsByTourOperation = buildGetDigitalDocumentsByTourCall(null);
            TimedNetworkOperation timedOp = new TimedNetworkOperation("GetDigitalDocumentsByTour", operationWaitingTime, getDigitalDocumentsByTourOperation);
            addOperationByName(operations, timedOp);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loading digital documents by vehicle added as timed operation. waiting time in seconds: " + operationWaitingTime);
        }
    }

    @Override
    public Class<?> getStartActivity() {
        return DigitalDocumentListActivity.class;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_digital_document_2;
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void onAppStarted(Context context) {


    }

    @Override
    public void resetForAutoLogout(Context context) {

    }

    @Override
    public void onBootUpReceiver(Context context) {
    }

    /**
     * Clears only per-session photo and sketch state; the storages and the selected document and
     * form are kept.
     */
    @Override
    public void reset(Context context) {
        gridViewObjectRectPhotos = new ArrayList<>();
        gridViewObjectRoundPhotos = new ArrayList<>();
        currentSketchPhoto = null;
        currentSketch = null;
        newSketchPhotoTaken = false;
    }

    @Override
    public void fullReset(Context context) {
        // Empties all three storages and saves them, leaving photo state and selection untouched.
        resetStorages();
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {

    }

    @Override
    public void onTomTomNewOrder(Context context, com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {

    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {

    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Turns the "data" array of a documents reply into DigitalDocumentData entries; every key read
     * here is required, so a missing one throws JSONException, which is logged and rethrown as a
     * RuntimeException that the callers' catch blocks turn into a failed listener call.
     */
    private void initializeDigitalDocumentsData(JSONObject headerResult) {
        try {
            DigitalDocumentData document;
            List<DigitalDocumentData> parsedData = new ArrayList<>();
            JSONArray requestArray = headerResult.getJSONArray("data");
            for (int i = 0; i < requestArray.length(); i++) {
                JSONObject requestObject = requestArray.getJSONObject(i);
                int dataId = requestObject.getInt("data_id");
                int documentId = requestObject.getInt("document_id");
                int vehicleId = requestObject.getInt("vehicle_id");
                int tourId = requestObject.getInt("tour_id");
                String orderId = requestObject.getString("order_nr");
                JSONArray elements = requestObject.getJSONArray("elements");
                JSONArray tables = requestObject.getJSONArray("tables");
                JSONArray keys = requestObject.getJSONArray("keys");
                document = new DigitalDocumentData(dataId, orderId, elements, tables, keys, documentId, vehicleId, tourId, false);
                parsedData.add(document);
            }
            // The stored list is replaced only after every entry has parsed, so a bad reply leaves
            // the previous data, both in memory and saved, intact.
            digitalDocumentDataStorage.digitalDocumentData.clear();
            digitalDocumentDataStorage.digitalDocumentData.addAll(parsedData);
            saveDigitalDocumentsStorage();
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the forms operation and runs it at once; the listener, if given, receives true only
     * after the forms have been saved.
     */
    public void getDigitalDocumentForms(NetworkOperation.OperationDoneListener listener) {
        Configuration.getInstance().networkApi.execute(getDigitalDocumentFormsOperation(listener));
    }

    private NetworkOperation getDigitalDocumentFormsOperation(NetworkOperation.OperationDoneListener listener) {
        return buildGetDigitalDocumentFormsCall(listener);
    }

    /**
     * Both a transport failure and a server result rejected by Util.checkServerResult report false
     * and leave the stored forms unchanged.
     */
    private NetworkOperation buildGetDigitalDocumentFormsCall(final NetworkOperation.OperationDoneListener listener) {
        NetworkOperation.OperationResultListener resultListener = new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation caller, boolean successful, JSONObject result) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "digital document forms loaded");

                if (!successful) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
                try {
                    if (!Util.checkServerResult(result)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }
                    JSONArray requestArray = result.getJSONArray("data");
                    DigitalDocumentForm form;
                    // The list is cleared before the loop; if a later entry fails to parse, memory
                    // keeps the entries read so far while the saved copy stays as before, because
                    // saving happens after the loop.
                    digitalDocumentFormsStorage.digitalDocumentForms.clear();
                    for (int i = 0; i < requestArray.length(); i++) {
                        JSONObject requestObject = (JSONObject) requestArray.get(i);
                        // "events" is optional and stays null when absent; the other keys are
                        // required.
                        JSONArray events = null;
                        if (requestObject.has("events")) {
                            events = requestObject.getJSONArray("events");
                        }
                        // A swipe value of 1 becomes true and any other number false.
                        form = new DigitalDocumentForm(requestObject.getInt("id"), requestObject.getString("name"), requestObject.getInt("swipe") == 1, requestObject.getJSONArray("container"), events, requestObject.getInt("order_type"));
                        digitalDocumentFormsStorage.digitalDocumentForms.add(form);
                    }
                    saveDigitalDocumentFormsStorage();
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
        };

        // Sends no extra parameters, includes login data and is not multipart.
        return networkExecuteOpNewServerUrl(Operations.GET_DOCUMENT_FORMS, null, true, resultListener, false);
    }

    public void getDigitalDocumentsByVehicle(NetworkOperation.OperationDoneListener listener) {
        Configuration.getInstance().networkApi.execute(getDigitalDocumentsByVehicleOperation(listener));
    }

    private NetworkOperation getDigitalDocumentsByVehicleOperation(NetworkOperation.OperationDoneListener listener) {
        return buildGetDigitalDocumentsByVehicleCall(listener);
    }

    /**
     * If no vehicle is set, the one saved in preferences is used; that may still be "", and then
     * "vehicle=" goes out empty.
     */
    private NetworkOperation buildGetDigitalDocumentsByVehicleCall(final NetworkOperation.OperationDoneListener listener) {
        if (vehicleNumber == null || vehicleNumber.equals("")) {
            loadSelectedVehicle();
        }
        String[] params = new String[2];
        params[0] = "vehicle=" + vehicleNumber;
        // id_arr lists the ids of the documents already stored, for example "[4,9]", or "[]" when
        // none are stored.
        params[1] = "id_arr=" + buildIdArray();

        NetworkOperation.OperationResultListener resultListener = new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation caller, boolean successful, JSONObject result) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "digital documents by vehicle loaded");

                if (!successful) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
                try {
                    if (!Util.checkServerResult(result)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }
                    // A successful reply replaces the whole document data storage, whatever filter
                    // was used.
                    initializeDigitalDocumentsData(result);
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
        };

        return networkExecuteOpNewServerUrl(Operations.GET_DOCUMENTS_BY_VEHICLE, params, true, resultListener, false);
    }

    public void getDigitalDocumentsByTour(NetworkOperation.OperationDoneListener listener) {
        Configuration.getInstance().networkApi.execute(getDigitalDocumentsByTourOperation(listener));
    }

    private NetworkOperation getDigitalDocumentsByTourOperation(NetworkOperation.OperationDoneListener listener) {
        return buildGetDigitalDocumentsByTourCall(listener);
    }

    /**
     * Same flow as the vehicle call, except that the filter is the tour name, loaded from
     * preferences when the field is empty.
     */
    private NetworkOperation buildGetDigitalDocumentsByTourCall(final NetworkOperation.OperationDoneListener listener) {
        if (tourName == null || tourName.equals("")) {
            loadSelectedTour();
        }
        String[] params = new String[2];
        params[0] = "tour=" + tourName;
        params[1] = "id_arr=" + buildIdArray();

        NetworkOperation.OperationResultListener resultListener = new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation caller, boolean successful, JSONObject result) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "digital documents by tour loaded");

                if (!successful) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
                try {
                    if (!Util.checkServerResult(result)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }
                    initializeDigitalDocumentsData(result);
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
        };

        return networkExecuteOpNewServerUrl(Operations.GET_DOCUMENTS_BY_TOUR, params, true, resultListener, false);
    }

    public void getDigitalDocuments(NetworkOperation.OperationDoneListener listener) {
        Configuration.getInstance().networkApi.execute(getDigitalDocumentsOperation(listener));
    }

    private NetworkOperation getDigitalDocumentsOperation(NetworkOperation.OperationDoneListener listener) {
        return buildGetDigitalDocumentsCall(listener);
    }

    /**
     * Unfiltered variant: the only parameter is the list of already known document ids.
     */
    private NetworkOperation buildGetDigitalDocumentsCall(final NetworkOperation.OperationDoneListener listener) {

        String[] params = new String[1];
        params[0] = "id_arr=" + buildIdArray();

        NetworkOperation.OperationResultListener resultListener = new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation caller, boolean successful, JSONObject result) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "digital documents general loaded");

                if (!successful) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
                try {
                    if (!Util.checkServerResult(result)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }
                    initializeDigitalDocumentsData(result);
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
        };

        return networkExecuteOpNewServerUrl(Operations.GET_DOCUMENTS, params, true, resultListener, false);
    }

    /**
     * Returns null when no form is selected; otherwise it wraps selectedForm alone in a new forms
     * storage so it can be serialized with that storage's toJson.
     */
    private NetworkOperation buildSendDigitalDocumentCall(final NetworkOperation.OperationDoneListener listener) {
        if (selectedForm == null) {
            return null;
        }
        final DigitalDocumentFormsStorage sendForm = new DigitalDocumentFormsStorage();
        sendForm.digitalDocumentForms.add(selectedForm);
        String jsonForm = sendForm.toJson(DigitalDocumentFormsStorage.class);
        // Example: a form with dataId 42 and emptyBuilt false sends id=42; an emptyBuilt form
        // always sends id=0.
        int emptyId = 0;
        if (!selectedForm.emptyBuilt) {
            emptyId = selectedForm.dataId;
        }
        if (orderId == null) {
            orderId = "";
        }
        String[] params = new String[4];
        params[0] = "id=" + emptyId;
        params[1] = "data=" + jsonForm;
        params[2] = "issue=" + abortReason;
        params[3] = "order_id=" + orderId;
        // Cleared when the operation is built, before the server answers, so a failed send does
        // not keep the reason for a retry.
        abortReason = "";

        NetworkOperation.OperationResultListener resultListener = new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation caller, boolean successful, JSONObject result) {
                if (!successful) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
                try {
                    if (!Util.checkServerResult(result)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }
                    // After an accepted send, the local edited copy for selectedDocument is
                    // removed, or the whole modified storage when clearModifiedData is set.
                    deleteSavedDocumentVersion();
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
        };

        // The only multipart call in this class, with the serialized form as the "data" parameter.
        return networkExecuteOpNewServerUrl(Operations.SEND_DOCUMENT, params, true, resultListener, true);
    }

    public void sendDigitalDocument(NetworkOperation.OperationDoneListener listener) {
        Configuration.getInstance().networkApi.execute(sendDigitalDocumentOperation(listener));
    }

    private NetworkOperation sendDigitalDocumentOperation(NetworkOperation.OperationDoneListener listener) {
        return buildSendDigitalDocumentCall(listener);
    }

    private void loadSelectedVehicle() {
        // Returns "" when nothing has been saved, which checkVehicleNumber treats as unset.
        vehicleNumber = sharedPreferences.getString("vehicle_number", "");
    }

    public void saveSelectedVehicle() {
        sharedPreferences.edit().putString("vehicle_number", vehicleNumber).apply();
    }

    private void loadSelectedTour() {
        tourName = sharedPreferences.getString("tour_name", "");
    }

    public void saveSelectedTour() {
        sharedPreferences.edit().putString("tour_name", tourName).apply();
    }

    /**
     * Persists the empty name so a later loadSelectedTour also yields "".
     */
    public void resetTour() {
        tourName = "";
        saveSelectedTour();
    }

    public void resetVehicle() {
        this.vehicleNumber = "";
        saveSelectedVehicle();
    }

    public boolean checkVehicleNumber() {
        return vehicleNumber != null && !vehicleNumber.equals("");
    }

    public boolean checkTourName() {
        return tourName != null && !tourName.equals("");
    }

    /**
     * Each loader falls back to a new empty storage and saves it, so none of the three fields
     * stays null afterwards.
     */
    private void loadStorages() {
        loadDigitalDocumentsStorage();
        loadModifiedDigitalDocumentsStorage();
        loadDigitalDocumentFormsStorage();
    }

    /**
     * Replaces each list with a new empty one and saves it, so the preferences are cleared as
     * well.
     */
    private void resetStorages() {
        digitalDocumentDataStorage.digitalDocumentData = new ArrayList<>();
        saveDigitalDocumentsStorage();
        resetModifiedStorage();
        digitalDocumentFormsStorage.digitalDocumentForms = new ArrayList<>();
        saveDigitalDocumentFormsStorage();
    }

    private void resetModifiedStorage() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "resetModifiedStorage entered");
        modifiedDigitalDocumentFormsStorage.digitalDocumentForms = new ArrayList<>();
        saveModifiedDigitalDocumentsStorage();
    }

    //***DigitalDocumentsStorage***
    private void loadDigitalDocumentsStorage() {
        // An IOException from loading is ignored and leaves the field as it was; on first
        // construction that is null, which the fallback below handles.
        try {
            digitalDocumentDataStorage = (DigitalDocumentDataStorage) DigitalDocumentDataStorage.load("digital_documents_storage", sharedPreferences, DigitalDocumentDataStorage.class);
        } catch (IOException ignored) {
        }

        // Missing or unreadable data gives an empty storage that is immediately written back.
        if (digitalDocumentDataStorage == null) {
            digitalDocumentDataStorage = new DigitalDocumentDataStorage();
            saveDigitalDocumentsStorage();
        }
    }

    private void saveDigitalDocumentsStorage() {
        digitalDocumentDataStorage.save("digital_documents_storage", sharedPreferences);
    }

    //***ModifiedDigitalDocumentsStorage***
    private void loadModifiedDigitalDocumentsStorage() {
        try {
            modifiedDigitalDocumentFormsStorage = (DigitalDocumentFormsStorage) DigitalDocumentFormsStorage.load("modified_digital_documents_storage", sharedPreferences, DigitalDocumentFormsStorage.class);
        } catch (IOException ignored) {
        }

        if (modifiedDigitalDocumentFormsStorage == null) {
            modifiedDigitalDocumentFormsStorage = new DigitalDocumentFormsStorage();
            saveModifiedDigitalDocumentsStorage();
        }
    }

    /**
     * Unlike the other two saves, this one catches any exception and only logs it, so callers
     * continue even if persisting the edits fails.
     */
    private void saveModifiedDigitalDocumentsStorage() {
        try {
            modifiedDigitalDocumentFormsStorage.save("modified_digital_documents_storage", sharedPreferences);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    //***DigitalDocumentFormsStorage***
    private void loadDigitalDocumentFormsStorage() {
        try {
            digitalDocumentFormsStorage = (DigitalDocumentFormsStorage) DigitalDocumentFormsStorage.load("digital_document_forms_storage", sharedPreferences, DigitalDocumentFormsStorage.class);
        } catch (IOException ignored) {
        }

        if (digitalDocumentFormsStorage == null) {
            digitalDocumentFormsStorage = new DigitalDocumentFormsStorage();
            saveDigitalDocumentFormsStorage();
        }
    }

    private void saveDigitalDocumentFormsStorage() {
        digitalDocumentFormsStorage.save("digital_document_forms_storage", sharedPreferences);
    }

    /**
     * Stores selectedForm as the edited copy for the current document; with asEmptyBuilt the form
     * is first bound to selectedDocument's id if it has none, stamped with a creation time once,
     * and marked emptyBuilt.
     */
    public void saveCurrentDigitalDocument(boolean asEmptyBuilt) {
        if (selectedForm == null) {
            return;
        }
        if (asEmptyBuilt) {
            if (selectedForm.dataId == 0) {
                selectedForm.dataId = selectedDocument.id;
            }
            if (selectedForm.createdAt == null) {
                selectedForm.setCreateAt(Configuration.getInstance().getCurrentTimeStamp());
            }
            selectedForm.emptyBuilt = true;
        }
        // Any earlier copy for the same document is removed before the new one is appended.
        checkAndAddSelectedToStorage();
    }

    /**
     * Appending at the end keeps the modified list in save order, which
     * getLastManuallyAddedDocument relies on; with clearModifiedData set, the removal step empties
     * the list first, so only this form remains.
     */
    private void checkAndAddSelectedToStorage() {
        try {
            deleteSavedDocumentVersion();
            modifiedDigitalDocumentFormsStorage.digitalDocumentForms.add(selectedForm);
            saveModifiedDigitalDocumentsStorage();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * True only for a saved copy of the selected document that was not built empty; emptyBuilt
     * copies are not counted as modifications.
     */
    public boolean isModified() {
        for (DigitalDocumentForm form : modifiedDigitalDocumentFormsStorage.digitalDocumentForms) {
            if (form.dataId == selectedDocument.id && !form.emptyBuilt) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any emptyBuilt copy has form id 0 or the selected form's id; a
     * NullPointerException during the scan is logged and gives false.
     */
    public boolean isEmptyDocument() {
        try {
            for (DigitalDocumentForm form : modifiedDigitalDocumentFormsStorage.digitalDocumentForms) {
                if (form.emptyBuilt) {
                    if (checkDocumentId(form.id)) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

        return false;
    }

    /**
     * Scans the whole list without stopping, so the result is the last emptyBuilt form in list
     * order, which is the most recently saved one; null if there is none.
     */
    public DigitalDocumentForm getLastManuallyAddedDocument() {
        DigitalDocumentForm manuallyAddedForm = null;
        for (DigitalDocumentForm form : modifiedDigitalDocumentFormsStorage.digitalDocumentForms) {
            if (form.emptyBuilt) {
                manuallyAddedForm = form;
            }
        }
        return manuallyAddedForm;
    }

    /**
     * Removes by equality and saves; an absent form leaves the list unchanged but is still saved.
     */
    public void deleteManuallyAddedDocument(DigitalDocumentForm manuallyAddedForm) {
        try {
            modifiedDigitalDocumentFormsStorage.digitalDocumentForms.remove(manuallyAddedForm);
            saveModifiedDigitalDocumentsStorage();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Clears only the round-photo list; the rectangular-photo list is replaced only by reset.
     */
    public void clearGridViewObjects() {
        gridViewObjectRoundPhotos.clear();
    }

    /**
     * Picks the first saved copy whose dataId equals the selected document's id; selectedForm
     * stays unchanged when none matches.
     */
    public void setSavedDocumentVersion() {
        for (DigitalDocumentForm form : modifiedDigitalDocumentFormsStorage.digitalDocumentForms) {
            if (form.dataId == selectedDocument.id) {
                selectedForm = form;
                break;
            }
        }
    }

    /**
     * Removes at most one copy, the first matching selectedDocument, and returns without saving
     * when there is no match or no selected document.
     */
    public void deleteSavedDocumentVersion() {
        if (clearModifiedData) {
            resetModifiedStorage();
            return;
        }
        if (selectedDocument != null && modifiedDigitalDocumentFormsStorage.digitalDocumentForms != null) {
            DigitalDocumentForm formToRemove = null;
            for (DigitalDocumentForm form : modifiedDigitalDocumentFormsStorage.digitalDocumentForms) {
                if (form.dataId == selectedDocument.id) {
                    formToRemove = form;
                    break;
                }
            }
            if (formToRemove == null) {
                return;
            }
            modifiedDigitalDocumentFormsStorage.digitalDocumentForms.remove(formToRemove);
            saveModifiedDigitalDocumentsStorage();
        }
    }

    /**
     * Replaces selectedForm with the result of cloneForm and stamps it with the selected
     * document's id, so the copy can later be found by dataId in setSavedDocumentVersion and
     * deleteSavedDocumentVersion.
     */
    public void cloneFormWithDataId() {
        if (selectedForm == null) {
            return;
        }
        selectedForm = selectedForm.cloneForm();
        selectedForm.dataId = selectedDocument.id;
    }

    /**
     * Id 0 matches any form; otherwise the id must equal selectedForm.id. Example: selectedForm.id
     * 7 gives true for 0 and 7 and false for 3; with no selected form the exception is logged and
     * the result is false.
     */
    public boolean checkDocumentId(int id) {
        if (id == 0) {
            return true;
        }
        boolean fullFilled = false;
        try {
            if (id == selectedForm.id) {
                fullFilled = true;
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        return fullFilled;
    }

    private String buildIdArray() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        if (digitalDocumentDataStorage != null) {
            for (DigitalDocumentData document : digitalDocumentDataStorage.digitalDocumentData) {
                builder.append(document.id);
                builder.append(",");
            }
        }
        String idArray = builder.toString();
        // drop the trailing comma, if any ids were appended
        if (idArray.endsWith(",")) {
            idArray = idArray.substring(0, idArray.length() - 1);
        }
        idArray = idArray + "]";
        return idArray;
    }

    /**
     * Looks up a stored form by name and, for each match, selects it, remembers the order intent
     * and restarts the UI; there is no break, so with duplicate names the last match stays
     * selected and the restart runs once per match.
     */
    public void openStandardFormFromOrderManagement(final Context context, final String formName, Intent orderStartIntent) {
        if (formName == null || formName.equals("")) {
            return;
        }
        if (digitalDocumentFormsStorage == null || digitalDocumentFormsStorage.digitalDocumentForms.size() == 0) {
            return;
        }
        for (DigitalDocumentForm form : digitalDocumentFormsStorage.digitalDocumentForms) {
            if (form.name.equals(formName)) {
                selectedForm = form;
                openEmptyDocumentFromOrdermanagement = true;
                orderManagementIntent = orderStartIntent;
                // All tracked activities are finished and the list cleared so LoginActivity starts
                // as a fresh task; NEW_TASK is required by Android when the context is not an
                // Activity.
                for (StandardActivity startedActivity : Configuration.getInstance().activeActivities) {
                    if (startedActivity != null && !startedActivity.isFinishing()) {
                        startedActivity.finish();
                    }
                }
                Configuration.getInstance().activeActivities.clear();
                Intent i = new Intent(context, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Set before starting the activity, together with the handover through
                // startAppConfigurationDocument, so the new screen can use this configuration
                // without reloading data.
                skipLoadingData = true;
                Configuration.getInstance().startAppConfigurationDocument = this;
                context.startActivity(i);
                Logger.getInstance().log("Digital Document started from event", Logger.LogLevel.VERBOSE);
            }
        }
    }

    /**
     * With fullEventCheck the event stays -1, which matches every start event; otherwise the order
     * state is mapped to an event, and -1 there means no event, so the method returns false.
     * checkOnly only reports whether a form would open and changes no state.
     */
    public boolean onRALDAVIKOrderUpdated(Context mContext, Order order, Intent orderIntent, boolean checkOnly, boolean fullEventCheck) {
        int eventType = -1;
        if (!fullEventCheck) {
            eventType = Util.getEventForOrderState(order);
            if (eventType == -1) {
                return false;
            }
        }
        boolean handled = handleStartEvent(mContext, eventType, order.id, checkOnly);
        if (handled && !checkOnly) {
            fromOrderManagement = true;
            fromGlobalMain = false;
            orderType = order.ordertype;
            orderId = order.id;
            // Marks the order intent so the order screen can tell it was returned to from a
            // digital document.
            orderIntent.putExtra("from_digital_document", true);
            orderManagementIntent = orderIntent;
        }
        return handled;
    }

    /**
     * A data entry with documentId 0 accepts any form. Example: data for order "A1" with
     * documentId 0, and a form with startEvents [3] and a matching order type, is selected when
     * the event is 3 or -1.
     */
    private boolean handleStartEvent(Context mContext, int startEventId, String orderId, boolean checkOnly) {
        for (DigitalDocumentData formData : digitalDocumentDataStorage.digitalDocumentData) {
            if (formData.orderId.equals(orderId)) {
                for (DigitalDocumentForm form : digitalDocumentFormsStorage.digitalDocumentForms) {
                    // The first data entry for this order and the first form whose start events
                    // match win. Forms are also filtered by checkOrderType and by the data's form.
                    for (Integer eventId : form.startEvents) {
                        if (checkEventAndType(form, startEventId, eventId) && (formData.documentId == 0 || formData.documentId == form.id)) {
                            if (checkOnly) {
                                return true;
                            }
                            selectedDocument = formData;
                            selectedForm = form;
                            for (StandardActivity startedActivity : Configuration.getInstance().activeActivities) {
                                if (startedActivity != null && !startedActivity.isFinishing()) {
                                    startedActivity.finish();
                                }
                            }
                            Configuration.getInstance().activeActivities.clear();
                            Intent i = new Intent(mContext, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            Configuration.getInstance().startAppConfigurationDocument = this;
                            mContext.startActivity(i);
                            Logger.getInstance().log("Digital Document started from event", Logger.LogLevel.VERBOSE);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Example: startEventId -1 with eventId 8 → true if the order type fits; startEventId 3 with
     * eventId 8 → false.
     */
    private boolean checkEventAndType(DigitalDocumentForm form, int startEventId, int eventId) {
        return checkOrderType(form) && (eventId == startEventId || startEventId == -1);
    }

    /**
     * The cast keeps only the low 32 bits of the millisecond clock, so the result can be negative
     * and does not grow steadily over time.
     */
    public int buildDataIdByTimeStamp() {
        return (int) Calendar.getInstance().getTimeInMillis();
    }

    /**
     * 0 on either side means any type. Example: form 2 with current 2 → true, form 2 with current
     * 3 → false, form 0 → true for every current type.
     */
    public boolean checkOrderType(DigitalDocumentForm form) {
        if (form.orderType == 0) {
            return true;
        }
        if (orderType == 0) {
            return true;
        }
        return form.orderType == orderType;
    }

    /**
     * fromGlobalMain overrides both order flags; checkIntent additionally requires that an order
     * intent is stored.
     */
    public boolean isFromOrderManagement(boolean checkIntent) {
        if (checkIntent)
            return (fromOrderManagement || openEmptyDocumentFromOrdermanagement) && orderManagementIntent != null && !fromGlobalMain;
        else
            return (fromOrderManagement || openEmptyDocumentFromOrdermanagement) && !fromGlobalMain;
    }

    /**
     * Passing true clears both order flags, and so the intent as well; passing false keeps the
     * flags and drops the intent only if fromOrderManagement was already false.
     */
    public void setFromGlobalMain(boolean fromGlobalMain) {
        this.fromGlobalMain = fromGlobalMain;
        if (fromGlobalMain) {
            this.fromOrderManagement = false;
            this.openEmptyDocumentFromOrdermanagement = false;
        }
        if (!fromOrderManagement) {
            this.orderManagementIntent = null;
        }
    }

    public void loadAbortReasons(NetworkOperation.OperationDoneListener listener) {
        Configuration.getInstance().networkApi.execute(loadAbortReasonsOperation(listener));
    }

    private NetworkOperation loadAbortReasonsOperation(NetworkOperation.OperationDoneListener listener) {
        return buildAbortReasonsCall(listener);
    }

    /**
     * On success, reads the "delivery_note_reasons" array into abortReasons and persists the full
     * reply text; exceptions here only report false and are not logged.
     */
    private NetworkOperation buildAbortReasonsCall(final NetworkOperation.OperationDoneListener listener) {
        NetworkOperation.OperationResultListener resultListener = new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation caller, boolean successful, JSONObject result) {
                if (!successful) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                    return;
                }
                try {
                    if (!Util.checkServerResult(result)) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                        return;
                    }
                    JSONArray delivery_note_reasons = result.getJSONArray("delivery_note_reasons");
                    abortReasons = Util.buildStringArray(delivery_note_reasons);
                    abortReasonResultString = result.toString();
                    saveAbortReasonsResult();
                    if (listener != null) {
                        listener.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                }
            }
        };

        return networkExecuteOpAbortReasons(DeliveryNoteConfiguration.Operations.GET_ABORT_REASONS, null, true, resultListener, false);
    }

    private void saveAbortReasonsResult() {
        sharedPreferences.edit().putString("abort_reasons_result", abortReasonResultString).apply();
    }

    /**
     * Rebuilds abortReasons from the saved reply; when nothing is saved, abortReasons keeps its
     * current value.
     */
    public void loadAbortReasonsOffline() {
        abortReasonResultString = sharedPreferences.getString("abort_reasons_result", "");
        if (abortReasonResultString == null || abortReasonResultString.equals("")) {
            return;
        }
        try {
            JSONObject result = new JSONObject(abortReasonResultString);
            JSONArray delivery_note_reasons = result.getJSONArray("delivery_note_reasons");
            abortReasons = Util.buildStringArray(delivery_note_reasons);
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * The stored server data is checked first; the emptyBuilt local copies are consulted only when
     * no server data exists at all. Example: one data entry with documentId 3 and selectedForm.id
     * 5 gives false, even if a matching emptyBuilt copy is saved.
     */
    public boolean documentDataFound() {
        if (selectedForm == null) {
            return false;
        }
        boolean documentDataStorage = digitalDocumentDataStorage.digitalDocumentData.size() > 0;
        if (documentDataStorage) {
            for (DigitalDocumentData data : digitalDocumentDataStorage.digitalDocumentData) {
                if (checkDocumentId(data.documentId)) {
                    return true;
                }
            }
        }
        if (!documentDataStorage) {
            for (DigitalDocumentForm form : modifiedDigitalDocumentFormsStorage.digitalDocumentForms) {
                if (form.emptyBuilt) {
                    if (checkDocumentId(form.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
