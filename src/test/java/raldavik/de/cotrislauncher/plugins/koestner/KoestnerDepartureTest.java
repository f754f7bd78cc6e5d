package raldavik.de.cotrislauncher.plugins.koestner;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.DepartureTestBase;
import raldavik.de.cotrislauncher.util.NotificationActivity;

/** The Koestner checklist, which the departure tile opens for the Koestner accounts the code lists. */
public class KoestnerDepartureTest extends DepartureTestBase {

    @Test
    public void koestnerAccountGetsItsChecklistAndSends() throws Exception {
        KoestnerDepartureControlActivity check = openChecklist();

        check.findViewById(R.id.adcCheckAll1Button).performClick();
        type(check, R.id.adcLicensePlateTextEdit, "HO KÖ 7");
        sign(check);
        check.findViewById(R.id.adcSendButton).performClick();

        // The saved message arrives through the NotificationActivity start, looked up among the
        // activities started alongside MainActivity.
        assertEquals(app.getString(R.string.data_saved),
                message(started(NotificationActivity.class, MainActivity.class).get(NotificationActivity.class)));
        // The send runs in the background, so the test waits until the server holds exactly one
        // check before reading it.
        waitFor(() -> checks() == 1);
        JSONObject sent = server.list("departure-checks").getJSONObject(0);
        // The typed "HO KÖ 7" arrives as "HO-KÖ-7": spaces become hyphens on the way to the
        // server.
        assertEquals("HO-KÖ-7", sent.getString("plate"));
        assertEquals(64, sent.getJSONArray("data").length());
        assertEquals(0, sent.getJSONArray("data").getJSONObject(6).getInt("value"));
        assertEquals(2, sent.getJSONArray("data").getJSONObject(7).getInt("value"));
    }

    @Test
    public void koestnerChecklistWithoutPlateIsNotSent() throws Exception {
        KoestnerDepartureControlActivity check = openChecklist();

        check.findViewById(R.id.adcCheckAll1Button).performClick();
        sign(check);
        check.findViewById(R.id.adcSendButton).performClick();

        assertEquals(app.getString(R.string.enter_license_plate), shownMessage());
        assertEquals(0, checks());
    }

    /** A Koestner account logs in and opens the departure tile. */
    private KoestnerDepartureControlActivity openChecklist() throws Exception {
        addAccount("koestner");
        // The account at index 3 of the server's list gets load_plugin set to koestner before
        // login, so the departure tile opens the Koestner checklist.
        server.list("accounts").getJSONObject(3).getJSONObject("config").put("load_plugin", "koestner");
        MainActivity main = loginOn(startApp(), "koestner");
        tile(main, "departure").container.performClick();
        return follow(KoestnerDepartureControlActivity.class);
    }
}
