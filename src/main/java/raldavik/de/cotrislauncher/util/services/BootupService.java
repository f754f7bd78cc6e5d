/*
 * IntentService that handles each start intent on a worker thread by reading its caller extra. It
 * can also post a bootup notification on channel bootup that opens MainActivity when tapped.
 */
package raldavik.de.cotrislauncher.util.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.MainActivity;

public class BootupService extends IntentService {

    /**
     * The system instantiates services through this no-argument constructor; the name labels the
     * worker thread.
     */
    public BootupService() {
        super("RALDAVIK BootupService");
    }
    public BootupService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The returned value is discarded; the call only requires that the intent carries extras.
        intent.getExtras().getString("caller");
    }

    /**
     * On O and later the channel must exist before notify, so it is created first; recreating it
     * with the same id does not duplicate it.
     */
    public void buildNotificationtest() {
        String channelId = "bootup";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getBaseContext().getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, "Bootup", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channelId);

        Intent resultIntent = new Intent(getBaseContext(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addNextIntent(resultIntent);

        // The back stack built from MainActivity means tapping the notification opens that
        // activity with its parent stack.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setSmallIcon(R.drawable.ic_attention);
        builder.setContentTitle("test");
        builder.setContentText("F\u00fchrerscheinkontrolle test2");
        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1337 means a repeated call replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(1337, builder.build());
    }

}
