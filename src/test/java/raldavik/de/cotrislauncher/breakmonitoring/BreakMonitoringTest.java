/*
 * Tests the break monitoring on a ProConnect device: setup fills the device SDK with a status
 * message and three texts, two of them break warnings, and binds a BreakMonitoringService instance
 * the test keeps. After login the service puts up an overlay button; tapping it leads through logo
 * and login to the home screen showing the confirmation. Confirming sends a text status message to
 * the device, logs the same text to the server and deletes the break texts. The network queue
 * clock is held before each test and released after it, and settle is used after login.
 */
package raldavik.de.cotrislauncher.breakmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.DeleteTextMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.LogoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.NetworkQueueClock;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.services.BreakMonitoringService;

public class BreakMonitoringTest extends LauncherTestBase {
    /**
     * The exact texts the device holds as break warnings; the screen must show them unchanged.
     */
    private static final String BREAK_15 = "Noch 15 Minuten bis zur Pflichtpause";
    private static final String BREAK_30 = "Noch 30 Minuten bis zur Pflichtpause";

    /**
     * Built directly so tests can read its private overlayButton field by reflection.
     */
    private BreakMonitoringService service;

    /**
     * Builds a device text message with the given id, so tests can later delete it by that id or
     * check what is left.
     */
    private static TextMessage text(long id, String text) {
        TextMessage message = new TextMessage(Version.CURRENT);
        message.id = id;
        message.textMessage = text;
        return message;
    }

