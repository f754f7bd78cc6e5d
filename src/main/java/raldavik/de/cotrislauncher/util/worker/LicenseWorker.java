/*
 * Posts a low-importance notification when the shared Configuration singleton holds a non-empty
 * license message, using the license-control title and fixed text rather than the message itself.
 * doWork checks that condition and then calls buildNotification. buildNotification creates a
 * notification channel on Android O and later, or on older versions builds a notification whose
 * tap opens LoginActivity and which dismisses itself. Any exception while building is logged and
 * swallowed, so the work always reports success.
 */
package raldavik.de.cotrislauncher.util.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;

public class LicenseWorker extends Worker {

    /**
     * Doubles as the log tag and, on Android O and later, as the notification channel id.
     */
    private static final String TAG = "LicenseWorker";

    /**
     * Passed to notify as the notification id, not as a channel id; because the id is fixed, each
     * new post replaces the previous notification instead of stacking.
     */
    private static final int CHANNEL_ID = 1340;

    /**
     * Written only inside buildNotification and never read between runs.
     */
    private Notification notification;
    private NotificationManager notificationManager;

    public LicenseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String title = getApplicationContext().getString(R.string.license_control_title);
        // A null singleton, a null message and an empty message all skip the notification.
        if ((Configuration.getInstance() != null) &&
                (Configuration.getInstance().licenseMessage != null) && !Configuration.getInstance().licenseMessage.equals("")) {
            buildNotification(title,"Succcessfully done" , R.drawable.ic_account_circle);
        }

        // Success is returned whether or not a notification was posted, so WorkManager does not
        // retry this work.
        return Result.success();
    }

    private void buildNotification(String title, String own_text, int drawableId) {
        try {
            Context context = getApplicationContext();
            Util.writeLog( Util.LOG_TYPE.DEBUG, TAG, "buildNotification");

            // Channels exist only from Android O, so the channel branch is guarded; older versions
            // take the legacy branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "LicenseService title";

                int importance = NotificationManager.IMPORTANCE_LOW;

                // Re-creating a channel that already exists with the same id is allowed, so
                // running this on every execution is harmless.
                NotificationChannel mChannel = new NotificationChannel(TAG, name, importance);

                notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.createNotificationChannel(mChannel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TAG)
                        .setContentTitle(title)
                        .setContentText(own_text)
                        .setSmallIcon(drawableId);
                notification = builder.build();

                if (notificationManager != null) {
                    notificationManager.notify(CHANNEL_ID, notification);
                }
            }
            else {
                // Pre-O builder without a channel; only this branch attaches a content intent and
                // auto-cancel.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                Intent notifyIntent = new Intent(context, LoginActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(notifyIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs and
                // updates it, rather than creating a new one each time.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(drawableId);
                builder.setContentTitle(title);
                builder.setContentText(own_text);
                // Auto-cancel removes the notification once the user taps it.
                builder.setAutoCancel(true);

                notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.notify(CHANNEL_ID, builder.build());
                }
            }
        } catch (Exception e) {
            // Only the message is logged; the stack trace is dropped.
            Util.writeLog( Util.LOG_TYPE.ERROR, TAG, "buildNotification error: " + e.getMessage());
        }
    }

}
