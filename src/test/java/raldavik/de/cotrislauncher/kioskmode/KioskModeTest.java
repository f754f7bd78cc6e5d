/*
 * Tests the kiosk mode part under Robolectric: before each test kiosk mode is switched on in the
 * account configuration and two fake launcher apps are installed in the shadow package manager.
 * Tests cover the app inventory sent to the backend, the grid of allowed apps, the quick-settings
 * tiles for ringer, GPS and Bluetooth, the brightness slider and the volume keys. They also cover
 * the navigation tile, a deep link and the version file written at login.
 */
package raldavik.de.cotrislauncher.kioskmode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.kioskmode.utils.model.DeviceApp;
import raldavik.de.cotrislauncher.kioskmode.utils.model.GridViewObject;
import raldavik.de.cotrislauncher.util.Configuration;

public class KioskModeTest extends LauncherTestBase {

    @Before
    public void kioskDevice() throws Exception {
        // The account setting is made before any screen opens, so the home screen already starts
        // in kiosk mode.
        accountConfig("kiosk_mode", "1");
        install("de.example.karten", "Karten");
        install("de.example.browser", "Browser");
    }

    /**
     * Registers a main activity with a MAIN/LAUNCHER filter, so package manager queries for
     * launcher activities return this package.
     */
    private void install(String packageName, String label) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void deviceInventoryIsSentWhenThePartStarts() throws Exception {
        home();
        waitFor(() -> !server.received("send-device-apps").isEmpty());
        // The first recorded inventory request carries the device id from Configuration and a JSON
        // array of apps holding both installed packages.
        StandInServer.Request sent = server.received("send-device-apps").get(0);
        assertEquals(Configuration.getInstance().getDeviceId(app), sent.param("device_id"));
        String apps = new JSONArray(sent.param("device_apps")).toString();
        assertTrue(apps.contains("de.example.karten") && apps.contains("de.example.browser"));
    }

    @Test
    public void kioskHomeShowsAndLaunchesTheAllowedApps() {
        MainActivity kiosk = openTile("kioskmode", MainActivity.class);
        GridView allowed = kiosk.findViewById(R.id.kmamGridViewAllowedApps);
        // Only one of the two installed apps, de.example.karten, appears in the allowed grid.
        waitFor(() -> allowed.getAdapter().getCount() == 1);
        assertEquals("de.example.karten", String.valueOf(((DeviceApp) allowed.getAdapter().getItem(0)).getPackageName()));
        allowed.performItemClick(null, 0, 0);
        Intent launched = shadowOf(kiosk).getNextStartedActivity();
        assertEquals("de.example.karten", launched.getComponent().getPackageName());
    }

