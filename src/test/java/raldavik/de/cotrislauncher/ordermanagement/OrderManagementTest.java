/*
 * Tests the order management screen: picking vehicle and tour, moving an order through its states
 * with the next-state, pause and cancel buttons, and checking the requests the server recorded.
 * Further tests cover order details and attachments, preloading files, scanning packages, search,
 * reloads, new-tour notifications, picking a vehicle by scan, navigation through a fleet service,
 * and mirroring states to a device's order client, plus the Layer variants. Most tests build on
 * openTours or openTourNord, which wait for the background loads so that later clicks act on
 * complete lists. They also use waitForServerState, which looks at recorded set-tv-status requests
 * rather than stored data.
 */
package raldavik.de.cotrislauncher.ordermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;

import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.utils.NotificationService;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.pdfviewer.PDFViewerActivity;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;

public class OrderManagementTest extends LauncherTestBase {
    /**
     * om is set by openTours, openTile or follow in each test; overlay keeps the bound overlay
     * service so a test can reach its button.
     */
    private MainActivity om;
    private OverlayButtonService overlay;

    @Before
    public void services() {
        bindRealService(GPSService.class);
        overlay = bindRealService(OverlayButtonService.class);
    }

    /**
     * The same ListView shows vehicles, tours or order details depending on the step, so its
     * adapter changes as a test goes on.
     */
    private ListView list() {
        return om.findViewById(R.id.omamBranchAndPackesListView);
    }

    /**
     * Lays the list out at a fixed size before each use; getChildAt only returns rows after
     * layout.
     */
    private RecyclerView orders() {
        RecyclerView rv = om.findViewById(R.id.omamRecyclerViewData);
        rv.measure(1000, 3000);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private String title() {
        return text(om, R.id.omamTitleListTextView);
    }

    /** Opens the tile and picks the first vehicle; waits until the orders of both its tours are in. */
    private void openTours() {
        om = openTile("ordermanagement", MainActivity.class);
        waitFor(() -> title().equals("Fahrzeuge") && list().getAdapter().getCount() == 2);
        list().performItemClick(null, 0, 0);
        waitFor(() -> title().equals("Touren") && list().getAdapter().getCount() == 2);
        // the orders of both tours are fetched in the background; a user picks the tour once they are in
        OrderManagementConfiguration config = (OrderManagementConfiguration) Configuration.getInstance().getConfig("ordermanagement");
        waitFor(() -> config.orderStorageAll.orderStorages.size() >= 2);
        // the vehicle's current order comes back late at times: it would replace an order started before it
        waitFor(() -> !server.received("get-tv-part-by-order").isEmpty() && Configuration.getInstance().networkApi.operations.count() == 0);
    }

    /** Opens the tile, picks the first vehicle and its first tour ("Tour Nord", three orders). */
    private void openTourNord() {
        openTours();
        list().performItemClick(null, 0, 0);
        waitFor(() -> orders().getAdapter().getItemCount() == 3);
    }

    /**
     * Accepts the most recently shown dialog. If no dialog was shown, getLatestDialog gives null
     * and this throws.
     */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        idle();
    }

    /** Starts an order of the list with the confirmation dialog. */
    private void start(int row) {
        orders().getChildAt(row).performClick();
        idle();
        confirm();
    }

    private void next() {
        om.findViewById(R.id.omamButtonNextState).performClick();
        idle();
    }

    private String serverState(String id) throws Exception {
        return backend.OrderManagementOperations.part(server, id).getString("state");
    }

    /** Waits until the backend got this state of the order (a late copy of an earlier state may still follow it). */
    private void waitForServerState(String id, String state) {
        // Matches the order and the state parameters of any recorded request, so a state counts
        // once it has been sent, whatever the server stored after it.
        waitFor(() -> server.received("set-tv-status").stream().anyMatch(r -> id.equals(r.param("order")) && state.equals(r.param("state"))));
    }

