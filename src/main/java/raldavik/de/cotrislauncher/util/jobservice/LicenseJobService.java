/*
 * Periodic job that asks the license endpoint whether a check is due and shows the outcome as a
 * notification. onStartJob resolves a context and opens the "other" preferences. It then sets up
 * or reuses a NetworkApi with the stored login, queues a VALIDATE_TIME request and schedules the
 * next run. The request's callback parses the reply with prepareNotification, which stores the due
 * date in nextTimeStamp, and buildNotification then posts either an informational or a due notice
 * under one fixed id. Most failures are caught and logged rather than thrown.
 */
package raldavik.de.cotrislauncher.util.jobservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class LicenseJobService extends GlobalJobService {

    protected static final String TAG = "LicenseJobService";

    /**
     * Due date copied from the server reply by prepareNotification and read right after by the
     * result callback to fill the %1 placeholder.
     */
    private String nextTimeStamp;

    /**
     * Opened from the "other" file in initializePreferences; setNetworkApiConfigs returns early
     * while it is null, so it must be set first.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Despite the name this is the notification id, not the channel id, which is TAG. Every notify
     * uses it, so each new notice replaces the previous one.
     */
    private static final int CHANNEL_ID = 1341;
    private NotificationManager notificationManager;
    private Notification notification;

    public LicenseJobService() {
        try {
            androidx.work.Configuration.Builder builder = new androidx.work.Configuration.Builder();
            builder.setJobSchedulerJobIdRange(100, 1500);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // The context is there once Android has attached the service, not yet in its constructor.
            setContext();
            loadLicense();

            int delay = 300000; //5min
            int nextDelay = 900000; //15min
            // Scheduling runs even if the license request failed, because loadLicense catches its
            // own exceptions; only an exception thrown by setContext or by this call skips it.
            Util.scheduleLicenseJob(mContext, LicenseJobService.class, delay, nextDelay);

            return true;
        } catch (Exception e) {
            // On an error the job reports false after calling onStopJob, which only returns true.
            onStopJob(params);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private NetworkOperation networkExecuteOp(LicenseControlConfiguration.Operations operationId, String[] params, boolean showLoadingGUI, NetworkOperation.OperationResultListener operationResultListener, boolean useCache) {
        // The second argument is true only for GET_USERS and STORE_DATA, so it is false for the
        // VALIDATE_TIME request made here. The path and app name are the same for every operation.
        return networkApi.generateNetworkOperation(
                operationId.getValue(),
                (LicenseControlConfiguration.Operations.GET_USERS == operationId ||
                        LicenseControlConfiguration.Operations.STORE_DATA == operationId),
                params,
                showLoadingGUI,
                useCache,
                "apps/driving-license",
                "driving_license_app",
                operationResultListener);
    }

    private void buildNotification(String title, String text, int drawable) {
        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "buildNotification");
            // From Android O a channel is required; creating it again with the same id on later
            // runs has no effect once it exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel channel = new NotificationChannel(TAG,
                        "LicenseService title",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                notification = new NotificationCompat.Builder(mContext, TAG)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(drawable)
                        .build();

                if (notificationManager != null) {
                    notificationManager.notify(CHANNEL_ID, notification);
                }
            } else {
                // Older versions have no channels. This branch adds a tap action that opens
                // LoginActivity through TaskStackBuilder, and auto-cancel removes the notice when
                // it is tapped.
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);
                Intent intent = new Intent(mContext, LoginActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(intent);
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                notiBuilder.setContentIntent(pendingIntent);

                notiBuilder.setSmallIcon(drawable);

                notiBuilder.setContentTitle(title);
                notiBuilder.setContentText(text);
                notiBuilder.setAutoCancel(true);

                notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.notify(CHANNEL_ID, notiBuilder.build());
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "buildNotification error: " + e.getMessage());
        }
    }

    private void loadLicense() {
        try {
            // If networkApi is still null, building the operation throws and the exception is only
            // logged here, so neither a request nor a notification follows.
            networkApi.execute(loadLicenseOperation());
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    private NetworkOperation loadLicenseOperation() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation entered");

        if (networkApi != null) {
            // Login data may be missing if the preferences were empty at start-up; reloading
            // retries them before the request is built.
            if (!networkApi.accountDataInitialized()) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation network api login data not initialized!");
                setNetworkApiConfigs();
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation network api login data is set");
            }
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation network api is null");
        }

        return networkExecuteOp(LicenseControlConfiguration.Operations.VALIDATE_TIME, null, false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jsonObject) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation executed");

                // Without a context no strings can be loaded, so no notification is shown.
                if(mContext == null) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation context is null");
                    return;
                }

                // These defaults describe an active check with the info icon. They are kept when
                // the request fails or no check is due, so a notification is posted every time the
                // callback runs with a context.
                String title = mContext.getString(R.string.license_control_title);
                String text = mContext.getString(R.string.license_control_active);
                int drawable = R.drawable.ic_info;

                if (success) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation worked -> result to string: " + jsonObject.toString());
                    // Must run before the text is built, since it sets the nextTimeStamp that
                    // replaces %1.
                    boolean resultPrepareNotification = prepareNotification(jsonObject);

                    if (resultPrepareNotification) {
                        title = mContext.getString(R.string.perform_driver_license);
                        text = mContext.getString(R.string.license_control_due_since).replace("%1", nextTimeStamp);
                        drawable = R.drawable.ic_push;
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation worked");
                    } else {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation prepareNotification is false");
                    }
                } else {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadLicenseOperation did not work");
                }

                buildNotification(title,
                        text,
                        drawable);
            }
        }, false);
    }

    private void setContext() {
        // Prefers the context stored in the shared Configuration; initializePreferences falls back
        // to the application context when that is null.
        mContext = Configuration.getInstance().jobServiceContext;
        initializeData();
    }

    private void initializeData() {
        // Preferences must be opened first, because setNetworkApiConfigs stops when
        // sharedPreferences is null.
        initializePreferences();
        setNetworkApiConfigs();
    }

    private void initializePreferences() {
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        sharedPreferences = mContext.getSharedPreferences("other", MODE_PRIVATE);
    }


    private void setNetworkApiConfigs() {
        try {
            if (sharedPreferences == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setNetworkApi -> sharedPreferences is null");
                return;
            }

            // Order of reuse: first the instance already held, then the shared one from
            // Configuration, and only then a new one built here.
            if (networkApi == null) {
                networkApi = Configuration.getInstance().networkApi;
            }

            if (networkApi == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "NetworkApi was null, new created by LicenseJobService (Service)");
                networkApi = new NetworkApi(mContext);
                // Login data is applied to the new instance before initOperationManager is called
                // on it.
                setLoginData();

                if (mContext == null) {
                    mContext = getApplicationContext();
                }

                networkApi.initOperationManager();
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "NetworkApi mainThread by LicenseJobService started! (Service)");
            } else {
                // An existing instance gets the stored login again on every run, so changed
                // preferences take effect.
                setLoginData();
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "setNetworkApi error: " + e.getMessage());
        }
    }

    private void setLoginData() {
        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setLoginData entered");

            String account = sharedPreferences.getString(SERVICE_ACCOUNT, "");
            String user = sharedPreferences.getString(SERVICE_USER, "");
            String password = sharedPreferences.getString(SERVICE_PASSWORD, "");

            // An empty value in any of the three stops here, leaving networkApi and the shared
            // configuration unchanged.
            if (account == null || account.equals("") || user == null || user.equals("") || password == null || password.equals("")) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "login data not found");
                return;
            }

            networkApi.setAccountData(account, user, password);

            if (Configuration.getInstance() != null) {
                try {
                    // The shared configuration is filled only when one of its three fields is
                    // empty. All three are then overwritten together, so a complete existing login
                    // is never replaced.
                    if (Configuration.getInstance().sharedConfiguration.accountAccount == null || Configuration.getInstance().sharedConfiguration.accountAccount.equals("")
                            || Configuration.getInstance().sharedConfiguration.accountUsername == null || Configuration.getInstance().sharedConfiguration.accountUsername.equals("")
                            || Configuration.getInstance().sharedConfiguration.accountPassword == null || Configuration.getInstance().sharedConfiguration.accountPassword.equals("")) {
                        Configuration.getInstance().sharedConfiguration.accountAccount = account;
                        Configuration.getInstance().sharedConfiguration.accountUsername = user;
                        Configuration.getInstance().sharedConfiguration.accountPassword = password;
                    }
                } catch (Exception e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "setLoginData error set login data configuration: " + e.getMessage());
                }
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setLoginData Configuration.getInstance() is null");
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "setLoginData login data set: " + account + ";" + user);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "setLoginData error: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the reply parses into a LicenseResult, both timestamps are non-empty
     * and next_timestamp is not after now. Any unexpected exception, such as a null timestamp
     * reaching equals, yields false.
     */
    private boolean prepareNotification(JSONObject jsonObject) {
        try {
            if (mContext == null || jsonObject == null) return false;

            LicenseResult result = null;
            try {
                result = (LicenseResult) StorableObject.fromJson(LicenseResult.class, jsonObject.toString());
            } catch (IOException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "prepareNotification result to string error: " + e.getMessage());
            }

            if (result == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification license result is null");
                return false;
            }

            if (result.timestamp.equals("")) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification license result timestamp is empty");
                return false;
            }

            if (result.next_timestamp.equals("")) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification license result next_timestamp is empty");
                return false;
            }

            // Dates are day.month.year without a time, so they parse to midnight at the start of
            // that day in the default time zone.
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

            try {
                df.parse(result.timestamp);
                Date dateten = df.parse(result.next_timestamp);
                // compareTo gives 1 only when the due date is later than now. Example: a
                // next_timestamp of today parses to midnight, which is earlier than the current
                // time, so compareTo gives -1 and the check is reported as due.
                if (dateten.compareTo(Calendar.getInstance().getTime()) == 1) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification return false with compareTo is 1");
                    return false;
                }
            } catch (ParseException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "prepareNotification date error: " + e.getMessage());
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "prepareNotification is true");
            // Saved only on the true path, so the callback's %1 text uses the date that was just
            // checked.
            nextTimeStamp = result.next_timestamp;
            return true;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "prepareNotification error: " + e.getMessage());
            return false;
        }
    }
}