    @Test
    public void ringerTileCyclesTheRingerMode() {
        MainActivity kiosk = openTile("kioskmode", MainActivity.class);
        AudioManager audio = (AudioManager) kiosk.getSystemService(Context.AUDIO_SERVICE);
        GridView settings = kiosk.findViewById(R.id.kmamGridViewObjects);
        int position = -1;
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if ("volume_mode".equals(((GridViewObject) settings.getAdapter().getItem(i)).name)) position = i;
        }
        // normal -> vibrate -> silent -> normal
        int[] next = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE};
        for (int step = 0; step < 3; step++) {
            int before = audio.getRingerMode();
            // The item click passes no view and uses the position as the id too.
            settings.performItemClick(null, position, position);
            assertEquals(next[before], audio.getRingerMode());
        }
    }

    /** The kiosk screen's quick-settings tile of the given name. */
    private static GridViewObject setting(MainActivity kiosk, String name) {
        GridView settings = kiosk.findViewById(R.id.kmamGridViewObjects);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            GridViewObject tile = (GridViewObject) settings.getAdapter().getItem(i);
            if (name.equals(tile.name)) return tile;
        }
        return null;
    }

    @Test
    public void kioskOpenedInSilentModeLeavesTheDeviceSilent() {
        raldavik.de.cotrislauncher.MainActivity main = home().get();
        tile(main, "kioskmode").container.performClick();
        // The controller is built without setup, so the ringer can be set to silent before the
        // kiosk screen's creation runs; setup then must leave it silent.
        ActivityController<MainActivity> kiosk = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class));
        AudioManager audio = (AudioManager) kiosk.get().getSystemService(Context.AUDIO_SERVICE);
        // a silent device reads its ring volume as zero
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        kiosk.setup();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void gpsTileFollowsTheGpsAgainWhenTheAppComesBackToTheForeground() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity kiosk = openTile("kioskmode", MainActivity.class);
        waitFor(() -> setting(kiosk, "gps_mode") != null);
        assertFalse(setting(kiosk, "gps_mode").active);
        // the driver leaves the app and comes back (Android's process lifecycle calls these)
        kiosk.onAppBackgrounded();
        kiosk.onAppForegrounded();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor(() -> setting(kiosk, "gps_mode").active);
    }

    @Test
    public void bluetoothTileAsksForTheConnectPermissionWhenItIsMissing() {
        // Bluetooth access is not among the permissions the driver granted
        MainActivity kiosk = openTile("kioskmode", MainActivity.class);
        GridView settings = kiosk.findViewById(R.id.kmamGridViewObjects);
        int position = -1;
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if ("bluetooth_mode".equals(((GridViewObject) settings.getAdapter().getItem(i)).name)) position = i;
        }
        settings.performItemClick(null, position, position);
        ShadowActivity.PermissionsRequest request = shadowOf(kiosk).getLastRequestedPermission();
        assertNotNull(request);
        // Exactly one permission is requested, BLUETOOTH_CONNECT.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
    }

    @Test
    public void brightnessSliderSetsTheScreenBrightnessButNeverDark() throws Exception {
        MainActivity kiosk = openTile("kioskmode", MainActivity.class);
        SeekBar slider = kiosk.findViewById(R.id.kmamSeekBarBrightness);
        slider.setProgress(10);
        // setProgress does not call onStopTrackingTouch, so the test calls it through the shadow;
        // progress 10 is raised to brightness 20, while 200 passes unchanged.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(20, Settings.System.getInt(kiosk.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        slider.setProgress(200);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(200, Settings.System.getInt(kiosk.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void volumeKeysAreSwallowed() {
        raldavik.de.cotrislauncher.MainActivity main = home().get();
        // The home screen consumes the volume key and points to the device management settings
        // with a toast; the kiosk screen consumes it too and shows a dialog instead.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(main.getString(R.string.kiosk_mode_volume_mdm_settings), ShadowToast.getTextOfLatestToast());

        tile(main, "kioskmode").container.performClick();
        MainActivity kiosk = follow(MainActivity.class);
        assertTrue(kiosk.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_message);
        assertEquals(kiosk.getString(R.string.kiosk_mode_use_volume_button), message.getText().toString());
    }

    @Test
    public void navigationTileLaunchesTheNavigationAppAndTheMenuStays() {
        raldavik.de.cotrislauncher.MainActivity main = home().get();
        tile(main, "webfleet_nav").container.performClick();
        // The navigation tile starts an intent with the navigation app's launch action, and the
        // menu stays open.
        assertEquals("com.obsatro.navapp.ACTION_LAUNCH_NAVAPP", shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(main.isFinishing());
    }

    @Test
    public void deepLinkNamingTheNavigationAppOpensItsStartScreen() {
        loginAsDriver();
        // The deep link's path names the tile configuration; nextStarted requires that its start
        // activity is launched next.
        Intent link = new Intent(app, raldavik.de.cotrislauncher.MainActivity.class).setData(Uri.parse("cotris://open/webfleet_nav"));
        Robolectric.buildActivity(raldavik.de.cotrislauncher.MainActivity.class, link).setup();
        nextStarted(Configuration.getInstance().getConfig("webfleet_nav").getStartActivity().asSubclass(Activity.class));
    }

    @Test
    public void loginWritesTheVersionFile() throws Exception {
        home();
        // The version file sits under the public Documents folder and holds currentVersion as
        // UTF-8 text.
        File versionFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/version.dat");
        assertEquals(Configuration.getInstance().currentVersion, new String(Files.readAllBytes(versionFile.toPath()), "UTF-8"));
    }
}
