/*
 * Robolectric tests of device-level behaviour, each driven through the real app from its start
 * screens. A driving licence NFC tag must reach the backend as hex, but only when the account's
 * permissions allow it. The launcher must request device admin, and it locks its task only when it
 * is device owner. A camera photo must end up in the photo screen's list. The helpers find a
 * started-for-result intent by its action and empty the shared request queue, so requests left by
 * earlier tests don't delay this test's.
 */
package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.UserManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.OutputStream;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.OperationList;
import raldavik.de.cotrislauncher.util.security.CustomDeviceAdminReceiver;

public class DeviceTest extends LauncherTestBase {

    /** The next activity a screen started for a result with the given action. */
    static Intent startedForResult(Activity screen, String action) {
        // Each call consumes one recorded start, so earlier starts with other actions are skipped
        // and lost. Objects.equals lets a null action match an intent without an action.
        Intent next;
        do {
            next = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!java.util.Objects.equals(action, next.getAction()));
        return next;
    }

    /**
     * The app's request queue lives as long as the JVM; a new process starts with only what the (per-test) storage
     * holds. Requests left by earlier tests for other areas' operations would hold this test's request back.
     */
    static void forgetEarlierRequests() {
        // When networkApi is null there is no queue yet, so only the timed operations are reset.
        Configuration.getInstance().resetTimedOperations();
        if (Configuration.getInstance().networkApi == null) return;
        OperationList queue = Configuration.getInstance().networkApi.operations;
        // Takes the current head with get() and removes it, repeating until get() yields null.
        for (NetworkOperation op; (op = queue.get()) != null; ) queue.remove(op);
    }

    /**
     * Simulates scanning a tag whose id bytes are 04 A1 3F. The activity that handles
     * ACTION_TAG_DISCOVERED is resolved from the manifest, and its component is set on the intent,
     * so the screen receives an explicit intent as on a device.
     */
    void drivingLicenceTag() {
        Intent discovered = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setPackage(app.getPackageName())
                .putExtra(NfcAdapter.EXTRA_TAG, LoginTest.tag(0x04, 0xA1, 0x3F));
        ActivityInfo target = app.getPackageManager().resolveActivity(discovered, 0).activityInfo;
        discovered.setClassName(target.packageName, target.name);
        Robolectric.buildActivity(NFCDiscoveryActivity.class, discovered).setup();
    }

    @Test
    public void drivingLicenceTagIsSent() {
        forgetEarlierRequests();
        login("nurtouren", "fahrer", "geheim2");
        drivingLicenceTag();
        // A saved licence is confirmed through NotificationActivity, whose "message" extra carries
        // the data_license_saved text.
        assertEquals(app.getString(R.string.data_license_saved), nextStarted(NotificationActivity.class).getStringExtra("message"));
        waitFor(() -> server.received("driving-license").size() == 1);
        // The id bytes 0x04, 0xA1, 0x3F must arrive as "04:A1:3F": upper-case hex joined by
        // colons.
        assertEquals("04:A1:3F", server.received("driving-license").get(0).param("nfc_data"));
    }

    @Test
    public void drivingLicenceTagIsIgnoredWithoutTheLicencePart() throws Exception {
        // The second account in the backend's list, which the nurtouren login below uses, gets a
        // permission string without the licence part.
        server.list("accounts").getJSONObject(1).put("permissions", "001000000000000000");
        login("nurtouren", "fahrer", "geheim2");
        drivingLicenceTag();
        // Two seconds of main-looper time give the app a chance to send; no request may have
        // arrived by then.
        idleFor(2000);
        assertTrue(server.received("driving-license").isEmpty());
    }

    @Test
    public void launcherAsksForDeviceAdminAndLocksTheTask() {
        ComponentName admin = CustomDeviceAdminReceiver.getComponentName(app);
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        // Making the app's admin receiver device owner is what allows the launcher to set
        // lock-task packages and user restrictions.
        shadowOf(policy).setDeviceOwner(admin);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent ask = startedForResult(launcher, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertArrayEquals(new String[]{app.getPackageName()}, policy.getLockTaskPackages(admin));
        assertTrue(shadowOf(launcher).isLockTask());
        // Once set up, the launcher goes on to the home screen.
        nextStarted(MainActivity.class);
    }

    @Test
    public void launcherWithoutOwnerRightsAsksForDeviceAdminAndLeavesTheTaskUnlocked() {
        // No device owner is set here, so the admin request is still made but lock task stays off.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        startedForResult(launcher, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        assertFalse(shadowOf(launcher).isLockTask());
    }

    @Test
    public void photoFromTheCameraIsReturned() throws Exception {
        // PhotoActivity hands the camera a file through the FileProvider, so its roots must lie
        // where the public folders are.
        DeviceStorage.likeOnADevice();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Registers a camera activity so that the ACTION_IMAGE_CAPTURE intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        loginAsDriver();
        Configuration c = Configuration.getInstance();
        // Both fields live on the singleton and keep values from earlier tests, so they are
        // cleared before the screen starts.
        c.currentPhotoList = null;
        c.cameraStarted = false;
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        Intent shot = startedForResult(photo, MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera app writes its picture into the file it was handed
        try (OutputStream out = new FileOutputStream(c.currentPhotoFile)) {
            // A 40×30 JPEG stands for the picture the camera app writes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null because the picture is in currentPhotoFile, not in the returned
        // intent.
        shadowOf(photo).receiveResult(shot, Activity.RESULT_OK, null);
        idle();
        photo.findViewById(R.id.apSaveButton).performClick();
        // After saving, the list holds exactly that file, and the screen finishes with RESULT_OK.
        assertEquals(1, c.currentPhotoList.size());
        assertEquals(c.currentPhotoFile, c.currentPhotoList.get(0).realFile);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
    }
}
