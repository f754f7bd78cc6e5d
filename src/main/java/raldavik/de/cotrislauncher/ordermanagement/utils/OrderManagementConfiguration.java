/*
 * Acts as the order-management part of the launcher. It keeps vehicles, tours, per-tour orders,
 * the current order, local order states and order files in the private preferences file
 * "tourmanagement", and refreshes them from the server through the shared network API. Each
 * network method builds an operation with networkExecuteOp; its listener parses the JSON reply,
 * replaces or extends a storage object, saves it where that method does so, and reports true or
 * false to the caller's OperationDoneListener. The constructor must load every storage before
 * other methods run, because most methods read those fields without null checks. A GPS service is
 * bound when track_always is set, and order states can also be pushed to the telematics SDK
 * helper.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.MainActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.StorableObject;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.jobservice.GPSJobService;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.util.services.GPSServiceCallBackHandler;
import raldavik.de.cotrislauncher.util.services.GPSServiceTTT;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the GPS callback handler on whichever service binds, through
 * setCallBackHandler in serviceConnection.
 */
public class OrderManagementConfiguration extends ConfigurationPart implements GPSServiceCallBackHandler {

    /**
     * Sent as the app path with every request built by networkExecute and networkExecuteOp.
     */
    public static final String APP_PATH_NETWORK = "tourmanagement-app";
    /**
     * Passed with every request and also returned by getAppName, so one value names this part both
     * to the framework and to the server.
     */
    public static final String APP_NAME = "tourmanagement_app";

    private static final String TAG = "OrderMgmConf";
    /**
     * Single store for all persisted data of this part: the JSON storages, the order-states JSON,
     * the vehicle and tour ids, and the order-file slots.
     */
    public SharedPreferences sharedPreference;

    public VehicleStorage vehicleStorage;
    public TourStorage tourStorage;
    /**
     * Not loaded by the constructor; stays null until setOrderStorageByTourId points it at one
     * entry of orderStorageAll.
     */
    public OrderStorage orderStorage;
    /**
     * Grows by one entry per successful loadOrders call and is only persisted when
     * saveOrderStorageAll is called.
     */
    public OrderStorageAll orderStorageAll;
    public CurrentOrderStorage currentOrderStorage;
    /**
     * Local list of order id and state pairs kept by saveOrderWithState and read by
     * getOrderStateById.
     */
    public OrderStatesStorage orderStatesStorage;
    /**
     * Filled from the GET_ORDER_STATES reply, or at start from the raw JSON cached under
     * "order_states_list".
     */
    public OrderStates orderStates;

    private GPSService gpsService;
    private GPSServiceTTT gpsServiceTTT;
    /**
     * Becomes true only in onServiceConnected, so startGPSService can still bind twice if it is
     * called again before the first connection arrives.
     */
    private boolean bound;
    /**
     * Read from config only when track_always is set; stays 0 while the config value is empty, and
     * is handed to the service when it connects.
     */
    private long standstillDuration;
    private Context mContext;
    /**
     * Remembered by startGPSService so stopGPSService unbinds through the same context that bound.
     */
    private Context gpsContext;
    /**
     * Passed only to GPSService on connection; GPSServiceTTT gets no activity.
     */
    public Activity mActivity;
    public Configuration sconfig;

    private long tomtomOrderId;
    /**
     * Holds the last non-null order list received by updateTomTomOrder.
     */
    private List<com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order> tomtomOrderList;

    public int recyclerViewCounter = 0;
    public boolean isGarmin;

    /**
     * While false, boot and config changes start the GPS service directly, and onAppStarted does
     * nothing.
     */
    private boolean useJobService = false;

    /**
     * In-memory list of the current order's files, rebuilt either from preferences by
     * loadOrderFiles(String) or from the server reply in loadOrderFilesOperation.
     */
    public List<OrderFile> orderFiles;
    /**
     * JSON array text of file ids set by checkOrderFilesOperation; loadOrderFilesOperation sends
     * it as "ids" and saveOrderIds persists it, so checkOrderFiles has to succeed before
     * loadOrderFiles.
     */
    public String orderIds;

    /**
     * These three arrays stay null until the hourly barcode-reason operation succeeds at least
     * once.
     */
    public String[] reasonsService;
    public String[] reasonsPickup;
    public String[] reasonsDelivery;

    /**
     * stopNotificationService calls onDestroy on it only when it is set.
     */
    public NotificationService notificationService;

    /**
     * Each constant carries the endpoint name that getValue hands to the network API as the
     * operation string.
     */
    public enum Operations {
        SEND_ORDERSTATE("set-tv-status"),
        GET_TOURS("get-tv-tours"),
        GET_ORDERS_BY_TOURID("get-tv-parts-by-tourid"),
        GET_VEHICLES("get-tv-vehicle"),
        GET_CURRENT_ORDER("get-tv-part-by-order"),
        GET_NEXT_ORDER("get-next-tv-part"),
        SEND_TV_POSITION("send-tv-position"),
        GET_TOURS_DATE("get-tv-tour-by-date"),
        GET_ORDERFILES_ID("get-orderfiles-id"),
        GET_ORDERFILES("get-orderfiles"),
        GET_BARCODE_REASONS("get-barcode-reasons"),
        SEND_BARCODE_REASON("send-barcode-reason"),
        GET_ORDER_STATES("get-order-states");

