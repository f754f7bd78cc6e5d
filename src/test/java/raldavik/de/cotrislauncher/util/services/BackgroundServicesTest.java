/*
 * Binds the real auto-logout, auto-cleanup and break-monitoring services, turns them on through
 * account config and runs the main looper past their first tick. The tests then check the effects:
 * the login screen opens, the Multibox photo folder is deleted, the auto-logout notice survives a
 * cleanup tick, and a break message from the device SDK shows an overlay button leading to the
 * break monitoring screen.
 */
package raldavik.de.cotrislauncher.util.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.Button;


import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.LogoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;

public class BackgroundServicesTest extends LauncherTestBase {

    @After
    public void phoneMode() {
        // Tests may switch to device mode, so phone mode is restored and the SDK reset before the
        // next test.
        ProConnectSdk.setDeviceMode(app, false);
        ProConnectSdk.reset();
    }

    // The wall clock can't be moved under Robolectric: a negative interval makes the first check (after 1 s) due.

    @Test
    public void autoLogoutOpensLoginWhenDue() throws Exception {
        accountConfig("auto_logout", "1");
        accountConfig("auto_logout_minutes", "-1");
        bindRealService(AutoLogoutService.class);
        startProcessLifecycle();
        home();
        // 1.5 s of looper time covers the first check at 1 s, with room for its work.
        idleFor(1500);
        nextStarted(LoginActivity.class);
        // The logout shows up twice: as the login screen starting and as the process-wide isLogged
        // flag turning false.
        assertFalse(Configuration.getInstance().isLogged);
    }

    @Test
    public void autoCleanupDeletesThePhotosWhenDue() throws Exception {
        accountConfig("auto_cleanup", "1");
        accountConfig("auto_cleanup_minutes", "-1");
        bindRealService(AutoCleanupService.class);
        home();
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/Multibox/Bilder/form1/foto.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        idleFor(1500);
        // The check is on the Bilder folder two levels above the photo, so cleanup removes the
        // folder tree and not only the file.
        assertFalse(photo.getParentFile().getParentFile().exists());
    }

    @Test
    public void autoCleanupTickLeavesTheAutoLogoutNotice() throws Exception {
        accountConfig("auto_logout", "1");
        accountConfig("auto_cleanup", "1");
        accountConfig("auto_cleanup_minutes", "-1");
        bindRealService(AutoLogoutService.class);
        bindRealService(AutoCleanupService.class);
        home();
        idleFor(1500);
        // Notification 1559 is still posted after the cleanup tick, so cleanup leaves the
        // auto-logout notice in place.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1559));
    }

    @Test
    public void breakTextShowsOverlayButtonThatOpensBreakMonitoring() throws Exception {
        // Device mode makes ProConnectSdk deliver the text message to the bound service.
        ProConnectSdk.setDeviceMode(app, true);
        accountConfig("break_monitoring", "1");
        BreakMonitoringService service = bindRealService(BreakMonitoringService.class);
        home();
        TextMessage message = new TextMessage(Version.CURRENT);
        message.id = 7;
        message.textMessage = app.getString(R.string.break_monitoring_15);
        ProConnectSdk.putTextMessage(app, message);
        idleFor(1500);
        Button button = (Button) ReflectionHelpers.getField(service, "overlayButton");
        assertTrue(button.isAttachedToWindow());
        button.performClick();
        // The click passes through LogoActivity and LoginActivity before the break monitoring
        // MainActivity starts.
        follow(LogoActivity.class);
        follow(LoginActivity.class);
        nextStarted(raldavik.de.cotrislauncher.breakmonitoring.MainActivity.class);
    }
}
