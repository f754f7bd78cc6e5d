/*
 * Walks the damage report screen and its section sub-screens under Robolectric and checks the JSON
 * the app sends to the server's send-data-report endpoint. Each test assigns report, which open,
 * backFrom and send act on. open also records the sub-screen's intent in subIntent, which backFrom
 * needs to route the result, so the two are called in pairs. Signatures and drawings go through
 * signAndConfirm. The tutorial test inspects the overlay added last to the window's decor view.
 */
package raldavik.de.cotrislauncher.damage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.subitems.DamageAssuredActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageCheckListActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageDriverActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageInsurerActivity;
import raldavik.de.cotrislauncher.damage.subitems.DamageVehicleActivity;
import raldavik.de.cotrislauncher.damage.subitems.DraftActivity;
import raldavik.de.cotrislauncher.damage.subitems.PointOfImpactActivity;
import raldavik.de.cotrislauncher.damage.util.DamageReportConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

public class DamageReportTest extends LauncherTestBase {
    /**
     * Assigned at the start of each test from openTile; open, backFrom and send all act on it.
     */
    private DamageReportActivity report;
    /**
     * Overwritten by each open; backFrom hands it back as the request the result answers, so a
     * second open before backFrom would misroute the first result.
     */
    private Intent subIntent;

    /** Taps a section button of the report and returns the screen it opens. */
    private <T extends Activity> T open(int buttonId, Class<T> type) {
        report.findViewById(buttonId).performClick();
        // nextStarted asserts the report started this screen and returns its intent; the screen is
        // then built from that intent, because Robolectric doesn't launch started activities.
        subIntent = nextStarted(type);
        return Robolectric.buildActivity(type, subIntent).setup().get();
    }

