/*
 * Connects the license module to the launcher's shared Configuration. It keeps a list of Driver
 * records (name plus NFC id) and saves them as JSON in the private "license" SharedPreferences. It
 * also refreshes them from the server through a timed GET_NFC operation whose callback replaces
 * and re-saves the list. Outgoing requests for NFC pairs and images are built by networkExecuteOp
 * and run by the shared networkApi with this module's app path and name. Lifecycle hooks record
 * the latest Context and schedule the license job, and fullReset clears and saves the list and
 * stops the bound LicenseService that shows the status notification.
 */
package raldavik.de.cotrislauncher.license.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.MainActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.jobservice.LicenseJobService;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.util.services.LicenseService;
import raldavik.de.cotrislauncher.util.worker.LicenseWorker;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseControlConfiguration extends ConfigurationPart {

    private final static String TAG = "LicenseCtrConf";
    /**
     * Each constant carries the request segment that networkExecute and networkExecuteOp pass to
     * the network API through getValue.
     */
    public enum Operations {
        LOGIN("login"),
        STORE_DATA("driving-license"),
        GET_USERS("get-users"),
        VALIDATE_TIME("get-send-time"),
        GET_NFC("get-nfc"),
        SEND_NFC("send-nfc"),
        SEND_IMAGES("send-images");

        private final String name;
        Operations(String s) { name=s; }
        public String getValue() { return name; }
    };

    public static final String APP_NAME_PATH = "driving-license/get-send-time";
    public final static String APP_PATH_NETWORK = "apps/driving-license";
    public final static String APP_NAME = "driving_license_app";

    /**
     * Shared by the UI, the GET_NFC callback and saveContainer; loadContainer and the callback
     * replace its contents.
     */
    public List<Driver> drivers = new ArrayList<>();
    protected SharedPreferences sharedPreference;
    /**
     * Cleared by reset; nothing else shown here writes it.
     */
    public String nfc = "";
    private Context mContext;
    public Bitmap imageFront;
    public Bitmap imageBack;

    /**
     * Loads the stored driver list at once, so drivers reflects the last saved state when
     * construction returns.
     */
    public LicenseControlConfiguration(Context context) {
        sharedPreference = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        mContext = context;
        loadContainer();

    }

    /**
     * Runs the request right away; the second flag is true only for GET_USERS and STORE_DATA, and
     * every call is sent with this module's APP_PATH_NETWORK and APP_NAME.
     */
    public void networkExecute(Operations op, String[] param, final boolean AppPathContext,
                               NetworkOperation.OperationResultListener resultListener, boolean proactive) {
        Configuration.getInstance().networkApi.execute(
                op.getValue(),
                (op == Operations.GET_USERS || op == Operations.STORE_DATA),
                param, AppPathContext,
                proactive,
                APP_PATH_NETWORK, APP_NAME,
                resultListener);
    }

    /**
     * Takes the same arguments as networkExecute but only builds the NetworkOperation, so callers
     * can run it later or register it as a timed operation.
     */
    public NetworkOperation networkExecuteOp(Operations op, String[] param, final boolean AppPathContext,
                               NetworkOperation.OperationResultListener resultListener, boolean proactive) {
        return Configuration.getInstance().networkApi.generateNetworkOperation(
                op.getValue(),
                (op == Operations.GET_USERS || op == Operations.STORE_DATA),
                param, AppPathContext,
                proactive,
                APP_PATH_NETWORK, APP_NAME,
                resultListener);
    }

    /**
     * Only clears the pending NFC value; unlike fullReset, it leaves drivers and the service as
     * they are.
     */
    @Override
    public void reset(Context context) {
        nfc = "";
    }

    /**
     * Writes {"data":[...]} to the "container-data" key, one element per driver; for example, two
     * drivers become {"data":[{"username":"A","nfc_id":"1"},{"username":"B","nfc_id":"2"}]}.
     * Returns false if the list or the preferences are missing.
     */
    public boolean saveContainer() {
        if(drivers == null || sharedPreference == null)
            return false;

        JSONArray array = new JSONArray();
        try {
            for (Driver d : drivers) {
                array.put(d.toJson());
            }

            JSONObject obj = new JSONObject();

            try {
                obj.put("data", array);
            } catch (JSONException ignored) {
                return false;
            }

            // apply() writes asynchronously, so true means the edit was queued, not that it
            // reached storage.
            sharedPreference.edit().putString("container-data", obj.toString()).apply();
            return true;
        } catch (ConcurrentModificationException ex) {

            // Thrown when the list changes during the loop above; nothing is stored in that case.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getLocalizedMessage());
            return false;
        }
    }

    boolean loadContainer() {
        // Starts from a fresh empty list, so a missing or empty "container-data" leaves no
        // drivers.
        drivers = new ArrayList<>();
        if(sharedPreference == null) return false;

        String jsonString = sharedPreference.getString("container-data", "");
        if(jsonString.equals("")) {
            return false;
        }

        try {
            JSONArray a = (new JSONObject(jsonString)).getJSONArray("data");
            for(int i = 0; i < a.length(); ++i) {
                JSONObject obj = a.getJSONObject(i);
                Driver driver = new Driver();
                driver.fromJson(obj);
                drivers.add(driver);
            }
            return true;
        } catch (JSONException ignored) {
            // A parse error partway through returns false but keeps the drivers added before it.
            return false;
        }
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public void onCreateConfig(AppConfig config) {

    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_license_title);
    }

    @Override
    public int getImageResource() {
        return R.drawable.license_icon;
    }

    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    /**
     * Clears and saves the empty list before stopping the notification service, so the stored
     * container matches memory.
     */
    @Override
    public void fullReset(Context context) {
        drivers.clear();
        saveContainer();
        stopNotificationService();
    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated order) {

    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage message) {

    }

    @Override
    public void onTomTomDriverChanged(Context con, com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver driver) {
        // Each lifecycle hook stores the newest Context first, because the service binding and the
        // worker read mContext later.
        mContext = con;
        startJobService(con);
    }

    @Override
    public void onBootUpReceiver(Context context) {
        mContext = context;
        startJobService(context);
    }

    @Override
    public void onAppStarted(Context context) {
        mContext = context;
        startJobService(context);
    }

    /**
     * Publishes the context on the shared Configuration before scheduling, so LicenseJobService
     * can reach it; both numbers go unchanged to Util.scheduleLicenseJob.
     */
    private void startJobService(Context context) {
        Configuration.getInstance().jobServiceContext = context;
        Util.scheduleLicenseJob(context, LicenseJobService.class, 5000, 60000);
    }

    /**
     * Builds the GET_NFC request without running it and registers it as a timed operation. On
     * success its callback replaces the whole list with the server's "data" array and saves it; a
     * failed request leaves the list untouched.
     */
    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> timedOperations) {
        NetworkOperation no = networkExecuteOp(Operations.GET_NFC, null, false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success,  JSONObject jObject) {
                if(!success) return;
                try {
                    if(drivers == null) drivers = new ArrayList<>();

                    JSONArray a = jObject.getJSONArray("data");
                    // The list is cleared before parsing, so a JSON error inside the loop leaves a
                    // partial list that is never saved.
                    drivers.clear();
                    for(int i = 0; i < a.length(); ++i) {
                        JSONObject object = (JSONObject)a.get(i);
                        Driver driver = new Driver();
                        driver.fromJson(object);
                        drivers.add(driver);
                    }
                    saveContainer();
                } catch(JSONException e) { }
            }
        }, false);

        // Registered under its own name: the messenger's driver list refresh is "GetAppUsers".
        TimedNetworkOperation tno = new TimedNetworkOperation("GetLicenseDrivers", 3600L, no);
        addOperationByName(timedOperations, tno);
    }


    /**
     * Returns four intro slides in display order, all on the tutorial background color; the first
     * reuses the app title and icon.
     */
    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.app_license_title), context.getString(R.string.license_tutorial_1_title),  R.drawable.license_icon, context.getResources().getColor( R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.license_tutorial_2_title), context.getString(R.string.license_tutorial_2), R.drawable.license_tutorial1, context.getResources().getColor( R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.license_tutorial_3_title), context.getString(R.string.license_tutorial_3), R.drawable.license_tutorial2, context.getResources().getColor( R.color.tutorialBackgroundColor)));
        fragments.add(AppIntroFragment.newInstance(context.getString(R.string.license_tutorial_4_title), context.getString(R.string.license_tutorial_4), R.drawable.license_tutorial3, context.getResources().getColor( R.color.tutorialBackgroundColor)));

        return fragments;
    }

    /**
     * Builds the SEND_NFC operation and runs it at once.
     */
    public void sendNfc(final NetworkOperation.OperationDoneListener l, final Driver d) {
        Configuration.getInstance().networkApi.execute(sendNfcOperation(l, d));
    }

    private NetworkOperation sendNfcOperation(final NetworkOperation.OperationDoneListener l, final Driver d) {
        // String concatenation turns a null name or key into the text "null".
        String[] params = {
                "name=" + d.name,
                "key=" + d.key
        };

        return networkExecuteOp(LicenseControlConfiguration.Operations.SEND_NFC, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jObject) {
                // Reports the request outcome to the optional listener; with a null listener the
                // result is dropped.
                if(!success) {
                    if(l != null) l.operationExecuted(false);
                    return;
                }

                if(l != null) l.operationExecuted(true);
            }
        }, false);
    }

    @Override
    public void resetForAutoLogout(Context context) {
        this.fullReset(context);
    }




    /* Notification Service Binding */
    private Context licenseContext;
    /**
     * Created once by prepareLicenseService and reused for every bind and unbind.
     */
    private ServiceConnection licenseServiceConnection;
    /**
     * Set only while connected; while it is null, the notification calls are skipped.
     */
    private LicenseService licenseService;
    /**
     * True from onServiceConnected until disconnect or stopNotificationService;
     * startLicenseService returns early while it is set.
     */
    private boolean bound;

    /**
     * Builds the service connection lazily, then binds and starts the service; the connection
     * callback sets up the service once it arrives.
     */
    private void prepareLicenseService() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareLicenseService entered");
        if (licenseServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareLicenseService licenseServiceConnection is null");
            licenseServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    LicenseService.LocalBinder binder = (LicenseService.LocalBinder) service;
                    licenseService = binder.getService();
                    // The network API and context are handed over before setNetworkApiConfigs and
                    // the notification, and the handler starts last, once the service is fully
                    // configured.
                    licenseService.setNetworkApi(Configuration.getInstance().networkApi);
                    bound = true;
                    licenseService.setContext(mContext);
                    licenseService.setNetworkApiConfigs();
                    resetNotification();
                    licenseService.startLicenseHandler();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    bound = false;
                    licenseService = null;
                }
            };
        }

        // now start Service
        startLicenseService();
    }

    /**
     * Needs the connection from prepareLicenseService; any error from binding or starting is
     * logged, not thrown.
     */
    private void startLicenseService() {
        if (bound) {
            return;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startLicenseService entered");
        if (licenseServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startLicenseService licenseServiceConnection is null");
            return;
        }
        try {
            // Remembers the binding context so stopNotificationService unbinds with the same one,
            // even if mContext changes later.
            licenseContext = mContext;
            Intent i = new Intent(licenseContext, LicenseService.class);
            // BIND_AUTO_CREATE creates the service if needed, and the start call below keeps it
            // running apart from the binding.
            licenseContext.bindService(i, licenseServiceConnection, Context.BIND_AUTO_CREATE);

            // Android 8 apps are not allowed to startService when running in the background.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8 change
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startLicenseService startForegroundService");
                licenseContext.startForegroundService(i);
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startLicenseService startService");
                licenseContext.startService(i);
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "start Service error: " + e.getMessage());
        }
    }

    /**
     * Does nothing until the service is connected; after that it posts the notification with the
     * license-control title and active-status text.
     */
    public void resetNotification() {
        if (licenseService != null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "resetNotification");
            licenseService.buildNotification(mContext.getString(R.string.license_control_title),
                    mContext.getString(R.string.license_control_active), R.drawable.ic_info,  1337 );
        }
    }

    /**
     * Only acts when a service is connected. It clears bound first so a later startLicenseService
     * can bind again, unbinds from licenseContext, then calls the service's onDestroy directly.
     */
    private void stopNotificationService() {
        if (licenseService != null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "stopNotificationService");
            bound = false;
            try {
                if (licenseContext != null) {
                    licenseContext.unbindService(licenseServiceConnection);
                }
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, Objects.requireNonNull(e.getMessage()));
            }
            licenseService.onDestroy();
        }
    }


    /**
     * Enqueues a periodic LicenseWorker that runs only with a network connection and battery not
     * low, first after a five-second delay. Each call enqueues another request because the work is
     * not named, and nothing happens without a context.
     */
    public void startLicenseWorker() {
        if (mContext == null) {
            return;
        }

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        final PeriodicWorkRequest saveRequest =
                new PeriodicWorkRequest.Builder(LicenseWorker.class, 20, TimeUnit.SECONDS)
                        .setInitialDelay(5, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(mContext.getApplicationContext()).enqueue(saveRequest);
    }

    /**
     * Builds the SEND_IMAGES operation and runs it immediately.
     */
    public void sendImage(final NetworkOperation.OperationDoneListener l, String data, String type) {
        Configuration.getInstance().networkApi.execute(getSendImageOperation(l, data, type));
    }

    /**
     * Unlike the NFC request, this one is built with the proactive flag set to true; the listener
     * receives the success value unchanged.
     */
    private NetworkOperation getSendImageOperation(final NetworkOperation.OperationDoneListener l, String data, String type) {
        String[] params = {"data=" + data, "type=" + type};
        return networkExecuteOp(LicenseControlConfiguration.Operations.SEND_IMAGES, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jObject) {
                if (l != null) l.operationExecuted(success);
            }
        }, true);
    }
}
