/*
 * Holds the state of the forms app as one ConfigurationPart: the downloaded form definitions, the
 * extra-data containers, the form being filled in, and the order and driver state that decides
 * when a form opens by itself. The containers are kept as JSON strings in the "appConfig" shared
 * preferences. The constructor restores them, and saveContainer writes them back after each
 * network load. Requests are built with networkExecuteOp, whose result listeners replace or extend
 * the containers. Order, driver and text events become integer start-event ids, and a matching
 * form is launched through LoginActivity after recording startFormId.
 */
package raldavik.de.cotrislauncher.multibox.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.multibox.forms.Form;
import raldavik.de.cotrislauncher.multibox.forms.FormContainer;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementBarcode;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementPhotoBox;
import raldavik.de.cotrislauncher.multibox.tomtom.StartEventTypesServer;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.NetworkOperation.OperationDoneListener;
import raldavik.de.cotrislauncher.util.network.NetworkOperation.OperationResultListener;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several inherited hooks (onAppStarted, loadUserStorages, onBootUpReceiver, resetForAutoLogout)
 * have empty bodies here. The work is done by the order, driver and text callbacks, the timed
 * operations and the form persistence helpers.
 */
public class MultiboxConfiguration extends ConfigurationPart {

    /**
     * Used only with Util.writeLog; the Logger calls in this class pass no tag.
     */
    private static final String TAG = "MultiboxConf";

    /**
     * Each constant carries the operation string that networkExecute and networkExecuteOp hand to
     * the shared network API, always together with APP_PATH_NETWORK and APP_NAME.
     */
    public enum Operations {
        GET_FORMS("get-forms"),
        SEND_FORM("send-data"),
        GET_EXTRADATA_BY_ORDER("get-extradata-by-order"),
        GET_EXTRADATA_ALL("get-extradata-new"),
        GET_EXTENDED_FORM("get-extended-form"),
        GET_EXTRADATA_BY_VEHICLE("get-extradata-by-vehicle"),
        GET_EXTRADATA_BY_TOUR("get-extradata-by-tour")
        ;

        private final String name;

        Operations(String s) {
            name = s;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * Returned by getAppName and sent with every request of this class; APP_PATH_NETWORK is passed
     * alongside it to the network API.
     */
    public static final String APP_NAME = "forms_app";
    public static final String APP_PATH_NETWORK = "forms-app";
    /**
     * No method of this class reads or writes this list; the static loadEmailReceivers and
     * saveEmailReceivers helpers take whatever list they are given.
     */
    public List<EmailReceiver> emailReceivers = new ArrayList<>();

    /**
     * Set when an update reports TechnicalOrderState.ACTIVE. It moves to lastOrder when FINISHED
     * arrives, and the order-management entry points clear both.
     */
    public Order currentOrder;
    public Order lastOrder;
    /**
     * The last technical and functional states seen. A start event fires only when an update
     * differs from these, so repeated updates with the same state launch nothing. reset sets them
     * back to null, so the next update fires again.
     */
    public TechnicalOrderState lastTechnical;
    public FunctionalOrderState lastFunctional;
    /**
     * Records the start-event id that last launched a form; reset sets it to -1.
     */
    public int lastEvent;

    /**
     * The form being filled in. saveCurrentForm and loadCurrentForm persist it under a key built
     * from its id and the current user, and reset clears its element views before dropping it.
     */
    public Form currentForm;
    public Form currentEditedForm;
    public FormContainer formContainer;
    /**
     * Taken from the first form of the container that GET_EXTENDED_FORM returns.
     */
    public Form extendedForm;

    /**
     * The photo box and barcode element that are currently in progress; reset sets both to null.
     */
    public FormElementPhotoBox currentPhotoElement;
    public FormElementBarcode currentBarCodeBox;

    /**
     * Id of the form that a start event or openForm chose to open; -1 means none and is restored
     * by reset.
     */
    public int startFormId = -1;

    public boolean alreadyShown;
    /**
     * Only reset touches this field in this class; it sets it back to -1.
     */
    public int accountLastExtraData = -1;

    /**
     * When set, it is told to reload its forms after each GET_FORMS response. It may stay null, in
     * which case nothing is notified.
     */
    public DataLoader dataLoader;
    /**
     * Guards every launch path: once true, further matching events only log "App already active".
     * This class only ever sets it to true; neither reset nor fullReset changes it.
     */
    public boolean appActive = false;
    /**
     * Private "appConfig" preferences shared by the containers, saved forms, message flags,
     * order-management values and the tour and vehicle numbers.
     */
    public SharedPreferences sharedPreference;
    /**
     * Set to true only by openForm when a form is opened by name from order management.
     */
    public boolean doNotFillForm = false;

    /**
     * The order-management intent that was in effect when a form was found or opened.
     * onRALDAVIKOrderUpdated adds the "from_multibox" extra before storing it.
     */
    public Intent orderManagementIntent = null;

    /**
     * Persisted under "extended-form-data" by saveContainer and replaced by a successful
     * GET_EXTENDED_FORM response.
     */
    private FormContainer extendedFormContainer;
    /**
     * Stays null until the first driver change. That first change is only stored, and later ones
     * fire NEW_DRIVER.
     */
    private Driver currentDriver;

    /**
     * While true, onTomTomNewOrderUpdated ignores every order update. Only the order-management
     * entry points assign it, always to true. resetOrderManagementValues clears only the stored
     * preference, not this field.
     */
    private boolean fromOrderManagement = false;

    /**
     * Starts as an empty container, but loadContainer sets it to null when the stored JSON fails
     * to parse. getDataByOrderOperation recreates it before appending.
     */
    public ExtraDataContainerAll extraDataContainerAll = new ExtraDataContainerAll();
    /**
     * Tour and vehicle data are replaced as a whole by their own requests, unlike the order data,
     * which is appended to extraDataContainerAll.
     */
    public ExtraDataContainerAll extraDataContainerTour;
    public ExtraDataContainerAll extraDataContainerVehicle;
    public String extraOrderNumber;
    public String[] extraDataRow;

    /**
     * The preferences are assigned before loadContainer runs, because loadContainer returns early
     * when sharedPreference is null and would then restore nothing.
     */
    public MultiboxConfiguration(Context context) {
        super();
        sharedPreference = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        loadContainer();
    }

    /**
     * Runs the request at once through the shared networkApi. networkExecuteOp instead returns the
     * built NetworkOperation unexecuted, so it can be run later or registered as a timed
     * operation.
     */
    public void networkExecute(Operations operation, String[] postData, boolean urgent, OperationResultListener listener, boolean allowResendOnAPICheck) {
        Configuration.getInstance().networkApi.execute(operation.getValue(), false, postData, urgent, allowResendOnAPICheck, APP_PATH_NETWORK, APP_NAME, listener);
    }

    public NetworkOperation networkExecuteOp(Operations operation, String[] postData, boolean urgent, OperationResultListener listener, boolean allowResendOnAPICheck) {
        return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(), false, postData, urgent, allowResendOnAPICheck, APP_PATH_NETWORK, APP_NAME, listener);
    }