        private final String name;

        private Operations(String s) {
            name = s;
        }

        public String getValue() {
            return this.name;
        }
    }

    /**
     * The preferences handle is assigned first because every load method reads from it; setContext
     * runs last and keeps only the application context.
     */
    public OrderManagementConfiguration(Context context) {
        sharedPreference = context.getSharedPreferences("tourmanagement", Context.MODE_PRIVATE);
        loadOrderStatesList();
        loadVehicleStorage();
        loadTourStorage();
        loadOrderStorageAll();
        loadOrderStatesStorage();
        loadCurrentOrderStorage();
        setContext(context);
    }

    /**
     * Runs the request at once, while networkExecuteOp only builds the operation so a caller can
     * execute it later or wrap it in a TimedNetworkOperation.
     */
    public void networkExecute(OrderManagementConfiguration.Operations op, String[] queryParams, boolean authRequired, NetworkOperation.OperationResultListener callback, boolean offPeak) {
        Configuration.getInstance().networkApi.execute(op.getValue(), false, queryParams, authRequired, offPeak, APP_PATH_NETWORK, APP_NAME, callback);
    }

    private NetworkOperation networkExecuteOp(OrderManagementConfiguration.Operations op, String[] queryParams, boolean authRequired, NetworkOperation.OperationResultListener callback, boolean offPeak) {
        return Configuration.getInstance().networkApi.generateNetworkOperation(op.getValue(), false, queryParams, authRequired, offPeak, APP_PATH_NETWORK, APP_NAME, callback);
    }


    // #################################
    // ---------------------------------
    // ---------- STORAGES -------------
    // ---------------------------------
    // #################################

    private void loadVehicleStorage() {
        // On IOException the field keeps its null, so the check below replaces unreadable data
        // with an empty storage and saves that over it.
        try {
            vehicleStorage = (VehicleStorage) VehicleStorage.load("vehicle_storage", this.sharedPreference, VehicleStorage.class);
        } catch (IOException ignored) {
        }
        if (vehicleStorage == null) {
            vehicleStorage = new VehicleStorage();
            saveVehicleStorage();
        }
    }

    private void loadCurrentOrderStorage() {
        try {
            currentOrderStorage = (CurrentOrderStorage) CurrentOrderStorage.load("current_order_storage", this.sharedPreference, CurrentOrderStorage.class);
        } catch (IOException ignored) {
        }
        if (currentOrderStorage == null) {
            currentOrderStorage = new CurrentOrderStorage();
            saveCurrentOrderStorage();
        }
    }

    private void loadOrderStatesStorage() {
        try {
            orderStatesStorage = (OrderStatesStorage) OrderStatesStorage.load("order_states_storage", this.sharedPreference, OrderStatesStorage.class);
        } catch (IOException ignored) {
        }
        if (orderStatesStorage == null) {
            orderStatesStorage = new OrderStatesStorage();
            saveOrderStatesStorage();
        }
    }

    /**
     * A missing key yields "" for loadList; any exception is swallowed, leaving a fresh
     * OrderStates that may be empty.
     */
    private void loadOrderStatesList() {
        try {
            orderStates = new OrderStates();
            orderStates.loadList(this.sharedPreference.getString("order_states_list", ""));
        } catch (Exception ignored) {
        }
    }

    /**
     * Caches the raw server JSON so loadOrderStatesList can rebuild the list on the next start
     * without a network call.
     */
    private void saveOrderStatesList(String jsonString) {
        this.sharedPreference.edit().putString("order_states_list", jsonString).apply();
    }

    private void loadTourStorage() {
        try {
            tourStorage = (TourStorage) TourStorage.load("tour_storage", this.sharedPreference, TourStorage.class);
        } catch (IOException ignored) {
        }
        if (tourStorage == null) {
            tourStorage = new TourStorage();
            saveTourStorage();
        }
    }

    /**
     * Reads slots 0, 1, 2 and so on under keys "order_file_<ordernr>_<n>_<field>" until a slot has
     * empty data; for example with data in slots 0 and 1 only, the list gets two files and the
     * loop ends at counter 2. A gap stops reading, so later slots are never reached.
     */
    private void loadOrderFiles(String ordernr) {
        if (orderFiles == null)
            orderFiles = new ArrayList<>();
        orderFiles.clear();
        int counter = 0;
        boolean dataStrangth = true;
        while (dataStrangth) {
            String id = this.sharedPreference.getString("order_file_" + ordernr + "_" + counter + "_id", "");
            String data = this.sharedPreference.getString("order_file_" + ordernr + "_" + counter + "_data", "");
            String filetype = this.sharedPreference.getString("order_file_" + ordernr + "_" + counter + "_filetype", "");
            String description = this.sharedPreference.getString("order_file_" + ordernr + "_" + counter + "_description", "");
            OrderFile orderFile = null;
            if (!data.isEmpty()) {
                orderFile = new OrderFile(id, data, filetype, description);
                orderFiles.add(orderFile);
            }
            // An empty data value ends the loop, even if id or description are set for that slot.
            dataStrangth = orderFile != null;
            counter++;
        }
    }

