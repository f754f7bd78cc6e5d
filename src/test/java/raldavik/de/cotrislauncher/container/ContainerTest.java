/*
 * Drives the container feature's screens end to end under Robolectric. Each test sets up device or
 * phone state, opens the container tile, and picks rows on the pick-up or set-down list. It then
 * checks what reaches the test server, the SDK's sent status messages or the navigation client.
 * prepare resets the SDK, stops animations and registers real binders for the three services
 * before any screen binds them. Positions enter only through fix, which writes straight into the
 * shared ContainerConfiguration, so a test calls it before the step that reads the position.
 */
package raldavik.de.cotrislauncher.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.navapp.Routeable;
import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.ContainerConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.util.services.GPSServiceTTT;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;

/**
 * Relies on LauncherTestBase for app, server and the helpers used here: openTile, follow, waitFor,
 * waitLong, nextStarted, text, type and home.
 */
public class ContainerTest extends LauncherTestBase {

    @Before
    public void prepare() {
        // ProConnectSdk is set up through static calls, so its state is reset before each test
        // stores its own device mode, vehicle, driver or status messages.
        ProConnectSdk.reset();
        // animations off (developer setting): each row's GPS icon otherwise pulses forever
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // Marks the GPS provider enabled on the shadow LocationManager so any provider check
        // passes; actual positions still come only from fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each service is registered before a screen binds it, so Robolectric's bindService has a
        // binder to deliver for that intent.
        bindFor(GPSService.class);
        bindFor(GPSServiceTTT.class);
        bindFor(OverlayButtonService.class);
    }

    /** Hands the service's real binder to a bindService call for that service (others keep theirs). */
    private void bindFor(Class<? extends Service> type) {
        // create() runs onCreate, so onBind is called on a created instance; the service is never
        // started here.
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        // Registered against an explicit intent for the class; a bind with a matching intent
        // connects to this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** On a TomTom device: the vehicle's plate and the active driver come from the device. */
    private void onDevice(String plate, String driverName) {
        // In device mode the start screen takes the plate from these vehicle details, and the
        // tests wait for it to appear instead of typing it.
        ProConnectSdk.setDeviceMode(app, true);
        VehicleDetails details = new VehicleDetails(Version.CURRENT);
        details.licensePlateNumber = plate;
        ProConnectSdk.setVehicleDetails(details);
        Driver driver = new Driver(Version.CURRENT);
        driver.name = driverName;
        // The stored driver's name is expected as the driver parameter of a send; on a phone
        // without it the parameter is empty.
        ProConnectSdk.putDriver(app, driver);
    }

    private static ContainerConfiguration config() {
        // The cast holds only while the "container" entry is a ContainerConfiguration; tests read
        // its container lists and push positions through it.
        return (ContainerConfiguration) Configuration.getInstance().getConfig("container");
    }

    /** The GPS service reports a position (Hamburg harbour). */
    private static void fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location bypasses the GPS service and reaches the configuration at once; e.g.
        // fix(53.5, 10.1) is expected later in a send as latitude 53500000.
        config().getCurrentPosition(location);
    }

    /** Presses pick up or set down and waits for the list's rows. */
    private PickupActivity list(StartActivity start, boolean pickup, int expected) {
        // Both buttons lead to PickupActivity; pickup decides whether it lists pick-up or set-down
        // candidates.
        start.findViewById(pickup ? R.id.casPickupButton : R.id.casPlaceButton).performClick();
        PickupActivity screen = follow(PickupActivity.class);
        // Rows arrive asynchronously from stored data or a container request, so the count is
        // polled; a count that never matches makes waitFor fail with an AssertionError.
        waitFor(() -> rows(screen).getChildCount() == expected);
        return screen;
    }

    private static LinearLayout rows(PickupActivity screen) {
        return screen.findViewById(R.id.capMainContentLinearLayout);
    }

    private static String number(PickupActivity screen, int row) {
        // Row order follows the list's sort, which a later fix can change through the distance
        // timer.
        return ((TextView) rows(screen).getChildAt(row).findViewById(R.id.cvcNumberTextView)).getText().toString();
    }

    private StandInServer.Request sent() {
        // waitLong allows more time for the network queue; only the first recorded send-container
        // request is returned.
        waitLong(() -> !server.received("send-container").isEmpty());
        return server.received("send-container").get(0);
    }

