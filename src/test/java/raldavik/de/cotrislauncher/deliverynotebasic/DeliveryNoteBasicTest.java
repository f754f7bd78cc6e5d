/*
 * Tests the basic delivery notes, which are notes made of page images, under Robolectric: listing,
 * searching and sending notes, and creating empty notes. It also covers placing signatures and
 * text on a page, feedback photos, and the background sync. Each test opens the list from its
 * tile, where the server holds two notes, EX-601 (id 601) and EX-602 (id 602), and reads the sent
 * payloads from server.state. tapPage turns image pixels into touch coordinates using the page's
 * current pan and zoom, so a placement lands on a known spot in the sent image. takePhoto writes a
 * small JPEG and answers the pending PhotoActivity request directly, without building that
 * activity.
 */
package raldavik.de.cotrislauncher.deliverynotebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static raldavik.de.cotrislauncher.digitaldocument.Screens.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.PhotoView;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.Signature;
import raldavik.de.cotrislauncher.digitaldocument.utils.DrawElement;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.DrawActivity;

/**
 * The config() helper casts the shared Configuration entry for "deliverynotebasic", so tests read
 * the same storage and selection objects that the screens use.
 */
public class DeliveryNoteBasicTest extends LauncherTestBase {

    /**
     * The key is absent before the first send, so this returns an empty array instead of null.
     */
    JSONArray sent() {
        Object sent = server.state.get("deliverynotebasic-sent");
        return sent == null ? new JSONArray() : (JSONArray) sent;
    }