    /**
     * Clears the per-session form and order state but keeps the downloaded containers, which
     * fullReset handles, and leaves appActive unchanged.
     */
    @Override
    public void reset(Context context) {
        if (currentForm != null) {
            Logger.getInstance().log("Multibox old forms reset (memory leak protection)", Logger.LogLevel.VERBOSE);
            // Each element's views are cleared before currentForm is dropped, so elements still
            // held elsewhere release their references to old views.
            for (FormElement element : currentForm.elements) {
                element.clearViews();
            }
        }
        this.currentEditedForm = null;
        this.currentForm = null;
        // The photo list lives on the shared Configuration, so it is replaced there rather than on
        // this object.
        Configuration.getInstance().currentPhotoList = new ArrayList<>();
        currentPhotoElement = null;
        startFormId = -1;
        currentBarCodeBox = null;
        accountLastExtraData = -1;
        lastTechnical = null;
        lastFunctional = null;
        // -1 matches the "no event" value that startFormId and accountLastExtraData also use.
        lastEvent = -1;
        lastOrder = null;
        alreadyShown = false;
        resetOrderManagementValues();
    }

    /**
     * Replaces every container with an empty one and saves at once. The stored JSON is then
     * overwritten with empty containers instead of keeping the old data for the next
     * loadContainer.
     */
    @Override
    public void fullReset(Context context) {
        formContainer = new FormContainer();
        extendedFormContainer = new FormContainer();
        formContainer.forms = new ArrayList<>();
        extendedFormContainer.forms = new ArrayList<>();
        extraDataContainerAll = new ExtraDataContainerAll();
        extraDataContainerTour = new ExtraDataContainerAll();
        extraDataContainerVehicle = new ExtraDataContainerAll();
        saveContainer();
    }

    /**
     * Fills the given list from the ';'-separated "saved_emails" entry in the "data" preferences.
     * For example, "a@x;;b@y;" splits into "a@x", "" and "b@y" (String.split drops the trailing
     * empty part), the empty part is skipped, and two receivers result. When nothing usable is
     * stored, one receiver with an empty address is added, so the list is never empty afterwards.
     */
    public static void loadEmailReceivers(Context context, List<EmailReceiver> emails) {
        emails.clear();
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String storedEmails = sharedPreferences.getString("saved_emails", "");
        if (!storedEmails.equals("")) {
            String[] emailParts = storedEmails.split(";");
            for (String part : emailParts) {
                if (!part.equals("")) {
                    EmailReceiver email = new EmailReceiver();
                    email.email = part;
                    emails.add(email);
                }
            }
        }
        if (emails.size() == 0) {
            EmailReceiver emailReceiver = new EmailReceiver();
            emailReceiver.email = "";
            emails.add(emailReceiver);
        }
    }

