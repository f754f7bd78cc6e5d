/*
 * Robolectric tests for the plugin's login screen and its departure checklist. The first test logs
 * in the standard way and is handed to the plugin's login activity. It then opens the departure
 * tile and walks the send checks in order: a missing mandatory toggle, a missing signature, and an
 * escalation screen for a class-2 defect whose OK result lets the check be sent. The second test
 * turns the plugin on through a flag in shared preferences and checks that the plugin login hides
 * and pre-fills the account field. Both tests rely on the base class's server, account and
 * activity-following helpers.
 */
package raldavik.de.cotrislauncher.plugins.geiger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.DepartureTestBase;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.NotificationActivity;

/** The Geiger plugin: its login screen and its departure checklist with mandatory fields and escalation. */
public class GeigerPluginTest extends DepartureTestBase {

    @Test
    public void geigerChecklistChecksMandatoryEscalatesAndSends() throws Exception {
        // The account configuration names the plugin to load, which is why the standard login
        // hands over to the plugin login.
        accountConfig("load_plugin", "geiger");
        addAccount("geiger");
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, "spedition");
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim1");
        login.findViewById(R.id.loginStart).performClick();
        // The account is stored, so the Geiger login screen logs in with it at once.
        follow(GeigerLoginActivity.class);
        MainActivity main = followController(MainActivity.class).get();
        tile(main, "departure").container.performClick();
        GeigerDepartureControlActivity check = follow(GeigerDepartureControlActivity.class);

        List<DepartureMultiStateToggleButton> toggles = toggles(check.findViewById(R.id.departureMainScrollView));
        DepartureMultiStateToggleButton mandatory = toggles.get(0);
        while (!mandatory.mustFilled) mandatory = toggles.get(toggles.indexOf(mandatory) + 1);
        ViewGroup row = (ViewGroup) mandatory.getParent();
        // The label is the sibling view just before the toggle in its row, and the validation
        // toast names that label.
        String label = ((TextView) row.getChildAt(row.indexOfChild(mandatory) - 1)).getText().toString();
        check.findViewById(R.id.adcSendButton).performClick();
        // The expected toast is the template with %1 replaced by that label.
        assertEquals(app.getString(R.string.please_fill_field).replace("%1", label), ShadowToast.getTextOfLatestToast());

        // The fourteen check-all buttons are looked up by generated id names, adcCheckAll1Button
        // to adcCheckAll14Button, and fill the toggles in bulk.
        for (int i = 1; i <= 14; i++) {
            check.findViewById(check.getResources().getIdentifier("adcCheckAll" + i + "Button", "id", app.getPackageName())).performClick();
        }
        for (DepartureMultiStateToggleButton t : toggles) {
            // Only the first class-2 toggle is set to defect; the break keeps the defect count at
            // one.
            if (t.escalationClass == 2) {
                t.setValue(DepartureMultiStateToggleButton.VALUE_DEFECT);
                break;
            }
        }
        // The plate is typed with spaces and must arrive as S-GE-42, so the spaces are turned into
        // hyphens before sending.
        type(check, R.id.adcPlateTextEdit, "S GE 42");
        check.findViewById(R.id.adcSendButton).performClick();
        // With the toggles and the plate set, validation stops at the next missing field, the
        // signature.
        assertEquals(app.getString(R.string.please_fill_field).replace("%1", app.getString(R.string.signature_title)), ShadowToast.getTextOfLatestToast());

        sign(check);
        check.findViewById(R.id.adcSendButton).performClick();
        // With a defect present, sending starts the escalation activity for result instead of
        // sending; its intent is replayed in a freshly built activity.
        Intent escalationIntent = shadowOf(check).getNextStartedActivityForResult().intent;
        GeigerEscalationActivity escalation = org.robolectric.Robolectric.buildActivity(GeigerEscalationActivity.class, escalationIntent).setup().get();
        // a class-2 defect (lights, tyres) forbids the journey
        assertEquals("Fahrt nicht antreten!", text(escalation, R.id.aeEscalationTextView));
        assertEquals("Bitte melden Sie sich bei der Disposition.", text(escalation, R.id.aeEscalationExtraTextView));
        escalation.findViewById(R.id.aeReadButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(escalation).getResultCode());
        // The read button finishes with OK, and that result is handed back to the checklist by
        // hand, which lets the check go out.
        shadowOf(check).receiveResult(escalationIntent, Activity.RESULT_OK, null);

        started(NotificationActivity.class, MainActivity.class);
        // Sending is asynchronous, so the test polls until the server holds one check; its data
        // array has one entry per toggle.
        waitFor(() -> checks() == 1);
        JSONObject sent = server.list("departure-checks").getJSONObject(0);
        assertEquals("S-GE-42", sent.getString("plate"));
        assertEquals(toggles.size(), sent.getJSONArray("data").length());
    }

    @Test
    public void geigerDeviceShowsGeigerLoginAndChecklist() throws Exception {
        addAccount("geiger");
        // The enabled flag alone, with no load_plugin setting, sends startup straight to the
        // plugin login.
        app.getSharedPreferences("geiger", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        startApp();
        GeigerLoginActivity login = follow(GeigerLoginActivity.class);
        // The account field is hidden but already filled with the account, so only the user name
        // and password are typed.
        assertEquals(View.GONE, login.findViewById(R.id.loginAccount).getVisibility());
        assertEquals("geiger", text(login, R.id.loginAccount));
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim1");
        login.findViewById(R.id.loginStart).performClick();
        MainActivity main = followController(MainActivity.class).get();
        tile(main, "departure").container.performClick();
        follow(GeigerDepartureControlActivity.class);
    }
}