    /** A ProConnect device that can send the "Pausenüberwachung" status and has received the 15-minute warning. */
    @Before
    public void truckWithBreakWarning() throws Exception {
        NetworkQueueClock.hold();
        // a fresh app process: no overlay button is up (Configuration outlives the test otherwise)
        Configuration.getInstance().breakMonitoringButtonShown = false;
        ProConnectSdk.reset();
        ProConnectSdk.setDeviceMode(app, true);
        TextStatusMessage status = new TextStatusMessage(Version.CURRENT);
        status.id = 9;
        status.text = "Pausenüberwachung";
        // Status message 9 is the status that confirmations are sent with.
        ProConnectSdk.putTextStatusMessage(status);
        ProConnectSdk.putTextMessage(app, text(101, BREAK_15));
        ProConnectSdk.putTextMessage(app, text(102, BREAK_30));
        // A third text that is no break warning, used to check what confirming leaves on the
        // device.
        ProConnectSdk.putTextMessage(app, text(103, "Ladung prüfen"));
        // Turns on break monitoring for the account before any login.
        accountConfig("break_monitoring", "1");
        // the app binds this service next to the file explorer's (bound for every test): its binder goes by intent
        service = Robolectric.buildService(BreakMonitoringService.class).create().get();
        Intent bind = new Intent(app, BreakMonitoringService.class);
        // The service's binder is registered for the bind intent, so the app's bind call receives
        // this test's instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    @After
    public void releaseClock() {
        NetworkQueueClock.release();
    }

    /** Logs in; the break monitoring shows its overlay button, which the driver taps. */
    private MainActivity confirmationScreen() {
        loginAsDriver();
        // settle runs the held network queue, so the work started by the login gets done.
        NetworkQueueClock.settle();
        // The overlay only appears once the service has found the break texts, so the test waits
        // for the field.
        waitFor(() -> ReflectionHelpers.getField(service, "overlayButton") != null);
        ((Button) ReflectionHelpers.getField(service, "overlayButton")).performClick();
        follow(LogoActivity.class);
        follow(LoginActivity.class);
        return follow(MainActivity.class);
    }

    private List<TextMessage> deviceTexts() {
        // A fresh SDK client reads the texts currently on the device.
        return new ProConnectSdk(app).getTextMessageClient().getTextMessageList();
    }

    @Test
    public void confirmingTheBreakLogsItAndClearsTheWarnings() throws Exception {
        MainActivity screen = confirmationScreen();
        // With both warnings present, the screen shows the 15-minute one.
        assertEquals(BREAK_15, text(screen, R.id.bcamTextViewWarning));
        // Without the driver setting, no driver-name field is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.bcamLayoutDriverName).getVisibility());
        screen.findViewById(R.id.bcamButtonConfirm).performClick();
        waitFor(screen::isFinishing);

        List<SendTextStatusMessageRequest> sent = ProConnectSdk.getSentTextStatusMessages();
        // The confirmation is sent with status id 9 from the setup.
        assertEquals(9, sent.get(0).textStatusMessageId);
        assertTrue(sent.get(0).text.startsWith("Pausenhinweis bestätigt von fahrer am "));
        waitFor(() -> !server.received("send-log").isEmpty());
        // The same confirmation text is logged to the server as the messages value.
        assertEquals(sent.get(0).text, server.received("send-log").get(0).data().getString("messages"));
        List<TextMessage> left = deviceTexts();
        // Texts 101 and 102 are deleted, so only the third text stays.
        assertEquals(1, left.size());
        assertEquals("Ladung prüfen", left.get(0).textMessage);
    }

    @Test
    public void theDevicesDriverNamesTheConfirmation() throws Exception {
        accountConfig("break_monitoring_use_tomtom_driver", "1");
        Driver driver = new Driver(Version.CURRENT);
        driver.id = 5;
        driver.name = "Max Müller";
        // The device has a driver, whose name must fill the field.
        ProConnectSdk.putDriver(app, driver);
        MainActivity screen = confirmationScreen();
        waitFor(() -> text(screen, R.id.bcamDriverNameTextEdit).equals("Max Müller"));
        // A name taken from the device cannot be edited.
        assertFalse(screen.findViewById(R.id.bcamDriverNameTextEdit).isEnabled());
        screen.findViewById(R.id.bcamButtonConfirm).performClick();
        waitFor(() -> !server.received("send-log").isEmpty());
        assertTrue(server.received("send-log").get(0).data().getString("messages").startsWith("Pausenhinweis bestätigt von Max Müller am "));
        waitFor(screen::isFinishing);
        assertTrue(ProConnectSdk.getSentTextStatusMessages().get(0).text.startsWith("Pausenhinweis bestätigt von Max Müller am "));
    }

    @Test
    public void withoutADriverOnTheDeviceTheNameMustBeTyped() throws Exception {
        accountConfig("break_monitoring_use_tomtom_driver", "1");
        MainActivity screen = confirmationScreen();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bcamLayoutDriverName).getVisibility());
        // Waits for a dialog that was shown and has closed again, before confirming.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.bcamButtonConfirm).performClick();
        idleFor(1000);
        // An empty name is refused: a dialog shows and nothing is sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ProConnectSdk.getSentTextStatusMessages().isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        // A typed name is used when the device has no driver.
        type(screen, R.id.bcamDriverNameTextEdit, "Erika Schmidt");
        screen.findViewById(R.id.bcamButtonConfirm).performClick();
        waitFor(screen::isFinishing);
        assertTrue(ProConnectSdk.getSentTextStatusMessages().get(0).text.startsWith("Pausenhinweis bestätigt von Erika Schmidt am "));
        waitFor(() -> !server.received("send-log").isEmpty());
        assertEquals(ProConnectSdk.getSentTextStatusMessages().get(0).text, server.received("send-log").get(0).data().getString("messages"));
    }

    @Test
    public void anIncomingBreakTextReachesTheOpenScreen() {
        MainActivity screen = confirmationScreen();
        // the device announces the texts; the app's ProConnect receiver hands them on
        ProConnectSdk.putTextMessage(app, text(104, BREAK_30));
        idle();
        // A new break text on the device replaces the warning shown on the open screen.
        assertEquals(BREAK_30, text(screen, R.id.bcamTextViewWarning));
        ProConnectSdk.putTextMessage(app, text(105, "Ladung prüfen"));
        idle();
        // A text that is no break warning makes the screen fall back to the general break
        // monitoring text.
        assertEquals(screen.getString(R.string.break_monitoring_text), text(screen, R.id.bcamTextViewWarning));
    }

    @Test
    public void aDeepLinkNamingNoPartOpensNoPart() {
        loginAsDriver();
        // The path names no known part.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cotris://open/unbekannt"));
        raldavik.de.cotrislauncher.MainActivity linked = Robolectric.buildActivity(raldavik.de.cotrislauncher.MainActivity.class, link).setup().get();
        assertFalse(linked.isFinishing());
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // No started intent may point to MainActivity again; a null component counts as a
            // different activity.
            assertFalse(String.valueOf(next.getComponent()), MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
    }

    @Test
    public void aLaterBreakWarningShowsTheOverlayAgain() {
        loginAsDriver();
        NetworkQueueClock.settle();
        waitFor(() -> ReflectionHelpers.getField(service, "overlayButton") != null);
        // the driver deletes the break texts on the device: the overlay goes
        new ProConnectSdk(app).getTextMessageClient().deleteTextMessage(new DeleteTextMessageRequest(101));
        new ProConnectSdk(app).getTextMessageClient().deleteTextMessage(new DeleteTextMessageRequest(102));
        // Deleting both break texts must remove the overlay.
        waitFor(() -> ReflectionHelpers.getField(service, "overlayButton") == null);
        ProConnectSdk.putTextMessage(app, text(106, BREAK_30));
        // A new break text brings the overlay back.
        waitFor(() -> ReflectionHelpers.getField(service, "overlayButton") != null);
    }
}
