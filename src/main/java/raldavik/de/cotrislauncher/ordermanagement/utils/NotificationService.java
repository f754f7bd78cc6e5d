/*
 * Runs as a bound Android service that polls for new tours on a timer and shows a notification
 * when any are found. Clients bind through LocalBinder, then call setConfig and setVehicleId
 * before startHandler, because the polling runnable reads both fields on every run. Each run asks
 * config.newTours for tours since MIN_TIMER minutes ago. It counts the entries in the result's
 * "part" array, posts a notification with singular or plural text, and then reschedules itself.
 * onDestroy cancels the pending run and drops any foreground notification.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    protected static final String TAG = "NotificationService";
    /**
     * Used as the notification id for startForeground and notify; the channel itself is identified
     * by TAG.
     */
    public static int CHANNEL_ID = 4711;

    public Context context = this;
    private NotificationManager notificationManager;
    private Notification notification;
    final Handler notificationHandler = new Handler();
    private Runnable notificationRunnable;
    /**
     * Minutes used both as the polling interval and as the look-back window in getTime, so
     * consecutive queries cover adjacent periods: 10 gives a delay of 10 * 60 * 1000 = 600000 ms.
     */
    private static int MIN_TIMER = 10;

    private OrderManagementConfiguration config;
    private String vehicle_id;

    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public NotificationService getService () {
            return NotificationService.this;
        }
    }

    public interface ResultListener {
        void onResult(JSONObject result);
    }

    public NotificationService() {
        super();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // A recreated instance starts with null config and vehicle id until a client binds and
        // sets them again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate");
    }

    public void startHandler() {
        // The runnable is created only once so that finishNotificationHandler can remove exactly
        // this instance from the handler.
        if (notificationRunnable == null) {
            notificationRunnable = new Runnable() {
                @Override
                public void run() {

                    // Exceptions from the poll are swallowed here so that the rescheduling after
                    // this block still runs.
                    try {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "VEHICLE NUMBER: " + vehicle_id);
                        // If config is null, tourUpdate catches the resulting exception and only
                        // logs it, so the chain keeps running without posting anything.
                        tourUpdate(vehicle_id, getTime(), new ResultListener() {
                            @Override
                            public void onResult(JSONObject result) {
                                try {
                                    JSONArray jsonArray = result.getJSONArray("part");
                                    // An empty array posts nothing, so any notification already
                                    // shown stays as it was.
                                    if (jsonArray.length() != 0) {
                                        // With three entries the plural string is formatted with
                                        // the count 3; exactly one entry uses the fixed singular
                                        // string.
                                        String notificationText = jsonArray.length() == 1
                                                ? getString(R.string.one_tour_loadable)
                                                : getString(R.string.multiple_tours_loadable, jsonArray.length());
                                        buildNotification(context, getString(R.string.app_ordermanagement_title),
                                                notificationText, R.drawable.ic_info_cropped, CHANNEL_ID);
                                    }
                                } catch (JSONException e) {
                                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "tourUpdate result error: " + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        // ignore exception
                    }

                    // Scheduling the next run
                    NotificationService.this.notificationHandler.postDelayed(this, MIN_TIMER * 60 * 1000);
                }
            };
        }
        // The first poll runs one second after the call, and later polls run every MIN_TIMER
        // minutes.
        notificationHandler.postDelayed(notificationRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onDestroy");
        // Polling is stopped before the notification is removed, so a pending run cannot post a
        // new one afterwards.
        finishNotificationHandler();
        removeNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onBind");
        return binder;
    }

    public void setVehicleId(String vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public void setConfig(OrderManagementConfiguration config) {
        this.config = config;
    }

    /**
     * The completion status is ignored; the tour data reaches the caller only through
     * resultListener, and a failure while starting the request is logged.
     */
    private void tourUpdate(final String vehicleId, final String timeStamp, final ResultListener resultListener) {
        try {
            config.newTours(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean status) {

                }
            }, vehicleId, timeStamp, resultListener);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * The formatter zone is UTC, so the literal 'Z' is correct: at 12:30:00 UTC this yields the
     * 12:20:00 timestamp.
     */
    private String getTime() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -MIN_TIMER);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(cal.getTime());
    }

    /**
     * channelId serves as the notification id, so repeated calls replace the earlier notification
     * rather than adding new ones.
     */
    public void buildNotification(Context context, String title, String text, int icon, int channelId) {
        try {
            // From Android O a channel is required, and the service is promoted to the foreground;
            // keeping the notification in the field lets removeNotification know that this
            // happened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(TAG,
                        TAG + " title", NotificationManager.IMPORTANCE_LOW);
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                notification = new NotificationCompat.Builder(this, TAG)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(icon)
                        .build();
                startForeground(channelId, notification);
            } else {
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

                int iconResource = icon;

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras on each call.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent intent = stackBuilder.getPendingIntent(0, flags);

                nBuilder.setContentIntent(intent);
                nBuilder.setSmallIcon(iconResource);
                nBuilder.setContentTitle(title);
                nBuilder.setContentText(text);
                nBuilder.setAutoCancel(true);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(channelId, nBuilder.build());
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "buildNotification error: " + e.getMessage());
        }
    }

    /**
     * stopForeground(true) also removes the foreground notification from the status bar.
     */
    public void removeNotification() {
        if (notification != null) {
            stopForeground(true);
        }
    }

    private void finishNotificationHandler() {
        notificationHandler.removeCallbacks(notificationRunnable);
    }

}
