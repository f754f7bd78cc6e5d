/*
 * Drives the fixed departure checklist from the home tile. A complete check is sent, the app moves
 * to its message screen and home, and the check reaches the backend. A send without a plate or a
 * signature is refused with a message, and nothing is sent.
 */
package raldavik.de.cotrislauncher.departure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.NotificationActivity;

/** The fixed departure checklist (tile "departure" without departure_pro). */
public class DepartureControlTest extends DepartureTestBase {

    @Test
    public void checklistIsSentAndLeadsHome() throws Exception {
        DepartureControlActivity check = openTile("departure", DepartureControlActivity.class);
        // The driver name field already holds the driver name before anything is typed.
        assertEquals("FAHRER", text(check, R.id.adcDriverNameTextEdit));
        // Check-all sets the toggles it covers to value 0; entries 0 to 6 of the sent data show
        // this.
        check.findViewById(R.id.adcCheckAll1Button).performClick();
        // Index 7 is the eighth toggle; the defect set here is sent as value 1.
        check.toggleButtons.get(7).setValue(DepartureMultiStateToggleButton.VALUE_DEFECT);
        // Typed with spaces, the plate reaches the backend as "M-AB-123", so the spaces are sent
        // as hyphens.
        type(check, R.id.adcLicensePlateTextEdit, "M AB 123");
        type(check, R.id.adcNoteEditText, "Spiegel lose");
        sign(check);
        check.findViewById(R.id.adcSendButton).performClick();

        // The message screen and home are started in either order; only the message screen's text
        // is checked.
        String shown = message(started(NotificationActivity.class, MainActivity.class).get(NotificationActivity.class));
        assertEquals(app.getString(R.string.data_saved_departure), shown);
        assertTrue(check.isFinishing());
        // The activity is finishing before the backend has the check, so the upload finishes later
        // and must be awaited.
        waitFor(() -> checks() == 1);
        JSONObject sent = server.list("departure-checks").getJSONObject(0);
        assertEquals("M-AB-123", sent.getString("plate"));
        assertEquals("Spiegel lose", sent.getString("note"));
        JSONArray data = sent.getJSONArray("data");
        assertEquals(67, data.length());
        for (int i = 0; i < 7; i++) assertEquals(0, data.getJSONObject(i).getInt("value"));
        assertEquals(1, data.getJSONObject(7).getInt("value"));
        // Entry 8 keeps 2, so the check-all button did not reach it.
        assertEquals(2, data.getJSONObject(8).getInt("value"));
    }

    @Test
    public void sendIsRefusedWithoutPlateOrSignature() {
        DepartureControlActivity check = openTile("departure", DepartureControlActivity.class);
        // With nothing entered, the plate is checked before the signature, so its message comes
        // first.
        check.findViewById(R.id.adcSendButton).performClick();
        assertEquals(app.getString(R.string.enter_license_plate), shownMessage());
        type(check, R.id.adcLicensePlateTextEdit, "M AB 123");
        check.findViewById(R.id.adcSendButton).performClick();
        assertEquals(app.getString(R.string.sign_form), shownMessage());
        // Neither refused send reached "send-data", and the button stays enabled for another try.
        assertTrue(server.received("send-data").isEmpty());
        assertTrue(check.findViewById(R.id.adcSendButton).isEnabled());
    }
}
