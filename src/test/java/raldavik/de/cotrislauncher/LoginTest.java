/*
 * Drives the login screen and what follows it through Robolectric. Each test starts the app with
 * the base class's helpers and enters credentials by typing, an NFC tag or a QR scan, or uses the
 * guest button. It then checks which activity was started next, the message handed to
 * NotificationActivity, and the requests the test `server` recorded under an operation name such
 * as login, login-nfc or contact. Started intents are read in order from the shadow application,
 * so each test consumes them as it goes. Configuration is a process-wide singleton, read after a
 * flow to check login state and the stored account.
 */
package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.visual.VisualFunction;

public class LoginTest extends LauncherTestBase {

    /** The text of the next message the app shows (NotificationActivity). */
    String nextMessage() {
        // The text is not on any view of the current screen: it travels as the message extra of
        // the intent that starts NotificationActivity, so tests compare it with a string resource.
        return nextStarted(NotificationActivity.class).getStringExtra("message");
    }

    /** An NFC tag with the given id, as the NFC service hands it over. */
    static Tag tag(int... id) {
        byte[] bytes = new byte[id.length];
        // The (byte) cast keeps the low 8 bits, so 0xA1 becomes -95 but keeps its bit pattern, and
        // the hex id the app reads back is still A1.
        for (int i = 0; i < id.length; i++) bytes[i] = (byte) id[i];
        // Tag has no public constructor, so createMockTag is called reflectively with no
        // technologies, no extras and a zero service handle, giving a tag that carries only the
        // id.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, bytes),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsFailure() {
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, "spedition");
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "falsch");
        // Wrong credentials make the server refuse the login, and the app shows the login-failed
        // title through NotificationActivity.
        login.findViewById(R.id.loginStart).performClick();
        assertEquals(login.getString(R.string.login_failed_title), nextMessage());
        // the code sends empty fields as they are: the server refuses them
        type(login, R.id.loginPassword, "");
        login.findViewById(R.id.loginStart).performClick();
        assertEquals(login.getString(R.string.login_failed_title), nextMessage());
        // Index 1 is the second login request, the one sent after clearing the password; index 0
        // is the first attempt with the wrong password.
        assertEquals("", server.received("login").get(1).param("password"));
        // Neither refused attempt may mark the account as registered in the shared configuration.
        assertFalse(Configuration.getInstance().sharedConfiguration.accountRegistered);
    }

    @Test
    public void tilesFollowPermissionsAndConfig() {
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, "nurtouren");
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim2");
        login.findViewById(R.id.loginStart).performClick();
        // followController builds the MainActivity that the login started, so its tile list can be
        // read.
        MainActivity main = followController(MainActivity.class).get();
        List<String> tiles = new ArrayList<>();
        // Each tile becomes its name, with " (aus)" appended when it is disabled, so a single list
        // comparison checks which tiles exist, their order and their enabled state together.
        for (VisualFunction f : main.functions) tiles.add(f.name + (f.enabled ? "" : " (aus)"));
        Configuration c = Configuration.getInstance();
        // For the nurtouren account exactly three tiles are expected, all enabled and in this
        // order: departure, license, then settings; an extra or disabled tile changes the list.
        assertEquals(List.of(c.getConfig("departure").getAppNameDisplay(main), c.getConfig("license").getAppNameDisplay(main),
                main.getString(R.string.settings_title)), tiles);
    }

    @Test
    public void storedCredentialsLogInAutomatically() {
        // loginAsDriver stores the driver's credentials through a first login, so the following
        // startApp takes the path that logs in without typing.
        loginAsDriver();
        startApp();
        nextStarted(MainActivity.class);
        assertTrue(Configuration.getInstance().isLogged);
        // Two login requests are expected: the first from loginAsDriver and the second from the
        // automatic login, whose answer can arrive after MainActivity was already started.
        waitFor(() -> server.received("login").size() == 2);
        // the late answer is handled on the app's network thread: let it finish before this test's device goes away
        boolean[] handled = new boolean[1];
        // A send-log request on the same networkApi serves as a marker, and the test does not end
        // until its callback has set the flag.
        Configuration.getInstance().networkApi.execute("send-log", true, new String[]{"data=-"}, false, false, null, null,
                (op, ok, result) -> handled[0] = true);
        waitFor(() -> handled[0]);
    }

    @Test
    public void nfcTagLogsIn() {
        // LogoActivity is started as the launcher starts it, and the LoginActivity intent it
        // starts is then built so the tag can be delivered to a running login screen.
        Robolectric.buildActivity(LogoActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
        // newIntent hands over the tag the way NFC dispatch reaches an activity that is already
        // running.
        login.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(0x04, 0xA1, 0x3F)));
        nextStarted(MainActivity.class);
        // The id bytes 0x04, 0xA1 and 0x3F reach the server as upper-case hex pairs joined by
        // colons.
        assertEquals("04:A1:3F", server.received("login-nfc").get(0).param("nfc"));
        // The account name comes from the server's answer for that tag, since no field was typed.
        assertEquals("spedition", Configuration.getInstance().sharedConfiguration.accountAccount);
    }

    @Test
    public void qrCodeFillsTheFields() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registering an activity for the SCAN action makes the app find a scanner installed, so
        // tapping the QR icon starts it for a result.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        LoginActivity login = startApp();
        login.findViewById(R.id.loginQRCodeIcon).performClick();
        Intent scan;
        // The tap may start other activities for a result first, so intents are taken until the
        // SCAN one appears.
        do {
            scan = shadowOf(login).getNextStartedActivityForResult().intent;
        } while (!"com.google.zxing.client.android.SCAN".equals(scan.getAction()));
        // The scan result carries account, username and password on three lines separated by
        // newlines, and they fill the three fields in that order.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "spedition\nfahrer\ngeheim1"));
        idle();
        assertEquals("spedition", text(login, R.id.loginAccount));
        assertEquals("fahrer", text(login, R.id.loginUsername));
        assertEquals("geheim1", text(login, R.id.loginPassword));
        // After the fields are filled, the latest dialog must be a MaterialDialog that is still
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void guestTilesOpenTheIntro() {
        LoginActivity login = startApp();
        login.findViewById(R.id.loginWithoutAccount).performClick();
        MainActivity main = followController(MainActivity.class).get();
        for (VisualFunction f : main.functions) {
            // Guest tiles are all enabled but carry no launch activity, so a tap opens the intro
            // instead of the part.
            assertTrue(f.enabled);
            assertNull(f.launchActivity);
        }
        tile(main, "departure").container.performClick();
        IntroActivity intro = follow(IntroActivity.class);
        // Finishing the intro makes it offer a registration by starting NotificationActivity for a
        // result.
        intro.onDonePressed(null);
        Intent offer = DeviceTest.startedForResult(intro, null);
        // The notification is built from the intent the intro started, so its message can be read
        // and its button pressed.
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, offer).setup().get();
        assertEquals(intro.getString(R.string.register_now_30_days), text(notification, R.id.notificationMessage));
        notification.findViewById(R.id.notificationButton).performClick();
        // The result code set by the notification button is handed back to the intro as its
        // activity result, and the intro then starts RegisterActivity.
        shadowOf(intro).receiveResult(offer, shadowOf(notification).getResultCode(), null);
        idle();
        nextStarted(RegisterActivity.class);
    }

    @Test
    public void guestTileOfAPartWithoutTutorialOffersTheRegistration() {
        LoginActivity login = startApp();
        login.findViewById(R.id.loginWithoutAccount).performClick();
        // The deliverynote tile leads to an intro that does not finish and offers the registration
        // at once.
        tile(followController(MainActivity.class).get(), "deliverynote").container.performClick();
        IntroActivity intro = follow(IntroActivity.class);
        assertFalse(intro.isFinishing());
        Intent offer = DeviceTest.startedForResult(intro, null);
        // Here RESULT_CONFIRMED is handed back directly, without building the notification screen.
        shadowOf(intro).receiveResult(offer, NotificationActivity.RESULT_CONFIRMED, null);
        idle();
        nextStarted(RegisterActivity.class);
    }

    @Test
    public void trialEndedOffersContactAndRefusesVoucher() {
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, "testkunde");
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim3");
        login.findViewById(R.id.loginStart).performClick();
        // The testkunde account's login leads to the trial-ended screen rather than the home
        // screen.
        TrialEndedActivity trial = follow(TrialEndedActivity.class);
        trial.findViewById(R.id.ateCode).performClick();
        type(trial, R.id.ateCodeBox, "GUTSCHEIN-1");
        trial.findViewById(R.id.ateCheckCode).performClick();
        assertEquals(trial.getString(R.string.code_failed), nextMessage());
        // The voucher is sent to the server exactly as typed, and the server refuses it.
        assertEquals("GUTSCHEIN-1", server.received("send-voucher").get(0).param("voucher"));
        // Back leaves the voucher input before the contact choice is tapped.
        trial.onBackPressed();
        trial.findViewById(R.id.ateGetContacted).performClick();
        ((android.widget.RadioButton) trial.findViewById(R.id.ateWithMail)).setChecked(true);
        trial.findViewById(R.id.ateAcceptDataButton).performClick();
        assertEquals(trial.getString(R.string.contact_success), nextMessage());
        // Choosing mail sends contact_type "1".
        assertEquals("1", server.received("contact").get(0).param("contact_type"));
        // A successful contact request returns the app to the login screen.
        nextStarted(LoginActivity.class);
    }

    @Test
    public void storedAccountWhoseTrialEndedKeepsNoHomeScreen() throws Exception {
        loginAsDriver();
        // Gives the first account in the server's list a trial_end, so the automatic login of the
        // stored driver finds its trial over.
        server.list("accounts").getJSONObject(0).put("trial_end", "2020-01-31");
        startApp();
        // the home screen opens at once, the trial screen when the backend answers 2 (recorded in either order)
        Map<String, Intent> started = new HashMap<>();
        waitFor(() -> {
            // Every pending start is drained each round and keyed by class name, because the two
            // screens can be started in either order and in different rounds.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.put(next.getComponent().getClassName(), next);
            return started.containsKey(MainActivity.class.getName()) && started.containsKey(TrialEndedActivity.class.getName());
        });
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, started.get(MainActivity.class.getName())).setup();
        TrialEndedActivity trial = Robolectric.buildActivity(TrialEndedActivity.class, started.get(TrialEndedActivity.class.getName())).setup().get();
        // Home is paused and stopped, as it is while the trial screen covers it.
        home.pause().stop();
        trial.onBackPressed();
        // Returning to home after the trial screen was left with back must finish home, so no home
        // screen stays behind for an ended trial.
        home.restart().resume();
        assertTrue(home.get().isFinishing());
    }
}