    @Test
    public void orderIsStartedFromVehicleAndTourAndNavigatedTo() throws Exception {
        // The tour row's text is built from the adapter's view, and "Tour " is stripped off so
        // that only the bare name is compared.
        openTourNord();
        assertEquals("Nord", ((android.widget.TextView) list().getAdapter().getView(0, null, list())
                .findViewById(R.id.omlvTextViewTourContent)).getText().toString().replace("Tour ", ""));
        start(0);
        assertEquals("Begonnen", text(om, R.id.selected_status_nogoogle));
        assertEquals("Bäckerei Lange", text(om, R.id.selected_customer_nogoogle));
        assertEquals("Navigation starten", text(om, R.id.omamButtonNextState));

        next();
        // Navigation is an ACTION_VIEW geo intent whose query starts with the order's coordinates
        // 53.5436,9.9696.
        Intent geo = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:0,0?q=53.5436,9.9696"));
        assertEquals("Navigation gestartet", text(om, R.id.selected_status_nogoogle));
        waitForServerState("1001", "206");

        // over the navigation app, the overlay button leads back to the order
        waitFor(() -> ReflectionHelpers.getField(overlay, "overlayButton") != null);
        ((View) ReflectionHelpers.getField(overlay, "overlayButton")).performClick();
        // The overlay's button is read from the service's private field and clicked; it must
        // restart the order management with from_overlay_button.
        Intent back = nextStarted(MainActivity.class);
        assertTrue(back.getBooleanExtra("from_overlay_button", false));
    }

    @Test
    public void finishedOrderLeadsToTheNextOrderOfTheTour() throws Exception {
        // Order 1001 runs 206, 202, 205 and 401 ("Erledigt"). One more press asks the server for
        // the next part with get-next-tv-part for 1001, and Möbel Krause's order shows with status
        // "Gelesen".
        openTourNord();
        start(0);
        next();
        waitForServerState("1001", "206");
        next();
        assertEquals("Ziel erreicht", text(om, R.id.selected_status_nogoogle));
        waitForServerState("1001", "202");
        next(); // the state list has no 203, 204 leads to 205
        waitForServerState("1001", "205");
        next();
        assertEquals("Erledigt", text(om, R.id.selected_status_nogoogle));
        waitForServerState("1001", "401");
        next(); // the next order comes from the server
        waitFor(() -> text(om, R.id.selected_customer_nogoogle).equals("Möbel Krause"));
        assertEquals("1001", server.received("get-next-tv-part").get(0).param("order"));
        assertEquals("Gelesen", text(om, R.id.selected_status_nogoogle));
    }

    @Test
    public void pausedAndCancelledOrdersReachTheServer() throws Exception {
        openTourNord();
        // Pausing 1002 sends 299. Starting the third order afterwards must leave 1002 at 299 on
        // the server, while 1003 is cancelled with 301 once the dialog is confirmed.
        start(1);
        om.findViewById(R.id.omamButtonPause).performClick();
        idle();
        waitForServerState("1002", "299");

        start(2); // the paused order stays paused, the third one starts
        assertEquals("Lieferauftrag gestartet", text(om, R.id.selected_status_nogoogle));
        om.findViewById(R.id.omamButtonCancel).performClick();
        idle();
        confirm();
        waitForServerState("1003", "301");
        assertEquals("299", serverState("1002"));
    }

