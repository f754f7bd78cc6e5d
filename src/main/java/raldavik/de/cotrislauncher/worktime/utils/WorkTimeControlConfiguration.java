/*
 * Serves the work-time app inside the launcher. It restores tour, customer, vehicle and standstill
 * storages and the work state from the default SharedPreferences. It builds network operations for
 * the work-time endpoints, and their listeners replace and persist local data and then report true
 * or false to an optional done-listener. It binds a GPS service when the device is mobile,
 * tracking is configured and the work state allows it. Standstills move in a cycle:
 * loadStandstills fills standstillStorage, the UI marks entries as checked, prepareStandstills
 * turns them into a JSON array, and sendStandstills removes the sent entries once the server
 * confirms.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.StorableObject;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.util.services.GPSServiceCallBackHandler;
import raldavik.de.cotrislauncher.util.services.GPSServiceTTT;
import raldavik.de.cotrislauncher.worktime.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Also registers itself as the GPS service callback, so getCurrentPosition keeps currentPosition
 * up to date for later work-state messages.
 */
public class WorkTimeControlConfiguration extends ConfigurationPart implements GPSServiceCallBackHandler {
    public static final String APP_NAME = "worktime_app";
    public static final String APP_PATH_NETWORK = "worktime-app";
    /**
     * The numeric id under which this part is known; it is not used elsewhere in this class.
     */
    public static final int APP_ID = 2;
    private static final String TAG = "WorkTimeConf";
    /**
     * Holds standstills that were sent with a reason while their till was still empty. It is
     * persisted under "stand_still_storage_open", filled by getCheckedStandstills and emptied by
     * removeStandstillsOpen after a successful send.
     */
    private StandstillStorage standstillStorageOpen;
    public boolean loadStandstills = true;
    public TourStorage tourStorage;
    public CustomerStorage customerStorage;
    public StandstillStorage standstillStorage;
    public VehicleStorage vehicleStorage;
    public String vehicleNumber;
    /**
     * Persisted by its ordinal under "work_state". It decides whether GPS tracking starts and
     * which text getWorkStateText shows.
     */
    public WorkState workState;
    private Context mContext;
    public Activity mActivity;
    public String selectedTour;
    public String selectedCustomer;
    /**
     * Raw "result" value of the last successful send-worktime-state response. Callers read it
     * after their listener receives true.
     */
    public int currentWorkTimeResultState;
    /**
     * Raw "result" value of the last set-vehicle response. Only the value 1 causes the vehicle to
     * be saved as selected.
     */
    public int currentVehicleResultState;
    /**
     * Customer whose tours were last stored. invalidTourData compares it with selectedCustomer.
     */
    private String lastLoadedCustomer;
    /**
     * Persisted under "is_mobile_device" and false by default. GPS tracking is started only when
     * it is true.
     */
    public boolean isMobileDevice;
    public boolean startNFC;
    private SharedPreferences sharedPreferences;
    /**
     * Latest fix handed over by the GPS service. It stays null until the first callback, and
     * sendWorktimeState then sends 0 for latitude and longitude.
     */
    private Location currentPosition;
    /**
     * Set only in onServiceConnected and cleared on stop or disconnect. It makes startGPSService a
     * no-op while a service is bound.
     */
    private boolean bound = false;
    /**
     * At most one of gpsServiceTTT and gpsService is set at a time, depending on the branch taken
     * in onServiceConnected.
     */
    private GPSServiceTTT gpsServiceTTT;
    private GPSService gpsService;
    /**
     * The context used for bindService, kept so that stopGPSService unbinds through the same
     * context.
     */
    private Context gpsContext;
    /**
     * Read from the app config just before the service starts, then pushed into the service when
     * it connects.
     */
    private long standstillDuration;
    /**
     * Recomputed at the end of onCreateConfig. While it is false, logEvent sends nothing.
     */
    private boolean sendLogs;

    /**
     * Each constant carries the operation name sent to the network API. It is always combined with
     * APP_PATH_NETWORK and APP_NAME.
     */
    public enum Operations {
        SEND_STANDSTILLS("send-worktime-reasons"),
        GET_TOURS("get-worktime-tours"),
        GET_CUSTOMERS("get-worktime-customers"),
        GET_VEHICLE_STATE("get-mobile-device"),
        SEND_TV_POSITION("send-tv-position"),
        GET_STANDSTILLS("get-worktime-standstills"),
        SEND_WORKTIME_STATE("send-worktime-state"),
        SEND_TOUR_START("send-worktime-tour-start"),
        GET_VEHICLES("get-worktime-vehicles"),
        SET_VEHICLE("set-vehicle"),
        GET_VEHICLE_NUMBER("get-vehicle-number");

        private final String name;

