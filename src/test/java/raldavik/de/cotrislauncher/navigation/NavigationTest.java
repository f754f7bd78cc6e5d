/*
 * Robolectric tests drive the navigation screen that the launcher's "navigation" tile opens,
 * against the test base's fake server. Most tests open it, wait until the address list holds three
 * entries, select one by index and check what the chosen button starts or stores. The list, open
 * and search helpers share the nav field, so open (or openTile) must run before the others. The
 * last test makes the address load fail and expects an empty list with navigation still disabled.
 */
package raldavik.de.cotrislauncher.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obsatro.navapp.Routeable;
import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;

import org.junit.Test;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.util.Configuration;

public class NavigationTest extends LauncherTestBase {
    private MainActivity nav;

    private ListView list() {
        return nav.findViewById(R.id.namMainContainer);
    }

    private void open() {
        nav = openTile("navigation", MainActivity.class);
        // Waiting for exactly three entries ties these tests to the server's default addresses;
        // the item indices 0 to 2 used below assume that order.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
    }

    /** Types a search and confirms it with the keyboard's Done key. */
    private void search(String text) {
        EditText box = nav.findViewById(R.id.namFilterBox);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Queued work is run here so the filtered adapter is current before the caller asserts on
        // it.
        idle();
    }

    @Test
    public void searchedAddressIsOpenedInTheMapApp() {
        open();
        assertEquals("navigation_app", server.received("get-address").get(0).param("app_name"));
        // Nothing is selected yet, so navigating must not be possible.
        assertFalse(nav.findViewById(R.id.namNavigateButton).isEnabled());
        search("lüneburg");
        assertEquals(1, list().getAdapter().getCount());
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        nav.findViewById(R.id.namNavigateButton).performClick();
        Intent geo = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:0,0?q=53.2491,10.4110 (21335 Lüneburg, Am Sande 1, Stadtwerke)", geo.getData().toString());
        assertTrue(nav.isFinishing());
    }

    @Test
    public void onTheDeviceTheTripGoesToTheNavigationApp() {
        // In device mode the trip goes to the navigation app client, and the started activity is
        // the home screen rather than a geo view.
        ProConnectSdk.setDeviceMode(app, true);
        open();
        list().performItemClick(list().getAdapter().getView(2, null, list()), 2, 0);
        nav.findViewById(R.id.namNavigateButton).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        Routeable destination = Configuration.getInstance().sdkHelper.mNavappClient.getTripManager().getPlannedTrip().getDestination();
        // The 0.0001 tolerance allows for rounding of the coordinates in degrees.
        assertEquals(53.5430, destination.getLatitude(), 0.0001);
        assertEquals(10.0380, destination.getLongitude(), 0.0001);
    }

    @Test
    public void addressIsHandedToTheFormsApp() {
        open();
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 0);
        nav.findViewById(R.id.namMultiboxButton).performClick();
        Intent forms = nextStarted(SelectFormActivity.class);
        assertTrue(forms.getBooleanExtra("from_navigation", false));
        // "K-200" is the number of the address at index 1 in the default data.
        assertEquals("K-200", Configuration.getInstance().currentNavigationAddress.number);
    }

    @Test
    public void refusedAddressLoadLeavesTheListEmpty() {
        server.state.put("navigation-addresses", new org.json.JSONObject()); // broken data: the backend fails (500)
        nav = openTile("navigation", MainActivity.class);
        waitFor(() -> !server.received("get-address").isEmpty());
        // No list count can be waited for on failure, so a fixed second lets the failed response
        // be handled.
        idleFor(1000);
        assertTrue(list().getAdapter() == null || list().getAdapter().getCount() == 0);
        assertFalse(nav.findViewById(R.id.namNavigateButton).isEnabled());
    }
}