    @Test
    public void orderDetailsOpenTheAttachmentInThePdfViewer() throws Exception {
        // as on a device: the public Documents folder lies in the external storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        openTourNord();
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageInfo).performClick();
        // More than three rows means the list now shows the order's details; the first of them is
        // the attachment.
        waitFor(() -> list().getAdapter().getCount() > 3);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            rows.append(((android.widget.TextView) row.findViewById(R.id.omlvodTextViewValue)).getText()).append('|');
        }
        assertTrue(rows.toString(), rows.toString().startsWith("Lieferschein A-1001.pdf|"));
        assertTrue(rows.toString(), rows.toString().contains("KST 44"));
        waitForServerState("1001", "102"); // read when opened

        // Clicking the attachment writes it under Documents/RALDAVIK/temp with its display name
        // and starts the PDF viewer with extras.
        list().performItemClick(null, 0, 0);
        Intent viewer = nextStarted(PDFViewerActivity.class);
        assertTrue(viewer.toString(), viewer.getExtras() != null);
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/temp/Lieferschein A-1001.pdf");
        assertTrue(temp.length() > 0);
    }

    @Test
    public void deliveryNoteLinkEndingInItsNumberShowsTheNumber() throws Exception {
        // The order's extradata url is made to end in its number 4711. The pipes around "4711" in
        // the check make it match only a row whose value is exactly the number.
        serverPart("1001").getJSONObject("extradata").put("url", "https://portal.example/deliverynotes?number=4711");
        openTourNord();
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageInfo).performClick();
        waitFor(() -> list().getAdapter().getCount() > 3);
        StringBuilder rows = new StringBuilder("|");
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            rows.append(((android.widget.TextView) row.findViewById(R.id.omlvodTextViewValue)).getText()).append('|');
        }
        assertTrue(rows.toString(), rows.toString().contains("|4711|"));
    }

    @Test
    public void vehicleIsPickedByQrCode() throws Exception {
        // With qr_code set, opening the tile asks a scanner app for a code; receiveResult hands
        // the scan result straight to the activity.
        accountConfig("qr_code", "1");
        serverPart("1001").put("state", "201"); // vehicle 7 is working on 1001
        installScanner();
        om = openTile("ordermanagement", MainActivity.class);
        Intent scan = scanRequest();
        shadowOf(om).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "WDB9634031L000108"));
        waitFor(() -> orders().getAdapter() != null && orders().getAdapter().getItemCount() == 1);
        // The scanned code selects vehicle 8, seen in the vehicle parameter of get-tv-tours, and
        // its single order is listed.
        assertEquals("8", server.received("get-tv-tours").get(0).param("vehicle"));
        waitFor(() -> !server.received("get-tv-part-by-order").isEmpty());
        // vehicle 8 has no current order: vehicle 7's order (the first of the full list) must not be asked for
        assertEquals("", server.received("get-tv-part-by-order").get(0).param("order"));
    }

    /**
     * The server's part record for an order id; tests put fields on it before the tile opens to
     * change an order's seed data.
     */
    private JSONObject serverPart(String id) throws Exception {
        return backend.OrderManagementOperations.part(server, id);
    }

    @Test
    public void noVehiclesShowsAMessage() throws Exception {
        // An empty vehicle list on the server must lead to the no_vehicles_found toast after the
        // get-tv-vehicle request.
        server.state.put("ordermanagement-vehicles", new org.json.JSONArray());
        om = openTile("ordermanagement", MainActivity.class);
        waitFor(() -> !server.received("get-tv-vehicle").isEmpty() && ShadowToast.getLatestToast() != null);
        assertEquals(om.getString(R.string.no_vehicles_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tourInfoCountsTheOrdersByType() throws Exception {
        openTours();
        // The info icon of the first tour row opens a dialog that counts the orders by type (one
        // each of service, pickup and delivery, three in all) and lists each order's note.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.omlvFrameLayoutImageInfo).performClick();
        idle();
        String info = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_message)).getText().toString();
        assertTrue(info, info.startsWith("Serviceaufträge: 1\nAbholaufträge: 1\nLieferaufträge: 1\nGesamt: 3"));
        assertTrue(info, info.contains("A-1001: Anlieferung über den Hof"));
    }

    @Test
    public void allOrderFilesArePreloaded() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        openTours();
        // The download icon, followed by confirm(), starts the preload of all order files.
        om.findViewById(R.id.omamDownloadImage).performClick();
        idle();
        confirm();
        // every order of both tours is asked for its files; the only file is written to the temp folder
        waitFor(() -> server.received("get-orderfiles-id").size() >= 4 && !server.received("get-orderfiles").isEmpty());
        // Only one file exists in the seed data, so a single written file in the temp folder is
        // expected.
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/temp/Lieferschein A-1001.pdf");
        waitFor(temp::exists);
        assertTrue(temp.length() > 0);
    }

    @Test
    public void secondAttachmentOpensWhileAllFilesArePreloaded() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // A copy of the first file record, with id 32 and a new description, gives A-1001 a second
        // attachment.
        server.list("ordermanagement-files").put(new JSONObject(server.list("ordermanagement-files").getJSONObject(0).toString())
                .put("id", 32).put("description", "Zollpapier A-1001"));
        openTourNord();
        om.findViewById(R.id.omamDownloadImage).performClick();
        idle();
        // the driver starts the preload and at once opens the details of the first order, with its two attachments
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        // Opens the details while the preload just started runs, so the two tasks overlap.
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageInfo).performClick();
        waitFor(() -> list().getAdapter().getCount() > 4);
        // the preload goes on over the orders of both tours
        waitFor(() -> server.received("get-orderfiles-id").stream().map(r -> r.param("ordernr")).collect(java.util.stream.Collectors.toSet())
                .containsAll(java.util.List.of("B-1101", "A-1003")));
        // The second detail row is the new attachment; it must open under its own name while the
        // preload is still running.
        list().performItemClick(null, 1, 1);
        assertEquals("Zollpapier A-1001.pdf", nextStarted(PDFViewerActivity.class).getStringExtra("NAME"));
    }

    @Test
    public void manualReloadShowsAnOrderAddedOnTheServer() throws Exception {
        openTourNord();
        // A copy of part 1003 with id 1004 and number A-1004 is added on the server only; the
        // reload icon must then bring the list to four rows.
        server.list("ordermanagement-parts").put(new JSONObject(serverPart("1003").toString()).put("id", "1004").put("number", "A-1004"));
        om.findViewById(R.id.omamActualizeImage).performClick();
        idle();
        waitFor(() -> orders().getAdapter().getItemCount() == 4);
    }

    @Test
    public void orderWithoutExtradataIsListed() throws Exception {
        // A part whose extradata is JSON null must still be listed; the wait in openTourNord for
        // three rows is the whole check.
        serverPart("1003").put("extradata", JSONObject.NULL);
        openTourNord();
    }

    /** The scan request the app last sent to the barcode scanner app. */
    private Intent scanRequest() {
        // A one-element array lets the lambda store what it finds. Each poll drains all intents
        // started for a result and keeps the last one with the SCAN action, so other starts in
        // between are skipped.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            while ((next = shadowOf(om).getNextStartedActivityForResult()) != null) {
                if ("com.google.zxing.client.android.SCAN".equals(next.intent.getAction())) started[0] = next.intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Builds a fresh row view from the adapter for the position, so no laid-out list is needed.
     */
    private View detailRow(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    @Test
    public void packagesAreScannedOrGivenAReason() throws Exception {
        // With scan_orders set, the details of order 1002 list its package barcodes first,
        // starting with 4001122.
        accountConfig("scan_orders", "1");
        installScanner();
        openTourNord();
        orders().getChildAt(1).findViewById(R.id.omamlvframeImageInfo).performClick();
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 2);
        assertEquals("4001122", ((android.widget.TextView) detailRow(0).findViewById(R.id.omlvodTextViewValue)).getText().toString());

        // Clicking a package row and confirming asks for a scan; returning that package's own
        // code, 4001122, gives the barcode_scan_finished toast.
        list().performItemClick(null, 0, 0);
        idle();
        confirm(); // scan
        shadowOf(om).receiveResult(scanRequest(), android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4001122"));
        idle();
        assertEquals(om.getString(R.string.barcode_scan_finished), ShadowToast.getTextOfLatestToast());

        // The second package, 4001123, gets a reason instead: typing "beschädigt" and pressing the
        // dialog's cancel button sends send-barcode-reason with part id, barcode and reason.
        list().performItemClick(null, 1, 1); // the second package is missing
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.material_dialog_text)).setText("beschädigt");
        dialog.findViewById(R.id.material_dialog_fl_cancel).performClick();
        waitFor(() -> !server.received("send-barcode-reason").isEmpty());
        StandInServer.Request sent = server.received("send-barcode-reason").get(0);
        assertEquals("1002", sent.param("part_id"));
        assertEquals("4001123", sent.param("barcode"));
        assertEquals("beschädigt", sent.param("reason"));
    }

    /** Header and value of every shown detail row. */
    private String shownRows() {
        // Joins "header: value|" for every row, so two snapshots can be compared as whole strings.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            rows.append(((android.widget.TextView) detailRow(i).findViewById(R.id.omlvodTextViewHeader)).getText()).append(": ")
                    .append(((android.widget.TextView) detailRow(i).findViewById(R.id.omlvodTextViewValue)).getText()).append('|');
        }
        return rows.toString();
    }

    @Test
    public void codeThatIsNoPackageOfTheArrivedOrderIsNotFound() throws Exception {
        accountConfig("scan_orders", "1");
        installScanner();
        openTourNord();
        start(1);
        next(); // navigation
        next(); // arrived at the pickup with its packages unscanned: the next state opens the details for scanning
        waitForServerState("1002", "222");
        next();
        // The press after arrival shows process_package in a NotificationActivity and opens the
        // package details; no row may read "null".
        assertEquals(om.getString(R.string.process_package), nextStarted(NotificationActivity.class).getStringExtra("message"));
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 2);
        String rows = shownRows();
        assertTrue(rows, rows.contains(": 4001122|") && !rows.contains("null"));

        list().performItemClick(null, 0, 0);
        idle();
        confirm(); // scan
        // 4009999 is no package of this order. The app reports package_not_found, and the rows
        // must stay exactly as before the scan.
        shadowOf(om).receiveResult(scanRequest(), android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4009999"));
        idle();
        assertEquals(om.getString(R.string.package_not_found), nextStarted(NotificationActivity.class).getStringExtra("message"));
        assertEquals(rows, shownRows());
    }

    @Test
    public void garminDeviceNavigatesWithTheFleetApi() throws Exception {
        // Sets the manufacturer and the fleet navigation permission, then registers the fleet
        // service in the package manager and gives it a binder, so the app can bind to it.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Garmin");
        shadowOf(app).grantPermissions("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER");
        bindRealService(raldavik.de.cotrislauncher.util.services.GPSServiceTTT.class); // the tracking a Garmin device uses
        // the fleet service of a Garmin device
        android.content.ComponentName fleet = new android.content.ComponentName("com.garmin.android.fleet", "com.garmin.android.fleet.NavigationService");
        Intent bind = new Intent("com.garmin.android.fleet.api.action.BIND_NAVIGATION_PROVIDER").setPackage("com.garmin.android.fleet");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(fleet);
        shadowOf(app.getPackageManager()).addIntentFilterForService(fleet, new android.content.IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, fleet, new android.os.Binder());
        openTourNord();
        start(0);
        next();
        waitForServerState("1001", "206");
        // The destination handed to the navigation provider is in semicircles and must equal
        // 53.5436 and 9.9696 converted with degreesToSemicircles.
        com.garmin.android.fleet.api.SemicirclePoint target = com.garmin.android.fleet.api.NavigationProvider.getInstance().getDestination();
        assertTrue(target != null);
        assertEquals(com.garmin.android.fleet.api.SemicirclePoint.degreesToSemicircles(53.5436), target.getLatitude());
        assertEquals(com.garmin.android.fleet.api.SemicirclePoint.degreesToSemicircles(9.9696), target.getLongitude());
    }

    /** The device's copy of an order, as the ProConnect stand-in holds it. */
    private OrderState deviceState(String number) {
        // Searches the order client's list by order number; returns null if the device holds no
        // such order.
        for (com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order o : new ProConnectSdk(app).getOrderClient().getOrderList()) {
            if (number.equals(o.number)) return o.orderState;
        }
        return null;
    }

    /** Waits until the app's ProConnect tasks (each on its own thread) have run. */
    private void deviceTasksDone() {
        // The wait ends once no live thread is named "ProConnectTask", so it depends on that
        // thread name.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ProConnectTask")));
    }

    @Test
    public void orderStatesAreMirroredToTheDevice() throws Exception {
        // Device mode is turned on and the device is given order A-1001 (id 55) in the RECEIVED
        // state before the tile opens, so the app's changes can be read back through deviceState.
        ProConnectSdk.setDeviceMode(app, true);
        bindRealService(raldavik.de.cotrislauncher.util.services.GPSServiceTTT.class); // the tracking a TomTom device uses
        com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order device =
                new com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order(com.obsatro.telematics.proconnectsdk.commons.Version.CURRENT);
        device.id = 55;
        device.number = "A-1001";
        device.orderState = new OrderState(TechnicalOrderState.RECEIVED, FunctionalOrderState.NONE);
        ProConnectSdk.putOrder(app, device);
        openTourNord();
        start(0);
        deviceTasksDone(); // the start sends "started" and "started work" at once, on parallel threads
        // Only a move away from RECEIVED is checked, because the two parallel tasks can finish in
        // either order.
        assertTrue(deviceState("A-1001").technicalOrderState != TechnicalOrderState.RECEIVED);
        next(); // navigation
        deviceTasksDone();
        assertEquals(FunctionalOrderState.STARTED, deviceState("A-1001").functionalOrderState);
        next();
        waitForServerState("1001", "202");
        deviceTasksDone();
        assertEquals(FunctionalOrderState.ARRIVED_AT_DESTINATION, deviceState("A-1001").functionalOrderState);
        om.findViewById(R.id.omamButtonPause).performClick();
        idle();
        deviceTasksDone();
        // Pausing shows on the device as the technical state SUSPENDED.
        assertEquals(TechnicalOrderState.SUSPENDED, deviceState("A-1001").technicalOrderState);

        // an order the device does not hold changes no order of the device
        start(2);
        // Order 1003 is not on the device, so cancelling it must leave A-1001 at SUSPENDED.
        om.findViewById(R.id.omamButtonCancel).performClick();
        idle();
        confirm();
        waitForServerState("1003", "301");
        deviceTasksDone();
        assertEquals(TechnicalOrderState.SUSPENDED, deviceState("A-1001").technicalOrderState);
    }

    @Test
    public void ordersAreReloadedEveryFifteenMinutes() throws Exception {
        openTourNord();
        server.list("ordermanagement-parts").put(new JSONObject(serverPart("1003").toString()).put("id", "1004").put("number", "A-1004"));
        // After 14 minutes of idle time the list still has three rows; one more minute passes the
        // 15-minute reload, which brings in the added A-1004.
        idleFor(14 * 60 * 1000);
        assertEquals(3, orders().getAdapter().getItemCount());
        idleFor(60 * 1000);
        waitFor(() -> orders().getAdapter().getItemCount() == 4);
    }

    @Test
    public void newToursAreNotified() throws Exception {
        // new_tours_notify is set and the notification service is bound before the tile opens, so
        // the service runs once a vehicle is picked.
        accountConfig("new_tours_notify", "1");
        NotificationService service = bindRealService(NotificationService.class);
        openTours();
        // the service asks for the picked vehicle's tours from ten minutes ago on: none is new yet
        waitFor(() -> !server.received("get-tv-tour-by-date").isEmpty());
        assertEquals("7", server.received("get-tv-tour-by-date").get(0).param("vehicle"));
        idle();
        assertEquals(om.getString(R.string.checking_new_tours), notificationText(service));

        // A new tour for vehicle 7 with a later date is added. Ten more minutes bring a second
        // get-tv-tour-by-date request, and the notification then reads one_tour_loadable.
        server.list("ordermanagement-tours").put(new JSONObject().put("id", 24).put("date", "2099-01-01T06:00:00Z")
                .put("name", "Tour Ost").put("duration", "3 h").put("vehicle_id", "7"));
        idleFor(10 * 60 * 1000);
        waitFor(() -> server.received("get-tv-tour-by-date").size() == 2);
        // the answer reaches the service after the request reached the backend
        waitFor(() -> om.getString(R.string.one_tour_loadable).equals(notificationText(service)));
    }

    private static String notificationText(android.app.Service service) {
        // Reads EXTRA_TEXT of the service's last foreground notification; it throws if the service
        // has shown none.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    /** Types a search text into the list's filter box and confirms it as the keyboard's Done key does. */
    private void search(String text) {
        // Sends IME_ACTION_DONE to the filter box, so the search applies without the lens button.
        type(om, R.id.omamFilterBox, text);
        ((android.widget.EditText) om.findViewById(R.id.omamFilterBox)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void searchPicksTheShownTourAndOrder() throws Exception {
        openTours();
        // In the tour list, "Süd" leaves one tour, and an empty search restores the list before
        // "Nord" is searched and picked. In the order list, "1003" leaves one row, and starting it
        // starts Autohaus Peters' delivery order.
        search("Süd");
        assertEquals(1, list().getAdapter().getCount());
        search("");
        search("Nord");
        list().performItemClick(null, 0, 0);
        waitFor(() -> orders().getAdapter() != null && orders().getAdapter().getItemCount() == 3);
        assertEquals("Tour Nord", text(om, R.id.omamTitleListDetails));
        search("1003");
        waitFor(() -> orders().getAdapter().getItemCount() == 1);
        start(0);
        assertEquals("Autohaus Peters", text(om, R.id.selected_customer_nogoogle));
        assertEquals("Lieferauftrag gestartet", text(om, R.id.selected_status_nogoogle));
    }

    @Test
    public void detailRowFoundBySearchIsTheOneOpened() throws Exception {
        openTourNord();
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageInfo).performClick();
        waitFor(() -> list().getAdapter().getCount() > 3);
        search("Link"); // the row after the attachment
        waitFor(() -> list().getAdapter().getCount() == 1);
        // Position 0 of the filtered list must open the link row of order 1001 as an ACTION_VIEW
        // intent, not the attachment that sits at position 0 of the unfiltered list.
        list().performItemClick(null, 0, 0);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://kunde.example/auftrag/1001", link.getDataString());
    }

    @Test
    public void layerVariantFindsOrdersByContactAndNavigatesOnStart() throws Exception {
        // Setting ordermanagement_plugin to layer changes search and start: the lowercase "lange"
        // finds 1001 through its contact, and starting it opens navigation with no further press.
        accountConfig("ordermanagement_plugin", "layer");
        openTourNord();
        search("lange"); // the Layer search also looks into the order's data (its contact)
        waitFor(() -> orders().getAdapter().getItemCount() == 1);
        start(0);
        // a started order moves on by itself: navigation starts without the next-state button
        Intent geo = shadowOf(app).getNextStartedActivity();
        assertTrue(String.valueOf(geo), geo != null && geo.getDataString().startsWith("geo:0,0?q=53.5436,9.9696"));
        assertEquals("Navigation gestartet", text(om, R.id.selected_status_nogoogle));
        waitForServerState("1001", "206");
    }

    @Test
    public void layerPluginOrderManagementHidesDoneOrdersAndMovesOnByItself() throws Exception {
        // The Layer plugin runs as its own activity. The tile opens it, and follow takes the
        // LayerOrderManagement it starts. om exists only after follow, so the steps of openTours
        // are repeated here by hand.
        accountConfig("load_plugin", "layer");
        accountConfig("skip_plugin_params", "true"); // keeps the home screen with its tiles
        // Part 1002 is set to 401 before loading, so two of the three orders are listed.
        backend.OrderManagementOperations.part(server, "1002").put("state", "401");
        openTile("ordermanagement", MainActivity.class);
        om = follow(raldavik.de.cotrislauncher.plugins.layer.LayerOrderManagement.class);
        waitFor(() -> title().equals("Fahrzeuge") && list().getAdapter().getCount() == 2);
        list().performItemClick(null, 0, 0);
        waitFor(() -> title().equals("Touren") && list().getAdapter().getCount() == 2);
        waitFor(() -> config().orderStorageAll.orderStorages.size() >= 2);
        waitFor(() -> !server.received("get-tv-part-by-order").isEmpty() && Configuration.getInstance().networkApi.operations.count() == 0);
        list().performItemClick(null, 0, 0);
        waitFor(() -> orders().getAdapter().getItemCount() == 2); // A-1002 is done (401)
        start(0);
        assertEquals("Navigation gestartet", text(om, R.id.selected_status_nogoogle));
        waitForServerState("1001", "206");
    }

    @Test
    public void refusedTourLoadSaysNoToursFound() throws Exception {
        om = openTile("ordermanagement", MainActivity.class);
        waitFor(() -> title().equals("Fahrzeuge") && list().getAdapter().getCount() == 2);
        // The account's password changes on the server after the vehicles are loaded, so the tour
        // request fails; the app shows no_tours_found and leaves the list empty.
        server.list("accounts").getJSONObject(0).put("password", "neu"); // changed on the server: requests are refused
        list().performItemClick(null, 0, 0);
        waitFor(() -> !server.received("get-tv-tours").isEmpty() && ShadowToast.getLatestToast() != null);
        assertEquals(om.getString(R.string.no_tours_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void failedStateSendKeepsTheStateForTheNextSend() throws Exception {
        openTourNord();
        start(0);
        Object parts = server.list("ordermanagement-parts");
        // The original parts list is kept in parts and put back before the second press.
        server.state.put("ordermanagement-parts", new JSONObject()); // broken data: the backend fails (500)
        next();
        waitFor(() -> !server.received("set-tv-status").isEmpty());
        assertEquals("Navigation gestartet", text(om, R.id.selected_status_nogoogle));
        // The first queued state still holds 206, while the screen already shows the navigation
        // status.
        assertEquals("206", config().orderStatesStorage.orderStates.get(0).state); // still queued
        server.state.put("ordermanagement-parts", parts);
        // This press sends again with the backend restored; a request carrying 202 shows the queue
        // went out.
        next();
        waitFor(() -> server.received("set-tv-status").stream().anyMatch(r -> "202".equals(r.param("state"))));
    }

    /**
     * Looks up the order management configuration on each call, so it reads whatever the app holds
     * at that moment.
     */
    private static OrderManagementConfiguration config() {
        return (OrderManagementConfiguration) Configuration.getInstance().getConfig("ordermanagement");
    }
}