    /**
     * Joins all addresses with a ';' after each one. Semicolons inside an address are removed
     * first, so "a;b" is stored as "ab;". An empty address becomes a bare ";", which
     * loadEmailReceivers skips. commit writes synchronously, unlike the apply calls used elsewhere
     * in this class.
     */
    public static void saveEmailReceivers(Context context, List<EmailReceiver> emailReceivers) {
        String storedEmails = "";
        for (EmailReceiver emailReceiver : emailReceivers) {
            emailReceiver.email.equals("");
            storedEmails += emailReceiver.email.replace(";", "") + ";";
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("saved_emails", storedEmails);
        editor.commit();
    }

    /**
     * Returns false and writes nothing when formContainer or the preferences are null, even if
     * other containers exist. Each container is serialized on its own. A JSONException skips only
     * that entry, and true is still returned. apply writes in the background.
     */
    public boolean saveContainer() {
        if (formContainer != null && sharedPreference != null) {
            try {
                String save = formContainer.toJson().toString();
                sharedPreference.edit().putString("container-data", save).apply();
            } catch (JSONException e) {
            }
            if (extendedFormContainer != null) {
                try {
                    String save = extendedFormContainer.toJson().toString();
                    sharedPreference.edit().putString("extended-form-data", save).apply();
                } catch (JSONException e) {
                }
            }
            if (extraDataContainerAll != null) {
                try {
                    String save = extraDataContainerAll.toJson().toString();
                    sharedPreference.edit().putString("extradatacontainerall", save).apply();
                } catch (JSONException e) {
                }
            }
            if (extraDataContainerTour != null) {
                try {
                    String save = extraDataContainerTour.toJson().toString();
                    sharedPreference.edit().putString("extradata_container_tour", save).apply();
                } catch (JSONException e) {
                }
            }
            if (extraDataContainerVehicle != null) {
                try {
                    String save = extraDataContainerVehicle.toJson().toString();
                    sharedPreference.edit().putString("extradata_container_vehicle", save).apply();
                } catch (JSONException e) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * formContainer is nulled first, so a missing, empty or unparsable entry leaves it null, and
     * the start-event code treats that as "no forms". The other containers keep their current
     * value when their key is absent and become null only when their stored JSON fails to parse.
     */
    public void loadContainer() {
        this.formContainer = null;
        if (sharedPreference == null) {
            return;
        }
        String data = sharedPreference.getString("container-data", "");
        if (data != null && !data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                formContainer = new FormContainer();
                formContainer.fromJson(jsonObject);
            } catch (JSONException e) {
                formContainer = null;
            }
        }
        data = sharedPreference.getString("extended-form-data", "");
        if (data != null && !data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                extendedFormContainer = new FormContainer();
                extendedFormContainer.fromJson(jsonObject);
            } catch (JSONException e) {
                extendedFormContainer = null;
            }
        }
        data = sharedPreference.getString("extradatacontainerall", "");
        if (data != null && !data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                extraDataContainerAll = new ExtraDataContainerAll();
                extraDataContainerAll.fromJson(jsonObject);
            } catch (JSONException e) {
                extraDataContainerAll = null;
            }
        }
        data = sharedPreference.getString("extradata_container_tour", "");
        if (data != null && !data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                extraDataContainerTour = new ExtraDataContainerAll();
                extraDataContainerTour.fromJson(jsonObject);
            } catch (JSONException e) {
                extraDataContainerTour = null;
            }
        }
        data = sharedPreference.getString("extradata_container_vehicle", "");
        if (data != null && !data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                extraDataContainerVehicle = new ExtraDataContainerAll();
                extraDataContainerVehicle.fromJson(jsonObject);
            } catch (JSONException e) {
                extraDataContainerVehicle = null;
            }
        }
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_multibox_title);
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public int getImageResource() {
        return R.drawable.multibox_icon;
    }

    @Override
    public Class<?> getSettingsActivity() {
        // No settings screen is offered; the start screen is SelectFormActivity.
        return null;
    }

    @Override
    public Class<?> getStartActivity() {
        return SelectFormActivity.class;
    }

    /**
     * Fires the NEW_ORDER start event by its enum ordinal first, then requests the extra data for
     * this order number in the background.
     */
    @Override
    public void onTomTomNewOrder(Context context, Order newOrder) {
        Logger.getInstance().log("raw order event received" + newOrder.number, Logger.LogLevel.NORMAL);
        handleStartEvent(context, StartEventTypesServer.NEW_ORDER.ordinal());
        getDataByOrder(newOrder.number);
    }

    @Override
    public void onAppStarted(Context context) {

    }

    /**
     * The first driver seen is only remembered, so the initial driver report does not count as a
     * change. Each later call fires NEW_DRIVER, even when the same driver is reported again.
     */
    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {
        if (currentDriver == null) {
            currentDriver = driver;
            return;
        }
        currentDriver = driver;
        handleStartEvent(context, StartEventTypesServer.NEW_DRIVER.ordinal());
    }

    /**
     * The SDK flag, order-management mode and null updates all end the call before any state
     * changes. The technical state then moves the current order: ACTIVE makes this order current,
     * and FINISHED shifts the current order to lastOrder.
     */
    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {
        if (Configuration.getInstance().disableSDK) {
            return;
        }
        if (fromOrderManagement) {
            return;
        }
        if (orderUpdated == null || orderUpdated.order == null) {
            return;
        }
        FunctionalOrderState updatedFunctional = orderUpdated.order.orderState.functionalOrderState;
        TechnicalOrderState updatedTechnical = orderUpdated.order.orderState.technicalOrderState;

        if(updatedTechnical == TechnicalOrderState.ACTIVE) {
            Logger.getInstance().log("Order Active: " + orderUpdated.order.number, Logger.LogLevel.NORMAL);
            currentOrder = orderUpdated.order;
        }
        if (updatedTechnical == TechnicalOrderState.FINISHED) {
            Logger.getInstance().log("Order finished: " + orderUpdated.order.number, Logger.LogLevel.NORMAL);
            lastOrder = currentOrder;
            currentOrder = null;
        }

        // Functional states map to start-event ids offset by 3. For example, a functional state
        // with ordinal 2 fires event 5. Ordinal 0 never fires because of the > 0 check.
        if (updatedFunctional != lastFunctional && updatedFunctional.ordinal() > 0) {
            lastFunctional = updatedFunctional;

            Logger.getInstance().log("MultiboxConfiguration: onTomTomNewOrderUpdated -> updatedFunctional -> ordinal: " + updatedFunctional.ordinal() + " -> name: " + updatedFunctional.name(), Logger.LogLevel.VERBOSE);

            handleStartEvent(context, 3 + updatedFunctional.ordinal());
        }

        // Technical states map to ids offset by 11, including ordinal 0. An ordinal of 1 fires
        // event 12. One update can fire both a functional and a technical event, in that order.
        if (updatedTechnical != lastTechnical) {
            lastTechnical = updatedTechnical;

            Logger.getInstance().log("MultiboxConfiguration: onTomTomNewOrderUpdated -> updatedTechnical -> ordinal: " + updatedTechnical.ordinal() + " -> name: " + updatedTechnical.name(), Logger.LogLevel.VERBOSE);

            handleStartEvent(context, 11 + updatedTechnical.ordinal());
        }
    }

