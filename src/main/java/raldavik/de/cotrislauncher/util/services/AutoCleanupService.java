/*
 * Bound service that periodically clears the local photo directory and shows when the next
 * clearing is due. A client binds, gets the instance through LocalBinder.getService, and calls the
 * setters directly: setConfiguration and setContext, setIntent for pre-O notifications, then
 * setDateTime, buildNotification and startCleanupHandler. The handler loop compares the current
 * time with mDate every 15 minutes. Once mDate has passed, it clears the photos, moves mDate
 * forward with setDateTime and rebuilds notification 1669. onDestroy removes the notification and
 * the pending check.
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
import raldavik.de.cotrislauncher.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//if config date is before now, then clear all localphotos and define again date
public class AutoCleanupService extends Service {

    private static final String TAG = "AutoCleanupSrc";
    /**
     * 1000 ms × 60 × 15 = 900000 ms between checks, so a cleanup can run up to 15 minutes after
     * mDate has passed.
     */
    private static final int HANDLER_DELAY = 1000 * 60 * 15;
    private Handler cleanupHandler;
    private Runnable cleanupRunnable;
    private NotificationManager notificationManager;
    /**
     * Cached interval in minutes; 0 means it has not been read from the configuration yet.
     */
    int minutes = 0;
    /**
     * Time at which the next cleanup is due; setDateTime must set it before the first check runs,
     * because run formats it for the log.
     */
    private Date mDate;

    private Configuration mConfig;
    private Context mContext;
    /**
     * Used only on pre-O devices, as the activity the notification opens when tapped.
     */
    private Intent mIntent;

    @Override
    public IBinder onBind(Intent arg0) {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoCleanupService: onBind");
        return binder;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoCleanupService: onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the fields set
        // by the binding client are not restored then.
        return START_STICKY;
    }
    @Override
    public void onCreate() {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoCleanupService: onCreate");
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoCleanupService: onDestroy");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // stopForeground(false) keeps the notification visible, so it is cancelled explicitly
            // next with the same id 1669 used by startForeground.
            stopForeground(false);
        }
        if(notificationManager != null) {
            notificationManager.cancel(1669);
        }
        // Removing the pending runnable before the fields are nulled ensures no further check
        // fires after destruction.
        finishCleanupHandler();
        cleanupHandler = null;
        cleanupRunnable = null;
        super.onDestroy();
    }

    /**
     * Returned from onBind so bound clients reach this instance and call its public setters.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AutoCleanupService getService() {
            return AutoCleanupService.this;
        }
    }

    public void startCleanupHandler() {
        // The no-argument Handler attaches to the Looper of the calling thread, so every check
        // runs on that thread, and that thread must have a Looper.
        if(cleanupHandler == null) cleanupHandler = new Handler();
        // The same Runnable instance is kept so finishCleanupHandler can remove it by identity.
        if (cleanupRunnable == null) {
            cleanupRunnable = new Runnable() {
                @Override
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "AutoCleanupService: startHandler: enter run");
                    // Returning here posts nothing, so the polling loop ends until
                    // startCleanupHandler is called again.
                    if (mConfig == null || mContext == null) return;
                    Date now = Calendar.getInstance().getTime();
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "AutoCleanupService: now: " + getCurrentTimeStamp(now) + " -> next cleanup: " + getCurrentTimeStamp(mDate));
                    // An exception in this block is logged and the next check is still posted, so
                    // polling continues.
                    try {
                        // Example: with 60 minutes set at 10:00, mDate is 11:00; checks at 10:59
                        // and 11:14 give one wait and then a cleanup at 11:14.
                        if(now.after(mDate)) {
                            Configuration.clearLocalPhotoDirectory(mContext);
                            // Re-arming first lets the rebuilt notification show the new due time.
                            setDateTime();
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                stopForeground(false);
                            }
                            if(notificationManager != null) {
                                notificationManager.cancel(1669);
                            }
                            buildNotification();
                            cleanupHandler.postDelayed(this, HANDLER_DELAY);
                        }
                        else {
                            cleanupHandler.postDelayed(this, HANDLER_DELAY);
                        }
                    }
                    catch (Exception e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "AutoCleanupService: cleanup error: " + e.getMessage());
                        cleanupHandler.postDelayed(this, HANDLER_DELAY);
                    }
                }
            };
        }
        // The first check runs after 1 second; later checks repost themselves with HANDLER_DELAY.
        cleanupHandler.postDelayed(cleanupRunnable,1 * 1000);
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoCleanupService: startHandler");
    }
    public void setContext(Context context) {
        mContext = context;
    }

    public void setDateTime() {
        Date now = Calendar.getInstance().getTime();
        // The interval is read once and cached. If no configuration is set, minutes stays 0 and
        // mDate becomes the current time, so the next check cleans up.
        if(minutes == 0) {
            try {
                if (mConfig != null) {
                    // Falls back to 60 minutes when auto_cleanup_minutes is absent; any exception
                    // leaves minutes at 0.
                    minutes = mConfig.appConfig.getInt("auto_cleanup_minutes", 60);
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "AutoCleanupService: last cleanup: " + getCurrentTimeStamp(now));
                }
            } catch (Exception e) {
            }
        }
        mDate = addMinutes(now,minutes);
    }
    private Date addMinutes(Date time, int minutes) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            cal.add(Calendar.MINUTE, minutes);
            return cal.getTime();
        }
        catch (Exception e) {
            // On failure the unshifted time is returned, making the cleanup due immediately.
            return time;
        }
    }
    private String getDateTime() {
        // Before setDateTime has run, the notification text gets an empty time.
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
            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"AutoCleanupService: buildNotification");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating a channel with an existing id does not duplicate it, so repeated
                // calls reuse this channel.
                String NOTIFICATION_CHANNEL_ID = "AutoCleanupService";
                String channelName = "AutoCleanupService title";
                NotificationChannel chan2 = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(chan2);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder
                        .setContentTitle(getString(R.string.auto_cleanup))
                        .setContentText(getString(R.string.auto_cleanup_at).replace("%1",getDateTime()))
                        .setSmallIcon(R.drawable.ic_info)
                        .build();
                // On O and later the notification makes the service a foreground service.
                startForeground(1669, notification);
            }
            else {
                // Pre-O path posts a plain notification through mContext and mIntent, so
                // setContext and setIntent must have been called.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(mIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT updates the existing PendingIntent's
                // extras instead of creating a new one.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(R.drawable.ic_info);
                builder.setContentTitle(getString(R.string.auto_cleanup));
                builder.setContentText(getString(R.string.auto_cleanup_at).replace("%1",getDateTime()));
                builder.setAutoCancel(true);
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(1669, builder.build());
                }
            }
        }
        catch (Exception e) {
            // Any failure is only logged, leaving no notification shown.
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,"AutoCleanupService: buildNotification error: " + e.getMessage());
        }
    }

    private void finishCleanupHandler() {
        if(cleanupHandler != null) {
            cleanupHandler.removeCallbacks(cleanupRunnable);
        }
    }

    private String getCurrentTimeStamp(Date now) {
        // Used for log lines; includes seconds, unlike getDateTime.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(now.getTime());
    }

}
