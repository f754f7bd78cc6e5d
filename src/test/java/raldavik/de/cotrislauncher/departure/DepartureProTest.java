/*
 * Covers the pro departure forms, each test switching them on through the account setting
 * departure_pro. The tile opens a list of forms loaded from the backend. A chosen form first asks
 * for a plate, then draws its rating groups. openFirstForm and startForm are the shared path to a
 * drawn form, and the tests then send it, save and restore ratings per plate, clear them, or check
 * the refusals and the failed load.
 */
package raldavik.de.cotrislauncher.departure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;

/** The pro forms (appConfig departure_pro): form list from the backend, dynamic form, stored damages, defect detail. */
public class DepartureProTest extends DepartureTestBase {

    /** Opens the tile, waits for the forms from the backend and opens the first one. */
    private DepartureControlActivityDynamic openFirstForm() {
        // The list is expected to hold two forms from the backend, the first titled
        // "Abfahrtskontrolle LKW".
        SelectActivity select = openTile("departure", SelectActivity.class);
        LinearLayout forms = select.findViewById(R.id.masfEditorContainer);
        // Rows are added only after the backend answers, so the test waits for both.
        waitFor(() -> forms.getChildCount() == 2);
        assertEquals("Abfahrtskontrolle LKW", ((TextView) forms.getChildAt(0).findViewById(R.id.dpFormTitle)).getText().toString());
        forms.getChildAt(0).performClick();
        // A tap on a row starts the dynamic form, which follow returns as a running activity.
        return follow(DepartureControlActivityDynamic.class);
    }

    /** Types the plate, goes on to the form and waits until its groups are drawn. */
    private List<DepartureMultiStateToggleButton> startForm(DepartureControlActivityDynamic form, String plate) {
        type(form, R.id.adcLicensePlateTextEdit, plate);
        // The next step only moves on when a plate is typed, as nextIsRefusedWithoutPlate shows.
        form.findViewById(R.id.adcNextStep).performClick();
        LinearLayout groups = form.findViewById(R.id.adcMainContainer);
        // The groups are drawn after a delay, so the toggles are scanned until any appear and then
        // scanned once more for the result.
        waitFor(() -> !toggles(groups).isEmpty());
        return toggles(groups);
    }

    @Test
    public void proFormShowsStoredDamagesAndIsSent() throws Exception {
        accountConfig("departure_pro", "1");
        DepartureControlActivityDynamic form = openFirstForm();
        assertEquals("FAHRER", text(form, R.id.adcDriverNameTextEdit));
        // For plate "M AB 123" the app also opens the saved damages screen, taken up just below.
        List<DepartureMultiStateToggleButton> toggles = startForm(form, "M AB 123");

        // The single stored damage "Reifen" is listed here.
        SavedDamagesActivity damages = follow(SavedDamagesActivity.class);
        LinearLayout items = damages.findViewById(R.id.asdItems);
        assertEquals(1, items.getChildCount());
        assertEquals("Reifen", ((TextView) items.getChildAt(0).findViewById(R.id.vdNameView)).getText().toString());
        // the stored damage's element is not shown again: Beleuchtung, Bremsen, Ladungssicherung
        assertEquals(3, toggles.size());

        // A send with no ratings is refused, and the message names the unrated element
        // 'Beleuchtung'.
        form.findViewById(R.id.adcSendButton).performClick();
        assertTrue(shownMessage().contains("'Beleuchtung'"));

        // Child 0 of a toggle gives value 0, as the sent data shows. Child 1 of the second toggle
        // rates Bremsen as a defect and opens the defect detail screen.
        toggles.get(0).getChildAt(0).performClick();
        toggles.get(1).getChildAt(1).performClick();
        DetailActivity detail = follow(DetailActivity.class);
        type(detail, R.id.detailReasonTextEdit, "Bremsbelag verschlissen");
        // Saving closes the detail screen; the typed reason then becomes the note of the new
        // damage in the container.
        detail.findViewById(R.id.detailSaveButton).performClick();
        assertTrue(detail.isFinishing());
        sign(form);
        form.findViewById(R.id.adcSendButton).performClick();

        started(NotificationActivity.class, MainActivity.class);
        // The send makes two backend writes, the check and the damage container
        // ("save-container"), so the test waits for both.
        waitFor(() -> checks() == 1 && !server.received("save-container").isEmpty());
        JSONObject sent = server.list("departure-checks").getJSONObject(0);
        assertEquals("M-AB-123", sent.getString("plate"));
        // Here data is an object holding groups of elements, unlike the fixed checklist's flat
        // array.
        JSONArray elements = sent.getJSONObject("data").getJSONArray("groups").getJSONObject(0).getJSONArray("elements");
        assertEquals(0, elements.getJSONObject(0).getJSONObject("checkValue").getInt("value"));
        assertEquals(1, elements.getJSONObject(2).getJSONObject("checkValue").getInt("value"));
        JSONArray known = ((JSONObject) server.data("departure-container")).getJSONArray("damages");
        // The new damage is the second entry of the container's damage list, with the detail
        // reason as its note.
        assertEquals("Bremsen", known.getJSONObject(1).getString("damage"));
        assertEquals("Bremsbelag verschlissen", known.getJSONObject(1).getString("note"));
    }

