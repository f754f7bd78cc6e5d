/*
 * Holds the container module's settings and live state, persists them in the private "container"
 * SharedPreferences, and plugs the module into the launcher through ConfigurationPart. The
 * constructor restores the saved DataContainer, the last stored GPS position and both filter
 * modes. A timed network operation fetches container data for the stored plate and writes the
 * result into the container field and the preferences. It also binds either GPSService or
 * GPSServiceTTT, chosen from the global Configuration, and receives position callbacks that update
 * currentLocation and the stored last position.
 */
package raldavik.de.cotrislauncher.container.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.StartActivity;
import raldavik.de.cotrislauncher.container.util.model.Container;
import raldavik.de.cotrislauncher.container.util.model.DataContainer;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.util.services.GPSServiceCallBackHandler;
import raldavik.de.cotrislauncher.util.services.GPSServiceTTT;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerConfiguration extends ConfigurationPart implements GPSServiceCallBackHandler {
    private static final String TAG = "ContConf";

    /**
     * Cleared to false by reset.
     */
    public boolean isPickup;
    public String licensePlate;
    public Location currentLocation = null; // GPS Position
    public boolean sendPositions;
    public String containerNumberOCR;
    /**
     * The defaults 2 and 0 apply both when nothing is stored and after reset; saveFilterMode
     * changes one of them depending on its pickup argument.
     */
    public int filterMode = 2, filterModePickup = 0;
    public Container currentContainer;
    public Driver currentDriver = null;

    public Activity mActivity;
    /**
     * The context passed to startGPSService; stopGPSService unbinds through it, so binding and
     * unbinding use the same context.
     */
    private Context gpsContext;

    public DataContainer container;

    public final static String APP_NAME="container_app";
    public final static String APP_PATH_NETWORK="apps/container-app";

    // GPSService
    private GPSService gpsService;
    private GPSServiceTTT gpsServiceTTT;
    /**
     * Set only in onServiceConnected; startGPSService returns early while it is true, and
     * stopGPSService and onServiceDisconnected clear it.
     */
    private boolean bound;

    protected final SharedPreferences sharedPreference;

    private Context mContext;

    /**
     * Each constant carries the operation name handed to the network API; GET_CONTAINER and
     * SEND_CONTAINER are the ones for which networkExecute passes true as the second argument.
     */
    public enum Operations {
        LOGIN("login"),
        GET_CONTAINER("get-container"),
        SEND_CONTAINER("send-container");

        private final String name;

        Operations(String s) {
            name = s;
        }

        public String getValue() {
            return this.name;
        }
    }

    /**
     * The three loads run before mContext is assigned, but they only use sharedPreference, which
     * is set first.
     */
    public ContainerConfiguration(Context context) {
        sharedPreference = context.getSharedPreferences("container", Context.MODE_PRIVATE);
        loadContainer();
        loadLastPosition();
        loadFilterMode();
        mContext = context;
    }

    /**
     * Writes the container as JSON under container-data; returns false without writing when the
     * container or the preferences are null. apply commits the write asynchronously.
     */
    public boolean saveContainer(){
        if(container != null && sharedPreference != null){
            sharedPreference.edit().putString("container-data", container.toJson(DataContainer.class)).apply();
            return true;
        }
        return false;
    }

    /**
     * Starts from an empty DataContainer and replaces it only when stored JSON exists and parses.
     * Returns false when nothing is stored or parsing throws an IOException, keeping the empty
     * container in both cases.
     */
    private boolean loadContainer(){
        if(sharedPreference == null)
            return false;

        container = new DataContainer();
        String tmp = sharedPreference.getString("container-data", "");

        if(tmp.equals(""))
            return false;

        try {
            container = (DataContainer) DataContainer.fromJson(DataContainer.class, tmp);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Runs the operation at once through the shared network API under the module's network path
     * and app name; the second argument is true for SEND_CONTAINER and GET_CONTAINER and false for
     * LOGIN.
     */
    public void networkExecute(Operations operation, String[] parameters, boolean forceLogin, NetworkOperation.OperationResultListener callback, boolean sendImmediately){
        Configuration.getInstance().networkApi.execute(operation.getValue(),
                operation == Operations.SEND_CONTAINER || operation == Operations.GET_CONTAINER,
                parameters, forceLogin, sendImmediately, APP_PATH_NETWORK, APP_NAME, callback);
    }

    /**
     * Takes the same arguments as networkExecute but returns the built NetworkOperation instead of
     * running it, so the caller can schedule it.
     */
    public NetworkOperation networkExecuteOp(Operations operation, String[] parameters, boolean forceLogin, NetworkOperation.OperationResultListener callback, boolean sendImmediately){
        return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(),
                operation == Operations.SEND_CONTAINER || operation == Operations.GET_CONTAINER,
                parameters, forceLogin, sendImmediately, APP_PATH_NETWORK, APP_NAME, callback);
    }

    @Override
    public void onAppStarted(Context context) {
    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage message) {
    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {
    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {
    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {
    }

    @Override
    public void loadUserStorages() {
    }

    @Override
    public void onBootUpReceiver(Context context) {
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> tms) {
        // The query string is built now, so it carries the plate stored at this moment.
        loadLicensePlate();
        // The last argument false is sendImmediately. On success with result 1 the whole response
        // is parsed as a DataContainer, replaces the field and is saved; an IOException or a
        // missing result key is ignored and the old container stays.
        NetworkOperation timedTripsGet = networkExecuteOp(Operations.GET_CONTAINER, new String[]{"cin=" + licensePlate}, false,
                new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation op, boolean success, JSONObject result) {
                        try {
                            if(success && result.getInt("result") == 1){
                                try {
                                    container = (DataContainer) DataContainer.fromJson(DataContainer.class, result.toString());
                                    saveContainer();
                                } catch (IOException ignored) { }
                            }
                        } catch (JSONException ignored) { }
                    }
                }, false);
        // Registered under the name GetContainers with an interval of 30 * 60 = 1800.
        addOperationByName(tms, new TimedNetworkOperation("GetContainers", 30 * 60, timedTripsGet));
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_container_main;
    }

    @Override
    public Class<?> getStartActivity() {
        return StartActivity.class;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_container_title);
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        // No tutorial pages: returns null rather than an empty list.
        return null;
    }

    @Override
    public boolean isInvisible() {
        return true;
    }

    @Override
    public void onCreateConfig(AppConfig appConfig) {

    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    /**
     * Restores the filter modes to 2 and 0 and clears the driver and the pickup flag in memory
     * only; the stored preferences, the container and the GPS binding are left as they are.
     */
    @Override
    public void reset(Context context) {
        filterMode = 2;
        filterModePickup = 0;
        currentDriver = null;
        isPickup = false;
    }

    /**
     * Clears the container contents and stops whichever GPS service is held; it does not call
     * reset, so filter modes and driver stay, and the cleared container is not saved here.
     */
    @Override
    public void fullReset(Context context) {
        container.clear();
        stopGPSService();
    }

    @Override
    public void resetForAutoLogout(Context context) {
        fullReset(context);
    }

    /*
     * Saves the currently selected view
     * @param viewId The current viewID
     */
    public void saveCurrentView(int viewId){
        // Read back by loadCurrentView, which falls back to 0 when nothing was stored.
        sharedPreference.edit().putInt("selected_view_container", viewId).apply();
    }

    /*
     * Loads the currently selected view
     */
    public int loadCurrentView(){
        return sharedPreference.getInt("selected_view_container", 0);
    }

    /**
     * Saves the license-plate / cin
     * @param licensePlate The license-plate / cin
     */
    public void saveLicensePlate(String licensePlate){
        // Stores the plate for the next loadLicensePlate and also hands it to the global
        // Configuration as the GPS vehicle; the licensePlate field itself is not changed here.
        sharedPreference.edit().putString("container_cin", licensePlate).apply();
        saveGPSVehicle(licensePlate);
    }

    /**
     * Loads the license-plate / cin
     */
    public void loadLicensePlate(){
        // Yields an empty string when nothing was stored, and onTimedOperationsInit then sends
        // "cin=" with no value.
        licensePlate = sharedPreference.getString("container_cin", "");
    }

    private void saveGPSVehicle(String licensePlate){
        if(Configuration.getInstance() != null && licensePlate != null) {
            Configuration.getInstance().saveGPSVehicle(licensePlate);
        }
    }

    /**
     * Binds and then starts the service picked from the global Configuration: GPSService when
     * Configuration exists and either is not TomTom or uses Google GPS, otherwise GPSServiceTTT.
     * The bind uses BIND_AUTO_CREATE, and bound becomes true only once the connection callback
     * runs.
     */
    public void startGPSService(Context context){
        if(bound){
            return;
        }

        Intent startIntent = null;
        try {
            gpsContext = context;
            if (Configuration.getInstance() != null && (!Configuration.getInstance().isTomTom() || Configuration.getInstance().useGoogleGPS)) {
                startIntent = new Intent(gpsContext, GPSService.class);
                gpsContext.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                startIntent = new Intent(gpsContext, GPSServiceTTT.class);
                gpsContext.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "ContainerConfiguration: startGPSService: started!");
            // From Android O on, a service started from the background must go through
            // startForegroundService; older versions use startService. The same intent that was
            // bound is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gpsContext.startForegroundService(startIntent);
            } else {
                gpsContext.startService(startIntent);
            }
        } catch (Exception e) {
            // Any failure while binding or starting is logged and not rethrown.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "ContainerConfiguration: startGPSService: error: " + e.getMessage());
        }
    }

    /**
     * Handles GPSService first and GPSServiceTTT only when GPSService is null: it unbinds from
     * gpsContext, calls onDestroy on the service object directly and drops the reference. When
     * neither service is held, nothing happens and bound keeps its value.
     */
    public void stopGPSService(){
        if (gpsService != null) {
            bound = false;
            try {
                if(gpsContext != null) {
                    gpsContext.unbindService(serviceConnection);
                }
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
            gpsService.onDestroy();
            gpsService = null;
        }
        else if(gpsServiceTTT != null){
            bound = false;
            try {
                if(gpsContext != null){
                    gpsContext.unbindService(serviceConnection);
                }
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
            gpsServiceTTT.onDestroy();
            gpsServiceTTT = null;
        }
    }

    /**
     * Its branch test is the inverse of the one in startGPSService, so, while the global settings
     * have not changed in between, the binder is cast to the type of service that was started.
     * Both branches pass the inverted sendPositions flag, the context, appConfig and this object
     * as callback handler; only GPSService also gets mActivity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(Configuration.getInstance() == null || (Configuration.getInstance().isTomTom() && !Configuration.getInstance().useGoogleGPS)){
                GPSServiceTTT.LocalBinder binder = (GPSServiceTTT.LocalBinder) service;
                gpsServiceTTT = binder.getService();

                // The flag is inverted: sendPositions false is passed on as true.
                gpsServiceTTT.cancelPositionSending(!sendPositions);
                gpsServiceTTT.setContext(mContext);
                gpsServiceTTT.setAppConfigs(appConfig);
                gpsServiceTTT.buildNotification();

                gpsServiceTTT.setCallBackHandler(ContainerConfiguration.this);
            }
            else{
                GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
                gpsService = binder.getService();

                gpsService.setActivity(mActivity);
                gpsService.cancelPositionSending(!sendPositions);
                gpsService.setContext(mContext);
                gpsService.setAppConfigs(appConfig);
                gpsService.buildNotification();

                gpsService.setCallBackHandler(ContainerConfiguration.this);
            }
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gpsServiceTTT = null;
            gpsService = null;
            bound = false;
        }
    };

    /**
     * Callback from GPSService
     * @param currentLocation
     */
    @Override
    public void getCurrentPosition(Location currentLocation) {
        // A null location or one with latitude or longitude exactly 0 is ignored, so it neither
        // replaces currentLocation nor is stored.
        if (currentLocation == null){
            return;
        }
        if (currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
            this.currentLocation = currentLocation;
            saveLastPosition(currentLocation);
        }
    }

    private void saveLastPosition(Location currentLocation){
        if(currentLocation.getLongitude() != 0 && currentLocation.getLatitude() != 0){
            // Stores degrees times 1E6 as ints, cut toward zero: a longitude of 13.4049999 becomes
            // 13404999. The two keys are written by two separate apply calls.
            int longPos = (int)(currentLocation.getLongitude() * 1E6), latPos = (int)(currentLocation.getLatitude() * 1E6);
            sharedPreference.edit().putInt("container_location_lng", longPos).apply();
            sharedPreference.edit().putInt("container_location_lat", latPos).apply();
        }
    }

    private void loadLastPosition(){
        int longPos = sharedPreference.getInt("container_location_lng", 0), latPos = sharedPreference.getInt("container_location_lat", 0);
        // Only non-zero stored values are restored, matching what saveLastPosition writes.
        if (longPos != 0 && latPos != 0){
            currentLocation = new Location("");
            currentLocation.setLongitude((double)longPos / 1E6);
            currentLocation.setLatitude((double)latPos / 1E6);
        }
    }

    /**
     * Updates both the in-memory value and the stored key of the pickup or the regular mode,
     * chosen by the isPickup argument and not by the isPickup field.
     */
    public void saveFilterMode(int filterMode, boolean isPickup){
        if(isPickup) {
            this.filterModePickup = filterMode;
            sharedPreference.edit().putInt("container_filter_mode_pickup", filterMode).apply();
        }
        else {
            this.filterMode = filterMode;
            sharedPreference.edit().putInt("container_filter_mode", filterMode).apply();
        }
    }

    private void loadFilterMode(){
        filterMode = sharedPreference.getInt("container_filter_mode", 2);
        filterModePickup = sharedPreference.getInt("container_filter_mode_pickup", 0);
    }

    public void setOCRString(String containerNumber){
        containerNumberOCR = containerNumber;
    }

    /**
     * Only stored and read here; startGPSService decides by the global Configuration's
     * useGoogleGPS, not by this value.
     */
    public void saveGoogleGPSState(boolean val){
        sharedPreference.edit().putBoolean("google_gps", val).apply();
    }

    public boolean loadGoogleGPSState(){
        return sharedPreference.getBoolean("google_gps", false);
    }
}
