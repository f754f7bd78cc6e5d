/*
 * Runs a background license check and reports its outcome as a notification. A client binds
 * through LocalBinder, calls setContext to load the "other" shared preferences and set up the
 * network API with stored login data, and then calls startLicenseHandler. The handler first runs
 * after one second and then every five minutes. Each run clears the previous notification and
 * sends a VALIDATE_TIME operation. The operation's listener parses the JSON reply in
 * prepareNotification and posts either a "control active" notice or a "check due since" notice.
 * mContext and networkApi are shared by all of these steps, and each step returns early or logs
 * when they are missing.
 */
package raldavik.de.cotrislauncher.util.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.utils.LicenseControlConfiguration;
import raldavik.de.cotrislauncher.license.utils.LicenseResult;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StorableObject;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * service to check for licenses and start notifications
 */
public class LicenseService extends GlobalService {
    /**
     * Also used as the notification channel id and, with " title" appended, as the channel name on
     * Android 8 and higher.
     */
    protected static final String TAG = "LicenseService";
    private Notification notification;
    /**
     * Used as the notification id, not a channel id: it is passed to startForeground or notify and
     * to cancel, so each new notice replaces the previous one.
     */
    private static final int CHANNEL_ID = 1337;
    private NotificationManager notificationManager;
    private Handler licenseHandler;
    private Runnable licenseRunnable;
    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes between the end of one run and the start of
     * the next.
     */
    private static final int HANDLER_DELAY = 1000 * 60 * 5; // check all x minutes for validating licence
    private SharedPreferences sharedPreferences;
    /**
     * Set only when prepareNotification returns true, just before the listener inserts it into the
     * "due since" message in place of "%1".
     */
    private String nextTimeStamp;


    /**
     * Builds, but does not run, an operation against the fixed path and name strings. The second
     * argument is true only for GET_USERS or STORE_DATA, so VALIDATE_TIME passes false. A null
     * networkApi makes this throw a NullPointerException.
     */
    public NetworkOperation networkExecuteOp(
            LicenseControlConfiguration.Operations operation, String[] listParams,
            boolean progress, NetworkOperation.OperationResultListener listener,
            boolean forceData) {
        return this.networkApi.generateNetworkOperation(
                operation.getValue(),
                ((operation == LicenseControlConfiguration.Operations.GET_USERS) || (operation == LicenseControlConfiguration.Operations.STORE_DATA)),
                listParams,
                progress,
                forceData, "apps/driving-license",
                "driving_license_app",
                listener
        );
    }

    /**
     * binder for ui operations
     */
    public class LocalBinder extends Binder {
        public LicenseService getService() {
            // Return this instance so clients can call public methods
            return LicenseService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onBind");
        // The binder field is set when the instance is constructed, so it already exists here even
        // though it is declared further down.
        return this.binder;
    }

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. After such a
        // restart, setContext and startLicenseHandler must be called again before any checks
        // resume.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onDestroy");
        // Callbacks are removed before the notification so that a pending run cannot post a new
        // notice after it has been cleared.
        this.finishStandstillHandler();
        this.removeNotification();
        super.onDestroy();
    }

    /**
     * start silent background check for driving licenses with notifications
     */
    public void startLicenseHandler() {
        // Removes any pending run first, so calling this method again restarts the schedule
        // instead of adding a second loop.
        this.finishStandstillHandler();

        if (this.licenseHandler == null) {
            // Handler() attaches to the looper of the calling thread, so this method must be
            // called from a thread that has a looper, such as the main thread.
            this.licenseHandler = new Handler();
        }

        if (this.licenseRunnable == null) {
            // The runnable is created once and reused, which lets removeCallbacks in
            // finishStandstillHandler find the same instance.
            this.licenseRunnable = new Runnable() {
                @Override
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startHandler: enter run");

                    // only execute if context is available
                    if (mContext == null)
                        return;

                    // If loadLicense throws, the catch below logs the error and skips postDelayed,
                    // so no further runs are scheduled until startLicenseHandler is called again.
                    try {
                        // on android 8 or higher remove foreground service
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            stopForeground(false);

                        // close running or paused notifications
                        if (notificationManager != null)
                            notificationManager.cancel(CHANNEL_ID);

                        // load driving license data
                        loadLicense(null);

                        // set next handler
                        licenseHandler.postDelayed(this, HANDLER_DELAY);

                    } catch (Exception e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                    }
                }
            };
        }