    /** From the tile: the list of notes, then the note with the given extern number. */
    MainActivity openNote(String number) {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        // Waiting for both rows ensures the list has loaded before the row is looked up.
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, number, R.id.bdnlviLayoutMain);
        MainActivity note = follow(MainActivity.class);
        // Gives the opened note 600 ms of idle time before tests use its pages and menu.
        idleFor(600);
        return note;
    }

    static DeliveryNoteBasicConfiguration config() {
        return (DeliveryNoteBasicConfiguration) Configuration.getInstance().getConfig("deliverynotebasic");
    }

    /** Opens the note's floating menu and taps one of its buttons. */
    static void menu(MainActivity note, int button) {
        // The note's buttons sit behind the menu button, so every button tap goes through the menu
        // first.
        note.findViewById(R.id.bdnamButtonMenu).performClick();
        note.findViewById(button).performClick();
    }

    /** Taps the shown page at the given pixel of its image (mapped through the page's current pan and zoom). */
    static void tapPage(MainActivity note, int x, int y) {
        // The view position is the pan plus the image pixel times the zoom. For example, with zoom
        // 2 and pan (5,0), image pixel (10,80) lands at (25,160).
        GestureImageView page = note.findViewById(R.id.bdnsvImageViewMain);
        State state = page.getController().getState();
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. The tests rely on that single event to pick the placement
        // spot.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                state.getX() + x * state.getZoom(), state.getY() + y * state.getZoom(), 0));
    }

    static void stroke(View view, float x0, float y0, float x1, float y1) {
        // One stroke from (x0,y0) to (x1,y1): three events 10 ms apart that share a single
        // downTime.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Dark pixels (ink) in the rectangle [x0,x1) x [y0,y1) of a page image. */
    static int ink(Bitmap page, int x0, int y0, int x1, int y1) {
        // A pixel counts as ink when its red channel is below 128. Bounds are half-open, so
        // ink(page,0,0,60,18) covers x 0..59 and y 0..17.
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) if (Color.red(page.getPixel(x, y)) < 128) n++;
        }
        return n;
    }

    /** Hands a camera picture to the activity that started PhotoActivity (the camera leaves it in a file). */
    void takePhoto(Activity activity) throws Exception {
        Intent camera = nextStarted(PhotoActivity.class);
        // The file name includes the uptime, so each call gets its own file unless two calls fall
        // in the same millisecond.
        File file = new File(app.getCacheDir(), "photo" + SystemClock.uptimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo file is set before the result is delivered, so the activity finds the picture
        // when RESULT_OK arrives.
        Configuration.getInstance().currentPhotoFile = file;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void noteFromListShowsItsPagesAndIsSent() throws Exception {
        MainActivity note = openNote("EX-601");
        ViewPager2 pages = note.findViewById(R.id.bdnamViewPager2Container);
        // EX-601 has two pages, and the sent pages count matches that.
        assertEquals(2, pages.getAdapter().getItemCount());
        note.findViewById(R.id.bdnamButtonMenu).performClick();
        note.findViewById(R.id.bdnamButtonSend).performClick();
        waitLong(() -> sent().length() == 1);
        JSONObject sent = sent().getJSONObject(0);
        assertEquals(601, sent.getInt("id"));
        assertEquals(2, sent.getInt("pages"));
        // The order name travels with the note as order_name.
        assertEquals("B-2001", sent.getString("order_name"));
        assertTrue(note.isFinishing());
    }

    @Test
    public void searchKeepsTheMatchingNotesAndATapOpensTheShownOne() {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        type(list, R.id.ldalEditTextSearch, "BAUMARKT"); // number, pdf name, customer or order, in any case
        list.findViewById(R.id.ldalImageSearchLense).performClick();
        // The filter is applied within the click itself, so no waiting is needed before counting
        // rows.
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).contains("EX-602"));
        // Clearing the field brings both rows back without pressing the search button.
        type(list, R.id.ldalEditTextSearch, "");
        assertEquals(2, rows(list).size());
        // The PDF file name is searched as well, and it finds EX-602 alone.
        type(list, R.id.ldalEditTextSearch, "lieferschein_602");
        list.findViewById(R.id.ldalImageSearchLense).performClick();
        assertEquals(1, rows(list).size());
        clickRow(list, "EX-602", R.id.bdnlviLayoutMain); // first row of the filtered list, second of the full one
        follow(MainActivity.class);
        // The selected note is 602, which shows the tap was resolved against the filtered list
        // rather than the full one.
        assertEquals(602, config().selectedDeliveryNoteBasic.id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureAndTextArePutWhereTappedAndSentWithThePages() throws Exception {
        MainActivity note = openNote("EX-601");
        menu(note, R.id.bdnamButtonSign);
        // Chooses the signature's place at image pixel (10,80) before the pad opens.
        tapPage(note, 10, 80);
        Intent pad = shadowOf(note).getNextStartedActivityForResult().intent;
        Signature signature = Robolectric.buildActivity(Signature.class, pad).setup().get();
        View drawing = signature.findViewById(R.id.dnasViewSignature);
        // The stroke runs from 30 pixels above the pad's bottom edge down to 2 pixels above it,
        // near the left side.
        int height = drawing.getHeight();
        stroke(drawing, 2, height - 30, 50, height - 2);
        signature.findViewById(R.id.dnasLayoutAccept).performClick();
        shadowOf(note).receiveResult(pad, shadowOf(signature).getResultCode(), null);
        // Text mode: the tap at (5,40) sets the baseline, and Save places the typed text there.
        menu(note, R.id.bdnamButtonText);
        tapPage(note, 5, 40);
        type(note, R.id.bdnsvEditTextInput, "OK");
        note.findViewById(R.id.bdnsvLayoutSave).performClick();
        menu(note, R.id.bdnamButtonSend);
        waitLong(() -> sent().length() == 1);
        JSONArray images = sent().getJSONObject(0).getJSONArray("images");
        byte[] jpeg = Base64.decode(images.getString(0), Base64.DEFAULT);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The first sent page image is 60 pixels wide, the same space that tapPage's pixel
        // coordinates use.
        assertEquals(60, page.getWidth());
        assertTrue(ink(page, 12, 50, 60, 79) > 20); // the stroke near the pad's lower-left corner, placed from the tap
        assertTrue(ink(page, 5, 22, 40, 41) > 20);  // "OK" on the baseline through the tap
        // No ink in the top 18 rows or the four leftmost columns, so nothing landed away from the
        // two taps.
        assertEquals(0, ink(page, 0, 0, 60, 18));
        assertEquals(0, ink(page, 0, 0, 4, 84));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void turningTheSignaturePadKeepsItsStroke() {
        MainActivity note = openNote("EX-601");
        menu(note, R.id.bdnamButtonSign);
        tapPage(note, 10, 80);
        Intent pad = shadowOf(note).getNextStartedActivityForResult().intent;
        ActivityController<Signature> controller = Robolectric.buildActivity(Signature.class, pad).setup();
        Signature signature = controller.get();
        stroke(signature.findViewById(R.id.dnasViewSignature), 10, 10, 60, 40);
        // Landscape orientation with width and height dp swapped simulates turning the device.
        android.content.res.Configuration turned = new android.content.res.Configuration(signature.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = signature.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = signature.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // The same instance after the change shows the pad handled the configuration change itself
        // instead of being recreated.
        assertSame(signature, controller.get());
        DrawActivity drawing = signature.findViewById(R.id.dnasViewSignature);
        Bitmap strokes = drawing.getBitmap(signature, true);
        // Compared with an empty bitmap of the same size, any difference means the stroke drawn
        // before the turn survived.
        assertFalse(strokes.sameAs(Bitmap.createBitmap(strokes.getWidth(), strokes.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void feedbackPhotosAreAskedForBeforeSendingShownFullSizeAndDeletable() throws Exception {
        MainActivity note = openNote("EX-602");
        // Sending EX-602 first asks for feedback photos instead of sending straight away.
        menu(note, R.id.bdnamButtonSend);
        idleFor(2000);
        assertEquals(View.VISIBLE, note.findViewById(R.id.bdnamLayoutPhoto).getVisibility());
        assertTrue(texts(note.findViewById(R.id.bdnamLayoutPhotoBox)).contains(note.getString(R.string.take_picture)));
        // At this point no send request has been made.
        assertEquals(0, server.received("send-delivery-notes-basic").size());
        LinearLayout photos = note.findViewById(R.id.ddeLayoutRectPhotos);
        for (int i = 0; i < 2; i++) {
            note.findViewById(R.id.ddeButtonRectPhoto).performClick();
            takePhoto(note);
        }
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(0).performClick();
        Intent open = shadowOf(note).getNextStartedActivityForResult().intent;
        PhotoView full = Robolectric.buildActivity(PhotoView.class, open).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) full.findViewById(R.id.ddpfsViewPhoto)).getDrawable()).getBitmap();
        // The viewer shows the very Bitmap instance stored in the first photo slot, not a copy.
        assertSame(config().gridViewObjectRectPhotos.get(0).photoObject.photo, shown);
        full.findViewById(R.id.ddpfsLayoutDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        assertTrue(full.isFinishing());
        // The delete result from the viewer removes the thumbnail from the note.
        shadowOf(note).receiveResult(open, shadowOf(full).getResultCode(), null);
        assertEquals(1, photos.getChildCount());
        // The photo panel has its own send button, and only one photo is left to send.
        note.findViewById(R.id.bdnamLayoutPhotoButtonSend).performClick();
        waitLong(() -> sent().length() == 1);
        assertEquals(602, sent().getJSONObject(0).getInt("id"));
        assertEquals(1, sent().getJSONObject(0).getJSONArray("photos").length());
        DeliveryNoteBasicListActivity list = follow(DeliveryNoteBasicListActivity.class);
        // After the send the list reopens with only EX-601, so the sent note is gone from the
        // list.
        waitFor(() -> rows(list).size() == 1);
        clickRow(list, "EX-601", R.id.bdnlviLayoutMain);
        menu(follow(MainActivity.class), R.id.bdnamButtonSend);
        waitLong(() -> sent().length() == 2);
        assertEquals(0, sent().getJSONObject(1).getJSONArray("photos").length()); // the photos went with their note only
    }

    @Test
    public void strokeDrawnOnAFeedbackPhotoRenewsItsThumbnailAndIsSent() throws Exception {
        // The draft button in the photo viewer only appears with this account setting.
        accountConfig("digital_document_draft_button", "true");
        MainActivity note = openNote("EX-602");
        menu(note, R.id.bdnamButtonSend);
        idleFor(2000);
        note.findViewById(R.id.ddeButtonRectPhoto).performClick();
        takePhoto(note);
        LinearLayout photos = note.findViewById(R.id.ddeLayoutRectPhotos);
        // Keeps the old thumbnail to check it is replaced once the drawing is done.
        Bitmap before = config().gridViewObjectRectPhotos.get(0).photoObject.thumbnail;
        photos.getChildAt(0).performClick();
        Intent open = shadowOf(note).getNextStartedActivityForResult().intent;
        PhotoView full = Robolectric.buildActivity(PhotoView.class, open).setup().get();
        // The draft button starts the DrawElement pad for a result from the viewer, not from the
        // note.
        full.findViewById(R.id.ddpfsDraftButton).performClick();
        Intent padIntent = shadowOf(full).getNextStartedActivityForResult().intent;
        DrawElement pad = Robolectric.buildActivity(DrawElement.class, padIntent).setup().get();
        stroke(pad.findViewById(R.id.ddsViewDraw), 10, 10, 60, 40);
        pad.findViewById(R.id.ddsLayoutAccept).performClick();
        // Results travel back one hop at a time: from the pad to the viewer, then from the viewer
        // to the note.
        shadowOf(full).receiveResult(padIntent, shadowOf(pad).getResultCode(), null);
        shadowOf(note).receiveResult(open, shadowOf(full).getResultCode(), null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) photos.getChildAt(0)).getDrawable()).getBitmap();
        assertFalse(shown == before); // the thumbnail was rebuilt from the drawn photo
        note.findViewById(R.id.bdnamLayoutPhotoButtonSend).performClick();
        waitLong(() -> sent().length() == 1);
        byte[] jpeg = Base64.decode(sent().getJSONObject(0).getJSONArray("photos").getJSONObject(0).getString("photo"), Base64.DEFAULT);
        // The sent photo is as wide as the draw view rather than the 40-pixel original, so the
        // drawn version is the one that was sent.
        assertEquals(pad.findViewById(R.id.ddsViewDraw).getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    /** Puts a scanner app on the device and hands it the code to read when the form asks for a scan. */
    void scan(Activity form, int button, String code) {
        installScanner();
        form.findViewById(button).performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // The form asks through the scan intent action, and the answer carries the code in the
        // SCAN_RESULT extra.
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void emptyNoteFormWithScannedNumbersOpensTheNoteForItsFirstPhotoAndSendsIt() throws Exception {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        list.findViewById(R.id.ldalButtonEmptyDeliveryNote).performClick();
        follow(MainActivity.class);
        // Opening an empty note first shows a dialog, and accepting it leads to the creation form.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        CreateEmptyDeliveryNoteActivity form = follow(CreateEmptyDeliveryNoteActivity.class);
        scan(form, R.id.bdnefLayoutButtonScan, "EX-900");
        scan(form, R.id.bdnefLayoutButtonOrderScan, "B-2900");
        // The two scans fill the number field and the order field.
        assertEquals("EX-900|B-2900", text(form, R.id.bdnefEditTextNumber) + "|" + text(form, R.id.bdnefEditTextOrder));
        type(form, R.id.bdnefEditTextCustomer, "Hofladen Süd");
        type(form, R.id.bdnefEditTextMail, "laden@example.org");
        form.findViewById(R.id.bdnefLayoutButtonSave).performClick();
        // Saving finishes the form and opens the note, which then waits for its first photo.
        assertTrue(form.isFinishing());
        MainActivity note = follow(MainActivity.class);
        takePhoto(note);
        ViewPager2 pages = note.findViewById(R.id.bdnamViewPager2Container);
        // The single photo becomes the note's only page.
        assertEquals(1, pages.getAdapter().getItemCount());
        menu(note, R.id.bdnamButtonSend);
        waitLong(() -> sent().length() == 1);
        JSONObject sent = sent().getJSONObject(0);
        // An empty note is sent with id 0, together with the typed order, customer and mail.
        assertEquals(0, sent.getInt("id"));
        assertEquals(1, sent.getInt("pages"));
        assertEquals("B-2900|Hofladen Süd|laden@example.org",
                sent.getString("order_name") + "|" + sent.getString("customer") + "|" + sent.getString("mail"));
    }

    @Test
    public void cancellingTheFirstPhotoOfAnEmptyNoteGoesBackToTheList() throws Exception {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        list.findViewById(R.id.ldalButtonEmptyDeliveryNote).performClick();
        follow(MainActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        CreateEmptyDeliveryNoteActivity form = follow(CreateEmptyDeliveryNoteActivity.class);
        type(form, R.id.bdnefEditTextNumber, "EX-901");
        form.findViewById(R.id.bdnefLayoutButtonSave).performClick();
        MainActivity note = follow(MainActivity.class);
        // Cancelling the first photo finishes the note and goes back to the list with both notes
        // still there.
        shadowOf(note).receiveResult(nextStarted(PhotoActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(note.isFinishing());
        DeliveryNoteBasicListActivity back = follow(DeliveryNoteBasicListActivity.class);
        waitFor(() -> rows(back).size() == 2);
    }

    @Test
    public void listPreloadsTheConfigNoteOnceForEmptyNotes() throws Exception {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        // The config note is loaded when the list opens, before the empty-note button is used.
        waitFor(() -> config().deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig != null);
        assertEquals("leer.pdf", config().deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig.pdfName);
        list.findViewById(R.id.ldalButtonEmptyDeliveryNote).performClick();
        assertTrue(follow(MainActivity.class).getIntent().getBooleanExtra("from_list", false));
        // Only one config request was made: opening an empty note reused the preloaded config
        // rather than fetching it again.
        assertEquals(1, server.received("get-delivery-notes-basic-config").size());
    }

    @Test
    public void emptyNoteStaysClosedWhenTheServerRefusesTheConfigNote() throws Exception {
        // An empty JSON object as the config reply means the server has no template.
        server.state.put("deliverynotebasic-config", new JSONObject()); // no template on the server
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        String refused = list.getString(R.string.no_connection_abort);
        // The refusal notification appears once on opening the list and again when the button is
        // pressed. Each time the config fetch is retried, which makes two requests in total.
        assertEquals(refused, nextStarted(raldavik.de.cotrislauncher.util.NotificationActivity.class).getStringExtra("message"));
        list.findViewById(R.id.ldalButtonEmptyDeliveryNote).performClick();
        assertEquals(refused, nextStarted(raldavik.de.cotrislauncher.util.NotificationActivity.class).getStringExtra("message"));
        assertEquals(2, server.received("get-delivery-notes-basic-config").size());
        assertNull(config().deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig);
        // Nothing else was started, the config stays null, and the list remains open.
        assertTrue(shadowOf(app).getNextStartedActivity() == null && !list.isFinishing());
    }

    @Test
    public void backgroundSyncEvery300sStoresTheNotesAndTheConfigNote() throws Exception {
        loginAsDriver();
        // Leaves only EX-602 on the server, so the stored list must shrink to id 602.
        server.list("deliverynotebasic-notes").remove(0);
        // The note task and the config task are both scheduled every 300 and fill their own
        // storage.
        assertEquals(300, runTimed("GetDeliveryNotesBasic").timeBetweenExecutions);
        waitLong(() -> config().deliveryNoteBasicStorage.deliveryNotesBasic.size() == 1);
        assertEquals(602, config().deliveryNoteBasicStorage.deliveryNotesBasic.get(0).id);
        assertEquals(300, runTimed("GetDeliveryNotesBasicConfig").timeBetweenExecutions);
        waitLong(() -> config().deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig != null);
    }
}
