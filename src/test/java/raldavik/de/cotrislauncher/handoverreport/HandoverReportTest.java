package raldavik.de.cotrislauncher.handoverreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverPhotoActivity;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportConfiguration;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverContainer;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverResult;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

public class HandoverReportTest extends LauncherTestBase {
    /**
     * Intent of the activity the latest follow call opened; each call replaces it.
     */
    private Intent started;

    /** How many entries the server keeps in a state list (a request is recorded before it is answered). */
    private int stored(String name) {
        // Wraps the checked exception of server.list, so callers such as waitFor conditions need
        // no throws clause.
        try {
            return server.list(name).length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private HandoverReportConfiguration config() {
        return (HandoverReportConfiguration) Configuration.getInstance().getConfig("handover_report");
    }

    /**
     * Clicks the view, lets the looper run, and requires that the next started intent targets the
     * given type. It then builds that activity with the very same intent through its full setup
     * lifecycle, so the new screen sees the extras the click put in.
     */
    private <T extends Activity> T follow(View from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        idle();
        started = nextStarted(type);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Starts the search from the decor view, so the id is looked up across the activity's whole
     * window.
     */
    private <T extends Activity> T follow(Activity from, int id, Class<T> type) {
        return follow(from.getWindow().getDecorView(), id, type);
    }

    /** Opens the tile and types the plate's three parts. */
    private MainActivity plate(String first, String second, String third) {
        MainActivity main = openTile("handover_report", MainActivity.class);
        // the start screen fetches the dummy form first (the same check list storage the vehicle fills)
        waitFor(() -> config().handoverSavesStorage.results.stream().anyMatch(r -> r.cin.equals(HandoverReportConfiguration.dummyCin)));
        type(main, R.id.hramTextViewPlate1, first);
        type(main, R.id.hramTextViewPlate2, second);
        type(main, R.id.hramTextViewPlate3, third);
        return main;
    }

    /** Opens the tile, types the plate B-AB 123 and starts a report of the button's type. */
    private VehicleAcitivity startReport(int typeButton) {
        MainActivity main = plate("B", "AB", "123");
        VehicleAcitivity vehicle = follow(main, typeButton, VehicleAcitivity.class);
        // Vehicle data arrives asynchronously; callers read the rows right after this returns, for
        // example the count of 4 and the plate in row 0.
        waitFor(() -> ((ListView) vehicle.findViewById(R.id.hravListViewInfo)).getCount() > 0);
        return vehicle;
    }

    private File jpeg(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x30 bitmap written as a real JPEG at quality 90, so code that decodes the
            // file gets a valid image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Takes a photo for the left or right image (the camera's file is handed back through Configuration). */
    private void takePhoto(InfoActivity info, int imageId) throws Exception {
        info.findViewById(imageId).performClick();
        Intent camera = nextStarted(PhotoActivity.class);
        // The file is set after the camera intent is captured but before the result arrives,
        // because the result handler takes it from Configuration.
        Configuration.getInstance().currentPhotoFile = jpeg("side" + imageId + ".jpg");
        // The result is delivered for the captured intent itself, so it matches the request that
        // the click made.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private String lastMessage() {
        // Messages appear as a started NotificationActivity, not as toasts, so this consumes that
        // intent and fails if another activity was started next.
        return nextStarted(NotificationActivity.class).getStringExtra("message");
    }

    /** From the start screen through vehicle data and the info block to the check list. */
    private CheckListActivity checkList(int typeButton) throws Exception {
        // Fills the four portrait tread depth fields and both side photos, which are the fields
        // the info block demands before it lets the check list open.
        InfoActivity info = follow(startReport(typeButton), R.id.hravButtonNext, InfoActivity.class);
        type(info, R.id.hraiTextViewTreadDepthVLPort, "5");
        type(info, R.id.hraiTextViewTreadDepthVRPort, "5");
        type(info, R.id.hraiTextViewTreadDepthHLPort, "4");
        type(info, R.id.hraiTextViewTreadDepthHRPort, "4");
        takePhoto(info, R.id.hraiImageViewLeft);
        takePhoto(info, R.id.hraiImageViewRight);
        return follow(info, R.id.hraiButtonNext, CheckListActivity.class);
    }

    private static void sign(Activity activity, int previewId) {
        activity.findViewById(previewId).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Matches on each group's title text and fails the test when no group has that name.
     */
    private static View group(CheckListActivity list, String name) {
        ViewGroup groups = list.findViewById(R.id.hracLayoutMainList);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View g = groups.getChildAt(i);
            if (name.equals(((TextView) g.findViewById(R.id.hglTitle)).getText().toString())) return g;
        }
        throw new AssertionError("no group " + name);
    }

    @Test
    public void plateOpensVehicleDataAndInfoBlockChecksItsFields() throws Exception {
        // A handover report, which the next asserts show as handover_type "handover" with four
        // vehicle rows, the first holding the plate parts joined as B-AB 123.
        VehicleAcitivity vehicle = startReport(R.id.hramButtonHO);
        assertEquals("handover", config().handover_type);
        ListView rows = vehicle.findViewById(R.id.hravListViewInfo);
        assertEquals(4, rows.getCount());
        assertEquals("B-AB 123", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.hrledTextViewValue)).getText().toString());

        InfoActivity info = follow(vehicle, R.id.hravButtonNext, InfoActivity.class);
        // The mileage is prefilled from the backend (120500), while the tread depth fields start
        // empty, so Next is refused with fill_fields.
        assertEquals("120500", text(info, R.id.hraiTextViewMileagePort));
        assertEquals("", text(info, R.id.hraiTextViewTreadDepthVLPort));
        info.findViewById(R.id.hraiButtonNext).performClick();
        assertEquals(info.getString(R.string.fill_fields), lastMessage());

        // the mileage may not go down
        View mileage = info.findViewById(R.id.hraiTextViewMileagePort);
        mileage.requestFocus();
        // Typing 1000, below the stored 120500, is only checked once focus leaves the field; the
        // check posts mileage_info and puts the old value back.
        type(info, R.id.hraiTextViewMileagePort, "1000");
        info.findViewById(R.id.hraiTextViewTankLevelPort).requestFocus();
        assertEquals(info.getString(R.string.mileage_info), lastMessage());
        assertEquals("120500", text(info, R.id.hraiTextViewMileagePort));

        for (int id : new int[]{R.id.hraiTextViewTreadDepthVLPort, R.id.hraiTextViewTreadDepthVRPort,
                R.id.hraiTextViewTreadDepthHLPort, R.id.hraiTextViewTreadDepthHRPort}) {
            type(info, id, "5");
        }
        // With every field filled but no side photos, Next names the missing images instead.
        info.findViewById(R.id.hraiButtonNext).performClick();
        assertEquals(info.getString(R.string.images_left_right), lastMessage());
        takePhoto(info, R.id.hraiImageViewLeft);
        takePhoto(info, R.id.hraiImageViewRight);
        CheckListActivity list = follow(info, R.id.hraiButtonNext, CheckListActivity.class);
        // A handover check list has 8 groups.
        assertEquals(8, ((ViewGroup) list.findViewById(R.id.hracLayoutMainList)).getChildCount());
        // The right side image is stored in the background under the plate and report type, so the
        // test waits for it.
        waitFor(() -> !config().getImage("image_right", "B-AB 123", "handover").isEmpty());
    }

    @Test
    public void infoBlockStartedInLandscapeShowsAndTakesTheLandscapeFields() throws Exception {
        // The qualifier is set before any activity is built, so the info block inflates in
        // landscape, where its field ids carry no Port suffix.
        RuntimeEnvironment.setQualifiers("+land");
        // the dummy form carries no tyre data, so both tyre spinners start at "no choice"
        MainActivity main = plate("OL", "D", "6");
        main.findViewById(R.id.hramButtonLoadDummy).performClick();
        idle();
        // The load dummy button shows a dialog whose handover button starts the info block, so
        // follow searches the dialog's window instead of the activity.
        InfoActivity info = follow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.adhButtonHandover, InfoActivity.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.hraiLayoutLandscape).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.hraiLayoutPort).getVisibility());
        for (int id : new int[]{R.id.hraiTextViewTreadDepthVL, R.id.hraiTextViewTreadDepthVR,
                R.id.hraiTextViewTreadDepthHL, R.id.hraiTextViewTreadDepthHR}) {
            type(info, id, "4");
        }
        type(info, R.id.hraiTextViewMileage, "1200");
        type(info, R.id.hraiTextViewTankLevel, "55");
        takePhoto(info, R.id.hraiImageViewLeft);
        takePhoto(info, R.id.hraiImageViewRight);
        ((Spinner) info.findViewById(R.id.hraiSpinnerTireSet)).setSelection(1);
        info.findViewById(R.id.hraiButtonNext).performClick();
        assertEquals(info.getString(R.string.fill_fields), lastMessage());
        ((Spinner) info.findViewById(R.id.hraiSpinnerTireCondition)).setSelection(1);
        follow(info, R.id.hraiButtonNext, CheckListActivity.class);
        // The stored tyre set is the text of array item 1, not its index.
        assertEquals(info.getResources().getStringArray(R.array.handover_tires_set)[1], config().infoData.tire_set);
    }

    @Test
    public void handoverIsSentWithDocumentPhotoSidesAndSignatures() throws Exception {
        // The position set here comes back as the result's latitude 52.52.
        positionAt(52.52, 13.40);
        CheckListActivity list = checkList(R.id.hramButtonHO);
        list.findViewById(R.id.hracButtonSend).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The first send is refused with a message naming the first group still lacking a choice,
        // "Fahrtenbuch"; the message activity starts asynchronously, hence the wait.
        assertEquals(list.getString(R.string.please_set_available).replace("%1", "Fahrtenbuch"), lastMessage());

        // Every document group gets one of its buttons clicked before the send is retried.
        group(list, "Fahrtenbuch").findViewById(R.id.hglShowDamages).performClick();
        group(list, "Fahrzeugschein").findViewById(R.id.hglAddDamage).performClick();
        for (String document : new String[]{"Personalausweis", "Vollmacht", "Leihvertrag"}) {
            group(list, document).findViewById(R.id.hglShowDamages).performClick();
        }
        // the freight paper is photographed on the detail screen
        group(list, "Frachtbrief").findViewById(R.id.hglAddDamage).performClick();
        Intent detailIntent = nextStarted(HandoverDetailActivity.class);
        HandoverDetailActivity detail = Robolectric.buildActivity(HandoverDetailActivity.class, detailIntent).setup().get();
        idle();
        // onClick is called directly to start the photo capture, which launches
        // HandoverPhotoActivity.
        detail.onClick();
        Intent camera = nextStarted(HandoverPhotoActivity.class);
        List<VisualPhoto> photos = new ArrayList<>();
        photos.add(new VisualPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), jpeg("fracht.jpg")));
        // Several photos are handed back as a list through Configuration, as the side images hand
        // back a single file.
        Configuration.getInstance().currentPhotoList = photos;
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        detail.findViewById(R.id.hadDetailSaveButton).performClick();
        waitFor(detail::isFinishing);
        // The list does not receive the detail screen's result by itself here, so the test
        // delivers RESULT_OK for the same intent once the detail has finished.
        shadowOf(list).receiveResult(detailIntent, Activity.RESULT_OK, null);

        sign(list, R.id.hracSignaturePreview);
        sign(list, R.id.hracSignaturePreview2);
        type(list, R.id.hracTextViewNote, "Schlüssel übergeben");
        list.findViewById(R.id.hracButtonSend).performClick();
        // The result is recorded after the images have been uploaded, so waiting for one result
        // means all images are already listed.
        waitFor(() -> stored("handover-results") == 1);

        JSONArray images = server.list("handover-images");
        // Three uploads in order: the freight paper photo as index 1, then the left and right side
        // images.
        assertEquals(3, images.length());
        assertEquals("Frachtbrief", images.getJSONObject(0).getString("element_name"));
        assertEquals(1, images.getJSONObject(0).getInt("index"));
        assertEquals("left", images.getJSONObject(1).getString("element_name"));
        assertEquals("right", images.getJSONObject(2).getString("element_name"));
        JSONObject result = server.list("handover-results").getJSONObject(0);
        assertEquals("B-AB 123", result.getString("cin"));
        assertEquals("handover", result.getString("handover_type"));
        assertEquals("Schlüssel übergeben", result.getString("note"));
        assertEquals(52.52, result.getDouble("latitude"), 0.001);
        assertFalse(result.getString("sign2").isEmpty());
        // The result refers to the uploads by the same name as the first image.
        assertEquals(images.getJSONObject(0).getString("name"), result.getString("name"));
    }

    @Test
    public void quickCheckNeedsEveryElementRatedAndIsSavedToTheList() throws Exception {
        CheckListActivity list = checkList(R.id.hramButtonQC);
        // A quick check list has only 2 groups.
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.hracLayoutMainList)).getChildCount());
        sign(list, R.id.hracSignaturePreview);
        // The category is set directly on the info data; the send is still refused because element
        // "Tür links" is unrated, and nothing reaches send-data.
        config().infoData.category = "Sauber";
        list.findViewById(R.id.hracButtonSend).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(list.getString(R.string.please_fill_field).replace("%1", "Tür links"), lastMessage());
        assertTrue(server.received("send-data").isEmpty());

        list.findViewById(R.id.hracButtonSave).performClick();
        // Saving returns to the start screen only after a delay, so the test idles 1000 ms before
        // taking the started intent.
        idleFor(1000);
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        ListView saves = main.findViewById(R.id.hramListViewSaves);
        waitFor(() -> saves.getCount() == 1);
        HandoverResult saved = (HandoverResult) saves.getAdapter().getItem(0);
        assertEquals("B-AB 123", saved.cin);
        assertEquals("quickcheck", saved.handover_type);
        // The save is listed but marked invalid because not every element was rated.
        assertFalse(saved.valid);
    }

    /** A save on the device: one group with one element rated defect and its photos, the two side images. */
    private HandoverResult save(String cin, String type, boolean valid, int photos) throws Exception {
        // One group "Außen" with one element "Spiegel" rated by checkValue index 0, value 1.
        HandoverContainer container = (HandoverContainer) HandoverContainer.load("{\"groups\":[{\"index\":1,\"name\":\"Außen\","
                + "\"elements\":[{\"name\":\"Spiegel\",\"checkValue\":{\"index\":0,\"value\":1}}]}]}", HandoverContainer.class);
        String sign = PhotoHelper.bitmapToBase64(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        HandoverResult result = new HandoverResult(container, cin, sign, "", "1000", "50", "5", "5", "5", "5", "Gut", type,
                "", false, "Sommerreifen", "Gut", "", 0, 0, "", sign);
        result.valid = valid;
        // Photo keys are cin + type + element + group + counter, e.g. "M-XY
        // 42returnSpiegelAußen0"; the side images use cin + type + image_left or image_right.
        for (int i = 0; i < photos; i++) config().saveImagesCurrentValue(cin + type + "SpiegelAußen" + i, sign, false);
        config().saveImagesCurrentValue(cin + type + "image_left", sign, false);
        config().saveImagesCurrentValue(cin + type + "image_right", sign, false);
        return result;
    }

    /** Puts the given saves on the device and opens the tile's start screen with them listed. */
    private MainActivity saves(raldavik.de.cotrislauncher.MainActivity home, HandoverResult... results) {
        // The saves are added and persisted before the tile opens, so the start screen reads them
        // on load; the wait ends once the list shows one row per save.
        for (HandoverResult result : results) config().handoverSavesStorage.results.add(result);
        config().saveHandoverSavesStorage();
        tile(home, "handover_report").container.performClick();
        MainActivity main = follow(MainActivity.class);
        ListView saves = main.findViewById(R.id.hramListViewSaves);
        waitFor(() -> saves.getCount() == results.length);
        return main;
    }

    @Test
    public void sendFromTheListSkipsUncheckedSavesAndSendsEveryPhoto() throws Exception {
        raldavik.de.cotrislauncher.MainActivity home = home().get();
        // One invalid quick check and two valid saves with 2 and 1 element photos.
        MainActivity main = saves(home, save("M-XY 42", "quickcheck", false, 0), save("B-AB 123", "handover", true, 2),
                save("M-XY 42", "return", true, 1));
        ListView saves = main.findViewById(R.id.hramListViewSaves);

        // an invalid quick check cannot be marked for sending
        saves.getAdapter().getView(0, null, saves).findViewById(R.id.hlsImageCheck).performClick();
        assertEquals(main.getString(R.string.quick_check_invalid), ShadowToast.getTextOfLatestToast());

        // The two valid saves are sent without clicking their check marks, in list order:
        // handover, then return.
        main.findViewById(R.id.hramButtonSend).performClick();
        waitFor(() -> stored("handover-results") == 2);
        JSONArray results = server.list("handover-results");
        assertEquals("handover", results.getJSONObject(0).getString("handover_type"));
        assertEquals("return", results.getJSONObject(1).getString("handover_type"));
        int elementImages = 0;
        JSONArray images = server.list("handover-images");
        for (int i = 0; i < images.length(); i++) {
            if (images.getJSONObject(i).getString("element_name").equals("Spiegel")) elementImages++;
        }
        // 2 + 1 element photos give 3 "Spiegel" uploads; afterwards only the unsent invalid save
        // stays listed.
        assertEquals(3, elementImages);
        waitFor(() -> saves.getCount() == 1);
    }

    @Test
    public void refusedPhotoUploadEndsTheSendWithAMessageAndTheSaveCanBeSentAgain() throws Exception {
        raldavik.de.cotrislauncher.MainActivity home = home().get();
        MainActivity main = saves(home, save("B-AB 123", "handover", true, 2));
        // the password was changed on the server: the first of the two photos is refused
        server.list("accounts").getJSONObject(0).put("password", "neu");
        // The first photo upload fails, which ends the whole send with data_not_send and removes
        // the overlay.
        main.findViewById(R.id.hramButtonSend).performClick();
        waitLong(() -> main.getString(R.string.data_not_send).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(overlayShowing());

        // With the account's password restored, the same save is sent on the next attempt.
        server.list("accounts").getJSONObject(0).put("password", "geheim1");
        main.findViewById(R.id.hramButtonSend).performClick();
        waitLong(() -> stored("handover-results") == 1);
    }

    @Test
    public void refusedSideImageUploadEndsTheSendWithAMessage() throws Exception {
        raldavik.de.cotrislauncher.MainActivity home = home().get();
        MainActivity main = saves(home, save("B-AB 123", "handover", true, 0));
        // without element photos the left side image goes first, and the server refuses it
        server.list("accounts").getJSONObject(0).put("password", "neu");
        main.findViewById(R.id.hramButtonSend).performClick();
        waitLong(() -> main.getString(R.string.data_not_send).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(overlayShowing());
        // No result is recorded when a side image fails, as the side images go up before the
        // result.
        assertEquals(0, stored("handover-results"));
    }

    /** An unfinished handover save whose identity card and freight paper are photographed or not (no authority needed). */
    private HandoverResult documents(String cin, boolean identity, boolean freight) throws Exception {
        // Built through save with valid false and no element photos, then given a container of
        // three document groups with no elements.
        HandoverResult result = save(cin, "handover", false, 0);
        result.container = (HandoverContainer) HandoverContainer.load("{\"groups\":["
                + "{\"index\":1,\"name\":\"Personalausweis\",\"hasImages\":" + identity + ",\"elements\":[]},"
                + "{\"index\":2,\"name\":\"Frachtbrief\",\"hasImages\":" + freight + ",\"elements\":[]},"
                + "{\"index\":3,\"name\":\"Vollmacht\",\"notNeeded\":true,\"elements\":[]}]}", HandoverContainer.class);
        return result;
    }

    /** The document type the latest dialog asks for, or null when no such dialog is the latest. */
    private static String documentAsked() {
        // The title view exists only in the document dialog, so another latest dialog yields null.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.ahcTextViewTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void sendAsksForEveryDocumentThatACheckedSaveLacks() throws Exception {
        raldavik.de.cotrislauncher.MainActivity home = home().get();
        MainActivity main = saves(home, documents("B-AB 123", true, false), documents("M-XY 42", false, true));
        ListView saves = main.findViewById(R.id.hramListViewSaves);
        // Both saves are checked by clicking their rows' check marks before sending.
        for (int i = 0; i < 2; i++) {
            saves.getAdapter().getView(i, null, saves).findViewById(R.id.hlsImageCheck).performClick();
        }
        main.findViewById(R.id.hramButtonSend).performClick();
        idle();
        // One dialog per missing document, identity card first; "not needed" on each lets both
        // results go out.
        assertEquals(main.getString(R.string.identity), documentAsked());
        ShadowDialog.getLatestDialog().findViewById(R.id.ahcButtonNotNeeded).performClick();
        idle();
        // the first save still lacks its freight paper
        assertEquals(main.getString(R.string.freight), documentAsked());
        ShadowDialog.getLatestDialog().findViewById(R.id.ahcButtonNotNeeded).performClick();
        waitLong(() -> stored("handover-results") == 2);
    }

    @Test
    public void groupDamagesOpenReadOnly() throws Exception {
        CheckListActivity list = checkList(R.id.hramButtonRT);
        // In a return report the outside group offers its damages, while the interior group's
        // button is invisible.
        View outside = group(list, "Außen");
        assertEquals(View.VISIBLE, outside.findViewById(R.id.hglShowDamages).getVisibility());
        assertEquals(View.INVISIBLE, group(list, "Innenraum").findViewById(R.id.hglShowDamages).getVisibility());
        HandoverDamageList damages = follow(outside, R.id.hglShowDamages, HandoverDamageList.class);
        ListView rows = damages.findViewById(R.id.hvdListViewDamage);
        // The backend's single damage for the vehicle loads asynchronously.
        waitFor(() -> rows.getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = nextStarted(HandoverDetailActivity.class);
        // Opened from the damage list, the detail screen is marked "damage" and shows the reason
        // read-only with a close button.
        assertEquals("damage", intent.getStringExtra("from"));
        HandoverDetailActivity detail = Robolectric.buildActivity(HandoverDetailActivity.class, intent).setup().get();
        assertEquals("Kratzer an der Fahrertür", text(detail, R.id.hadDetailReasonTextEdit));
        assertFalse(detail.findViewById(R.id.hadDetailReasonTextEdit).isEnabled());
        assertEquals(detail.getString(R.string.close), text(detail, R.id.hadDetailSaveButton));
    }

    @Test
    public void unknownPlateAndRefusedLoadKeepTheReportFromStarting() throws Exception {
        MainActivity main = openTile("handover_report", MainActivity.class);
        type(main, R.id.hramTextViewPlate1, "X");
        type(main, R.id.hramTextViewPlate2, "YZ");
        type(main, R.id.hramTextViewPlate3, "9");
        // Plate X-YZ 9 has no vehicle data, so the vehicle screen shows the no-data dialog; its OK
        // button starts the start screen again.
        VehicleAcitivity vehicle = follow(main, R.id.hramButtonQC, VehicleAcitivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.adoButtonOk) != null);
        assertEquals(vehicle.getString(R.string.no_data_for_vehicle_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.adoTextViewTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.adoButtonOk).performClick();
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();

        // the password was changed on the server: the check list is refused
        server.list("accounts").getJSONObject(0).put("password", "neu");
        type(main, R.id.hramTextViewPlate1, "B");
        type(main, R.id.hramTextViewPlate2, "AB");
        type(main, R.id.hramTextViewPlate3, "123");
        VehicleAcitivity refused = follow(main, R.id.hramButtonHO, VehicleAcitivity.class);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(refused.getString(R.string.loading_data_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.findViewById(R.id.hravButtonNext).isEnabled());
    }
}