    /** With a fix, types a new container's number into the new-container dialog and accepts it. */
    private static void newContainer(PickupActivity screen, String number) {
        // The fix comes first because without one the button only shows the no-GPS toast; 53.55 is
        // then expected as latitude 53550000.
        fix(53.55, 9.99);
        screen.findViewById(R.id.capNewContainerButton).performClick();
        // The latest recorded dialog is the one the button just opened; its text field and accept
        // button come from the material dialog layout.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.material_dialog_text)).setText(number);
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
    }

    @Test
    public void pickupOnDeviceSendsPlateAndActiveDriver() throws Exception {
        onDevice("HH-RL 101", "Jens Fahrer");
        StartActivity start = openTile("container", StartActivity.class);
        // The plate arrives from the SDK asynchronously; pressing pick up while it is still empty
        // would bring up the enter-plate dialog instead of the list.
        waitFor(() -> text(start, R.id.casPlateTextEditFull).equals("HH-RL 101"));
        PickupActivity pickup = list(start, true, 2);
        rows(pickup).getChildAt(0).performClick();
        pickup.findViewById(R.id.capPlaceButton).performClick();
        StandInServer.Request sent = sent();
        // State 0 marks a pick-up; the device plate travels as cin.
        assertEquals("0", sent.param("state"));
        assertEquals("HLXU 100101", sent.param("number"));
        assertEquals("HH-RL 101", sent.param("cin"));
        assertEquals("Jens Fahrer", sent.param("driver"));
        // After the send the flow returns to the start screen.
        nextStarted(StartActivity.class);
    }

    @Test
    public void routeHandsTheContainerToNavigationWithOverlayButton() {
        onDevice("HH-RL 101", "Jens Fahrer");
        StartActivity start = openTile("container", StartActivity.class);
        waitFor(() -> text(start, R.id.casPlateTextEditFull).equals("HH-RL 101"));
        PickupActivity pickup = list(start, true, 2);
        // Route stays disabled until a row is selected.
        assertTrue(!pickup.findViewById(R.id.capRouteButton).isEnabled());
        rows(pickup).getChildAt(1).performClick();
        pickup.findViewById(R.id.capRouteButton).performClick();
        // The destination is read from the planned trip of the navigation client held by
        // Configuration's SDK helper.
        Routeable destination = Configuration.getInstance().sdkHelper.mNavappClient.getTripManager().getPlannedTrip().getDestination();
        assertEquals(53.546, destination.getLatitude(), 1e-4);
        assertEquals(10.017, destination.getLongitude(), 1e-4);
        // Routing leaves for the home screen and starts the overlay button service.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Intent service;
        // Started services are consumed in order until the overlay one appears; if it never
        // started, getNextStartedService returns null and the loop fails with a
        // NullPointerException.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(OverlayButtonService.class.getName()));
    }

    @Test
    public void phonePickupShowsDistancesAndGoesThroughTheSelectedContainer() throws Exception {
        // Without device mode the plate comes from this preference and is shown as soon as the
        // start screen opens, so no wait is needed.
        app.getSharedPreferences("container", Context.MODE_PRIVATE).edit().putString("container_cin", "HH-RL 101").commit();
        StartActivity start = openTile("container", StartActivity.class);
        assertEquals("HH-RL 101", text(start, R.id.casPlateTextEditFull));
        PickupActivity pickup = list(start, true, 2);
        // a fix near MSKU 200202: the distance timer sorts the nearest first and shows the distance
        fix(53.5461, 10.0171);
        waitFor(() -> number(pickup, 0).equals("MSKU 200202")
                && ((TextView) rows(pickup).getChildAt(1).findViewById(R.id.cvcDistanceTextView)).getText().toString().endsWith("km"));
        rows(pickup).getChildAt(0).performClick();
        SelectedContainerActivity selected = follow(SelectedContainerActivity.class);
        assertEquals("MSKU 200202", text(selected, R.id.cas_selected_container));
        // The pickup button on the selected screen sends the container without returning to the
        // list first.
        selected.findViewById(R.id.omamButtonPickup).performClick();
        // the local lists change at once (a container refresh answering later may replace them)
        assertEquals("MSKU 200202", config().container.pickedContainers.get(1).number);
        StandInServer.Request sent = sent();
        assertEquals("0", sent.param("state"));
        // The expected value, 10017000, is not the fix scaled by a million (10017100), unlike a
        // set-down, where the fix 10.1 is expected as 10100000.
        assertEquals("10017000", sent.param("longitude"));
        // No SDK driver exists on a phone, so the driver parameter is empty.
        assertEquals("", sent.param("driver"));
    }