    @Test
    public void ratingsAreSavedPerPlateAndRestored() throws Exception {
        accountConfig("departure_pro", "1");
        DepartureControlActivityDynamic form = openFirstForm();
        List<DepartureMultiStateToggleButton> toggles = startForm(form, "S XY 9");
        // Only the third toggle is rated, with value 0; the others stay untouched.
        toggles.get(2).getChildAt(0).performClick();
        form.findViewById(R.id.adcSaveButton).performClick();
        // Saving asks for confirmation first; accepting it shows the saved message.
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        assertEquals(app.getString(R.string.departure_control_saved), shownMessage());

        // Going back leads home, and the ratings are written with "save-container". That write is
        // awaited before the form is reopened.
        form.onBackPressed();
        MainActivity main = followController(MainActivity.class).get();
        waitFor(() -> !server.received("save-container").isEmpty());
        tile(main, "departure").container.performClick();
        SelectActivity select = follow(SelectActivity.class);
        ((LinearLayout) select.findViewById(R.id.masfEditorContainer)).getChildAt(0).performClick();
        DepartureControlActivityDynamic again = follow(DepartureControlActivityDynamic.class);
        List<DepartureMultiStateToggleButton> restored = toggles(again.findViewById(R.id.adcMainContainer));
        // The reopened form may already show the groups or may still ask for the plate, so the
        // plate is entered again only when no toggles are drawn.
        if (restored.isEmpty()) restored = startForm(again, "S XY 9");
        assertEquals(0, restored.get(2).getValue());
        // The untouched first toggle reads 2, the value a toggle has when it is not rated.
        assertEquals(2, restored.get(0).getValue());

        // Clear also asks for confirmation; afterwards the restored rating is back at 2.
        again.findViewById(R.id.adcClearButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        assertEquals(2, toggles(again.findViewById(R.id.adcMainContainer)).get(2).getValue());
    }

    @Test
    public void nextIsRefusedWithoutPlate() throws Exception {
        accountConfig("departure_pro", "1");
        DepartureControlActivityDynamic form = openFirstForm();
        form.findViewById(R.id.adcNextStep).performClick();
        assertEquals(app.getString(R.string.enter_license_plate), shownMessage());
        // Without a plate the screen stays on the vehicle step: the vehicle part is visible and
        // the group container is gone.
        assertEquals(View.VISIBLE, form.findViewById(R.id.adcVehicleContainer).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.adcMainContainer).getVisibility());
    }

    @Test
    public void adminIsSentHomeFromTheFormList() throws Exception {
        accountConfig("departure_pro", "1");
        // With departure_admin_username set to "fahrer", the form list shows a MaterialDialog and
        // the masfButton.
        accountConfig("departure_admin_username", "fahrer");
        SelectActivity select = openTile("departure", SelectActivity.class);
        Dialog dialog = null;
        // Other dialogs may be shown as well, so the last MaterialDialog among them is the one
        // checked.
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof MaterialDialog) dialog = shown;
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, select.findViewById(R.id.masfButton).getVisibility());
        // Accepting the dialog starts home and finishes the form list.
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        started(MainActivity.class);
        assertTrue(select.isFinishing());
    }

    @Test
    public void failedFormLoadHidesTheLoadingOverlayAndSaysSo() throws Exception {
        accountConfig("departure_pro", "1");
        // org.json refuses NaN, so the container cannot be written as JSON and the form request
        // fails.
        server.state.put("departure-container", Double.NaN); // broken data: the backend fails (500)
        SelectActivity select = openTile("departure", SelectActivity.class);
        assertEquals(app.getString(R.string.loading_data_failed), shownMessage());
        // Waiting shows that the loading dialog is closed after the failure, not left on screen.
        idleFor(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No form rows are drawn after the failure.
        assertEquals(0, ((LinearLayout) select.findViewById(R.id.masfEditorContainer)).getChildCount());
    }
}
