/*
 * Bound service that logs the user out once a configured number of minutes has passed, unless a
 * manual logout has already happened. Clients bind, get the instance through
 * LocalBinder.getService, and call the setters. setConfiguration must precede setContext because
 * setContext reads the keep_config and delete_photos flags from that configuration. The client
 * then calls setDateTime, buildNotification and startLogoutHandler. Every 30 seconds the loop
 * compares the time with mDate. When it is due, the loop logs out through the StandardActivity
 * context, or through Configuration.logout as a fallback, and tears down notification 1559 and the
 * loop via onDestroy.
 */
package raldavik.de.cotrislauncher.util.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//if config date is before now, then log out
public class AutoLogoutService extends Service {

    private static final String TAG = "AutoLogoutSrc";
    /**
     * 1000 ms × 30 = 30000 ms, so a logout happens at most about 30 seconds after mDate.
     */
    private static final int HANDLER_DELAY = 1000 * 30;
    private Handler logoutHandler;
    private Runnable logoutRunnable;
    private NotificationManager notificationManager;
    /**
     * True when keep_config is false, so the logout also clears the configuration.
     */
    private boolean clearConfig;
    private boolean deletePhotos;
    /**
     * Time at which the logout is due; must be set by setDateTime before the first check, since
     * run formats it for the log.
     */
    private Date mDate;

    private Configuration mConfig;
    private Context mContext;
    /**
     * Used only on pre-O devices as the notification's tap target.
     */
    private Intent mIntent;

    @Override
    public IBinder onBind(Intent arg0) {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: onBind");
        return binder;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: onStartCommand");
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
    @Override
    public void onCreate() {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: onCreate");
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: onDestroy");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // stopForeground(false) keeps the notification, so cancel(1559) removes it explicitly.
            stopForeground(false);
        }
        if(notificationManager != null) {
            notificationManager.cancel(1559);
        }
        // Pending checks are removed before the fields are nulled, so no check runs after
        // teardown.
        finishLogoutHandler();
        logoutHandler = null;
        logoutRunnable = null;
        super.onDestroy();
    }