        Operations(String s) {
            name = s;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * Ordinals are what is persisted and what indexes R.array.current_state_array. Reordering the
     * constants changes the meaning of stored values, and WORK_END must stay at ordinal 1 because
     * it is the load default.
     */
    public enum WorkState {
        WORK_START, WORK_END, BREAK_START, BREAK_END
    }

    /**
     * Loads tours, customers, vehicles, vehicle number and device type right away. Standstills and
     * the stored work state are not loaded here, so workState stays WORK_END until loadUserStorage
     * runs.
     */
    public WorkTimeControlConfiguration(Context context) {
        workState = WorkState.WORK_END;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadSettings();
        setContext(context);
    }

    /**
     * Executes the named operation at once through the shared network API, always passing false as
     * the second argument.
     */
    public void networkExecute(Operations operation, String[] params,
                               boolean execAsync, NetworkOperation.OperationResultListener list, boolean timedOperationsIgnore) {
        Configuration.getInstance().networkApi.execute(operation.getValue(), false, params, execAsync, timedOperationsIgnore, APP_PATH_NETWORK, APP_NAME, list);
    }

    /**
     * Builds the same operation without running it. The public load and send methods hand the
     * result to networkApi.execute themselves.
     */
    public NetworkOperation networkExecuteOp(Operations operation, String[] params,
                                              boolean execAsync, NetworkOperation.OperationResultListener list, boolean timedOperationsIgnore) {
        return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(), false, params, execAsync, timedOperationsIgnore, APP_PATH_NETWORK, APP_NAME, list);
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_worktime_title);
    }


    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_worktime_app;
    }

    @Override
    public boolean isInvisible() {
        return true;
    }

    /**
     * Empties tours and customers, stops GPS and writes back work state and device type.
     * Standstill and vehicle storages and the saved vehicle number are left untouched.
     */
    @Override
    public void fullReset(Context context) {
        resetStorages();
        stopGPSService();
        saveSettings();
    }

    /**
     * Relies on the storages being non-null, which loadSettings guarantees from the constructor
     * on. The empty lists are saved so that a later load also returns empty lists.
     */
    private void resetStorages() {
        tourStorage.tourList = new ArrayList<>();
        customerStorage.customerList = new ArrayList<>();
        saveTourStorage();
        saveCustomerStorage();
    }

    /**
     * Runs from the constructor before setContext, so nothing in here may depend on mContext.
     */
    private void loadSettings() {
        loadCustomerStorage();
        loadTourStorage();
        loadVehicleStorage();
        vehicleNumber = getSavedVehicleNumber();
        loadDeviceType();
    }

    private void saveSettings() {
        saveWorkState();
        saveDeviceType();
    }

    /**
     * An IOException from StorableObject.load is swallowed. If loading fails or nothing is stored,
     * a fresh empty storage is created and saved at once, so the field is never null afterwards
     * and the key exists from then on.
     */
    private void loadTourStorage() {
        try {
            tourStorage = (TourStorage) StorableObject.load("tour_storage", sharedPreferences, TourStorage.class);
        } catch (IOException e) {
        }
        if (tourStorage == null) {
            tourStorage = new TourStorage();
            saveTourStorage();
        }
    }

    /**
     * Same load-or-create pattern under "customer_storage".
     */
    private void loadCustomerStorage() {
        try {
            customerStorage = (CustomerStorage) StorableObject.load("customer_storage", sharedPreferences, CustomerStorage.class);
        } catch (IOException e) {
        }
        if (customerStorage == null) {
            customerStorage = new CustomerStorage();
            saveCustomerStorage();
        }
    }

    /**
     * Same load-or-create pattern under "stand_still_storage". It runs from loadUserStorage, not
     * from the constructor.
     */
    private void loadStandstillStorage() {
        try {
            standstillStorage = (StandstillStorage) StorableObject.load("stand_still_storage", sharedPreferences, StandstillStorage.class);
        } catch (IOException e) {
        }
        if (standstillStorage == null) {
            standstillStorage = new StandstillStorage();
            saveStandstillStorage();
        }
    }

    /**
     * Same load-or-create pattern under "stand_still_storage_open".
     */
    private void loadStandstillStorageOpen() {
        try {
            standstillStorageOpen = (StandstillStorage) StorableObject.load("stand_still_storage_open", sharedPreferences, StandstillStorage.class);
        } catch (IOException e) {
        }
        if (standstillStorageOpen == null) {
            standstillStorageOpen = new StandstillStorage();
            saveStandstillStorageOpen();
        }
    }

    /**
     * Same load-or-create pattern under "vehicle_storage".
     */
    private void loadVehicleStorage() {
        try {
            vehicleStorage = (VehicleStorage) StorableObject.load("vehicle_storage", sharedPreferences, VehicleStorage.class);
        } catch (IOException e) {
        }
        if (vehicleStorage == null) {
            vehicleStorage = new VehicleStorage();
            saveVehicleStorage();
        }
    }

    /**
     * Does nothing without a context. GPS starts only when all of these hold: the device is
     * mobile, the app config exists, "track_always_worktime" is true, and checkWorkTimeState
     * accepts the state.
     */
    @Override
    public void onCreateConfig(AppConfig config) {
        if (mContext == null) {
            return;
        }
        // Work state must be loaded before checkWorkTimeState below; otherwise the WORK_END set in
        // the constructor would always block tracking.
        loadUserStorage();
        getSavedVehicleNumber();
        loadDeviceType();
        if(isMobileDevice) {
            if (Configuration.getInstance().appConfig != null && Configuration.getInstance().appConfig.getBoolean("track_always_worktime")) {
                if(checkWorkTimeState(mContext)) {
                    // Must run before startGPSService, because the duration is handed to the
                    // service only in onServiceConnected.
                    setStandstillDuration();
                    startGPSService(mContext);
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreateConfig: GPSService gestartet");
                }
                else {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreateConfig: GPSService -> Keine Positionsermittlung wegen Arbeitszeitenstatus");
                }
            }
        }
        // Evaluated last, so logEvent calls made earlier in this method are still governed by the
        // previous value.
        sendLogs = Configuration.getInstance().appConfig != null && Configuration.getInstance().appConfig.getBoolean("worktime_send_logs");
    }

    /**
     * Only acts when the inherited enabled flag is set. It repeats the onCreateConfig start
     * sequence but first stores the receiver's context, since the work-state check reads resources
     * through mContext. It does not update sendLogs.
     */
    @Override
    public void onBootUpReceiver(Context context) {
        if(enabled) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver entered");
            setContext(context);
            loadUserStorage();
            getSavedVehicleNumber();
            loadDeviceType();
            if (isMobileDevice) {
                if(Configuration.getInstance().appConfig != null) {
                    if (Configuration.getInstance().appConfig.getBoolean("track_always_worktime")) {
                        if (checkWorkTimeState(mContext)) {
                            setStandstillDuration();
                            startGPSService(mContext);
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver: GPSService gestartet");
                        } else {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver: GPSService -> Keine Positionsermittlung wegen Arbeitszeitenstatus");
                        }
                    } else {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver track_always_worktime false");
                    }
                }
            }
        }
    }

    @Override
    public void onAppStarted(Context context) {}

    /**
     * Defaults to 0 when the key is missing. It dereferences appConfig directly, so callers check
     * it for null first, as both start paths do.
     */
    private void setStandstillDuration() {
        standstillDuration = Configuration.getInstance().appConfig.getInt("stand_still_duration", 0);
    }

    /**
     * Keeps only the application context, so the stored reference does not hold on to the passed
     * Activity.
     */
    private void setContext(Context activity) {
        mContext = activity.getApplicationContext();
    }

    @Override
    public void onTomTomDriverChanged(Context context, com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver driver) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {

    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {

    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {

    }

    @Override
    public void reset(Context context) {
    }

    @Override
    public void loadUserStorages() {
        loadUserStorage();
    }

    @Override
    public void resetForAutoLogout(Context context) {
        fullReset(context);
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> timedNetworkOperations) {

    }

    /**
     * Loads the standstill storages and the work state, the user-specific data not loaded by the
     * constructor.
     */
    private void loadUserStorage() {
        loadStandstillStorage();
        loadStandstillStorageOpen();
        loadWorkState();
    }

    public void loadTours(@Nullable final NetworkOperation.OperationDoneListener list, final String customer) {
        Configuration.getInstance().networkApi.execute(loadToursOperation(list, customer));
    }

    /**
     * Sends "name=<customer>". On success the whole tourStorage is replaced by the parsed response
     * and persisted, and the customer is recorded as last loaded. A network failure or a parse
     * IOException reports false and keeps the old tours.
     */
    private NetworkOperation loadToursOperation(@Nullable final NetworkOperation.OperationDoneListener list, final String customer) {
        NetworkOperation operation = null;
        String[] params = {
                "name=" + customer
        };

        operation = networkExecuteOp(Operations.GET_TOURS, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    tourStorage = (TourStorage) StorableObject.fromJson(TourStorage.class, jsonResult.toString());
                    saveTourStorage();
                    saveLastLoadedCustomer(customer);
                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (IOException e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, false);

        return operation;
    }

    /**
     * Chooses the payload for sendStandstills. With true it closes open entries using till; with
     * false it tags checked entries with reason. The same flag must later go to sendStandstills so
     * that the matching list is cleared.
     */
    public String prepareStandstills(String reason, String till, boolean sendOpenStandstills) {
        if (sendOpenStandstills) {
            return getOpenStandstills(till);
        } else {
            return getCheckedStandstills(reason);

        }
    }

    public void sendStandstills(@Nullable final NetworkOperation.OperationDoneListener list, String[] params, boolean sendOpenStandstills) {
        Configuration.getInstance().networkApi.execute(sendStandstillsOperation(list, params, sendOpenStandstills));
    }

    /**
     * The params are passed through unchanged. On success, sendOpenStandstills true drops the
     * whole open storage and false removes the checked entries from standstillStorage. Any
     * exception during removal reports false to the listener.
     */
    private NetworkOperation sendStandstillsOperation(@Nullable final NetworkOperation.OperationDoneListener list, String[] params, boolean sendOpenStandstills) {
        NetworkOperation operation = null;

        operation = networkExecuteOp(Operations.SEND_STANDSTILLS, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (sendOpenStandstills) {
                        removeStandstillsOpen();
                    } else {
                        removeStandstills();
                    }

                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, true);

        return operation;
    }

    /**
     * Gives "[]" when nothing is loaded. Otherwise it writes the reason into every checked
     * standstill in memory, serialises id and reason of each, and copies entries whose till is
     * still empty into the open storage.
     */
    private String getCheckedStandstills(String reason) {
        if (standstillListNotAvailable()) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder();
        for (Standstill standstill : standstillStorage.standstillList) {
            if (standstill.checked) {
                standstill.reason = reason;
                builder.append(new StandstillReason(standstill.id, standstill.reason).toJson(StandstillReason.class));
                builder.append(",");
                if (standstill.till.equals("")) {
                    fillStandStillStorageOpen(standstill);
                }
            }
        }

        // The substring drops the trailing comma. With no checked entry the string is empty,
        // substring(0, -1) throws, and the swallowed exception leaves "" so the result is "[]".
        // With checked ids 4 and 7 it becomes "[{4…},{7…}]".
        String sendString = builder.toString();
        try {
            sendString = sendString.substring(0, sendString.length() - 1);
        } catch (Exception e) {

        }

        return "[" + sendString + "]";
    }

    /**
     * Works on the open storage, not standstillStorage. Each checked entry whose till is still
     * empty gets the given till and is serialised in full. Entries are not removed here; that
     * happens in removeStandstillsOpen after a successful send.
     */
    private String getOpenStandstills(String till) {
        String sendString = "";
        StringBuilder builder = new StringBuilder();
        for (Standstill standstill : standstillStorageOpen.standstillList) {
            if (standstill.checked) {
                if (standstill.till.equals("")) {
                    standstill.till = till;
                    builder.append(standstill.toJson(Standstill.class));
                    builder.append(",");
                }
            }
        }

        // Uses the same trailing-comma removal as getCheckedStandstills, so no matching entry
        // yields "[]".
        sendString = builder.toString();
        try {
            sendString = sendString.substring(0, sendString.length() - 1);
        } catch (Exception e) {

        }

        return "[" + sendString + "]";
    }

    /**
     * Returns 0 when the storage or list is missing or empty, which lets removeStandstills return
     * early.
     */
    private int getCheckedStandstillsCounter() {
        if (standstillListNotAvailable()) {
            return 0;
        }

        int countChecked = 0;
        for (Standstill standstill : standstillStorage.standstillList) {
            if (standstill.checked) {
                countChecked++;
            }
        }

        return countChecked;
    }

    /**
     * Removes every checked entry in place and then persists. The index does not advance after a
     * removal because the next element moves into the same slot. Example: [A✓, B, C✓] with
     * checked=2 removes A at 0, steps past B to 1, removes C, and stops once two are removed.
     */
    public void removeStandstills() {
        int countRemoved = 0;
        int index = 0;
        int checked = getCheckedStandstillsCounter();
        if (checked == 0) {
            return;
        }

        while (countRemoved < checked) {
            try {
                if (standstillStorage.standstillList.get(index).checked) {
                    countRemoved++;
                    standstillStorage.standstillList.remove(index);
                } else {
                    index++;
                }
            } catch (NullPointerException e) {
                break;
            }
        }

        saveStandstillStorage();
    }

    public void removeStandstillsOpen() {
        standstillStorageOpen = new StandstillStorage();
        saveStandstillStorageOpen();
    }

    /**
     * Adds the same object that is held in standstillStorage, not a copy made here. Loads the open
     * storage first if it is not there yet. The open storage is saved after the addition.
     */
    private void fillStandStillStorageOpen(Standstill standstill) {
        if (standstill == null) {
            return;
        }

        if (standstillStorageOpen == null) {
            loadStandstillStorageOpen();
        }

        standstillStorageOpen.standstillList.add(standstill);
        saveStandstillStorageOpen();
    }

    /**
     * Builds and runs the customer operation in one call.
     */
    public void loadCustomers(@Nullable final NetworkOperation.OperationDoneListener list) {
        Configuration.getInstance().networkApi.execute(loadCustomersOperation(list));
    }

    /**
     * Sends no parameters. On success the whole customerStorage is replaced by the response and
     * persisted; a failure keeps the old customers and reports false.
     */
    private NetworkOperation loadCustomersOperation(@Nullable final NetworkOperation.OperationDoneListener list) {
        NetworkOperation operation = null;

        operation = networkExecuteOp(Operations.GET_CUSTOMERS, null, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    customerStorage = (CustomerStorage) StorableObject.fromJson(CustomerStorage.class, jsonResult.toString());
                    saveCustomerStorage();

                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (IOException e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, false);

        return operation;
    }

    public void loadVehicleState(@Nullable final NetworkOperation.OperationDoneListener list, final String deviceId) {
        Configuration.getInstance().networkApi.execute(loadVehicleStateOperation(list, deviceId));
    }

    /**
     * Sends "device_id=<deviceId>". A "mobile_device" value of 1 makes isMobileDevice and startNFC
     * true, and any other number makes both false. Only isMobileDevice is persisted. A missing key
     * throws before either field changes and reports false.
     */
    private NetworkOperation loadVehicleStateOperation(@Nullable final NetworkOperation.OperationDoneListener list, final String deviceId) {
        NetworkOperation operation = null;
        String[] params = {
                "device_id=" + deviceId
        };

        operation = networkExecuteOp(Operations.GET_VEHICLE_STATE, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    isMobileDevice = (jsonResult.getInt("mobile_device") == 1);
                    startNFC = isMobileDevice;
                    saveDeviceType();
                    if(list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if(list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, false);

        return operation;
    }

    public void loadVehicleNumber(@Nullable final NetworkOperation.OperationDoneListener list, final String hiddenCode) {
        Configuration.getInstance().networkApi.execute(loadVehicleNumberOperation(list, hiddenCode));
    }

    /**
     * Sends "nfc=<hiddenCode>". The returned "number" always replaces the vehicleNumber field, but
     * saveVehicleNumber persists it only when it is non-empty.
     */
    private NetworkOperation loadVehicleNumberOperation(@Nullable final NetworkOperation.OperationDoneListener list, final String hiddenCode) {
        NetworkOperation operation = null;
        String[] params = {
                "nfc=" + hiddenCode
        };

        operation = networkExecuteOp(Operations.GET_VEHICLE_NUMBER, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    vehicleNumber = jsonResult.getString("number");
                    saveVehicleNumber(vehicleNumber);
                    if(list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if(list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, false);

        return operation;
    }

    public void loadVehicles(@Nullable final NetworkOperation.OperationDoneListener list) {
        Configuration.getInstance().networkApi.execute(loadVehiclesOperation(list));
    }

    /**
     * Sends no parameters. On success the whole vehicleStorage is replaced by the response and
     * persisted, which discards nfc values set earlier by setNFCTag.
     */
    private NetworkOperation loadVehiclesOperation(@Nullable final NetworkOperation.OperationDoneListener list) {
        NetworkOperation operation = null;

        operation = networkExecuteOp(Operations.GET_VEHICLES, null, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    vehicleStorage = (VehicleStorage) StorableObject.fromJson(VehicleStorage.class, jsonResult.toString());
                    saveVehicleStorage();

                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (IOException e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, false);

        return operation;
    }

    public void sendVehicleState(@Nullable final NetworkOperation.OperationDoneListener list, final String objectNumber, final String nfc) {
        Configuration.getInstance().networkApi.execute(sendVehicleStateOperation(list, objectNumber, nfc));
    }

    /**
     * Sends "objectno" and "nfc". The listener gets true whenever the response parses, even if
     * "result" is not 1, so callers must check currentVehicleResultState. Only result 1 saves the
     * selected vehicle and, with a non-empty nfc, tags the matching vehicle.
     */
    private NetworkOperation sendVehicleStateOperation(@Nullable final NetworkOperation.OperationDoneListener list, final String objectNumber, final String nfc) {
        NetworkOperation operation = null;
        String[] params = {
                "objectno=" + objectNumber,
                "nfc=" + nfc
        };

        operation = networkExecuteOp(Operations.SET_VEHICLE, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    currentVehicleResultState = jsonResult.getInt("result");
                    if (currentVehicleResultState == 1) {
                        saveSelectedVehicle(objectNumber);
                        if (nfc != null && !nfc.equals("")) {
                            setNFCTag(objectNumber, nfc);
                        }
                    }

                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, true);

        return operation;
    }

    /**
     * Sets nfc on every non-null vehicle whose number equals objectNumber. Only the in-memory list
     * changes here.
     */
    private void setNFCTag(String objectNumber, String nfc) {
        if (vehicleStorage.vehicleList.size() > 0) {
            for (Vehicle vehicle : vehicleStorage.vehicleList) {
                if (vehicle != null) {
                    if (vehicle.number.equals(objectNumber)) {
                        vehicle.nfc = nfc;
                    }
                }
            }
        }
    }

    public void sendTourStart(@Nullable final NetworkOperation.OperationDoneListener list, final String dateTime, final String tourId, final String tourName) {
        Configuration.getInstance().networkApi.execute(sendTourStartOperation(list, dateTime, tourId, tourName));
    }

    /**
     * dateTime goes out as "minutes", tourName as "reason". The response body is not read, so any
     * successful network result reports true.
     */
    private NetworkOperation sendTourStartOperation(@Nullable final NetworkOperation.OperationDoneListener list, final String dateTime, final String tourId, final String tourName) {
        NetworkOperation operation;
        String[] params = {
                "minutes=" + dateTime,
                "id=" + tourId,
                "reason=" + tourName
        };

        operation = networkExecuteOp(Operations.SEND_TOUR_START, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, true);

        return operation;
    }

    public void sendWorktimeState(@Nullable final NetworkOperation.OperationDoneListener list, final String objectNumber, final String state, final Date currentDate) {
        Configuration.getInstance().networkApi.execute(sendWorktimeStateOperation(list, objectNumber, state, currentDate));
    }

    /**
     * Sends object number, currentDate in epoch milliseconds, state, the last known position (0/0
     * without a fix) and selectedTour. A null selectedTour is concatenated as the text "null".
     * currentDate must be non-null. On success "result" is stored in currentWorkTimeResultState
     * before the listener gets true.
     */
    private NetworkOperation sendWorktimeStateOperation(@Nullable final NetworkOperation.OperationDoneListener list, final String objectNumber, final String state, final Date currentDate) {
        NetworkOperation operation = null;
        double latitude = 0;
        double longitude = 0;
        if (currentPosition != null) {
            latitude = currentPosition.getLatitude();
            longitude = currentPosition.getLongitude();
        }

        String[] params = {
                "objectno=" + objectNumber,
                "time_stamp=" + currentDate.getTime(),
                "state=" + state,
                "latitude=" + latitude,
                "longitude=" + longitude,
                "tour_name=" + selectedTour
        };

        operation = networkExecuteOp(Operations.SEND_WORKTIME_STATE, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    currentWorkTimeResultState = jsonResult.getInt("result");
                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, true);

        return operation;
    }

    public void loadStandstills(@Nullable final NetworkOperation.OperationDoneListener list) {
        Configuration.getInstance().networkApi.execute(loadStandstillsOperation(list));
    }

    /**
     * Without a vehicle number it returns null and never calls the listener. Otherwise it sends
     * "objectno=<vehicleNumber>". On success the whole standstillStorage is replaced and
     * persisted, which resets any checked flags and reasons set locally. Each step is reported
     * through logEvent.
     */
    private NetworkOperation loadStandstillsOperation(@Nullable final NetworkOperation.OperationDoneListener list) {
        NetworkOperation operation = null;

        if (vehicleNumber == null || vehicleNumber.equals("")) {
            logEvent("start loading standstills for vehicle => cancelled, vehicle not set!");

            return null;
        }

        String[] params = {
                "objectno=" + vehicleNumber
        };

        logEvent("start loading standstills");
        operation = networkExecuteOp(Operations.GET_STANDSTILLS, params, true, new NetworkOperation.OperationResultListener() {

            @Override
            public void operationExecuted(NetworkOperation operation, boolean networkOperationSuccess, JSONObject jsonResult) {
                if (!networkOperationSuccess) {
                    logEvent("loading standstills failed");
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                    return;
                }

                try {
                    standstillStorage = (StandstillStorage) StorableObject.fromJson(StandstillStorage.class, jsonResult.toString());
                    saveStandstillStorage();

                    logEvent("loading standstills worked, " + standstillStorage.standstillList.size() + " standstill(s) loaded");
                    if (list != null) {
                        list.operationExecuted(true);
                    }
                } catch (Exception e) {
                    logEvent("loading standstills failed: " + e.getMessage());
                    if (list != null) {
                        list.operationExecuted(false);
                    }
                }
            }
        }, false);

        return operation;
    }

    /**
     * The save keys must match the ones used by the load methods, or a reload falls back to empty
     * storage.
     */
    private void saveTourStorage() {
        tourStorage.save("tour_storage", sharedPreferences);
    }

    private void saveCustomerStorage() {
        customerStorage.save("customer_storage", sharedPreferences);
    }

    private void saveStandstillStorage() {
        standstillStorage.save("stand_still_storage", sharedPreferences);
    }

    private void saveStandstillStorageOpen() {
        standstillStorageOpen.save("stand_still_storage_open", sharedPreferences);
    }

    private void saveVehicleStorage() {
        vehicleStorage.save("vehicle_storage", sharedPreferences);
    }

    /**
     * Callback from the bound GPS service; it only keeps the latest location for
     * sendWorktimeState.
     */
    @Override
    public void getCurrentPosition(Location mCurrentPosition) {
        this.currentPosition = mCurrentPosition;
    }

    /**
     * The stored int is the ordinal written by saveWorkState. A value outside the enum range would
     * throw ArrayIndexOutOfBoundsException.
     */
    private void loadWorkState() {
        // default 1 is WorkState.WORK_END
        workState = WorkState.values()[sharedPreferences.getInt("work_state", 1)];
    }

    /**
     * apply() writes asynchronously, and the in-memory workState is already current.
     */
    public void saveWorkState() {
        sharedPreferences.edit().putInt("work_state", workState.ordinal()).apply();
    }

    private void saveDeviceType() {
        sharedPreferences.edit().putBoolean("is_mobile_device", isMobileDevice).apply();
    }

    private void loadDeviceType() {
        isMobileDevice = sharedPreferences.getBoolean("is_mobile_device", false);
    }

    /**
     * Stores the value and reads it back so that lastLoadedCustomer matches what is persisted.
     */
    private void saveLastLoadedCustomer(String customer) {
        sharedPreferences.edit().putString("last_loaded_customer", customer).apply();
        loadLastLoadedCustomer();
    }

    public void setSelectedCustomer(String name) {
        sharedPreferences.edit().putString("selected_customer", name).apply();
        loadSelectedCustomer();
    }

    /**
     * Keeps only the trimmed text before the first "|". For example, "North 3 | Mon" is stored as
     * "North 3". Input without "|" makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public void setSelectedTour(String tour) {
        int pos = tour.indexOf("|");
        String tourName = tour.substring(0, pos).trim();
        sharedPreferences.edit().putString("selected_tour", tourName).apply();
        loadSelectedTour();
    }

    /**
     * Each of these loaders defaults to "" when nothing has been stored.
     */
    public void loadSelectedCustomer() {
        selectedCustomer = sharedPreferences.getString("selected_customer", "");
    }

    public void loadLastLoadedCustomer() {
        lastLoadedCustomer = sharedPreferences.getString("last_loaded_customer", "");
    }

    public void loadSelectedTour() {
        selectedTour = sharedPreferences.getString("selected_tour", "");
    }

    /**
     * The value is only written here; loadSelectedVehicle reads it back with "" as default.
     */
    public void saveSelectedVehicle(String vehicle) {
        sharedPreferences.edit().putString("selected_vehicle", vehicle).apply();
    }

    public String loadSelectedVehicle() {
        return sharedPreferences.getString("selected_vehicle", "");
    }

    /**
     * Ignored while bound. It picks GPSService unless the configuration is TomTom without Google
     * GPS, in which case it picks GPSServiceTTT; onServiceConnected uses the same test. It binds
     * first, then also starts the service (as a foreground service from Android O on) so it can
     * outlive the binding. Errors are only logged.
     */
    public void startGPSService(Context context) {
        if(bound) {
            return;
        }
        try {
            gpsContext = context;
            Intent intent = null;
            if (Configuration.getInstance() != null && (!Configuration.getInstance().isTomTom() || Configuration.getInstance().useGoogleGPS)) {
                intent = new Intent(gpsContext, GPSService.class);
            } else {
                intent = new Intent(gpsContext, GPSServiceTTT.class);
            }

            gpsContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "WorkTimeControlConfiguration: startGPSService: started!");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gpsContext.startForegroundService(intent);
            } else {
                gpsContext.startService(intent);
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "WorkTimeControlConfiguration: startGPSService: error: " + e.getMessage());
        }
    }

    /**
     * Acts on whichever service is connected, and at most one of the two branches runs. It clears
     * bound, unbinds through gpsContext, calls the service's onDestroy directly and drops the
     * reference. Without a connected service it does nothing.
     */
    public void stopGPSService() {
        try {
            if(gpsService != null) {
                bound = false;
                try {
                    Context context = gpsContext;
                    if (context != null) {
                        context.unbindService(serviceConnection);
                    }
                } catch (Exception e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
                gpsService.onDestroy();
                gpsService = null;
            }
            else if(gpsServiceTTT != null) {
                bound = false;
                try {
                    Context context = gpsContext;
                    if (context != null) {
                        context.unbindService(serviceConnection);
                    }
                } catch (Exception e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
                gpsServiceTTT.onDestroy();
                gpsServiceTTT = null;
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "stopGPSService -> failed: " + e.getMessage());
        }
    }

    /**
     * The branch test must stay identical to the one in startGPSService, or the binder cast fails.
     * The service gets context, the inherited appConfig, standstillDuration and a notification,
     * and registers this object for position callbacks. Only GPSService receives mActivity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(Configuration.getInstance() != null && (!Configuration.getInstance().isTomTom() || Configuration.getInstance().useGoogleGPS)) {
                GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
                gpsService = binder.getService();
                gpsService.setActivity(mActivity);
                gpsService.setContext(mContext);
                gpsService.setAppConfigs(appConfig);
                gpsService.setStandstillDuration(standstillDuration);
                gpsService.buildNotification();
                gpsService.setCallBackHandler(WorkTimeControlConfiguration.this);
            }
            else {
                GPSServiceTTT.LocalBinder binder = (GPSServiceTTT.LocalBinder) service;
                gpsServiceTTT = binder.getService();
                gpsServiceTTT.setContext(mContext);
                gpsServiceTTT.setAppConfigs(appConfig);
                gpsServiceTTT.setStandstillDuration(standstillDuration);
                gpsServiceTTT.buildNotification();
                gpsServiceTTT.setCallBackHandler(WorkTimeControlConfiguration.this);
            }
            bound = true;
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: onServiceConnected");
        }

        // Drops both references and clears bound, so a later startGPSService binds again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            gpsServiceTTT = null;
            gpsService = null;
            bound = false;
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: onServiceDisconnected");

        }
    };

    /**
     * Returns "" when no number has been saved. Every read is logged.
     */
    private String getSavedVehicleNumber() {
        String defaultVehicleNumber = "";
        String vehicleNumber = sharedPreferences.getString("vehicle_number", defaultVehicleNumber);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: getSavedVehicleNumber: vehicleNumber = " + vehicleNumber);
        return vehicleNumber;
    }

    /**
     * Empty or null numbers are not stored. A valid number is also forwarded to
     * Configuration.saveGPSVehicle.
     */
    private void saveVehicleNumber(String vehicle_number) {
        if(vehicle_number == null || vehicle_number.equals("")) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: saveVehicleNumber: vehicleNumber ist leer");
            return;
        }
        sharedPreferences.edit().putString("vehicle_number", vehicle_number).apply();
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: saveVehicleNumber: vehicleNumber = " + vehicle_number);
        saveGPSVehicle(vehicle_number);
    }

    private void saveGPSVehicle(String vehicleNumber) {
        if(Configuration.getInstance() != null && vehicleNumber != null) {
            Configuration.getInstance().saveGPSVehicle(vehicleNumber);
        }
    }

    public boolean isAdmin() {
        return Configuration.getInstance().isAdmin();
    }

    /**
     * True for every state except WORK_END. In debug mode the detected state is also shown as a
     * Toast.
     */
    public boolean checkWorkTimeEnd(Context context) {
        if (workState == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Keinen aktuellen Arbeitszeitenstatus ermittelt!");
            if (Configuration.getInstance().debugMode)
                Toast.makeText(context, "Keinen aktuellen Arbeitszeitenstatus ermittelt!", Toast.LENGTH_LONG).show();
            return false;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Aktueller Arbeitszeitenstatus wurde ermittelt: " + getWorkStateText());
        if (Configuration.getInstance().debugMode)
            Toast.makeText(context, "Aktueller Arbeitszeitenstatus wurde ermittelt: " + getWorkStateText(), Toast.LENGTH_LONG).show();
        if (workState == WorkState.WORK_END) {
            return false;
        }
        return true;
    }

    /**
     * Stricter than checkWorkTimeEnd: both WORK_END and BREAK_END give false, so tracking starts
     * only in WORK_START or BREAK_START.
     */
    private boolean checkWorkTimeState(Context context) {
        if (workState == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: Keinen aktuellen Arbeitszeitenstatus ermittelt!");
            if (Configuration.getInstance().debugMode)
                Toast.makeText(context, "Keinen aktuellen Arbeitszeitenstatus ermittelt!", Toast.LENGTH_LONG).show();
            return false;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "GPSService: Aktueller Arbeitszeitenstatus wurde ermittelt: " + getWorkStateText());
        if (Configuration.getInstance().debugMode)
            Toast.makeText(context, "Aktueller Arbeitszeitenstatus wurde ermittelt: " + getWorkStateText(), Toast.LENGTH_LONG).show();
        if (workState == WorkState.WORK_END || workState == WorkState.BREAK_END) {
            return false;
        }
        return true;
    }

    /**
     * Indexes the string array by ordinal, so the array needs one entry per WorkState in enum
     * order. It returns "" before a context is set.
     */
    private String getWorkStateText() {
        if (mContext == null) {
            return "";
        }
        return mContext.getResources().getStringArray(R.array.current_state_array)[workState.ordinal()];
    }

    /**
     * Forwards to whichever GPS service is connected and does nothing when none is.
     */
    public void sendLastPosition() {
        if(gpsService != null) {
            gpsService.sendLastPosition();
        }
        else if(gpsServiceTTT != null) {
            gpsServiceTTT.sendLastPosition();
        }
    }

    /**
     * Only the GPSService variant receives this flag; it is not passed to GPSServiceTTT.
     */
    public void setMessageShownService(boolean mMessagShownService) {
        if(gpsService  != null) {
            gpsService.setGpsMessageAlreadyShown(mMessagShownService);
        }
    }

    /**
     * True until saveFirstTime has been called once.
     */
    public boolean isFirstTime() {
        return sharedPreferences.getBoolean("work_time_first_time", true);
    }

    public void saveFirstTime() {
        sharedPreferences.edit().putBoolean("work_time_first_time", false).apply();
    }

    /**
     * True only when tours were loaded for some customer and the current selection differs.
     * selectedCustomer must have been loaded by then, or equals throws. lastLoadedCustomer stays
     * null after a restart until a load sets it, and the method then returns false.
     */
    public boolean invalidTourData() {
        if (lastLoadedCustomer != null && !lastLoadedCustomer.equals("")) {
            if (!selectedCustomer.equals(lastLoadedCustomer)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends the vehicle, when set, and a "dd.MM.yyyy HH:mm:ss" timestamp, then wraps the text as
     * a JSON object. For example, "start loading standstills" for vehicle 12 becomes
     * {"messages":"start loading standstills for vehicle 12 at <timestamp>"}. The message is
     * inserted as-is.
     */
    private String buildLogMessage(String message) {
        if (vehicleNumber != null && !vehicleNumber.equals("")) {
            message = message + " for vehicle " + vehicleNumber;
        }

        message = message + " at " + Util.getDateTimeString(Calendar.getInstance().getTime().getTime(), "dd.MM.yyyy HH:mm:ss");

        return "{\"messages\":\"" + message + "\"}";
    }

    /**
     * Sends nothing unless "worktime_send_logs" was true at the last onCreateConfig. It passes an
     * empty app path and no result listener.
     */
    public void logEvent(String message) {
        if (!sendLogs) {
            return;
        }

        Configuration.getInstance().networkApi.execute("send-log", true, new String[]{
                "data=" + buildLogMessage(message)
        }, true, true, "", APP_NAME, null);
    }

    /**
     * True when the storage or its list is null or the list is empty; the standstill readers use
     * it to return early.
     */
    public boolean standstillListNotAvailable() {
        return standstillStorage == null || standstillStorage.standstillList == null || standstillStorage.standstillList.size() == 0;
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }
}
