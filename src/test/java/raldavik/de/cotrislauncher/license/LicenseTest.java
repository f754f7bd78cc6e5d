/*
 * Robolectric tests of the licence screen (the licence package's MainActivity). Each test logs in
 * to account "spedition", opens the licence tile and hands the running screen NFC tags built by
 * reflection. The tests then check the progress text, the toasts, the notifications, the jobs and
 * the requests the server received. The network queue's clock is held for every test and released
 * afterwards, so timed operations run only when a test calls NetworkQueueClock.due. The photo
 * tests go through PhotoActivity with a registered camera app and write the picture into
 * Configuration's currentPhotoFile themselves.
 */
package raldavik.de.cotrislauncher.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import raldavik.de.cotrislauncher.IntroActivity;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.utils.Driver;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.jobservice.LicenseJobService;

/**
 * Unqualified MainActivity in this class means the licence package's own screen, since the
 * launcher's MainActivity is not imported.
 */
public class LicenseTest extends LauncherTestBase {

    /** Logs in (as the given user of the account "spedition") and opens the licence tile. */
    private ActivityController<MainActivity> openLicense(String user, String password) {
        // The app is started fresh here, which may create the network queue for the first time.
        LoginActivity login = startApp();
        // Holding again after the start is needed because hold does nothing while Configuration
        // has no networkApi yet, so the @Before hold can miss it.
        NetworkQueueClock.hold();
        type(login, R.id.loginAccount, "spedition");
        type(login, R.id.loginUsername, user);
        type(login, R.id.loginPassword, password);
        login.findViewById(R.id.loginStart).performClick();
        // Fully qualified because the launcher's home screen shares its simple name with the
        // licence screen used everywhere else in this class.
        raldavik.de.cotrislauncher.MainActivity home = followController(raldavik.de.cotrislauncher.MainActivity.class).get();
        // Lets the login's own requests drain first, so the licence screen starts with an empty
        // queue and the server's received lists hold mostly licence traffic.
        NetworkQueueClock.settle();
        tile(home, "license").container.performClick();
        // The tile only records a start intent; the licence screen is built from that intent and
        // run through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
    }

    /** The device has an NFC reader (Robolectric's device has none unless told); see NetworkQueueClock. */
    @Before
    public void nfcReaderAndHeldClock() {
        // Without this feature the licence screen fetches nothing and leaves the photo button
        // unwired, as withoutNfcNothingIsFetchedAndPhotosCannotBeOpened checks by switching it off
        // again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // This hold takes effect only if a queue survives from an earlier start; openLicense
        // repeats it after startApp.
        NetworkQueueClock.hold();
    }

    @After
    public void releaseClock() {
        // Setting the sleep time back to 0 lets the next test's queue start a fresh half minute.
        NetworkQueueClock.release();
    }

    private ActivityController<MainActivity> openLicenseWithDrivers() {
        ActivityController<MainActivity> c = openLicense("fahrer", "geheim1");
        // The tests that scan rely on the server's three drivers being loaded, so that MAX
        // resolves to a driver and UNKNOWN to none.
        waitFor(() -> c.get().config.drivers.size() == 3);
        return c;
    }

