/*
 * Manages kiosk mode: it reports the device's installed apps to a server, fetches the server's
 * list of permitted apps, saves that list in the default SharedPreferences, and marks each device
 * app as allowed or not. The constructor loads the saved list. onAppStarted creates appLoader if
 * needed and uploads the installed apps together with device details. getKioskModeApps replaces
 * the saved list and then calls enableApps, which applies it to appLoader.appList. enableApps and
 * resetAllowedApps read appLoader, so onAppStarted must have created it before they run. Most
 * inherited lifecycle hooks are left empty.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.kioskmode.MainActivity;
import raldavik.de.cotrislauncher.kioskmode.utils.model.DeviceApp;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KioskModeConfiguration extends ConfigurationPart {

    private static final String TAG = "KioskConf";
    /**
     * Passed as the network path for every request built in networkExecuteOpNewServerUrl.
     */
    public static final String APP_PATH_NETWORK = "kioskmode-app";
    /**
     * Also passed to every network request, and returned by getAppName.
     */
    public static final String APP_NAME = "kioskmode_app";
    /**
     * Holds the app list under the key "kiosk_mode_apps_storage".
     */
    private final SharedPreferences sharedPreferences;
    /**
     * Application context, used so getDeviceId does not hold on to an activity.
     */
    private Context mContext;
    /**
     * Created in onAppStarted only when it is still null. Its appList is both the upload source
     * and the list whose allowed flags enableApps rewrites.
     */
    public AppLoader appLoader;

    /**
     * Replaced with a new object on each successful fetch whose result is 1, so any reference held
     * elsewhere goes stale.
     */
    public KioskModeAppsStorage kioskModeAppsStorage;

    /**
     * sharedPreferences must be assigned before loadStorages, because loading reads from it.
     */
    public KioskModeConfiguration(Context c) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        loadStorages();
        setContext(c);
    }

    private void loadStorages() {
        loadKioskModeAppsStorage();
    }

    /**
     * The context argument is unused. This clears the saved app list and device_id and writes the
     * cleared state back.
     */
    public void fullReset(Context context) {
        resetStorages();
    }

    private void resetStorages() {
        kioskModeAppsStorage.kioskModeAppsList = new ArrayList<>();
        kioskModeAppsStorage.device_id = "";
        saveKioskModeAppsStorage();
    }

    /**
     * After this method the field is never null. If load returns null, as on first run, or throws
     * while the field is still null, an empty storage is created and saved. If load throws while
     * the field already holds an object, that object is kept.
     */
    private void loadKioskModeAppsStorage() {
        try {
            kioskModeAppsStorage = KioskModeAppsStorage.load("kiosk_mode_apps_storage", sharedPreferences, KioskModeAppsStorage.class);
        } catch (IOException e) {
        }
        if (kioskModeAppsStorage == null) {
            kioskModeAppsStorage = new KioskModeAppsStorage();
            saveKioskModeAppsStorage();
        }
    }

    private void saveKioskModeAppsStorage() {
        kioskModeAppsStorage.save("kiosk_mode_apps_storage", sharedPreferences);
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_kiosk_mode_title);
    }

    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }

    /**
     * Uploads on every call. It passes no listener, so the result is not checked.
     */
    @Override
    public void onAppStarted(Context context) {
        if (appLoader == null) {
            appLoader = new AppLoader(context);
        }
        sendDeviceApps(null, getDeviceId(), buildDeviceAppsArray(appLoader.appList));
    }

    private void setContext(Context c) {
        mContext = c.getApplicationContext();
    }

    /**
     * Builds a JSON object string from the Build fields. On failure it logs the error and returns
     * the fallback text instead.
     */
    private String getDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("bootloader", Build.BOOTLOADER);
            deviceInfo.put("display", Build.DISPLAY);
            deviceInfo.put("hardware", Build.HARDWARE);
            deviceInfo.put("host", Build.HOST);
            return deviceInfo.toString();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        return "no valid device name found";
    }

    private String getDeviceModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        return "no valid device name found";
    }

    private void sendDeviceApps(NetworkOperation.OperationDoneListener l, String deviceId, String deviceApps) {
        Configuration.getInstance().networkApi.execute(sendDeviceAppsOperation(l, deviceId, deviceApps));
    }

    private NetworkOperation sendDeviceAppsOperation(final NetworkOperation.OperationDoneListener l, String deviceId,  String deviceApps) {
        // Each parameter is a "key=value" string. The device_info and device_apps values are JSON
        // text built in this class.
        String[] params = {"device_id=" + deviceId, "device_model=" + getDeviceModel(), "device_info=" + getDeviceInfo() , "device_apps=" + deviceApps};
        // Prepends the login, does not observe the result, and reports only the success flag. The
        // response body is ignored.
        return networkExecuteOpNewServerUrl(Operations.SEND_DEVICE_APPS, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean opSuccess, JSONObject response) {
                if (!opSuccess) {
                    if (l != null) {
                        l.operationExecuted(false);
                    }
                    return;
                }
                if (l != null) {
                    l.operationExecuted(true);
                }
            }
        }, false);
    }

    public void getKioskModeApps(NetworkOperation.OperationDoneListener l, String deviceId) {
        Configuration.getInstance().networkApi.execute(getKioskModeAppsOperation(l, deviceId));
    }

    private NetworkOperation getKioskModeAppsOperation(final NetworkOperation.OperationDoneListener l, String deviceId) {
        String[] params = {"device_id=" + deviceId};
        return networkExecuteOpNewServerUrl(Operations.GET_KIOSK_MODE_APPS, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean opSuccess, JSONObject response) {
                if (!opSuccess) {
                    if (l != null) {
                        l.operationExecuted(false);
                    }
                    return;
                }
                try {
                    // Only result 1 changes the stored list. For any other result, for example
                    // {"result":0}, the storage is left alone but the listener still gets true.
                    int result = response.getInt("result");
                    if (result == 1) {
                        // The field is replaced before parsing starts. If an entry is missing a
                        // key, the catch below reports false, and the field then holds only the
                        // entries parsed so far, which are not saved.
                        kioskModeAppsStorage = new KioskModeAppsStorage();
                        JSONArray dataArray = response.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            // Only an enabled value of exactly 1 counts as enabled. Any other
                            // integer is read as false.
                            KioskModeApp kioskModeApp = new KioskModeApp(object.getString("app_name"), object.getString("package_name"), object.getInt("enabled") == 1);
                            kioskModeAppsStorage.kioskModeAppsList.add(kioskModeApp);
                        }
                        saveKioskModeAppsStorage();
                        // Runs after saving, and relies on appLoader already existing.
                        enableApps();
                    }
                    if (l != null) {
                        l.operationExecuted(true);
                    }
                } catch (Exception e) {
                    if (l != null) {
                        l.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
    }

    /**
     * Thin wrapper that turns the enum into its wire name and passes in this part's path and name.
     * The literal false is a fixed argument of the shared API.
     */
    private NetworkOperation networkExecuteOpNewServerUrl(Operations op, String v[], boolean prependLogin, NetworkOperation.OperationResultListener il, boolean observeResult) {
        return Configuration.getInstance().networkApi.generateNetworkOperationNewServerUrl(op.getValue(), false, v, prependLogin, observeResult, APP_PATH_NETWORK, APP_NAME, il);
    }

    /**
     * Converts the drawable to a bitmap, then encodes it as base64 PNG text.
     */
    private String convertIcon(Drawable icon) {
        return PhotoHelper.bitmapToBase64PNG(PhotoHelper.drawableToBitmap(icon));
    }

    /**
     * Builds the JSON array by hand. The counter i adds a comma after every element except the
     * last; with 3 apps, commas follow only the 1st and 2nd. An empty list gives "[]". Names and
     * package names are escaped with JSONObject.quote. The icon text is inserted between literal
     * quotes.
     */
    private String buildDeviceAppsArray(List<DeviceApp> apps) {
        StringBuilder appsBuilder = new StringBuilder("[");
        int i = 1;
        for (DeviceApp deviceApp : apps) {
            appsBuilder.append("{\"icon\":\"").append(convertIcon(deviceApp.icon)).append("\",\"app_name\":").append(JSONObject.quote(deviceApp.getAppName())).append(",\"package_name\":").append(JSONObject.quote(String.valueOf(deviceApp.getPackageName()))).append("}");
            if (i < apps.size()) appsBuilder.append(",");
            i++;
        }
        return appsBuilder.append("]").toString();
    }

    @Override
    public void reset(Context context) {
        // nothing to do
    }

    /**
     * Each constant carries the operation name sent to the server through getValue.
     */
    public enum Operations {
        SEND_DEVICE_APPS("send-device-apps"),
        GET_KIOSK_MODE_APPS("get-kiosk-mode-apps");

        private final String name;

        Operations(String s) {
            name = s;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * Uses the application context captured in the constructor.
     */
    public String getDeviceId() {
        return Configuration.getInstance().getDeviceId(mContext);
    }

    /**
     * If the in-memory list is empty or missing, it is reloaded from preferences first. When it is
     * still empty, the method returns false and leaves every allowed flag as it was. Otherwise all
     * apps are first set to not allowed, then each listed package copies its enabled flag.
     * Example: device apps A, B, C with the list A enabled and B disabled gives A allowed, while B
     * and C are not. Device apps missing from the list therefore stay blocked.
     */
    public boolean enableApps() {
        if (kioskModeAppsStorage == null || kioskModeAppsStorage.kioskModeAppsList == null || kioskModeAppsStorage.kioskModeAppsList.size() == 0) {
            loadKioskModeAppsStorage();
        }
        if (kioskModeAppsStorage == null || kioskModeAppsStorage.kioskModeAppsList == null || kioskModeAppsStorage.kioskModeAppsList.size() == 0) return false;
        resetAllowedApps();
        for (KioskModeApp kioskModeApp: kioskModeAppsStorage.kioskModeAppsList) {
            for (DeviceApp deviceApp: appLoader.appList) {
                // Only the first device app with a matching package is updated. Package names are
                // compared as strings through equals on the CharSequence.
                if (deviceApp.packageName.equals(kioskModeApp.appPackageName)) {
                    deviceApp.allowed = kioskModeApp.enabled;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Clears every flag, so enableApps starts from a deny-all state.
     */
    private void resetAllowedApps() {
        for (DeviceApp deviceApp : appLoader.appList) {
            deviceApp.allowed = false;
        }
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_mdm_2;
    }

    /**
     * Kiosk mode has no settings screen and no tutorial pages.
     */
    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }

    /**
     * Returns true, marking this part as invisible.
     */
    @Override
    public boolean isInvisible() {
        return true;
    }

    @Override
    public void onBootUpReceiver(Context context) {
        // nothing to do
    }

    @Override
    public void onCreateConfig(AppConfig appConfig) {
        // nothing to do
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> list) {
        // nothing to do
    }

    @Override
    public void resetForAutoLogout(Context context) {
        // nothing to do
    }

    @Override
    public void loadUserStorages() {
        // nothing to do
    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {
        // nothing to do
    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {
        // nothing to do
    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {
        // nothing to do
    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {
        // nothing to do
    }

}
