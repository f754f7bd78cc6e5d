/*
 * Robolectric tests of the messenger screen: a driver of account "spedition" logs in, opens the
 * messenger tile and waits for three driver rows, then sends messages. The assertions read the
 * server state "messenger-messages" and its received requests. The network queue's clock is held
 * for every test and released afterwards. loggedInHome holds it again after the app start and then
 * settles the queue, so that only messenger requests follow.
 */
package raldavik.de.cotrislauncher.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.messenger.utils.MessengerConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.license.NetworkQueueClock;

/**
 * Unqualified MainActivity means the messenger screen; the home screen is always written fully
 * qualified.
 */
public class MessengerTest extends LauncherTestBase {
    @Before
    public void holdClock() {
        NetworkQueueClock.hold();
    }

    /** Logs in and waits until the login's own requests are through. */
    private raldavik.de.cotrislauncher.MainActivity loggedInHome() {
        LoginActivity login = startApp();
        // Repeated after the start because holding does nothing before the queue exists.
        NetworkQueueClock.hold();
        type(login, R.id.loginAccount, "spedition");
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim1");
        login.findViewById(R.id.loginStart).performClick();
        raldavik.de.cotrislauncher.MainActivity home = followController(raldavik.de.cotrislauncher.MainActivity.class).get();
        // Waits until the login's requests have left the queue.
        NetworkQueueClock.settle();
        return home;
    }

    private MainActivity openMessenger(raldavik.de.cotrislauncher.MainActivity home) {
        tile(home, "messenger").container.performClick();
        return follow(MainActivity.class);
    }

    @After
    public void releaseClock() {
        NetworkQueueClock.release();
    }

    /**
     * Each driver from the server is one child row of this layout.
     */
    private static LinearLayout rows(MainActivity screen) {
        return screen.findViewById(R.id.mamScrollView);
    }

    private MainActivity openWithDrivers() {
        MainActivity screen = openMessenger(loggedInHome());
        // The server offers three drivers; the tests depend on their row order.
        waitFor(() -> rows(screen).getChildCount() == 3);
        return screen;
    }

    private JSONArray messages() {
        // This stays null until the server has stored a message.
        return (JSONArray) server.state.get("messenger-messages");
    }

    @Test
    public void messageGoesToThePickedDriver() throws Exception {
        MainActivity screen = openWithDrivers();
        LinearLayout erika = (LinearLayout) rows(screen).getChildAt(1);
        assertEquals("Erika Schmidt", ((TextView) erika.findViewById(R.id.dldlDriverText)).getText().toString());
        // Tapping a row picks that driver, and the header names them.
        erika.performClick();
        assertEquals("Fahrer: Erika Schmidt", text(screen, R.id.mamDriverNameText));
        type(screen, R.id.mamTextMessage, "Bitte Rampe 4 anfahren");
        screen.findViewById(R.id.mamSendButton).performClick();
        // The confirmation comes through NotificationActivity, after which the home screen is
        // started.
        assertEquals("Die Nachricht wurde gesendet.", nextStarted(NotificationActivity.class).getStringExtra("message"));
        nextStarted(raldavik.de.cotrislauncher.MainActivity.class);
        // The message is queued, so it is stored some time after the screen closes.
        waitFor(() -> messages() != null);
        JSONObject sent = messages().getJSONObject(0);
        // number carries the picked driver's server id: the server's "id" becomes the driver's
        // number, as hourlyRefreshStoresTheServersDriverList shows with "31".
        assertEquals("17", sent.getString("number"));
        assertEquals("Bitte Rampe 4 anfahren", sent.getString("message"));
    }

    @Test
    public void allDriversGetOneMessageEach() throws Exception {
        MainActivity screen = openWithDrivers();
        screen.findViewById(R.id.mamAllDriversButton).performClick();
        assertEquals("An alle Fahrer", text(screen, R.id.mamDriverNameText));
        type(screen, R.id.mamTextMessage, "Feierabend");
        screen.findViewById(R.id.mamSendButton).performClick();
        // Sending to all drivers stores one message per driver, three in all.
        waitFor(() -> messages() != null && messages().length() == 3);
        assertEquals("12", messages().getJSONObject(0).getString("number"));
        assertEquals("23", messages().getJSONObject(2).getString("number"));
    }

    @Test
    public void emptyTextSendsNothing() {
        MainActivity screen = openWithDrivers();
        rows(screen).getChildAt(0).performClick();
        screen.findViewById(R.id.mamSendButton).performClick();
        // Waits 2.5 seconds to show that no request goes out later either.
        idleFor(2500);
        assertTrue(server.received("send-message").isEmpty());
        // The message form stays open when nothing was sent.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mamSendMessage).getVisibility());
    }

    @Test
    public void storedDriverListIsShownWithoutAsking() {
        // Going back and reopening the tile must use the stored list: three rows with still only
        // one get-users request.
        openWithDrivers().onBackPressed();
        tile(followController(raldavik.de.cotrislauncher.MainActivity.class).get(), "messenger").container.performClick();
        MainActivity again = follow(MainActivity.class);
        assertEquals(3, rows(again).getChildCount());
        assertEquals(1, server.received("get-users").size());
    }

    @Test
    public void refusedDriverListHidesTheLoadingOverlay() throws Exception {
        raldavik.de.cotrislauncher.MainActivity home = loggedInHome();
        // the password was changed on the server meanwhile: get-users is refused
        server.list("accounts").getJSONObject(0).put("password", "neu");
        MainActivity screen = openMessenger(home);
        // Waits for the single refused request; the extra second lets the screen handle the
        // answer.
        waitFor(() -> server.received("get-users").size() == 1);
        idleFor(1000);
        assertEquals(0, rows(screen).getChildCount());
        // The loading dialog is closed even though no rows came.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hourlyRefreshStoresTheServersDriverList() throws Exception {
        openWithDrivers();
        server.list("messenger-users").put(new JSONObject().put("id", "31").put("username", "Lena Koch"));
        // Only GetAppUsers is made due, so the refresh fetches the list with the added fourth
        // user.
        NetworkQueueClock.due("GetAppUsers");
        // The refreshed list is stored in the "messenger" preferences under "container-data".
        waitFor(() -> app.getSharedPreferences("messenger", Context.MODE_PRIVATE).getString("container-data", "").contains("Lena Koch"));
        assertEquals("31", ((MessengerConfiguration) Configuration.getInstance().getConfig("messenger")).drivers.get(3).number);
    }
}