    /** Hands the closed sub-screen's result back to the report, as Android does. */
    private void backFrom(Activity sub) {
        // The sub-screen must have finished itself, normally through its save button; its result
        // code and intent then reach the report's onActivityResult.
        assertTrue(sub.isFinishing());
        shadowOf(report).receiveResult(subIntent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        // Lets the report apply the result, such as recolouring the section button, before the
        // test checks it.
        idle();
    }

    private static boolean green(Activity activity, int id) {
        // A section counts as filled when its button background was created from the green pressed
        // drawable.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.departure_button_pressed_green;
    }

    /** Draws on the signature pad of the open dialog and confirms it. */
    private static void signAndConfirm() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pad is the first child of the dialog's custom frame; if that frame is not a
        // ViewGroup, nothing is drawn and only the confirm button is pressed.
        View pad = dialog.findViewById(R.id.custom) instanceof android.view.ViewGroup
                ? ((android.view.ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0) : null;
        if (pad != null) {
            // Down, move and up form one stroke from (5,5) to (40,30), so the saved signature is
            // expected to be non-empty.
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 40, 30, 0));
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 40, 30, 0));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private JSONObject send() throws Exception {
        report.findViewById(R.id.adrSendButton).performClick();
        // the report is a persistent call: it waits behind the app's other calls, and each call that fails (areas
        // without a stand-in yet) holds the queue 5 s
        for (int attempt = 0; server.received("send-data-report").isEmpty(); attempt++) {
            try {
                waitFor(() -> !server.received("send-data-report").isEmpty());
            } catch (AssertionError e) {
                if (attempt == 4) throw e;
            }
        }
        // Exactly one report is expected; its data is keyed by section, such as main, assuredA or
        // signA.
        assertEquals(1, server.received("send-data-report").size());
        return server.received("send-data-report").get(0).data();
    }

    @Test
    public void accidentReportIsSentWithPlaceOfPositionAndGoesHome() throws Exception {
        // With a position set before opening, the report looks up the place name, here expected as
        // München.
        positionAt(48.14, 11.58);
        report = openTile("damage", DamageReportActivity.class);
        waitFor(() -> text(report, R.id.adrPlaceOfAccidentEditText).equals("München"));
        // The time field is prefilled in HH:mm form.
        assertTrue(text(report, R.id.adrTimeOfAccidentEditText).matches("\\d\\d:\\d\\d"));
        type(report, R.id.adrWitnessesEditText, "Hans Zeuge");
        type(report, R.id.adrCommentAEditText, "Beim Rangieren touchiert");
        ((android.widget.RadioButton) report.findViewById(R.id.adrCasualtiesNoRadioButton)).setChecked(true);
        ((android.widget.RadioButton) report.findViewById(R.id.adrOtherDamagesYesRadioButton)).setChecked(true);
        // Only signature A is drawn, so signB must arrive as the empty string.
        report.findViewById(R.id.adrSignaturePreviewA).performClick();
        signAndConfirm();

        JSONObject data = send();
        JSONObject main = data.getJSONObject("main");
        assertEquals("München", main.getString("mainPlaceOfAccident"));
        assertEquals("Hans Zeuge", main.getString("mainWitnesses"));
        assertFalse(main.getBoolean("mainCasualties"));
        assertTrue(main.getBoolean("mainOtherDamages"));
        assertEquals("Beim Rangieren touchiert", data.getJSONObject("commentA").getString("mainComment"));
        assertFalse(data.getString("signA").isEmpty());
        assertEquals("", data.getString("signB"));
        // The report sends the latitude as a plain decimal string, 48.14, not as millionths of a
        // degree.
        assertEquals("48.14", server.received("send-data-report").get(0).param("latitude"));
        // server.list can throw a checked exception, which the waitFor lambda cannot, so it is
        // rethrown unchecked.
        waitFor(() -> {
            try {
                return server.list("damage-reports").length() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Time is advanced two seconds before the return to the main screen is expected.
        idleFor(2000);
        nextStarted(MainActivity.class);
    }

    @Test
    public void withoutPositionThePlaceStaysEmptyAndZeroIsSent() throws Exception {
        report = openTile("damage", DamageReportActivity.class);
        type(report, R.id.adrWitnessesEditText, "keine");
        JSONObject data = send();
        assertEquals("", data.getJSONObject("main").getString("mainPlaceOfAccident"));
        assertEquals("0", server.received("send-data-report").get(0).param("latitude"));
        // Without a position, no geocoding request reaches the server under either path.
        assertEquals(0, server.received("/maps/api/geocode/json").size() + server.received("json").size());
    }

    @Test
    public void partyScreensFillTheSectionsOfAAndB() throws Exception {
        report = openTile("damage", DamageReportActivity.class);
        // Each section button opens its own sub-screen for party A or B; only saved sections turn
        // green and carry data.
        DamageAssuredActivity assured = open(R.id.adrAssuredAButton, DamageAssuredActivity.class);
        type(assured, R.id.adaAsssuredNameEditText, "Spedition Muster");
        type(assured, R.id.adaAsssuredStreetEditText, "Hafenstr. 1");
        type(assured, R.id.adaAsssuredZipEditText, "20095");
        type(assured, R.id.adaAsssuredCityEditText, "Hamburg");
        type(assured, R.id.adaAsssuredTelEditText, "040 123");
        // Ticking the tax radio button is what makes assuredTax true in the sent data.
        assured.findViewById(R.id.adaTaxYesRadioButton).performClick();
        assured.findViewById(R.id.adaSaveAssuredButton).performClick();
        backFrom(assured);
        assertTrue(green(report, R.id.adrAssuredAButton));
        assertFalse(green(report, R.id.adrAssuredBButton));

        DamageVehicleActivity vehicle = open(R.id.adrVehicleBButton, DamageVehicleActivity.class);
        type(vehicle, R.id.advTruckBrandEditText, "VW");
        type(vehicle, R.id.advTruckTypEditText, "Golf");
        type(vehicle, R.id.advTruckCINEditText, "HH-AB 12");
        vehicle.findViewById(R.id.advTruckSaveButton).performClick();
        backFrom(vehicle);

        DamageInsurerActivity insurer = open(R.id.adrInsurerAButton, DamageInsurerActivity.class);
        type(insurer, R.id.adiInsurerNameEditText, "Allversicherung");
        type(insurer, R.id.adiInsurerVerNrEditText, "V-4711");
        insurer.findViewById(R.id.adiInsurerAddButton).performClick();
        backFrom(insurer);

        DamageDriverActivity driver = open(R.id.adrDriverBButton, DamageDriverActivity.class);
        type(driver, R.id.addDriverNameEditText, "Erika Gegner");
        type(driver, R.id.addDriverDLNrEditText, "B072RRE2I55");
        driver.findViewById(R.id.addDamageDriverAddButton).performClick();
        backFrom(driver);

        DamageCheckListActivity checks = open(R.id.adrCheckDriverAButton, DamageCheckListActivity.class);
        checks.findViewById(R.id.adcVehicle3CheckBox).performClick();
        checks.findViewById(R.id.adcCheckListAddButton).performClick();
        backFrom(checks);

        DraftActivity draft = open(R.id.adrDraftDriverBButton, DraftActivity.class);
        draft.findViewById(R.id.adSignaturePreview).performClick();
        signAndConfirm();
        draft.findViewById(R.id.adSaveButton).performClick();
        backFrom(draft);
        assertTrue(green(report, R.id.adrDraftDriverBButton));

        JSONObject data = send();
        assertEquals("Hamburg", data.getJSONObject("assuredA").getString("assuredCity"));
        assertTrue(data.getJSONObject("assuredA").getBoolean("assuredTax"));
        // Party B's assured screen was never opened, so its section is sent as an empty object.
        assertEquals(0, data.getJSONObject("assuredB").length());
        assertEquals("HH-AB 12", data.getJSONObject("vehicleB").getString("vehicleCIN"));
        assertEquals("V-4711", data.getJSONObject("insurerA").getString("insurerVerNr"));
        assertEquals("B072RRE2I55", data.getJSONObject("driverB").getString("driverDLNr"));
        assertTrue(data.getJSONObject("checkListA").getBoolean("vehicle3"));
        // Only the ticked check box is true; an unticked one is sent as false.
        assertFalse(data.getJSONObject("checkListA").getBoolean("vehicle4"));
        assertFalse(data.getString("draftB").isEmpty());
        assertEquals("", data.getString("draftA"));
    }

    @Test
    public void pointOfImpactStaysWhenTheScreenIsSavedAgainWithoutDrawing() throws Exception {
        report = openTile("damage", DamageReportActivity.class);
        PointOfImpactActivity poi = open(R.id.adrPointOfImpactDriverAButton, PointOfImpactActivity.class);
        poi.findViewById(R.id.poiPODPreview).performClick();
        signAndConfirm();
        poi.findViewById(R.id.poiSaveButton).performClick();
        backFrom(poi);
        assertTrue(green(report, R.id.adrPointOfImpactDriverAButton));

        // The screen is opened and saved a second time without drawing; podA must still hold the
        // first drawing.
        poi = open(R.id.adrPointOfImpactDriverAButton, PointOfImpactActivity.class);
        poi.findViewById(R.id.poiSaveButton).performClick();
        backFrom(poi);

        JSONObject data = send();
        assertFalse(data.getString("podA").isEmpty());
        assertEquals("", data.getString("podB"));
    }

    @Test
    public void visibleDamagesOfAWithPhotoStayWithA() throws Exception {
        report = openTile("damage", DamageReportActivity.class);
        DetailActivity detail = open(R.id.adrVisibleDamageAButton, DetailActivity.class);
        type(detail, R.id.detailReasonTextEdit, "Delle im Kotflügel");
        detail.onWindowFocusChanged(true);
        detail.findViewById(R.id.detailPhotoLinearLayout).performClick();
        Intent camera = nextStarted(PhotoActivity.class);
        // the photo screen hands its list back through Configuration (no camera under Robolectric)
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The bitmap is also written as a JPEG in the cache directory, and the VisualPhoto pairs
        // the two.
        File file = new File(app.getCacheDir(), "kotfluegel.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Configuration.getInstance().currentPhotoList.add(new VisualPhoto(photo, file));
        // RESULT_OK without an intent: the photo reaches the detail screen only through
        // currentPhotoList.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        detail.findViewById(R.id.daSaveButton).performClick();
        backFrom(detail);
        assertTrue(green(report, R.id.adrVisibleDamageAButton));
        assertFalse(green(report, R.id.adrVisibleDamageBButton));

        DamageAssuredActivity assured = open(R.id.adrAssuredBButton, DamageAssuredActivity.class);
        type(assured, R.id.adaAsssuredNameEditText, "Gegner GmbH");
        assured.findViewById(R.id.adaSaveAssuredButton).performClick();
        backFrom(assured);
        // Saving B's assured data leaves B's visible-damage button grey, since each section is
        // tracked on its own.
        assertFalse(green(report, R.id.adrVisibleDamageBButton));

        JSONObject data = send();
        JSONObject a = data.getJSONObject("visibleDamagesA");
        assertEquals("Delle im Kotflügel", a.getString("mainVisibleDamages"));
        assertFalse(a.getString("mainVisibleImages").isEmpty());
        // The photo and text went to A only, so B's visible damages are sent as an empty object.
        assertEquals(0, data.getJSONObject("visibleDamagesB").length());
    }

    @Test
    public void closingWithUnsentDataAsksAndThenDropsTheReport() throws Exception {
        report = openTile("damage", DamageReportActivity.class);
        DamageAssuredActivity assured = open(R.id.adrAssuredAButton, DamageAssuredActivity.class);
        type(assured, R.id.adaAsssuredNameEditText, "Spedition Muster");
        assured.findViewById(R.id.adaSaveAssuredButton).performClick();
        backFrom(assured);

        // Back with saved but unsent data opens a confirmation dialog instead of finishing.
        report.onBackPressed();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(report.isFinishing());
        // Accepting drops the report: the activity finishes, the main screen starts, the stored
        // assured A data becomes null and nothing is sent.
        ask.findViewById(R.id.material_dialog_fl_accept).performClick();
        idle();
        assertTrue(report.isFinishing());
        nextStarted(MainActivity.class);
        DamageReportConfiguration config = (DamageReportConfiguration) Configuration.getInstance().getConfig("damage");
        assertEquals(null, config.damageContainer.assuredAElement);
        assertEquals(0, server.received("send-data-report").size());
    }

    @Test
    public void tutorialTourWalksOverTheForm() {
        // The tutorial runs only when this preference is true.
        app.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putBoolean("tutorial_enabled", true).commit();
        report = openTile("damage", DamageReportActivity.class);
        idleFor(500);
        assertTrue(shown(report, report.getString(R.string.field_date_title)));
        // Six taps on the overlay take the tour past the date step; afterwards the report records
        // the tour as watched.
        for (int step = 0; step < 6; step++) {
            tourOverlay(report).performClick();
            idleFor(500);
        }
        assertFalse(shown(report, report.getString(R.string.field_date_title)));
        assertTrue(report.tutorialWatched());
    }

    private static View tourOverlay(Activity activity) {
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        // The tour overlay is taken to be the last child added to the decor view.
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private static boolean shown(Activity activity, String text) {
        View overlay = tourOverlay(activity);
        return overlay instanceof android.view.ViewGroup && contains((android.view.ViewGroup) overlay, text);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; nested groups
     * are searched recursively.
     */
    private static boolean contains(android.view.ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) return true;
            if (child instanceof android.view.ViewGroup && contains((android.view.ViewGroup) child, text)) return true;
        }
        return false;
    }
}
