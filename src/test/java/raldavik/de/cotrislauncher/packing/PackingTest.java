/*
 * Robolectric tests for the packing tile. Each test sets the account configuration, opens the
 * tile's MainActivity through the base-class helpers, and drives the branch and package list and
 * its dialogs. It then checks the requests the test server received or the flags on the list
 * items. The list tests all start from packagesOfFirstBranch, because positions 0 and 1 mean
 * packages only after the show-packages button has swapped the list content. The refresh test
 * reaches into the network API's timed operations instead and runs one by hand.
 */
package raldavik.de.cotrislauncher.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.packing.utils.Packages;
import raldavik.de.cotrislauncher.packing.utils.PackingConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import org.robolectric.util.ReflectionHelpers;

public class PackingTest extends LauncherTestBase {

    /** Opens the packing tile (shown with medipolis_app), ticks the first branch and shows its packages. */
    private MainActivity packagesOfFirstBranch() throws Exception {
        accountConfig("medipolis_app", "1");
        MainActivity packing = openTile("packing", MainActivity.class);
        ListView list = packing.findViewById(R.id.pamBranchAndPackagesListView);
        // The list fills asynchronously, so the click waits until the adapter exists and holds two
        // branch rows; clicking earlier would find a null adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        packing.findViewById(R.id.pamShowPackagesButton).performClick();
        // After the show-packages button, the same list view shows the branch's packages, again
        // two rows, so later positions address packages, not branches.
        assertEquals(2, list.getAdapter().getCount());
        return packing;
    }

    /**
     * Casts a row to Packages; this holds only after packagesOfFirstBranch, since before that the
     * adapter holds branch rows.
     */
    private static Packages item(MainActivity packing, int position) {
        return (Packages) ((ListView) packing.findViewById(R.id.pamBranchAndPackagesListView)).getAdapter().getItem(position);
    }

    @Test
    public void missingPackageSendsTheChosenReason() throws Exception {
        MainActivity packing = packagesOfFirstBranch();
        ((ListView) packing.findViewById(R.id.pamBranchAndPackagesListView)).performItemClick(null, 0, 0);
        // Tapping package 0 opens its dialog asynchronously, so the test waits until the dialog is
        // showing before it clicks a button in it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // a delivery package (order type 3) offers the delivery reasons; "cancel package" sends the first
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_cancel).performClick();
        // The missing-barcode report goes out in the background, so the test polls the server's
        // received requests until one arrives.
        waitFor(() -> !server.received("send-missing-barcodes").isEmpty());
        StandInServer.Request sent = server.received("send-missing-barcodes").get(0);
        assertEquals("4006381333931", sent.param("barcode"));
        assertEquals("Empfänger nicht angetroffen", sent.param("reason"));
        // Besides the request, the adapter item itself is flagged as cancelled.
        assertTrue(item(packing, 0).cancelled);
    }

    @Test
    public void scannedBarcodeMarksOnlyItsPackage() throws Exception {
        MainActivity packing = packagesOfFirstBranch();
        // The scanner is installed before the dialog, so accepting it starts a scan activity for
        // result that the next lines capture.
        installScanner();

        ((ListView) packing.findViewById(R.id.pamBranchAndPackagesListView)).performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        Intent request = shadowOf(packing).getNextStartedActivityForResult().intent;

        // The same request intent is answered twice. Package 0's barcode, scanned while package 1
        // is selected, marks neither package; package 1's own barcode then marks only package 1.
        shadowOf(packing).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertTrue("a foreign barcode marks nothing", !item(packing, 1).scanned && !item(packing, 0).scanned);
        shadowOf(packing).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333948"));
        assertTrue(item(packing, 1).scanned);
        assertTrue(!item(packing, 0).scanned);
    }

    @Test
    public void reasonsAreRefreshedHourly() throws Exception {
        accountConfig("medipolis_app", "1");
        home();
        // home() runs first so that the configuration holds the packing config and its timed
        // operations.
        PackingConfiguration config = (PackingConfiguration) Configuration.getInstance().getConfig("packing");
        List<TimedNetworkOperation> timed = Configuration.getInstance().networkApi.timedOperations;
        TimedNetworkOperation refresh = null;
        // The last operation with this alias wins; if none matches, refresh stays null and the
        // next line throws.
        for (TimedNetworkOperation t : timed) if (t.alias.equals("GetBarcodeReasonsPacking")) refresh = t;
        assertEquals(3600L, refresh.timeBetweenExecutions);
        // Instead of waiting an hour, the test reads the wrapped operation from the private field
        // and executes it directly.
        Configuration.getInstance().networkApi.execute((NetworkOperation) ReflectionHelpers.getField(refresh, "operation"));
        // reasonsPickup stays null until the response is parsed, so the wait ends once the refresh
        // has filled it.
        waitFor(() -> config.reasonsPickup != null);
        assertEquals("Ware nicht bereitgestellt", config.reasonsPickup[0]);
    }

    @Test
    public void failedLoadShowsTheFailure() throws Exception {
        accountConfig("medipolis_app", "1");
        // An empty branch array makes loading fail, and the tile then starts the notification
        // activity with the loading-failed message.
        server.state.put("packing-branches", new org.json.JSONArray());
        MainActivity packing = openTile("packing", MainActivity.class);
        Intent message = nextStarted(raldavik.de.cotrislauncher.util.NotificationActivity.class);
        assertEquals(packing.getString(R.string.loading_data_failed), message.getStringExtra("message"));
    }
}