        // Starts the first check after 1000 ms. Later checks are scheduled by the runnable itself,
        // HANDLER_DELAY after each run.
        this.licenseHandler.postDelayed(this.licenseRunnable, 1000);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startHandler");
    }

    /**
     * stops handler for silent checking license
     */
    private void finishStandstillHandler() {
        // if handler not exists
        if (this.licenseHandler == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "finishStandstillHandler handler is null");
            return;
        }

        try {
            // The handler and runnable are kept rather than set to null, so a later
            // startLicenseHandler reuses both.
            this.licenseHandler.removeCallbacks(this.licenseRunnable);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "finishStandstillHandler handler finished");
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "finishStandstillHandler " + e.getLocalizedMessage());
        }
    }

    /**
     * build notification with push-message content
     *
     * @param title     string (notification title)
     * @param msg       string (message content)
     * @param iconRes   (icon resource)
     * @param channelId notification id
     */
    public void buildNotification(String title, String msg, int iconRes, int channelId) {
        // On Android 8 and higher, the notice is shown by making this service a foreground
        // service. Below that, it is a plain notification that opens LoginActivity when tapped.
        // Only the first branch sets the notificationManager and notification fields, which the
        // runnable and removeNotification rely on.
        try {
            // if context is null
            if (mContext == null) {
                return;
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "buildNotification");

            // if android version is 26 or higher build different notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an id that already exists does not add a second channel,
                // so calling this on every check is harmless.
                String channelId2 = TAG;
                NotificationChannel channel = new NotificationChannel(
                        channelId2,
                        channelId2 + " title",
                        NotificationManager.IMPORTANCE_LOW
                );
                this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                this.notificationManager.createNotificationChannel(channel);
                this.notification = new NotificationCompat.Builder(this, channelId2)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(iconRes)
                        .build();
                // The channelId parameter is used here as the foreground notification id. The
                // notification stays until the next run calls stopForeground and cancel.
                this.startForeground(
                        channelId,
                        this.notification
                );
            } else {
                // build notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                Intent intent = new Intent(mContext, LoginActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(intent);
                // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // builds instead of creating a new one each time.
                PendingIntent clickIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(clickIntent);
                builder.setSmallIcon(iconRes);
                builder.setContentTitle(title);
                builder.setContentText(msg);
                builder.setAutoCancel(true);

                // A local manager is used here, so the notificationManager field stays null below
                // Android 8. The runnable then skips cancel, and the next notify with the same id
                // replaces the old notice.
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.notify(channelId, builder.build());
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "buildNotification error: " + e.getMessage());
        }
    }

    /**
     * close foreground service
     */
    private void removeNotification() {
        // notification is only set in the Android 8 branch of buildNotification. The argument true
        // also removes the foreground notification.
        if (this.notification != null) {
            this.stopForeground(true);
        }
    }

    /**
     * execute the license load operation
     */
    public void loadLicense(NetworkOperation.OperationDoneListener listener) {
        // The work and its reply handling happen in the listener attached by loadLicenseOperation.
        // This call only builds the operation and hands it to the network API to execute.
        this.networkApi.execute(this.loadLicenseOperation());
    }

    /**
     * getter/generator for load operations
     *
     * @return NetworkOperation
     */
    public NetworkOperation loadLicenseOperation() {
        // The network API's account data is checked on every build, because login data may have
        // been stored after setContext ran.
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation entered");
        // init account data if not exists
        if (this.networkApi != null) {
            if (this.networkApi.accountDataInitialized() == false) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation network api login data not initialized!");
                // Reloads credentials from shared preferences. If they are still empty, the
                // operation is still built and sent.
                this.setNetworkApiConfigs();
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation network api login data is set");
            }
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation network api is null");
        }

        // VALIDATE_TIME is sent with no parameters, no progress display and forceData set to
        // false.
        return this.networkExecuteOp(
                LicenseControlConfiguration.Operations.VALIDATE_TIME,
                null,
                false,
                new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation op, boolean success, JSONObject result) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation executed");

                        // if context is not available irrelevant if operation was ok or not
                        if (mContext == null) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation context is null");
                            return;
                        }

                        // These defaults, the "active" text and the info icon, are shown when the
                        // request fails or no check is due. Every reply that arrives while a
                        // context is set ends in a notification.
                        String title = mContext.getString(R.string.license_control_title);
                        String msg = mContext.getString(R.string.license_control_active);
                        int iconRes = R.drawable.ic_info;

                        // if data-operation was OK
                        if (success) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation worked -> result to string: " + result.toString());
                            // if a license check is due
                            if (prepareNotification(result)) {
                                title = mContext.getString(R.string.perform_driver_license);
                                // nextTimeStamp was assigned by the prepareNotification call just
                                // above, so it holds the next_timestamp from this reply.
                                msg = mContext.getString(R.string.license_control_due_since).replace("%1", nextTimeStamp);
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation worked");
                                iconRes = R.drawable.ic_push;
                            } else {
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation prepareNotification is false");
                            }
                        } else {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation did not work");
                        }

                        // inform the user via notification
                        buildNotification(
                                title,
                                msg,
                                iconRes,
                                CHANNEL_ID
                        );
                    }
                }, false);
    }

    /**
     * set Context for Service
     *
     * @param context
     */
    public void setContext(Context context) {
        // initializeData reads preferences before configuring the network API, so a context must
        // be set before credentials can be loaded.
        this.mContext = context;
        this.initializeData();
    }

    /**
     * initialize data
     */
    private void initializeData() {
        // The order matters here: setNetworkApiConfigs returns early while sharedPreferences is
        // null.
        this.initializePreferences();
        this.setNetworkApiConfigs();
    }

    /**
     * load preferences
     */
    private void initializePreferences() {
        // init context
        if (this.mContext == null) {
            // Falls back to the application context when setContext was given null, so the
            // preferences can still be opened.
            this.mContext = this.getApplicationContext();
        }
        // init shared preferences
        this.sharedPreferences = this.mContext.getSharedPreferences("other", Context.MODE_PRIVATE);
    }

    /**
     * setter for network Api configurations
     */
    public void setNetworkApiConfigs() {
        // Chooses the network API in this order: the one already held, then the one in the shared
        // Configuration, and only if both are null a new one. Login data is applied in every case.
        try {
            // if is not set
            if (this.sharedPreferences == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setNetworkApi -> sharedPreferences is null");
                return;
            }
            // shared network-api exists?
            if (this.networkApi == null) {
                this.networkApi = Configuration.getInstance().networkApi;
            }
            // network api does not exist?
            if (this.networkApi == null) {
                // The new instance is assigned only to this service's field. It is not written
                // back into Configuration.
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "NetworkApi was null, new created by LicenseService (Service)");
                this.networkApi = new NetworkApi(this.mContext);
                // Credentials are set before initOperationManager, so the operation manager starts
                // with the account data already in place.
                setLoginData();
                if (this.mContext == null) {
                    this.mContext = this.getApplicationContext();
                }

                this.networkApi.initOperationManager();
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "NetworkApi mainThread by LicenseService started! (Service)");
            } else {
                setLoginData();
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "setNetworkApi error: " + e.getMessage());
        }
    }

    /**
     * to give the service a network api
     *
     * @param networkApi network api
     */
    public void setNetworkApi(NetworkApi networkApi) {
        // A non-null value set here makes setNetworkApiConfigs skip the Configuration lookup and
        // only reapply login data.
        this.networkApi = networkApi;
    }

    /**
     * set the login data to the network api
     */
    private void setLoginData() {
        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setLoginData entered");
            // All three keys default to "" when absent, so a missing key is treated the same way
            // as an empty one.
            String accName = this.sharedPreferences.getString("service_account", "");
            String username = this.sharedPreferences.getString("service_user", "");
            String pass = this.sharedPreferences.getString("service_password", "");
            // fail
            if ((accName == null) || (accName.equals("")) ||
                    (username == null) || (username.equals("")) ||
                    (pass == null) || (pass.equals(""))) {
                // If any one of the three values is empty, nothing is passed to the network API or
                // to Configuration.
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "login data not found");
                return;
            }
            // A null networkApi throws here, and the outer catch logs the error.
            this.networkApi.setAccountData(accName, username, pass);


            // set login data to configuration
            if (Configuration.getInstance() != null) {
                // try to set login data to configuration
                try {
                    // Writes to the shared configuration only if any of its three credentials is
                    // missing, and then sets all three together. A complete set that is already
                    // there is left unchanged.
                    if ((Configuration.getInstance().sharedConfiguration.accountAccount == null) ||
                            (Configuration.getInstance().sharedConfiguration.accountAccount.equals("")) ||
                            (Configuration.getInstance().sharedConfiguration.accountUsername == null) ||
                            (Configuration.getInstance().sharedConfiguration.accountUsername.equals("")) ||
                            (Configuration.getInstance().sharedConfiguration.accountPassword == null) ||
                            (Configuration.getInstance().sharedConfiguration.accountPassword.equals(""))) {
                        Configuration.getInstance().sharedConfiguration.accountAccount = accName;
                        Configuration.getInstance().sharedConfiguration.accountUsername = username;
                        Configuration.getInstance().sharedConfiguration.accountPassword = pass;
                    }
                } catch (Exception e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "setLoginData error set login data configuration: " + e.getMessage());
                }
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setLoginData Configuration.getInstance() is null");
            }

            // Only the account and username are logged. The password is left out of the message.
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setLoginData login data set: " + accName + ";" + username);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "setLoginData error: " + e.getMessage());
        }
    }

    /**
     * convert json to local result data-object and prepare the notification
     *
     * @param result json-data
     * @return boolean success
     */
    private boolean prepareNotification(JSONObject result) {
        // Returns true only when the reply can be parsed, both timestamps are non-empty, and the
        // next date is not after the current time. On true, it also stores next_timestamp for the
        // message. Any other exception is logged and gives false.
        try {
            LicenseResult licenseResult = null;

            // if context is available
            if (this.mContext != null && result != null) {
                try { // convert to result object
                    // An IOException leaves licenseResult null, and the check below then returns
                    // false.
                    licenseResult = (LicenseResult) StorableObject.fromJson(LicenseResult.class, result.toString());
                } catch (IOException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "prepareNotification result to string error: " + e.getMessage());
                }

                // if license result is null
                if (licenseResult == null) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification license result is null");
                    return false;
                }
                // if license result time-stamp is empty
                if (licenseResult.timestamp.equals("")) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification license result timestamp is empty");
                    return false;
                }
                // if license result next time-stamp is empty
                if (licenseResult.next_timestamp.equals("")) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification license result next_timestamp is empty");
                    return false;
                }

                // compare current date with the date of "nextTimestamp"
                SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    // The parsed value is not used. This line only checks that timestamp matches
                    // the dd.MM.yyyy pattern.
                    parser.parse(licenseResult.timestamp);
                    // A date with no time parses to midnight at the start of that day in the
                    // default time zone.
                    Date nextTime = parser.parse(licenseResult.next_timestamp);
                    Calendar calendar = Calendar.getInstance();
                    Date nowTime = calendar.getTime();

                    // the next time is still after the current time
                    if (nextTime.compareTo(nowTime) == 1) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification return false with compareTo is 1");
                        return false;
                    }
                } catch (ParseException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "prepareNotification date error: " + e.getMessage());
                }

                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification is true");
                this.nextTimeStamp = licenseResult.next_timestamp;
                return true;
            } else {
                // A null context or a null result never counts as a due check.
                return false;
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "prepareNotification error: " + e.getMessage());
        }
        return false;
    }
}