    private void loadOrderStorageAll() {
        try {
            orderStorageAll = (OrderStorageAll) OrderStorageAll.load("order_storage_all", this.sharedPreference, OrderStorageAll.class);
        } catch (IOException ignored) {
        }
        if (orderStorageAll == null) {
            orderStorageAll = new OrderStorageAll();
            saveOrderStorageAll();
        }
    }

    private void saveCurrentOrderStorage() {
        currentOrderStorage.save("current_order_storage", this.sharedPreference);
    }

    public void saveTourStorage() {
        tourStorage.save("tour_storage", this.sharedPreference);
    }

    /**
     * Unlike the other save methods, failures here are logged and not thrown.
     */
    public void saveOrderStorageAll() {
        try {
            orderStorageAll.save("order_storage_all", this.sharedPreference);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "OrderManagementConfiguration -> saveOrderStorageAll: " + e.getMessage());
        }
    }

    private void saveOrderStatesStorage() {
        orderStatesStorage.save("order_states_storage", this.sharedPreference);
    }

    private void saveVehicleStorage() {
        vehicleStorage.save("vehicle_storage", this.sharedPreference);
    }

    /**
     * Does nothing when the storage or its list is null; otherwise empties the list in place and
     * persists the empty state.
     */
    public void clearCurrentOrderStorage() {
        if (currentOrderStorage == null)
            return;
        if (currentOrderStorage.order == null)
            return;
        currentOrderStorage.order.clear();
        saveCurrentOrderStorage();
    }


    // #################################
    // ---------------------------------
    // ------ NETWORK OPERATIONS -------
    // ---------------------------------
    // #################################

    public void sendOrderState(NetworkOperation.OperationDoneListener callback, Order order) {
        // Sends the order's state and id; the reply body is ignored and only the success flag
        // reaches the callback.
        Configuration.getInstance().networkApi.execute(sendOrderStateOperation(callback, order));
    }

    private NetworkOperation sendOrderStateOperation(NetworkOperation.OperationDoneListener callback, Order order) {
        String[] params = {
                "state=" + order.state,
                "order=" + order.id
        };
        return networkExecuteOp(Operations.SEND_ORDERSTATE, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                if (callback != null)
                    callback.operationExecuted(true);
            }
        }, false);
    }

    public void getNextOrder(NetworkOperation.OperationDoneListener callback, final Order order) {
        Configuration.getInstance().networkApi.execute(getNextOrderOperation(callback, order));
    }

    /**
     * On success the whole reply replaces currentOrderStorage and is saved; if parsing fails the
     * callback gets false and the previous storage stays.
     */
    private NetworkOperation getNextOrderOperation(NetworkOperation.OperationDoneListener callback, final Order orderState) {
        String[] params = {
                "order=" + orderState.id
        };
        return networkExecuteOp(Operations.GET_NEXT_ORDER, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    // The parsed object replaces the field, so references held elsewhere to the
                    // old storage no longer see updates.
                    currentOrderStorage = StorableObject.fromJson(CurrentOrderStorage.class, jsonObject.toString());
                    saveCurrentOrderStorage();
                    if (callback != null) callback.operationExecuted(true);
                } catch (IOException e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    public void loadCurrentOrder(final NetworkOperation.OperationDoneListener callback, Vehicle vehicle) {
        Configuration.getInstance().networkApi.execute(getCurrentOrderOperation(callback, vehicle));
    }

    /**
     * Requests the order given by the vehicle's order and tour fields; the reply replaces
     * currentOrderStorage the same way getNextOrderOperation does.
     */
    private NetworkOperation getCurrentOrderOperation(final NetworkOperation.OperationDoneListener callback, final Vehicle vehicle) {
        String[] params = {
                "order=" + vehicle.order,
                "tour=" + vehicle.tour
        };
        return networkExecuteOp(Operations.GET_CURRENT_ORDER, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    currentOrderStorage = StorableObject.fromJson(CurrentOrderStorage.class, jsonObject.toString());
                    saveCurrentOrderStorage();
                    if (callback != null) callback.operationExecuted(true);
                } catch (IOException e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    public void sendBarcodeReason(final NetworkOperation.OperationDoneListener callback, final String partID, final String barcode, String reason) {
        Configuration.getInstance().networkApi.execute(sendBarcodeReasonOperation(callback, partID, barcode, reason));
    }

    /**
     * This is the only operation here built with offPeak set to true; the reply body is ignored.
     */
    private NetworkOperation sendBarcodeReasonOperation(final NetworkOperation.OperationDoneListener callback, final String partID, final String barcode, String reason) {
        String[] params = {
                "part_id=" + partID,
                "barcode=" + barcode,
                "reason=" + reason
        };
        return networkExecuteOp(Operations.SEND_BARCODE_REASON, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }
                if (callback != null)
                    callback.operationExecuted(true);
            }
        }, true);
    }


    // #################################
    // ---------------------------------
    // -------------- RESET ------------
    // ---------------------------------
    // #################################

    @Override
    public void fullReset(Context context) {
        // Vehicles are cleared too, but orderStatesStorage, the order-states JSON and the saved
        // vehicle and tour ids are left as they are.
        resetStorages(true);
        stopGPSService();
        stopNotificationService();
    }

    /**
     * Assigns new empty lists rather than clearing the old ones, then saves each storage; with
     * withVehicles false the vehicle list is kept.
     */
    public void resetStorages(boolean withVehicles) {
        tourStorage.tourList = new ArrayList<>();
        orderStorageAll.orderStorages = new ArrayList<>();
        currentOrderStorage.order = new ArrayList<>();
        saveTourStorage();
        saveOrderStorageAll();
        saveCurrentOrderStorage();
        if (withVehicles) {
            vehicleStorage.vehicleList = new ArrayList<>();
            saveVehicleStorage();
        }
    }


    // #################################
    // ---------------------------------
    // ------------- UI ----------------
    // ---------------------------------
    // #################################

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getResources().getString(R.string.app_ordermanagement_title);
    }

    @Override
    public int getImageResource() {
        return R.drawable.ordermanagement_icon;
    }

    @Override
    public Class<?> getSettingsActivity() {
        // No settings activity and, below, no tutorial fragments are offered for this part.
        return null;
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }

    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }


    // #################################
    // ---------------------------------
    // ---- FRAMEWORK INTERACTION ------
    // ---------------------------------
    // #################################

    @Override
    public void onBootUpReceiver(Context context) {
        // enabled comes from ConfigurationPart; when it is false the boot event leaves the GPS
        // service off.
        if (!enabled) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "order management not enabled");
            return;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver entered");
        setContext(context);
        getSavedVehicleID();

        // Tracking starts at boot only when track_always is true; standstillDuration is read first
        // so the service gets it when it connects.
        if (Configuration.getInstance().appConfig.getBoolean("track_always")) {
            setStandstillDuration();
            if (useJobService) {
                startJobService(mContext);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver JobService started");
            } else {
                startGPSService(mContext);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver GPSService started");
            }
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BootUpReceiver track_always false");
        }
    }

    @Override
    public void loadUserStorages() {
    }

    @Override
    public void reset(Context context) {
    }

    /**
     * The application context outlives activities, so this long-lived object does not keep an
     * activity alive.
     */
    private void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreateConfig(AppConfig newConfig) {
        // Without a context no service can be started, so a config update before the constructor
        // has run is ignored.
        if (mContext == null) return;
        if (Configuration.getInstance().appConfig.getBoolean("track_always")) {
            setStandstillDuration();
            if (useJobService) {
                startJobService(mContext);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreateConfig JobService started");
            } else {
                startGPSService(mContext);
            }
        }
    }

    @Override
    public void getCurrentPosition(Location location) {
    }

    @Override
    public void onAppStarted(Context context) {
        // Only the job-service path uses this hook, and it stores the given context as is, not its
        // application context.
        if (useJobService) {
            mContext = context;
            startJobService(mContext);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onAppStarted JobService started");
        }
    }

    /**
     * The job reads the context from the shared Configuration, so it is stored before scheduling
     * with the values 5000 and 60000.
     */
    private void startJobService(Context context) {
        Configuration.getInstance().jobServiceContext = context;
        Util.scheduleLicenseJob(context, GPSJobService.class, 5000, 60000);
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operations) {
        // The listener reads all three arrays before assigning any, so a missing key throws before
        // the assignments and all three reason arrays keep their previous values.
        NetworkOperation networkOperation = networkExecuteOp(OrderManagementConfiguration.Operations.GET_BARCODE_REASONS, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) return;
                try {
                    JSONArray jsonServiceArray = jsonObject.getJSONArray("service");
                    JSONArray jsonPickupArray = jsonObject.getJSONArray("pickup");
                    JSONArray jsonDeliveryArray = jsonObject.getJSONArray("delivery");
                    reasonsService = Util.buildStringArray(jsonServiceArray);
                    reasonsPickup = Util.buildStringArray(jsonPickupArray);
                    reasonsDelivery = Util.buildStringArray(jsonDeliveryArray);
                } catch (JSONException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
        // Registered under the name "GetBarcodeReasons" with 3600L, so addOperationByName can
        // match it by that name.
        TimedNetworkOperation timedNetworkOperation = new TimedNetworkOperation("GetBarcodeReasons", 3600L, networkOperation);
        addOperationByName(operations, timedNetworkOperation);
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }


    // #################################
    // ---------------------------------
    // --------- TOUR MANAGEMENT -------
    // ---------------------------------
    // #################################

    void newTours(final NetworkOperation.OperationDoneListener callback, String vehicleId, String time, NotificationService.ResultListener notificationResultListener) {
        Configuration.getInstance().networkApi.execute(newToursOperation(callback, vehicleId, time, notificationResultListener));
    }

    /**
     * On success the raw reply goes only to notificationResultListener and the callback is not
     * called; the callback hears only about failures. Exceptions from the listener are swallowed.
     */
    private NetworkOperation newToursOperation(final NetworkOperation.OperationDoneListener callback, String vehicleId, String time, NotificationService.ResultListener notificationResultListener) {
        String[] params = {
                "vehicle=" + vehicleId,
                "time=" + time
        };
        return networkExecuteOp(Operations.GET_TOURS_DATE, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    notificationResultListener.onResult(jsonObject);
                } catch (Exception ignored) {
                }
            }
        }, false);
    }

    public void loadTours(final NetworkOperation.OperationDoneListener callback, int vehicleId) {
        Configuration.getInstance().networkApi.execute(loadToursOperation(callback, vehicleId));
    }

    /**
     * A successful reply replaces tourStorage entirely and is saved at once.
     */
    private NetworkOperation loadToursOperation(final NetworkOperation.OperationDoneListener callback, int vehicleId) {
        String[] params = {
                "vehicle=" + vehicleId
        };
        return networkExecuteOp(Operations.GET_TOURS, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    tourStorage = StorableObject.fromJson(TourStorage.class, jsonObject.toString());
                    saveTourStorage();
                    if (callback != null) callback.operationExecuted(true);
                } catch (IOException e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    public void loadOrders(final NetworkOperation.OperationDoneListener callback, int tourid) {
        Configuration.getInstance().networkApi.execute(loadOrdersOperation(callback, tourid));
    }

    /**
     * The parsed storage is tagged with tourid and appended to orderStorageAll, but nothing is
     * saved here; callers must call saveOrderStorageAll to keep it. Loading the same tour twice
     * appends a second entry.
     */
    private NetworkOperation loadOrdersOperation(final NetworkOperation.OperationDoneListener callback, final int tourid) {
        String[] params = {
                "tourid=" + tourid
        };
        return networkExecuteOp(Operations.GET_ORDERS_BY_TOURID, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadOrdersOperation -> tour_id is " + tourid);
                    OrderStorage orderStorage = StorableObject.fromJson(OrderStorage.class, jsonObject.toString());
                    orderStorage.tour_id = tourid;
                    orderStorageAll.orderStorages.add(orderStorage);
                    if (callback != null) callback.operationExecuted(true);
                } catch (IOException e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    public void loadOrderStates(final NetworkOperation.OperationDoneListener callback) {
        Configuration.getInstance().networkApi.execute(loadOrderStatesOperation(callback));
    }

    private NetworkOperation loadOrderStatesOperation(final NetworkOperation.OperationDoneListener callback) {
        return networkExecuteOp(Operations.GET_ORDER_STATES, null, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    // A result of 1 loads and caches the new list; 2 clears the list in memory
                    // only, so the cached JSON brings the old list back on restart; any other
                    // value changes nothing yet still reports success.
                    int status = jsonObject.getInt("result");
                    if (status == 1) {
                        String jsonString = jsonObject.getString("states");
                        orderStates.loadList(jsonString);
                        saveOrderStatesList(jsonString);
                    } else if (status == 2) {
                        orderStates.resetList();
                    }
                    if (callback != null) callback.operationExecuted(true);
                } catch (JSONException e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    public void loadVehicles(final NetworkOperation.OperationDoneListener callback) {
        Configuration.getInstance().networkApi.execute(loadVehiclesOperation(callback));
    }

    private NetworkOperation loadVehiclesOperation(final NetworkOperation.OperationDoneListener callback) {
        // The only request in this part sent with authRequired false; the reply replaces
        // vehicleStorage and is saved.
        return networkExecuteOp(Operations.GET_VEHICLES, null, false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    vehicleStorage = StorableObject.fromJson(VehicleStorage.class, jsonObject.toString());
                    saveVehicleStorage();
                    if (callback != null) callback.operationExecuted(true);
                } catch (IOException e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }


    // #################################
    // ---------------------------------
    // ------------- GPS ---------------
    // ---------------------------------
    // #################################

    @Override
    public void resetForAutoLogout(Context context) {
        // Auto logout clears everything, including vehicles, and stops the services, exactly like
        // fullReset.
        fullReset(context);
    }

    /**
     * An empty value keeps the current duration; a non-numeric value makes Long.parseLong throw
     * NumberFormatException, which is not caught here.
     */
    private void setStandstillDuration() {
        String duration = appConfig.getString("stand_still_duration");
        if (!duration.equals(""))
            standstillDuration = Long.parseLong(duration);

    }

    public String getSavedVehicleID() {
        // Returns "" when no vehicle has been saved; getVehicleByVehicleId treats that as no
        // vehicle.
        return this.sharedPreference.getString("vehicleID", "");
    }

    public void saveVehicleID(String vehicleID) {
        this.sharedPreference.edit().putString("vehicleID", vehicleID).apply();
        // An empty id is still stored, but it is not passed on to the shared GPS vehicle setting.
        if (!vehicleID.equals("")) saveGPSVehicle(vehicleID);
    }

    private void saveGPSVehicle(String vehicleID) {
        Configuration.getInstance().saveGPSVehicle(vehicleID);
    }

    public String getSavedTourID() {
        return this.sharedPreference.getString("tourID", "");
    }

    public void saveTourID(String tourID) {
        this.sharedPreference.edit().putString("tourID", tourID).apply();
    }

    /**
     * Clears the list in memory only; the stored copy stays until saveOrderStorageAll runs.
     */
    public void resetSavedOrders() {
        orderStorageAll.orderStorages.clear();
    }

    /**
     * Points orderStorage at the stored entry of the tour (the same object, so changes are kept by
     * saveOrderStorageAll). A tour loaded more than once has several entries; the last one is the
     * newest. Returns false when the tour has no entry.
     */
    public boolean setOrderStorageByTourId(int tourId) {
        if (orderStorageAll == null || orderStorageAll.orderStorages == null) return false;
        OrderStorage found = null;
        for (OrderStorage storage : orderStorageAll.orderStorages) {
            if (storage != null && storage.tour_id == tourId) found = storage;
        }
        if (found == null) return false;
        orderStorage = found;
        return true;
    }

    /**
     * Chooses the service class in three cases: with no Configuration, GPSServiceTTT; when
     * isTomTom() or isGarmin holds, GPSService if useGoogleGPS is set, otherwise GPSServiceTTT; in
     * all other cases GPSService. The service is bound, then started, as a foreground service from
     * Android O on.
     */
    public void startGPSService(Context context) {
        if (this.bound) return;

        try {
            gpsContext = context;
            Intent intent;
            if (Configuration.getInstance() != null) {
                if (Configuration.getInstance().isTomTom() || this.isGarmin) {
                    if (Configuration.getInstance().useGoogleGPS)
                        intent = new Intent(gpsContext, GPSService.class);
                    else
                        intent = new Intent(gpsContext, GPSServiceTTT.class);
                } else {
                    intent = new Intent(gpsContext, GPSService.class);
                }
            } else {
                intent = new Intent(gpsContext, GPSServiceTTT.class);
            }

            gpsContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "OrderManagementConfiguration: startGPSService: started!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                gpsContext.startForegroundService(intent);
            else gpsContext.startService(intent);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "OrderManagementConfiguration: startGPSService: error: " + e.getMessage());
        }
    }

    /**
     * Handles only one service, preferring gpsService; when neither reference is set, for example
     * before the connection arrived, nothing is unbound and bound is left unchanged.
     */
    public void stopGPSService() {
        if (gpsService != null) {
            this.bound = false;
            try {
                if (gpsContext != null)
                    gpsContext.unbindService(serviceConnection);
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
            // onDestroy is called directly on the bound service object after unbinding, and the
            // reference is dropped so a later stop does nothing.
            gpsService.onDestroy();
            gpsService = null;
        } else if (gpsServiceTTT != null) {
            this.bound = false;
            try {
                if (gpsContext != null)
                    gpsContext.unbindService(serviceConnection);
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
            gpsServiceTTT.onDestroy();
            gpsServiceTTT = null;
        }
    }

    private void stopNotificationService() {
        if (notificationService != null) {
            this.bound = false;
            notificationService.onDestroy();
        }
    }

    /**
     * Repeats the class choice of startGPSService, so the binder cast matches the class that was
     * bound; if isGarmin, useGoogleGPS or the Configuration change in between, the cast throws
     * ClassCastException.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Configuration.getInstance() != null) {
                if (Configuration.getInstance().isTomTom() || isGarmin) {
                    if (Configuration.getInstance().useGoogleGPS) {
                        GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
                        gpsService = binder.getService();
                        gpsService.setActivity(mActivity);
                        gpsService.setContext(mContext);
                        gpsService.setAppConfigs(appConfig);
                        gpsService.setStandstillDuration(standstillDuration);
                        gpsService.buildNotification();
                        gpsService.setCallBackHandler(OrderManagementConfiguration.this);
                    } else {
                        GPSServiceTTT.LocalBinder bindertomtom = (GPSServiceTTT.LocalBinder) service;
                        gpsServiceTTT = bindertomtom.getService();
                        gpsServiceTTT.setContext(mContext);
                        gpsServiceTTT.setAppConfigs(appConfig);
                        gpsServiceTTT.setStandstillDuration(standstillDuration);
                        gpsServiceTTT.buildNotification();
                        gpsServiceTTT.setCallBackHandler(OrderManagementConfiguration.this);
                    }
                } else {
                    GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
                    gpsService = binder.getService();
                    gpsService.setActivity(mActivity);
                    gpsService.setContext(mContext);
                    gpsService.setAppConfigs(appConfig);
                    gpsService.setStandstillDuration(standstillDuration);
                    gpsService.buildNotification();
                    gpsService.setCallBackHandler(OrderManagementConfiguration.this);
                }
            } else {
                GPSServiceTTT.LocalBinder bindertomtom = (GPSServiceTTT.LocalBinder) service;
                gpsServiceTTT = bindertomtom.getService();
                gpsServiceTTT.setContext(mContext);
                gpsServiceTTT.setAppConfigs(appConfig);
                gpsServiceTTT.setStandstillDuration(standstillDuration);
                gpsServiceTTT.buildNotification();
                gpsServiceTTT.setCallBackHandler(OrderManagementConfiguration.this);
            }
            // Set only after the service has been fully configured, which makes later
            // startGPSService calls return early.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both references are cleared, so stopGPSService does nothing until the service
            // connects again.
            gpsServiceTTT = null;
            gpsService = null;
            bound = false;
        }
    };

    /**
     * Linear search returning the first entry with an equal id, or null when none matches or the
     * list is empty.
     */
    private Order getOrderStateById(String id) {
        if (orderStatesStorage.orderStates.size() == 0) {
            return null;
        } else {
            for (Order order : orderStatesStorage.orderStates) {
                if (order.id.equals(id)) {
                    return order;
                }
            }
        }
        return null;
    }

    /**
     * Ignores null or empty id and state; otherwise updates the state of the first entry with that
     * id, or appends a new one, then persists the list.
     */
    public void saveOrderWithState(String id, String state) {
        if (id == null || id.equals("") || state == null || state.equals(""))
            return;

        Order order = getOrderStateById(id);
        if (order == null) {
            order = new Order(id, state);
            orderStatesStorage.orderStates.add(order);
        } else {
            order.state = state;
        }
        saveOrderStatesStorage();
    }

    /**
     * Parses the saved id as an int on every loop pass; a non-numeric saved id throws
     * NumberFormatException. Returns the first vehicle with that id, or null.
     */
    public Vehicle getVehicleByVehicleId() {
        if (this.getSavedVehicleID().equals(""))
            return null;
        for (Vehicle vehicle : vehicleStorage.vehicleList) {
            if (vehicle.id == Integer.parseInt(this.getSavedVehicleID())) {
                return vehicle;
            }
        }
        return null;
    }

    /**
     * Replaces the list with just this order and saves it; when the list is null, nothing is
     * stored or saved.
     */
    public void saveCurrentOrder(Order order) {
        if (currentOrderStorage == null) {
            currentOrderStorage = new CurrentOrderStorage();
        }
        if (currentOrderStorage.order != null) {
            currentOrderStorage.order.clear();
            currentOrderStorage.order.add(order);
            saveCurrentOrderStorage();
        }
    }


    // #################################
    // ---------------------------------
    // ------------- TOMTOM ------------
    // ---------------------------------
    // #################################

    public void clearOrderStates() {
        orderStatesStorage.orderStates.clear();
    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {
        // nothing to do in order management
    }

    @Override
    public void onTomTomNewOrder(Context context, com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order order) {
        // nothing to do in order management
    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {
        // nothing to do in order management
    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {
        // nothing to do in order management
    }

    /**
     * Finds the ProConnect order whose number matches raldavikOrder, taking the first match, and
     * pushes each non-null state to it. A tomtomOrderId of 0 means no order, and a null list
     * resets it to 0.
     */
    public void updateTomTomOrder(final Order raldavikOrder, final TechnicalOrderState technicalOrderState, final FunctionalOrderState functionalOrderState) {
        Configuration.getInstance().sdkHelper.getCurrentOrderList(new TomTomSDKHelper.OrderListTaskResultListener() {
            @Override
            public void onResult(List<com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order> orders) {
                long tomtomOrderId = 0; // this call's match only: an earlier order's id must not be reused
                if (orders != null) {
                    tomtomOrderList = orders;
                    for (com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order order : tomtomOrderList) {
                        // Compares by order number, so two orders sharing a number resolve to the
                        // first one in the list.
                        if (raldavikOrder.getNumber().equals(order.number)) {
                            tomtomOrderId = order.id;
                            Log.d("UpdateOrder", "OrderID: " + tomtomOrderId);
                            break;
                        }
                    }
                    // Each state is sent only when it is non-null and a matching order was found;
                    // otherwise the call has no effect.
                    if (tomtomOrderId != 0) {
                        if (technicalOrderState != null)
                            Configuration.getInstance().sdkHelper.setTechnicalOrderStateFromApp(tomtomOrderId, technicalOrderState);
                        if (functionalOrderState != null)
                            Configuration.getInstance().sdkHelper.setFunctionalOrderStateFromApp(tomtomOrderId, functionalOrderState);
                    }
                } else {
                    tomtomOrderId = 0;
                }
            }
        });
    }

    /**
     * Marks every order with a matching number as read, but only while its technical state is
     * still RECEIVED, so orders that are already further along are not touched.
     */
    public void setTomTomOrderReadState(final Order raldavikOrder) {
        Configuration.getInstance().sdkHelper.getCurrentOrderList(new TomTomSDKHelper.OrderListTaskResultListener() {
            @Override
            public void onResult(List<com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order> orders) {
                if (orders != null) {
                    for (com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order order : orders) {
                        if (raldavikOrder.getNumber().equals(order.number)) {
                            if (order.orderState.technicalOrderState == TechnicalOrderState.RECEIVED)
                                Configuration.getInstance().sdkHelper.setOrderReadState(order.id);
                        }
                    }
                }
            }
        });
    }


    // #################################
    // ---------------------------------
    // ------------- FILES -------------
    // ---------------------------------
    // #################################

    public String checkOrderFileIds(String ordernr) {
        // Returns the ids JSON saved after the last successful file download for this order, or ""
        // when there is none, so it can be compared with a fresh orderIds.
        return this.sharedPreference.getString("order_ids_" + ordernr, "");
    }

    public void checkOrderFiles(final NetworkOperation.OperationDoneListener callback, final String ordernr) {
        Configuration.getInstance().networkApi.execute(checkOrderFilesOperation(callback, ordernr));
    }

    /**
     * On success only orderIds is set; it is persisted later by loadOrderFilesOperation. A reply
     * without an "id" array reports false and leaves orderIds unchanged.
     */
    private NetworkOperation checkOrderFilesOperation(final NetworkOperation.OperationDoneListener callback, final String ordernr) {
        String[] params = {
                "ordernr=" + ordernr
        };
        return networkExecuteOp(Operations.GET_ORDERFILES_ID, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    orderIds = jsonObject.getJSONArray("id").toString();
                    if (callback != null) callback.operationExecuted(true);

                } catch (Exception e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    private void saveOrderIds(String ordernr) {
        // orderIds must already be set, since a null value throws here; inside
        // loadOrderFilesOperation that reports false after the old files were already deleted.
        if (ordernr.isEmpty() || orderIds.isEmpty()) return;
        this.sharedPreference.edit().putString("order_ids_" + ordernr, orderIds).apply();
    }

    public void loadOrderFiles(final NetworkOperation.OperationDoneListener callback, final String ordernr) {
        Configuration.getInstance().networkApi.execute(loadOrderFilesOperation(callback, ordernr));
    }

    /**
     * The request is built from orderIds; ordernr is used only for the preference keys of the
     * stored files.
     */
    private NetworkOperation loadOrderFilesOperation(final NetworkOperation.OperationDoneListener callback, final String ordernr) {
        String[] params = {
                "ids=" + orderIds
        };
        return networkExecuteOp(Operations.GET_ORDERFILES, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                if (!success) {
                    if (callback != null) callback.operationExecuted(false);
                    return;
                }

                try {
                    // Previously stored files of this order are removed, then the ids are stored
                    // before the files are parsed.
                    deleteOrderFiles(ordernr);
                    saveOrderIds(ordernr);
                    try {

                        if (orderFiles == null)
                            orderFiles = new ArrayList<>();
                        orderFiles.clear();

                        // A reply without "files" throws JSONException, which the inner catch
                        // logs, so the call still reports true with an empty file list.
                        JSONArray jArray = jsonObject.getJSONArray("files");
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                OrderFile orderFile = buildOrderFile(jArray.getJSONObject(i));
                                if (orderFile != null) {
                                    orderFiles.add(orderFile);
                                    // Slot numbers follow the array index, so the slots stay
                                    // contiguous from 0 as loadOrderFiles(String) expects. If
                                    // entry k fails to parse, entries before k stay saved and the
                                    // call still reports true.
                                    saveOrderFile(i, orderFile, ordernr);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    }

                    if (callback != null) callback.operationExecuted(true);

                } catch (Exception e) {
                    if (callback != null) callback.operationExecuted(false);
                }
            }
        }, false);
    }

    /**
     * All four keys are required; a missing one throws JSONException and ends the parse loop in
     * loadOrderFilesOperation.
     */
    private OrderFile buildOrderFile(JSONObject jObject) throws JSONException {
        if (jObject == null) return null;
        return new OrderFile(
                jObject.getString("id"),
                jObject.getString("data"),
                jObject.getString("filetype"),
                jObject.getString("description")
        );
    }

    /**
     * Writes the four fields of slot counter under the same key scheme that loadOrderFiles(String)
     * and deleteOrderFiles read.
     */
    private void saveOrderFile(int counter, OrderFile orderFile, String ordernr) {
        if (orderFile == null) return;
        this.sharedPreference.edit().putString("order_file_" + ordernr + "_" + counter + "_id", orderFile.id).apply();
        this.sharedPreference.edit().putString("order_file_" + ordernr + "_" + counter + "_data", orderFile.data).apply();
        this.sharedPreference.edit().putString("order_file_" + ordernr + "_" + counter + "_filetype", orderFile.filetype).apply();
        this.sharedPreference.edit().putString("order_file_" + ordernr + "_" + counter + "_description", orderFile.description).apply();
    }

    /**
     * Removes the saved ids, then walks slots from 0 and removes the four keys of each slot until
     * a slot has empty data, so slots after a gap are left in place. Any exception is swallowed.
     */
    public void deleteOrderFiles(String ordernr) {
        try {
            this.sharedPreference.edit().remove("order_ids_" + ordernr).apply();

            boolean loop = true;
            int counter = 0;
            while (loop) {
                String data = this.sharedPreference.getString("order_file_" + ordernr + "_" + counter + "_data", "");
                if (data != null) loop = !data.isEmpty();
                if (loop) {
                    this.sharedPreference.edit().remove("order_file_" + ordernr + "_" + counter + "_id").apply();
                    this.sharedPreference.edit().remove("order_file_" + ordernr + "_" + counter + "_data").apply();
                    this.sharedPreference.edit().remove("order_file_" + ordernr + "_" + counter + "_filetype").apply();
                    this.sharedPreference.edit().remove("order_file_" + ordernr + "_" + counter + "_description").apply();
                }
                counter++;
            }
        } catch (Exception ignore) {
        }
    }

    public void loadLocalOrderFiles(String ordernr) {
        // Rebuilds orderFiles from the preference slots only, with no network call.
        loadOrderFiles(ordernr);
    }

}