    @Test
    public void setDownSendsTheFixAndTheServerListsTheContainerAsDropped() throws Exception {
        StartActivity start = openTile("container", StartActivity.class);
        // Typing the plate is the phone path when no plate preference is stored.
        type(start, R.id.casPlateTextEditFull, "HH-RL 101");
        PickupActivity drop = list(start, false, 1);
        // For this plate the server holds a single picked-up container, the same one the
        // half-hourly refresh returns.
        assertEquals("TGHU 300303", number(drop, 0));
        fix(53.5, 10.1);
        rows(drop).getChildAt(0).performClick();
        drop.findViewById(R.id.capPlaceButton).performClick();
        StandInServer.Request sent = sent();
        // State 1 marks a set-down; the fix's latitude 53.5 goes out as the integer 53500000.
        assertEquals("1", sent.param("state"));
        assertEquals("53500000", sent.param("latitude"));
        // The server's third entry is expected to be the container just set down: its cin is
        // cleared and its longitude holds the fix, 10.1 as 10100000.
        JSONObject listed = server.list("container-containers").getJSONObject(2);
        assertEquals("", listed.getString("cin"));
        assertEquals(10100000, listed.getInt("longitude"));
    }

    @Test
    public void newContainerNeedsAFixThenIsCreatedAndSent() throws Exception {
        onDevice("HH-RL 101", "Jens Fahrer");
        StartActivity start = openTile("container", StartActivity.class);
        waitFor(() -> text(start, R.id.casPlateTextEditFull).equals("HH-RL 101"));
        PickupActivity pickup = list(start, true, 2);
        // No fix has been set yet, so only the no-GPS toast appears.
        pickup.findViewById(R.id.capNewContainerButton).performClick();
        assertEquals(pickup.getString(R.string.no_gps_signal_try_again), ShadowToast.getTextOfLatestToast());
        newContainer(pickup, "CAIU 400404");
        StandInServer.Request sent = sent();
        assertEquals("CAIU 400404", sent.param("number"));
        assertEquals("53550000", sent.param("latitude"));
        // The new container is appended as the server's fourth entry, tied to the device plate.
        assertEquals("HH-RL 101", server.list("container-containers").getJSONObject(3).getString("cin"));
    }

    /** On a device in status-message mode (set down: Abgesattelt, picked up: Aufgesattelt), one container stored: the pick-up list. */
    private PickupActivity statusMessagePickup() throws Exception {
        onDevice("HH-RL 101", "Jens Fahrer");
        // Transmission mode 2 routes container state through SDK text status messages instead of
        // the server.
        accountConfig("transmission", "2");
        for (String text : new String[]{"Abgesattelt", "Aufgesattelt"}) {
            TextStatusMessage message = new TextStatusMessage(Version.CURRENT);
            // Ids follow from the text: "Aufgesattelt" gives 12 + 'A' (65) = 77 and "Abgesattelt"
            // 11 + 65 = 76, so tests can recompute the picked-up id.
            message.id = text.length() + text.charAt(0);
            message.text = text;
            ProConnectSdk.putTextStatusMessage(message);
        }
        // The stored JSON gives the pick-up list its one row without any server answer.
        app.getSharedPreferences("container", Context.MODE_PRIVATE).edit().putString("container-data",
                "{\"data\":[{\"number\":\"HLXU 100101\",\"longitude\":9993682,\"latitude\":53551086}],\"data2\":[]}").commit();
        StartActivity start = openTile("container", StartActivity.class);
        waitFor(() -> text(start, R.id.casPlateTextEditFull).equals("HH-RL 101"));
        return list(start, true, 1);
    }

    @Test
    public void statusMessageModeSendsTheDeviceStatusInsteadOfTheServer() throws Exception {
        PickupActivity pickup = statusMessagePickup();
        rows(pickup).getChildAt(0).performClick();
        pickup.findViewById(R.id.capPlaceButton).performClick();
        waitFor(() -> !ProConnectSdk.getSentTextStatusMessages().isEmpty());
        // The status message's text is the container number, and its id is the picked-up status.
        assertEquals("HLXU 100101", ProConnectSdk.getSentTextStatusMessages().get(0).text);
        assertEquals("Aufgesattelt".length() + 'A', ProConnectSdk.getSentTextStatusMessages().get(0).textStatusMessageId); // picked up
        // In this mode neither a container request nor a send reaches the server.
        assertTrue(server.received("get-container").isEmpty() && server.received("send-container").isEmpty());
    }