    /**
     * Unlike handleStartEvent, this returns without trying loadContainer when no forms are loaded,
     * so a text message then opens nothing.
     */
    @Override
    public void onTomTomTextReceived(Context context, TextMessage newTextMessage) {
        if (formContainer == null) {
            return;
        }
        handleStartEvent(context, StartEventTypesServer.NEW_TEXT_MESSAGE.ordinal());
    }

    private void getDataByOrder(final String orderno) {
        Configuration.getInstance().networkApi.execute(getDataByOrderOperation(orderno));
    }

    /**
     * A result value of 2 ends the callback without changes. A response without an integer
     * "result" field throws JSONException, which is swallowed so that the response is still
     * parsed.
     */
    private NetworkOperation getDataByOrderOperation(final String orderno) {
        String[] postData = new String[]{
                "orderno=" + orderno
        };

        return networkExecuteOp(Operations.GET_EXTRADATA_BY_ORDER, postData, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    try {
                        if (result.getInt("result") == 2) {
                            return;
                        }
                    } catch (JSONException e) {
                        //do nothing -> we need to load the answer.
                    }
                    // Each order's container is appended rather than replaced, so the list grows
                    // with every order received. saveContainer runs even when parsing failed,
                    // which rewrites the unchanged data.
                    ExtraDataContainer container = new ExtraDataContainer();
                    Logger.getInstance().log("Loading container", Logger.LogLevel.VERBOSE);
                    boolean success2 = container.fromJson(result);
                    if (success2) {
                        if (extraDataContainerAll == null) {
                            extraDataContainerAll = new ExtraDataContainerAll();
                        }
                        extraDataContainerAll.extraDataContainers.add(container);
                    } else {
                        Logger.getInstance().log("Error loading container", Logger.LogLevel.ERROR);
                    }
                    saveContainer();
                    Logger.getInstance().log("Loading container done", Logger.LogLevel.VERBOSE);
                }
            }
        }, false);
    }

    public void getDataByTour(OperationDoneListener listener, String tour) {
        Configuration.getInstance().networkApi.execute(getDataByTourOperation(listener, tour));
    }

    private NetworkOperation getDataByTourOperation(final OperationDoneListener listener, String tour) {
        // An empty tour reports failure to the listener and returns null. onTimedOperationsInit
        // relies on that null to skip registering a tour operation.
        if (tour == null || tour.equals("")) {
            if (listener != null) {
                listener.operationExecuted(false);
            }
            return null;
        }

        String[] postData = new String[]{
                "tour=" + tour
        };

        return networkExecuteOp(Operations.GET_EXTRADATA_BY_TOUR, postData, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    try {
                        // Only result 1 loads a container, which then replaces the tour data
                        // entirely. The listener is told whether the data was loaded.
                        if (result.getInt("result") == 1) { //value for success, now load the data.
                            ExtraDataContainerAll container = new ExtraDataContainerAll();
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Loading tour container");
                            boolean success2 = container.fromJson(result);
                            if (success2) {
                                extraDataContainerTour = container;
                                saveContainer();
                            } else {
                                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Error loading tour container");
                            }
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Loading tour container done");
                            if (listener != null) {
                                listener.operationExecuted(success2);
                            }
                        } else {
                            if (listener != null) {
                                listener.operationExecuted(false);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                    }
                } else {
                    // A failed request also reports false, so the listener hears exactly one
                    // outcome on every path.
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                }
            }
        }, false);
    }

    public void getDataByVehicle(OperationDoneListener listener, String vehicle) {
        Configuration.getInstance().networkApi.execute(getDataByVehicleOperation(listener, vehicle));
    }

    private NetworkOperation getDataByVehicleOperation(final OperationDoneListener listener, String vehicle) {
        // Same contract as the tour request: an empty vehicle reports false and yields null, which
        // stops onTimedOperationsInit from registering the vehicle operation.
        if (vehicle == null || vehicle.equals("")) {
            if (listener != null) {
                listener.operationExecuted(false);
            }
            return null;
        }

        String[] postData = new String[]{
                "vehicle=" + vehicle
        };

        return networkExecuteOp(Operations.GET_EXTRADATA_BY_VEHICLE, postData, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    try {
                        // Only result 1 loads a container, which then replaces the vehicle data
                        // entirely. The listener is told whether the data was loaded.
                        if (result.getInt("result") == 1) { //value for success, now load the data.
                            ExtraDataContainerAll container = new ExtraDataContainerAll();
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Loading vehicle container");
                            boolean success2 = container.fromJson(result);
                            if (success2) {
                                extraDataContainerVehicle = container;
                                saveContainer();
                            } else {
                                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Error loading vehicle container");
                            }
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Loading vehicle container done");
                            if (listener != null) {
                                listener.operationExecuted(success2);
                            }
                        } else {
                            if (listener != null) {
                                listener.operationExecuted(false);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.operationExecuted(false);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.operationExecuted(false);
                    }
                }
            }
        }, false);
    }

    public void getExtendedForm(OperationDoneListener operationDoneListener, String parentId, String extraData) {
        Configuration.getInstance().networkApi.execute(getExtendedFormOp(operationDoneListener, parentId, extraData));
    }

    /**
     * Sends the parent form id and the selected extra-data value. The listener reports true once
     * extendedForm has been set from the first form of the container.
     */
    private NetworkOperation getExtendedFormOp(final OperationDoneListener doneListener, String parentId, String extraData) {
        String[] postValues = new String[]{
                "form_id=" + parentId,
                "key_value=" + extraData
        };
        return networkExecuteOp(Operations.GET_EXTENDED_FORM, postValues, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    try {
                        FormContainer container = new FormContainer();
                        boolean success2 = container.fromJson(result);
                        // When parsing fails, the previous extendedFormContainer is kept and its
                        // first form is used again. If that container's form list is empty or
                        // null, get(0) throws, the catch block turns this into false, and
                        // extendedForm keeps its old value.
                        if (success2) {
                            // This callback does not call saveContainer, so the stored
                            // "extended-form-data" entry changes only on a later save.
                            extendedFormContainer = container;
                        }
                        if (extendedFormContainer == null) {
                            extendedFormContainer = new FormContainer();
                        }
                        extendedForm = extendedFormContainer.forms.get(0);
                        if (doneListener != null) {
                            doneListener.operationExecuted(true);
                        }
                    } catch (Exception e) {
                        if (doneListener != null) {
                            doneListener.operationExecuted(false);
                        }
                    }
                } else {
                    if (doneListener != null) {
                        doneListener.operationExecuted(false);
                    }
                }
            }
        }, false);
    }

    @Override
    public void onCreateConfig(AppConfig appConfig) {
        // Registers the "multibox_save_data" key with the default "1" in the shared app config.
        appConfig.registerConfig("multibox_save_data", "1");
    }

    /**
     * Registers the periodic requests of this app unless data is loaded manually only. The numbers
     * passed to TimedNetworkOperation are 3600 for forms, 300 for all extra data, 18000 for tour
     * data and 300 for vehicle data.
     */
    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> initialOperations) {
        if (Configuration.getInstance().loadDataManuallyOnly) {
            return;
        }

        // Forms are requested without post data. A failed parse keeps the previous container, or
        // an empty one if there was none, so that reloadForms always has a non-null container to
        // work with.
        NetworkOperation networkOperation = networkExecuteOp(Operations.GET_FORMS, null, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    FormContainer container = new FormContainer();
                    boolean success2 = container.fromJson(result);
                    if (success2) {
                        formContainer = container;
                    }
                    if (formContainer == null) {
                        formContainer = new FormContainer();
                    }
                    reloadForms();
                }
            }
        }, false);

        addOperationByName(initialOperations, new TimedNetworkOperation("GetForms", 3600L, networkOperation));

        // The first run sends timestamp=-1. After each accepted response, the operation's own
        // timestamp parameter is replaced with the container's timestamp, so the next timed run
        // asks with the latest value. When the container is null, the parameter is removed and not
        // re-added.
        NetworkOperation getDataAllOperation = networkExecuteOp(Operations.GET_EXTRADATA_ALL, new String[]{"timestamp=-1"}, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    try {
                        if (result.getInt("result") == 2) {
                            return;
                        }
                    } catch (JSONException e) {
                        //do nothing -> we need to load the answer.
                    }

                    ExtraDataContainerAll container = new ExtraDataContainerAll();
                    Logger.getInstance().log("Loading container", Logger.LogLevel.VERBOSE);
                    boolean success2 = container.fromJson(result);
                    if (success2) {
                        extraDataContainerAll = container;
                    } else {
                        Logger.getInstance().log("Error loading container", Logger.LogLevel.ERROR);
                    }
                    networkOperation.postData.remove("timestamp");
                    if (extraDataContainerAll != null) {
                        networkOperation.postData.add("timestamp", extraDataContainerAll.timestamp);
                    }
                    saveContainer();
                    Logger.getInstance().log("Loading container done", Logger.LogLevel.VERBOSE);
                }
            }
        }, false);

        addOperationByName(initialOperations, new TimedNetworkOperation("GetExtraData", 300L, getDataAllOperation));

        // The tour and vehicle numbers are read from preferences only here and fixed into the post
        // data when the operation is built. A number saved later takes effect the next time the
        // timed operations are initialised.
        NetworkOperation getDataTourOperation = getDataByTourOperation(null, loadTourNumber());
        if (getDataTourOperation != null) {
            addOperationByName(initialOperations, new TimedNetworkOperation("GetExtraDataTour", 18000L, getDataTourOperation));
        }
        NetworkOperation getDataVehicleOperation = getDataByVehicleOperation(null, loadVehicleNumber());
        if (getDataVehicleOperation != null) {
            addOperationByName(initialOperations, new TimedNetworkOperation("GetExtraDataVehicle", 300L, getDataVehicleOperation));
        }
    }

    /**
     * One-off version of the all-extra-data request used by order management. It starts from
     * timestamp=-1 every time, and updating the timestamp here changes only this operation object,
     * not the timed one. Any exception in the callback is logged and swallowed.
     */
    private NetworkOperation getExtraDataAllOperation() {
        String[] postData = new String[]{
                "timestamp=-1"
        };

        return networkExecuteOp(Operations.GET_EXTRADATA_ALL, postData, false, new OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject result) {
                if (success) {
                    try {
                        try {
                            if (result.getInt("result") == 2) {
                                return;
                            }
                        } catch (JSONException e) {
                            //do nothing -> we need to load the answer.
                        }

                        ExtraDataContainerAll container = new ExtraDataContainerAll();
                        Logger.getInstance().log("Loading container", Logger.LogLevel.VERBOSE);
                        boolean success2 = container.fromJson(result);
                        if (success2) {
                            extraDataContainerAll = container;
                        } else {
                            Logger.getInstance().log("Error loading container", Logger.LogLevel.ERROR);
                        }
                        // The timestamp update and the save are skipped together when no container
                        // exists.
                        if (extraDataContainerAll != null) {
                            networkOperation.postData.remove("timestamp");
                            networkOperation.postData.add("timestamp", extraDataContainerAll.timestamp);
                            saveContainer();
                        }
                        Logger.getInstance().log("Loading container done", Logger.LogLevel.VERBOSE);
                    } catch (Exception e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    }
                }
            }
        }, false);
    }

    /**
     * Tries loadContainer once when no forms are in memory. It then scans forms in container order
     * and, within each form, its startEvent ids. The first match while the app is inactive
     * launches that form. For example, with functional ordinal 2 the id is 5, and a form listing 5
     * becomes startFormId.
     */
    private void handleStartEvent(Context context, int startEventId) {
        Logger.getInstance().log("MultiboxConfiguration: handleStartEvent -> event: " + startEventId, Logger.LogLevel.VERBOSE);
        if (formContainer == null) {
            Logger.getInstance().log("No forms to handle event -> load containers", Logger.LogLevel.VERBOSE);
            loadContainer();
            if (formContainer == null) {
                Logger.getInstance().log("No forms to handle event", Logger.LogLevel.VERBOSE);
                return;
            }
        }
        for (Form f : formContainer.forms) {
            for (Integer event : f.startEvent) {
                // event is an Integer and startEventId an int, so event is unboxed and the values
                // are compared, not the references.
                if (event == startEventId) {
                    if (!appActive) {
                        lastEvent = startEventId;
                        appActive = true;
                        startFormId = f.id;
                        // Every tracked activity that is not already finishing is finished, and
                        // the list is emptied, before LoginActivity starts as a fresh task.
                        for (StandardActivity activity : Configuration.getInstance().activeActivities) {
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                        Configuration.getInstance().activeActivities.clear();
                        Intent serviceIntent = new Intent(context, LoginActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is
                        // not an Activity, such as the one passed to the order callbacks.
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Configuration.getInstance().startAppConfiguration = this;
                        context.startActivity(serviceIntent);
                        Logger.getInstance().log("Multibox started from Event", Logger.LogLevel.VERBOSE);
                        return;
                    } else {
                        Logger.getInstance().log("App already active", Logger.LogLevel.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * Same launch path, but only forms whose type equals the order's ordertype are considered.
     * With checkOnly, the first match returns true and nothing changes. Otherwise true means a
     * launch happened. A match while the app is active logs and keeps scanning, so the method can
     * still return false.
     */
    private boolean handleStartEvent(Context context, int startEventId, raldavik.de.cotrislauncher.ordermanagement.utils.Order order, boolean checkOnly) {
        if (formContainer == null) {
            Logger.getInstance().log("No forms to handle event -> load containers", Logger.LogLevel.VERBOSE);
            loadContainer();
            if (formContainer == null) {
                Logger.getInstance().log("No forms to handle event", Logger.LogLevel.VERBOSE);
                return false;
            }
        }
        for (Form f : formContainer.forms) {
            if (f.type != order.ordertype) {
                continue;
            }
            for (Integer event : f.startEvent) {
                if (event == startEventId) {
                    if (checkOnly) {
                        return true;
                    }
                    if (!appActive) {
                        lastEvent = startEventId;
                        appActive = true;
                        startFormId = f.id;
                        for (StandardActivity activity : Configuration.getInstance().activeActivities) {
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                        Configuration.getInstance().activeActivities.clear();
                        Intent serviceIntent = new Intent(context, LoginActivity.class);
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Configuration.getInstance().startAppConfiguration = this;
                        context.startActivity(serviceIntent);
                        Logger.getInstance().log("Multibox started from Event", Logger.LogLevel.VERBOSE);
                        return true;
                    } else {
                        Logger.getInstance().log("App already active", Logger.LogLevel.NORMAL);
                    }
                }
            }
        }
        return false;
    }

    /**
     * dataLoader may be null, in which case the new forms are only held in memory until saved.
     */
    private void reloadForms() {
        if (dataLoader != null) {
            dataLoader.reloadForms();
        }
    }

    /**
     * Stores the form's storage JSON under "<id>_<user>", for example "7_driver1", or under "7"
     * when no user is set. A null storage object saves nothing. The key depends on currentUser, so
     * setCurrentUser has to be called before saving.
     */
    public void saveCurrentForm() {
        if (currentForm == null) {
            return;
        }
        try {
            JSONObject o = currentForm.toStorageJsonObject();
            if (o == null) {
                return;
            }

            String tmpS = o.toString();
            if (currentUser != null && !currentUser.equals("")) {
                sharedPreference.edit().putString(currentForm.id + "_" + currentUser, tmpS).apply();
            } else {
                sharedPreference.edit().putString(String.valueOf(currentForm.id), tmpS).apply();
            }
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Reads with the same key scheme as saveCurrentForm. Id 0 and a missing entry leave
     * currentForm unchanged, while a stored entry that fails to parse sets currentForm to null.
     */
    public void loadCurrentForm(int formId) {
        if (formId == 0) {
            return;
        }
        try {
            String tmpS;
            if (currentUser != null && !currentUser.equals("")) {
                tmpS = sharedPreference.getString(formId + "_" + currentUser, "");
            } else {
                tmpS = sharedPreference.getString(String.valueOf(formId), "");
            }
            if (tmpS == null || tmpS.equals("")) {
                return;
            }
            JSONObject o = new JSONObject(tmpS);
            currentForm = new Form();
            currentForm.fromJson(o);
        } catch (JSONException e) {
            currentForm = null;
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Id 0 is never stored by the other helpers, so it is skipped here as well.
     */
    public void deleteSavedCurrentForm() {
        if (currentForm == null || currentForm.id == 0) {
            return;
        }

        if (currentUser != null && !currentUser.equals("")) {
            sharedPreference.edit().remove(currentForm.id + "_" + currentUser).apply();
        } else {
            sharedPreference.edit().remove(String.valueOf(currentForm.id)).apply();
        }
    }

    /**
     * Null or empty means all per-user keys fall back to their unscoped form.
     */
    private String currentUser;

    public void setCurrentUser(String username) {
        try {
            currentUser = username;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Replaces currentForm with the container's instance that has the same id. Unsaved changes on
     * the old instance are dropped from this reference. The loop does not stop at a match, so with
     * duplicate ids the last one wins.
     */
    public void reloadCurrentForm() {
        if (currentForm == null || currentForm.id == 0) {
            return;
        }
        if (formContainer == null || formContainer.forms == null || formContainer.forms.size() == 0) {
            return;
        }
        for (Form f : formContainer.forms) {
            if (f.id == currentForm.id) {
                currentForm = f;
            }
        }
    }

    /**
     * Each message flag defaults to true, so the message is shown until the matching save method
     * stores false for the current user, or unscoped when no user is set.
     */
    public boolean showMessageSignature() {
        if (currentUser != null && !currentUser.equals("")) {
            return sharedPreference.getBoolean("show_message_signature_" + currentUser, true);
        } else {
            return sharedPreference.getBoolean("show_message_signature", true);
        }
    }

    public void saveMessageSignatureShown() {
        if (currentUser != null && !currentUser.equals("")) {
            sharedPreference.edit().putBoolean("show_message_signature_" + currentUser, false).apply();
        } else {
            sharedPreference.edit().putBoolean("show_message_signature", false).apply();
        }
    }

    public boolean showMessageForm() {
        if (currentUser != null && !currentUser.equals("")) {
            return sharedPreference.getBoolean("show_message_form_" + currentUser, true);
        } else {
            return sharedPreference.getBoolean("show_message_form", true);
        }
    }

    public void saveFormMessageShown() {
        if (currentUser != null && !currentUser.equals("")) {
            sharedPreference.edit().putBoolean("show_message_form_" + currentUser, false).apply();
        } else {
            sharedPreference.edit().putBoolean("show_message_form", false).apply();
        }
    }

    /**
     * Returns the first form whose name equals the argument exactly (case-sensitive), or null when
     * there are no forms or none matches.
     */
    public Form getFormByName(String name) {
        if (formContainer == null || formContainer.forms == null || formContainer.forms.size() == 0) {
            return null;
        }

        for (Form f : formContainer.forms) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public void onBootUpReceiver(Context context) {

    }

    @Override
    public void resetForAutoLogout(Context context) {

    }

    /**
     * Five intro pages in a fixed order: the app title page and four tutorial pages, each with its
     * own drawable and the same background colour.
     */
    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.app_multibox_title), context.getString(R.string.multibox_tutorial_1_title), R.drawable.multibox_icon, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.multibox_tutorial_2_title), context.getString(R.string.multibox_tutorial_2), R.drawable.multibox_tutorial1, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.multibox_tutorial_3_title), context.getString(R.string.multibox_tutorial_3), R.drawable.multibox_tutorial2, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.multibox_tutorial_4_title), context.getString(R.string.multibox_tutorial_4), R.drawable.multibox_tutorial3, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.multibox_tutorial_5_title), context.getString(R.string.multibox_tutorial_5), R.drawable.multibox_tutorial4, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        return fragments;

    }

    /**
     * The order-management mode, the stored order number and the cleared orders are all set before
     * the state is mapped to an event, so they stay in effect even when -1 ("no event") makes this
     * return false.
     */
    public boolean onRALDAVIKOrderUpdated(Context context, raldavik.de.cotrislauncher.ordermanagement.utils.Order order, Intent intent, boolean checkOnly) {
        this.fromOrderManagement = true;
        saveFromOrderManagement(true);
        saveOrderManagementNumber(order.number);
        currentOrder = null;
        lastOrder = null;
        int startEventId = Util.getEventForOrderState(order);
        if (startEventId == -1) {
            return false;
        }

        // A true result, including a checkOnly match, marks the intent with "from_multibox" and
        // keeps it as orderManagementIntent.
        boolean formFound = handleStartEvent(context, startEventId, order, checkOnly);
        if (formFound) {
            intent.putExtra("from_multibox", true);
            orderManagementIntent = intent;
        }

        return formFound;

    }

    /**
     * Both parameters are ignored; only the one-off all-extra-data request is run.
     */
    public void onOrderManagementStartOrder(Context context, String orderNumber) {
        getExtraDataAll();


    }

    private void getExtraDataAll() {
        Configuration.getInstance().networkApi.execute(getExtraDataAllOperation());
    }

    /**
     * A null order is ignored. Unlike the by-name overload, this also stores the order number for
     * loadOrderManagementNumber.
     */
    public void openMultiboxFromOrderManagement(Context context, Intent intent, raldavik.de.cotrislauncher.ordermanagement.utils.Order order) {
        if (order == null) {
            return;
        }
        this.fromOrderManagement = true;
        saveFromOrderManagement(true);
        saveOrderManagementNumber(order.number);
        currentOrder = null;
        lastOrder = null;
        orderManagementIntent = intent;
        openForm(context, order);
    }

    /**
     * Enters order-management mode without changing the stored order number, then opens the form
     * with this exact name.
     */
    public void openMultiboxFromOrderManagement(Context context, Intent intent, String formName) {
        if (formName == null || formName.equals("")) {
            return;
        }
        this.fromOrderManagement = true;
        saveFromOrderManagement(true);
        currentOrder = null;
        lastOrder = null;
        orderManagementIntent = intent;
        openForm(context, formName);
    }

    /**
     * The first form with this name sets startFormId and doNotFillForm even when the app is
     * already active. In that case nothing is launched, but the next start will use these values.
     */
    private void openForm(Context context, String formName) {
        if (formName == null || formName.equals("")) {
            return;
        }
        if (formContainer == null) {
            Logger.getInstance().log("No forms to handle event -> load containers", Logger.LogLevel.VERBOSE);
            loadContainer();
            if (formContainer == null) {
                Logger.getInstance().log("No forms to handle event", Logger.LogLevel.VERBOSE);
                return;
            }
        }
        for (Form f : formContainer.forms) {
            if (!f.name.equals(formName)) {
                continue;
            }
            startFormId = f.id;
            doNotFillForm = true;
            if (!appActive) {
                appActive = true;
                for (StandardActivity activity : Configuration.getInstance().activeActivities) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
                Configuration.getInstance().activeActivities.clear();
                Intent serviceIntent = new Intent(context, LoginActivity.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                Configuration.getInstance().startAppConfiguration = this;
                context.startActivity(serviceIntent);
                Logger.getInstance().log("Multibox started from Event", Logger.LogLevel.VERBOSE);
            } else {
                Logger.getInstance().log("App already active", Logger.LogLevel.NORMAL);
                return;
            }
            break;
        }
    }

    /**
     * Opens the first form whose type equals the order's ordertype. startFormId is set before the
     * active check, just as in the by-name version.
     */
    private void openForm(Context context, raldavik.de.cotrislauncher.ordermanagement.utils.Order order) {
        if (formContainer == null) {
            Logger.getInstance().log("No forms to handle event -> load containers", Logger.LogLevel.VERBOSE);
            loadContainer();
            if (formContainer == null) {
                Logger.getInstance().log("No forms to handle event", Logger.LogLevel.VERBOSE);
                return;
            }
        }
        for (Form f : formContainer.forms) {
            if (f.type != order.ordertype) {
                continue;
            }
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "openForm order number: " + order.number + ", order type: " + order.ordertype + ", form name: " + f.name + ", form type: " + f.type);
            startFormId = f.id;
            if (!appActive) {
                appActive = true;
                for (StandardActivity activity : Configuration.getInstance().activeActivities) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
                Configuration.getInstance().activeActivities.clear();
                Intent serviceIntent = new Intent(context, LoginActivity.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                Configuration.getInstance().startAppConfiguration = this;
                context.startActivity(serviceIntent);
                Logger.getInstance().log("Multibox started from Event", Logger.LogLevel.VERBOSE);
            } else {
                Logger.getInstance().log("App already active", Logger.LogLevel.NORMAL);
            }
            break;
        }
    }


    /**
     * Clears only the stored order-management values. reset calls it; the in-memory
     * fromOrderManagement field is left as it is.
     */
    private void resetOrderManagementValues() {
        saveFromOrderManagement(false);
        saveOrderManagementNumber("");
    }

    private void saveFromOrderManagement(boolean fromOrderManagement) {
        sharedPreference.edit().putBoolean("from_ordermanagement", fromOrderManagement).apply();
    }

    /**
     * Read from preferences, so the flag survives a restart, unlike the fromOrderManagement field.
     */
    public boolean loadFromOrderManagement() {
        return sharedPreference.getBoolean("from_ordermanagement", false);
    }

    private void saveOrderManagementNumber(String orderManagementNumber) {
        sharedPreference.edit().putString("ordermanagement_ordernr", orderManagementNumber).apply();
    }

    /**
     * Returns "" when no order number is stored or after resetOrderManagementValues has run.
     */
    public String loadOrderManagementNumber() {
        return sharedPreference.getString("ordermanagement_ordernr", "");
    }

    /**
     * Resets the form in place and keeps the same reference. The copy saved by saveCurrentForm is
     * left untouched.
     */
    public void resetCurrentForm() {
        if (currentForm != null) {
            currentForm.reset();
        }
    }

    /**
     * Read only when the timed operations are initialised. An empty value means no tour request
     * gets registered there.
     */
    public void saveTourNumber(String tourNumber) {
        sharedPreference.edit().putString("multibox_tour", tourNumber).apply();
    }

    /**
     * Read only when the timed operations are initialised. An empty value means no vehicle request
     * gets registered there.
     */
    public void saveVehicleNumber(String vehicleNumber) {
        sharedPreference.edit().putString("multibox_vehicle", vehicleNumber).apply();
    }

    private String loadTourNumber() {
        return sharedPreference.getString("multibox_tour", "");
    }

    private String loadVehicleNumber() {
        return sharedPreference.getString("multibox_vehicle", "");
    }

}