    /** The driver puts the licence with the given tag id on the reader. */
    private static void scan(ActivityController<MainActivity> c, byte... id) {
        // createMockTag is called by reflection with the given id, no technologies, no extras and
        // handle 0.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        // Delivered through newIntent, so the already running screen gets the tag in onNewIntent.
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /**
     * The four bytes of MAX come back as "04:A1:3F:22", upper-case hex pairs joined by colons.
     * UNKNOWN's three bytes show up as "04:0B:C7" in the toast and in the binding.
     */
    private static final byte[] MAX = {0x04, (byte) 0xA1, 0x3F, 0x22};
    private static final byte[] UNKNOWN = {0x04, 0x0B, (byte) 0xC7};

    @Test
    public void scannedTagIsSavedForItsDriver() {
        ActivityController<MainActivity> c = openLicenseWithDrivers();
        scan(c, MAX);
        // The progress text names the driver that the server list binds to this tag.
        waitFor(() -> text(c.get(), R.id.mainCurrentProgressTextView).equals("Die Daten von Max Müller wurden gespeichert."));
        // Only the first driving-license request is checked, and its nfc_data carries the
        // formatted tag id.
        assertEquals("04:A1:3F:22", server.received("driving-license").get(0).param("nfc_data"));
        // After five idle seconds the confirmation gives way to the prompt to put the chip on the
        // reader again.
        idleFor(5000);
        assertEquals(c.get().getString(R.string.please_put_chip), text(c.get(), R.id.mainCurrentProgressTextView));
    }

    @Test
    public void scannedTagIsTheLastCheckTheDueCheckFinds() {
        ActivityController<MainActivity> c = openLicenseWithDrivers();
        scan(c, MAX);
        waitFor(() -> text(c.get(), R.id.mainCurrentProgressTextView).equals("Die Daten von Max Müller wurden gespeichert."));
        // the seed's last check (02.01.2024) is long due; the scheduled check now finds today's scan
        Robolectric.buildService(LicenseJobService.class).create().get().onStartJob(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The job reports asynchronously, so the test polls for notification 1341.
        waitFor(() -> shadowOf(notifications).getNotification(1341) != null);
        // license_control_active shows that the job counted the scan just saved as a recent check.
        assertEquals(app.getString(R.string.license_control_active),
                shadowOf(notifications).getNotification(1341).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void statusMessageModeSendsTheTagToTheDevice() throws Exception {
        // The SDK's static state is reset so that the sent-message list below holds only this
        // test's messages.
        ProConnectSdk.reset();
        ProConnectSdk.setDeviceMode(app, true);
        // The device is given status message 7; in transmission mode "2" the scan travels as that
        // message's text instead of going to the server.
        TextStatusMessage licence = new TextStatusMessage(Version.CURRENT);
        licence.id = 7;
        licence.text = "Führerscheinkontrolle";
        ProConnectSdk.putTextStatusMessage(licence);
        accountConfig("transmission", "2");
        ActivityController<MainActivity> c = openLicense("fahrer", "geheim1");
        scan(c, MAX);
        // No driver name appears here, since this mode does not wait for the driver list.
        waitFor(() -> text(c.get(), R.id.mainCurrentProgressTextView).equals("Die Daten wurden gespeichert."));
        List<SendTextStatusMessageRequest> sent = ProConnectSdk.getSentTextStatusMessages();
        assertEquals(1, sent.size());
        assertEquals(7, sent.get(0).textStatusMessageId);
        assertEquals("04:A1:3F:22", sent.get(0).text);
        // Both lists must be empty: neither the driver lookup nor the licence record reached the
        // server.
        assertTrue(server.received("get-nfc").isEmpty() && server.received("driving-license").isEmpty());
    }

    @Test
    public void unknownTagIsOnlyReportedToADriver() {
        ActivityController<MainActivity> c = openLicenseWithDrivers();
        scan(c, UNKNOWN);
        // Toasts are posted asynchronously, so the test waits until one exists before reading it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Dieser Chip ist keinem Fahrer zugeordnet [04:0B:C7].", ShadowToast.getTextOfLatestToast());
        // An unknown chip leaves the driver on the scanning screen.
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void adminBindsAnUnknownTagToADriver() throws Exception {
        // The first account is copied through its JSON text, so the stored driver account keeps
        // its credentials and an admin entry is added beside it.
        server.list("accounts").put(new JSONObject(server.list("accounts").getJSONObject(0).toString())
                .put("username", "admin").put("password", "chef1"));
        ActivityController<MainActivity> c = openLicense("admin", "chef1");
        waitFor(() -> c.get().config.drivers.size() == 3);
        scan(c, UNKNOWN);
        // For an admin the unknown tag opens the binding screen instead of a toast.
        NFCDriversActivity binding = follow(NFCDriversActivity.class);
        LinearLayout rows = binding.findViewById(R.id.ladScrollView);
        // Only two of the three drivers are offered for binding.
        assertEquals(2, rows.getChildCount());
        LinearLayout erika = (LinearLayout) rows.getChildAt(0);
        assertEquals("Erika Schmidt", ((TextView) erika.findViewById(R.id.ladDriverName)).getText().toString());
        // Binding the first offered row returns to the licence screen and writes the tag id into
        // the second license-drivers entry.
        erika.findViewById(R.id.ladButtonCombine).performClick();
        nextStarted(MainActivity.class);
        assertEquals("Der Fahrer wurde mit dem Chip verknüpft.", ShadowToast.getTextOfLatestToast());
        assertEquals("04:0B:C7", server.list("license-drivers").getJSONObject(1).getString("nfc_id"));
    }

    @Test
    public void refusedDriverListShowsNoConnection() throws Exception {
        ActivityController<MainActivity> c = openLicense("fahrer", "geheim1");
        // the password was changed on the server meanwhile: get-nfc answers result 0
        server.list("accounts").getJSONObject(0).put("password", "neu");
        // Recreating runs onCreate again, so the driver list is fetched anew with the now refused
        // password.
        c.get().recreate();
        Intent shown = nextStarted(NotificationActivity.class);
        assertEquals(c.get().getString(R.string.no_internet_title), shown.getStringExtra("message"));
    }

    @Test
    public void withoutNfcNothingIsFetchedAndPhotosCannotBeOpened() {
        // This overrides the @Before setting for this test only.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        MainActivity screen = openLicense("fahrer", "geheim1").get();
        idleFor(1000);
        assertTrue(server.received("get-nfc").isEmpty());
        // Without NFC the photo button gets no click listener at all.
        assertFalse(screen.findViewById(R.id.mainPhotoButtonImageView).hasOnClickListeners());
    }

    /** Takes one side's photo through PhotoActivity and the camera. */
    private void photograph(LicensePhotoActivity screen, int side, int colour) throws Exception {
        // side is the view id of the front or back image view, whose click starts PhotoActivity.
        screen.findViewById(side).performClick();
        Intent photo = nextStarted(PhotoActivity.class);
        PhotoActivity camera = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
        Intent capture;
        // PhotoActivity's started intents are skipped until the image-capture request turns up.
        do {
            capture = shadowOf(app).getNextStartedActivity();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        // An 800×500 bitmap filled with the given colour is written as PNG to the file the capture
        // targets, taking the camera's part.
        Bitmap picture = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(Configuration.getInstance().currentPhotoFile)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // PhotoActivity's result is delivered first, which finishes it; only then does the licence
        // photo screen receive PhotoActivity's result.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        shadowOf(screen).receiveResult(photo, Activity.RESULT_OK, null);
    }

    private LicensePhotoActivity openPhotos() {
        // A camera app is registered so that an activity resolves for ACTION_IMAGE_CAPTURE.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // as on a phone, the public folders (Documents) lie on the external storage that FileProvider shares from
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // FileProvider's cached path strategies were cleared just above, so they are rebuilt for
        // the new external directory before the screen opens.
        MainActivity screen = openLicenseWithDrivers().get();
        screen.findViewById(R.id.mainPhotoButtonImageView).performClick();
        return follow(LicensePhotoActivity.class);
    }

    @Test
    public void bothPhotosAreUploaded() throws Exception {
        LicensePhotoActivity screen = openPhotos();
        // The two sides get different colours so their pictures differ.
        photograph(screen, R.id.lapImageViewFront, 0xFF3366CC);
        photograph(screen, R.id.lapImageViewBack, 0xFFCC6633);
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.lapImageViewBack)).getDrawable());
        screen.findViewById(R.id.lapSendButton).performClick();
        nextStarted(MainActivity.class);
        // The server state records each uploaded side under its own key.
        JSONObject images = (JSONObject) server.state.get("license-images");
        assertFalse(images.getString("front").isEmpty());
        assertFalse(images.getString("back").isEmpty());
        // The front side is the first image sent.
        assertEquals("front", server.received("send-images").get(0).param("type"));
    }

    @Test
    public void uploadNeedsBothSidesAndWaitsForTheServer() throws Exception {
        LicensePhotoActivity screen = openPhotos();
        photograph(screen, R.id.lapImageViewFront, 0xFF3366CC);
        screen.findViewById(R.id.lapSendButton).performClick();
        // With one side missing the send shows license_pictures_missing and makes no request.
        assertEquals(screen.getString(R.string.license_pictures_missing),
                nextStarted(NotificationActivity.class).getStringExtra("message"));
        assertTrue(server.received("send-images").isEmpty());

        photograph(screen, R.id.lapImageViewBack, 0xFFCC6633);
        // From here the server refuses the account's requests.
        server.list("accounts").getJSONObject(0).put("password", "neu");
        screen.findViewById(R.id.lapSendButton).performClick();
        // At least two send-images requests show that the refused upload is being retried.
        waitFor(() -> server.received("send-images").size() >= 2);
        // refused: the upload stays queued and the screen waits, then goes through once the server accepts it
        assertTrue(server.state.get("license-images") == null && !screen.isFinishing());
        // Restoring the password lets the queued upload through, which returns to the licence
        // screen with both sides stored.
        server.list("accounts").getJSONObject(0).put("password", "geheim1");
        nextStarted(MainActivity.class);
        assertEquals(2, ((JSONObject) server.state.get("license-images")).length());
    }

    @Test
    public void loginSchedulesTheDueCheckAndTheHourlyDriverRefresh() throws Exception {
        ActivityController<MainActivity> c = openLicenseWithDrivers();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Login has already scheduled the licence job, and it is the first pending job.
        assertEquals(new ComponentName(app, LicenseJobService.class), jobs.getAllPendingJobs().get(0).getService());

        server.list("license-drivers").put(new JSONObject().put("username", "Lena Koch").put("nfc_id", "04:77:12"));
        // due makes only GetLicenseDrivers an hour old and ends the half minute, so the queue
        // refetches the list and the added fourth driver appears.
        NetworkQueueClock.due("GetLicenseDrivers");
        waitFor(() -> c.get().config.drivers.size() == 4);
        Driver lena = c.get().config.drivers.get(3);
        // The new driver's key holds the nfc_id from the server.
        assertEquals("04:77:12", lena.key);
    }

    @Test
    public void introShowsTheFourLicenceSlides() {
        LoginActivity login = startApp();
        // Logging in without an account opens the introduction instead of the licence screen.
        login.findViewById(R.id.loginWithoutAccount).performClick();
        tile(followController(raldavik.de.cotrislauncher.MainActivity.class).get(), "license").container.performClick();
        IntroActivity intro = follow(IntroActivity.class);
        StringBuilder titles = new StringBuilder();
        for (int slide = 0; slide < 4; slide++) {
            idle();
            // The first fragment is read as the slide on show, and its first child holds the
            // title.
            View shown = intro.getSupportFragmentManager().getFragments().get(0).getView();
            titles.append(((TextView) ((ViewGroup) shown).getChildAt(0)).getText()).append('|');
            ArrayList<View> next = new ArrayList<>();
            intro.getWindow().getDecorView().findViewsWithText(next, "Weiter", View.FIND_VIEWS_WITH_TEXT);
            // The first three slides offer "Weiter"; the fourth has no such view.
            if (slide < 3) next.get(0).performClick();
            else assertTrue(next.isEmpty());
        }
        assertEquals("Führerscheinkontrolle|" + intro.getString(R.string.license_tutorial_2_title) + "|"
                + intro.getString(R.string.license_tutorial_3_title) + "|Fertig|", titles.toString());
    }
}