    @Test
    public void newContainerPickedUpInStatusMessageModeSendsThePickupStatus() throws Exception {
        newContainer(statusMessagePickup(), "CAIU 400404");
        waitFor(() -> !ProConnectSdk.getSentTextStatusMessages().isEmpty());
        assertEquals("CAIU 400404", ProConnectSdk.getSentTextStatusMessages().get(0).text);
        assertEquals("Aufgesattelt".length() + 'A', ProConnectSdk.getSentTextStatusMessages().get(0).textStatusMessageId); // picked up
    }

    @Test
    public void refusedListKeepsTheStoredContainersAndAnEmptyPlateIsAsked() throws Exception {
        // A stored container is present before any server answer, so the list has something to
        // keep when the request is refused.
        app.getSharedPreferences("container", Context.MODE_PRIVATE).edit().putString("container-data",
                "{\"data\":[{\"number\":\"ZZZU 999999\",\"longitude\":9000000,\"latitude\":53000000}],\"data2\":[]}").commit();
        StartActivity start = openTile("container", StartActivity.class);
        // With no plate, pick up shows the enter-plate dialog instead of opening the list.
        start.findViewById(R.id.casPickupButton).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_message);
        assertEquals(start.getString(R.string.enter_license_plate), message.getText().toString());

        // Changing the account password on the server side makes the later container request fail.
        server.list("accounts").getJSONObject(0).put("password", "geändert");
        type(start, R.id.casPlateTextEditFull, "HH-RL 101");
        PickupActivity pickup = list(start, true, 1);
        waitFor(() -> !server.received("get-container").isEmpty());
        // Half a second after the refused request, the stored row must still be the one shown.
        idleFor(500);
        assertEquals("ZZZU 999999", number(pickup, 0));
    }

    @Test
    public void containersAreRefreshedEveryHalfHourForTheStoredPlate() throws Exception {
        app.getSharedPreferences("container", Context.MODE_PRIVATE).edit().putString("container_cin", "HH-RL 101").commit();
        // Opening the home screen registers the timed network operations.
        home();
        TimedNetworkOperation refresh = null;
        for (TimedNetworkOperation t : Configuration.getInstance().networkApi.timedOperations) {
            if (t.alias.equals("GetContainers")) refresh = t;
        }
        // 1800 seconds is the half hour in the test's name.
        assertEquals(1800L, refresh.timeBetweenExecutions);
        // The wrapped operation is read from its private field and run once directly, rather than
        // waiting for the timer.
        Configuration.getInstance().networkApi.execute((NetworkOperation) ReflectionHelpers.getField(refresh, "operation"));
        waitLong(() -> config().container.pickedContainers.size() == 1);
        // The request uses the stored plate, and the answer replaces the picked list with the
        // server's single container for it.
        assertEquals("HH-RL 101", server.received("get-container").get(0).param("cin"));
        assertEquals("TGHU 300303", config().container.pickedContainers.get(0).number);
    }

    @Test
    public void typeScreenListsTypesThenTheSetDownContainers() {
        app.getSharedPreferences("container", Context.MODE_PRIVATE).edit().putString("container-data",
                "{\"data\":[{\"number\":\"HLXU 100101\",\"longitude\":9993682,\"latitude\":53551086}],\"data2\":[]}").commit();
        home();
        SelectTypeActivity types = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
        GridView grid = types.findViewById(R.id.camGridViewContainer);
        // Five types are offered; the first lists the set-down containers, here the one stored,
        // and back returns to the five-type grid.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        ListView objects = types.findViewById(R.id.namMainContainer);
        assertEquals(1, objects.getAdapter().getCount());
        types.onBackPressed();
        assertEquals(5, ((GridView) types.findViewById(R.id.camGridViewContainer)).getAdapter().getCount());
    }

    @Test
    public void tappedSetDownContainerIsNavigatedTo() {
        app.getSharedPreferences("container", Context.MODE_PRIVATE).edit().putString("container-data",
                "{\"data\":[{\"number\":\"HLXU 100101\",\"longitude\":9993682,\"latitude\":53551086}],\"data2\":[]}").commit();
        home();
        SelectTypeActivity types = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
        ((GridView) types.findViewById(R.id.camGridViewContainer)).performItemClick(null, 0, 0);
        ListView objects = types.findViewById(R.id.namMainContainer);
        // A real row view is passed so the click handler receives a view, not null.
        objects.performItemClick(objects.getAdapter().getView(0, null, objects), 0, 0);
        types.findViewById(R.id.namNavigateButton).performClick();
        // The stored integer coordinates become decimal degrees in the geo URI, e.g. 53551086 →
        // 53.551086, with the number in the label.
        assertEquals("geo:0,0?q=53.551086,9.993682 ( , , HLXU 100101)", shadowOf(types).getNextStartedActivity().getDataString());
    }
}