    /**
     * Returned from onBind so bound clients can call this instance's setters directly.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AutoLogoutService getService() {
            return AutoLogoutService.this;
        }
    }

    public void startLogoutHandler() {
        // The no-argument Handler uses the calling thread's Looper; checks run on that thread.
        if(logoutHandler == null) logoutHandler = new Handler();
        if (logoutRunnable == null) {
            logoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "AutoLogoutService: startHandler: enter run");
                    if (mConfig == null || mContext == null) return;
                    // After a manual logout the loop stops without reposting.
                    if(mConfig.manuallyLogout) return;
                    Date now = Calendar.getInstance().getTime();
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "AutoLogoutService: now: " + getCurrentTimeStamp(now) + " -> next logout: " + getCurrentTimeStamp(mDate));
                    try {
                        // a context that is no StandardActivity fails the cast and falls back below
                        StandardActivity standardActivity = (StandardActivity)mContext;
                        // Any failure thrown by doLogout is also caught below and retried through
                        // the fallback.
                        if(standardActivity == null) {
                            doLogoutWithoutStandardActivity(now);
                            return;
                        }

                        if(now.after(mDate)) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: startHandler: do logout with StandardActivity");
                            standardActivity.doLogout(clearConfig, deletePhotos);
                            // Example: app hidden and keep_config false gives backgroundLogout
                            // true; a visible app or kept config gives false.
                            mConfig.backgroundLogout = !mConfig.appIsVisible && clearConfig;
                            // Called directly to cancel the notification and remove the loop, so
                            // no further check is posted.
                            onDestroy();
                        }
                        else {
                            logoutHandler.postDelayed(this, HANDLER_DELAY);
                        }
                    }
                    catch (Exception e) {
                        doLogoutWithoutStandardActivity(now);
                    }
                }
            };
        }
        // First check after 1 second; later checks repost themselves every HANDLER_DELAY.
        logoutHandler.postDelayed(logoutRunnable,1 * 1000);
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: startHandler");
    }
    private void doLogoutWithoutStandardActivity(Date now) {
        try {
            // Repeats the due-time test of run so the fallback alone decides between logging out
            // and waiting.
            if (now.after(mDate)) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "AutoLogoutService: startHandler: try without StandardActivity");
                mConfig.logout(mContext, clearConfig, deletePhotos);
                mConfig.backgroundLogout = !mConfig.appIsVisible && clearConfig;
                onDestroy();
            } else {
                // Reposts the stored runnable, keeping the same 30-second loop running.
                logoutHandler.postDelayed(logoutRunnable, HANDLER_DELAY);
            }
        }
        catch (Exception e) {
            // An exception here is only logged and nothing is reposted, so polling stops.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "AutoLogoutService: doLogoutWithoutStandardActivity: " + e.getMessage());
        }
    }

    public void setContext(Context context) {
        mContext = context;
        // Reloads the logout flags from mConfig; without a configuration, both flags keep their
        // earlier values, false at first.
        setConfig();
    }

    public void setDateTime(Date now) {
        // Unlike the cleanup service, the interval is read on every call, defaulting to 60 when no
        // configuration is set or the key is absent. Example: now 14:00 and 30 minutes give mDate
        // 14:30.
        int minutes = 60;
        if (mConfig != null) {
            minutes = mConfig.appConfig.getInt("auto_logout_minutes", 60);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "AutoLogoutService: last logout: " + getCurrentTimeStamp(now));
        }
        mDate = addMinutes(now,minutes);
    }
    private void setConfig() {
        try {
            if (mConfig != null) {
                // If getBoolean throws, the exception is swallowed; a flag not yet assigned keeps
                // its earlier value.
                clearConfig = !mConfig.appConfig.getBoolean("keep_config");
                deletePhotos = mConfig.appConfig.getBoolean("delete_photos");
            }
        }
        catch (Exception ignore) {}
    }
    private Date addMinutes(Date time, int minutes) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            cal.add(Calendar.MINUTE, minutes);
            return cal.getTime();
        }
        catch (Exception e) {
            // On failure the unshifted time is returned, so the logout becomes due at once.
            return time;
        }
    }
    private String getDateTime() {
        // An empty string stands in for the time before setDateTime has run.
        if(mDate == null) return "";
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd.MM.yyyy HH:mm", Locale.getDefault());
        return dateFormat.format(mDate);
    }
    public void setConfiguration(Configuration config) {
        mConfig = config;
    }
    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public void buildNotification() {
        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoLogoutService: buildNotification");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "AutoLogoutService";
                String channelName = "AutoLogoutService title";
                NotificationChannel chan2 = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(chan2);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder
                        .setContentTitle(getString(R.string.auto_logout))
                        .setContentText(getString(R.string.auto_logout_at).replace("%1",getDateTime()))
                        .setSmallIcon(R.drawable.ic_push)
                        .build();
                // On O and later, notification 1559 makes this a foreground service; onDestroy
                // cancels the same id.
                startForeground(1559, notification);
            }
            else {
                // Pre-O path depends on mContext and mIntent having been set.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(mIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT updates any matching PendingIntent's
                // extras.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(R.drawable.ic_push);
                builder.setContentTitle(getString(R.string.auto_logout));
                builder.setContentText(getString(R.string.auto_logout_at).replace("%1",getDateTime()));
                builder.setAutoCancel(true);
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(1559, builder.build());
                }
            }
        }
        catch (Exception e) {
            // Failures are logged only; no notification appears then.
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,"AutoLogoutService: buildNotification error: " + e.getMessage());
        }
    }

    private void finishLogoutHandler() {
        if(logoutHandler != null) {
            logoutHandler.removeCallbacks(logoutRunnable);
        }
    }

    private String getCurrentTimeStamp(Date now) {
        // Log timestamp with seconds; requires a non-null date.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(now.getTime());
    }

}
