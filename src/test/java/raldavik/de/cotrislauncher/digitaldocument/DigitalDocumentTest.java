/*
 * Drives the digital document feature from its home tile: the list of forms and documents, the
 * filled-in form screen and what reaches the backend. openDocument reaches a stored document and
 * emptyDamageReport a new one. The drawing pad, camera and full-size photo screens are built by
 * the test, and their results are handed back to the calling activity by hand. Form rows are found
 * through the element name shown in ddeTextViewElementName. Sent documents are read through
 * DigitalDocumentOperations.sent; sentElement waits for exactly one of them and then searches it
 * by container index and link.
 */
package raldavik.de.cotrislauncher.digitaldocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static raldavik.de.cotrislauncher.digitaldocument.Screens.*;

import backend.DigitalDocumentOperations;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentFormElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.DrawElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.PhotoView;

public class DigitalDocumentTest extends LauncherTestBase {

    /** From the tile: picks the form, then the document of vehicle HH-RD 100, and returns the filled-in form. */
    DigitalDocumentDataActivity openDocument() {
        // The list first shows the two forms, before any documents.
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Abfahrtskontrolle", R.id.ldlviLayoutMain);
        // A tap on a form replaces the rows with that form's documents; the wait lasts until the
        // row containing "120500" is drawn.
        waitFor(() -> rows(list).toString().contains("120500"));
        assertEquals(2, rows(list).size());
        clickRow(list, "120500", R.id.ddliLayoutMain);
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        // The form screen fills in its elements after a delay, so the test idles over a second
        // before looking for them.
        idleFor(1100);
        return data;
    }

    /** From the tile: picks the form "Schadensmeldung" (swipe mode) and opens a new empty document of it. */
    DigitalDocumentDataActivity emptyDamageReport() {
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Schadensmeldung", R.id.ldlviLayoutMain);
        // For this form the empty-document menu appears once the form is chosen, and its button
        // opens a new document.
        waitFor(() -> list.findViewById(R.id.ldalLayoutMenuEmptyDocument).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.ldalButtonEmptyDocument).performClick();
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        return data;
    }

    /** Draws a stroke on the drawing screen started with padIntent, accepts it and hands its result to the caller. */
    static void draw(android.app.Activity caller, android.content.Intent padIntent) {
        // Robolectric records a started activity without running it, so the pad is built here from
        // the same intent.
        DrawElement pad = org.robolectric.Robolectric.buildActivity(DrawElement.class, padIntent).setup().get();
        View view = pad.findViewById(R.id.ddsViewDraw);
        long t = android.os.SystemClock.uptimeMillis();
        // Down, move and up with one down time make a single stroke from (10,10) to (60,40), 10 ms
        // apart.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 60, 40, 0));
        pad.findViewById(R.id.ddsLayoutAccept).performClick();
        assertTrue(pad.isFinishing());
        // The pad's result code goes back to the caller under the intent it was started with, with
        // no data intent.
        shadowOf(caller).receiveResult(padIntent, shadowOf(pad).getResultCode(), null);
    }

    /** Taps a photo button; the camera (PhotoActivity) hands back a 40x30 picture. */
    void takePhoto(DigitalDocumentDataActivity data, View button) throws Exception {
        button.performClick();
        // The camera is not run. A 40x30 JPEG is written to the cache, set as Configuration's
        // current photo file and then reported as RESULT_OK.
        android.content.Intent camera = nextStarted(raldavik.de.cotrislauncher.PhotoActivity.class);
        java.io.File file = new java.io.File(app.getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        raldavik.de.cotrislauncher.util.Configuration.getInstance().currentPhotoFile = file;
        shadowOf(data).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        idleFor(100);
        if (button.getTag() instanceof ViewGroup) { // a list of rect photos: their base64 copies are made on a thread
            ViewGroup layout = (ViewGroup) button.getTag();
            // The element's base64 list must reach one entry per photo view shown before the test
            // can go on.
            waitFor(() -> ((DigitalDocumentFormElement) layout.getTag()).base64Photos.size() == layout.getChildCount());
        }
    }

    /** The full-size photo screen (PhotoView) that a tap on a photo started. */
    PhotoView fullSize() {
        // Built from the PhotoView intent that the tap on a photo started.
        return org.robolectric.Robolectric.buildActivity(PhotoView.class, nextStarted(PhotoView.class)).setup().get();
    }

    /**
     * Deletes the photo on the full-size screen (confirming the dialog) and hands its result back. The photo's scene
     * transition holds the form's layout until the form comes back to the front, which the host never reports: that
     * hold is lifted here.
     */
    static void delete(DigitalDocumentDataActivity data, PhotoView full) {
        // Delete asks for confirmation; accepting sets the result that is passed back to the form.
        full.findViewById(R.id.ddpfsLayoutDelete).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        shadowOf(data).receiveResult(full.getIntent(), shadowOf(full).getResultCode(), null);
        ((ViewGroup) data.getWindow().getDecorView()).suppressLayout(false);
        // A short idle lets the form redraw its photos after the result and the layout release.
        idleFor(100);
    }

    /** The element with the given link in the given container of the (only) document the server received. */
    org.json.JSONObject sentElement(int container, String link) throws Exception {
        // Sending may take longer than a normal wait, hence waitLong; a second document would fail
        // this wait.
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        org.json.JSONArray elements = DigitalDocumentOperations.sent(server).getJSONObject(0).getJSONObject("form")
                .getJSONArray("containerList").getJSONObject(container).getJSONArray("elementList");
        for (int i = 0; i < elements.length(); i++) {
            // The first element with a matching link is returned; optString yields an empty string
            // when the link is missing, so such elements never match a given link.
            if (link.equals(elements.getJSONObject(i).optString("link"))) return elements.getJSONObject(i);
        }
        throw new AssertionError("no element " + link + " sent");
    }

    /** The form element view (row) whose name is the given text. */
    static View element(android.app.Activity a, String name) {
        List<View> found = new ArrayList<>();
        find(a.getWindow().getDecorView(), name, found);
        if (found.isEmpty()) throw new AssertionError("no element " + name);
        // The name label is walked up until its parent is a TableRow; that child of the row is
        // returned as the element view.
        View v = found.get(0);
        while (!(v.getParent() instanceof android.widget.TableRow)) v = (View) v.getParent();
        return v;
    }

    static void find(View v, String name, List<View> found) {
        // contentEquals compares the shown CharSequence, which need not be a String.
        if (v.getId() == R.id.ddeTextViewElementName && name.contentEquals(((TextView) v).getText())) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), name, found);
        }
    }

    @Test
    public void documentFromListIsFilledAndSent() throws Exception {
        // The stored document opens with its note "Spiegel lose" filled in.
        DigitalDocumentDataActivity data = openDocument();
        assertEquals("Abfahrtskontrolle", text(data, R.id.ddadTextViewDocumentName));
        android.widget.EditText note = element(data, "Bemerkung").findViewById(R.id.ddeEditTextElement);
        assertEquals("Spiegel lose", note.getText().toString());
        note.requestFocus();
        // The text is changed between gaining and losing focus, as typing into the field would do,
        // before the send.
        note.setText("Spiegel neu befestigt");
        note.clearFocus();
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        String sent = DigitalDocumentOperations.sent(server).toString();
        assertTrue(sent.contains("Spiegel neu befestigt"));
        // The sent document keeps the id 101 of the opened one.
        assertEquals(101, DigitalDocumentOperations.sent(server).getJSONObject(0).getInt("id"));
    }

    @Test
    public void emptyMandatoryFieldStopsTheSend() {
        DigitalDocumentDataActivity data = openDocument();
        android.widget.EditText km = element(data, "Kilometerstand").findViewById(R.id.ddeEditTextElement);
        km.requestFocus();
        // Emptying the mandatory "Kilometerstand" must block the send.
        km.setText("");
        km.clearFocus();
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        idleFor(1000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The blocked send shows a dialog with the fill-mandatory text, sends nothing and leaves
        // the form open.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(data.getString(R.string.digital_document_fill_mandatory)));
        assertEquals(0, server.received("send-digital-document").size());
        assertFalse(data.isFinishing());
    }

    @Test
    public void positionIsLookedUpAsTheNearestTown() {
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // A GPS fix at 53.10, 8.85 is simulated before the form opens, so the location button can
        // read it.
        here.setLatitude(53.10);
        here.setLongitude(8.85);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        DigitalDocumentDataActivity data = emptyDamageReport();
        View place = element(data, "Ort");
        place.findViewById(R.id.ddeButtonLocation).performClick();
        android.widget.EditText address = place.findViewById(R.id.ddeEditTextPosition);
        // The address is filled after a request named "json" whose latlng parameter carries the
        // position, so the test waits for it.
        waitFor(() -> address.getText().toString().contains("Bremen"));
        assertEquals("28195 Bremen, Deutschland", address.getText().toString());
        assertTrue(server.received("json").get(0).param("latlng").startsWith("53.1"));
    }

    @Test
    public void abortReasonChosenInTheDialogGoesWithTheDocument() throws Exception {
        DigitalDocumentDataActivity data = openDocument();
        data.findViewById(R.id.ddadButtonMenu).performClick();
        data.findViewById(R.id.ddadButtonAbort).performClick();
        // The abort dialog with its spinner of reasons may come after a delay.
        waitLong(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_spinner) != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(4, ((android.widget.Spinner) dialog.findViewById(R.id.material_dialog_spinner)).getCount());
        // The spinner's third entry (index 2) is chosen; it is sent as issue "Ware beschädigt".
        select(dialog, 2);
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        assertFalse(dialog.isShowing());
        // Accepting the reason only closes the dialog; the reason goes out with the next send.
        assertEquals(0, server.received("send-digital-document").size());
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        assertEquals("Ware beschädigt", DigitalDocumentOperations.sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void standardAbortReasonSendsAtOnce() throws Exception {
        // With standard_abort_reason set, abort sends at once with that reason, and no spinner
        // dialog is needed.
        accountConfig("standard_abort_reason", "Fahrzeug in Werkstatt");
        DigitalDocumentDataActivity data = openDocument();
        data.findViewById(R.id.ddadButtonMenu).performClick();
        data.findViewById(R.id.ddadButtonAbort).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        assertEquals("Fahrzeug in Werkstatt", DigitalDocumentOperations.sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void signatureDrawnOnThePadGoesWithTheDocument() throws Exception {
        DigitalDocumentDataActivity data = emptyDamageReport();
        ((androidx.viewpager2.widget.ViewPager2) data.findViewById(R.id.ddadViewPager2Container)).setCurrentItem(1, false);
        idle();
        element(data, "Unterschrift").findViewById(R.id.ddeButtonSign).performClick();
        android.content.Intent padIntent = shadowOf(data).getNextStartedActivityForResult().intent;
        // The caller extra tells the pad which element its drawing belongs to; here "sign".
        assertEquals("sign", padIntent.getStringExtra("caller"));
        draw(data, padIntent);
        android.widget.ImageView sign = element(data, "Unterschrift").findViewById(R.id.ddeImageViewSign);
        // After the pad's result the signature image shows a bitmap.
        assertTrue(sign.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        assertTrue(sentElement(1, "sign").getString("base64Sign").length() > 100);
    }

    @Test
    public void roundPhotosAreShownInTheGridAndSent() throws Exception {
        // digital_document_round_photos shows photos in a grid instead of the rect photo layout.
        accountConfig("digital_document_round_photos", "true");
        DigitalDocumentDataActivity data = emptyDamageReport();
        android.widget.GridView grid = element(data, "Fotos").findViewById(R.id.ddeGridViewRoundPhoto);
        takePhoto(data, element(data, "Fotos").findViewById(R.id.ddeButtonRoundPhoto));
        takePhoto(data, element(data, "Fotos").findViewById(R.id.ddeButtonRoundPhoto));
        assertEquals(2, grid.getChildCount());
        // A positive width shows that the grid cell was laid out, not just added.
        assertTrue(grid.getChildAt(0).findViewById(R.id.ddptCardViewOuter).getWidth() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        delete(data, fullSize());
        assertEquals(1, grid.getChildCount());
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        // Of the two photos taken, one was deleted, so one base64 photo is sent.
        assertEquals(1, sentElement(0, "photos").getJSONArray("base64Photos").length());
    }

    @Test
    public void deletingAPhotoLeavesTheOtherPhotoElementAlone() throws Exception {
        // An optional photo element "Ladung" (link "cargo") is added to the backend's second form
        // before the form is opened.
        server.list("digitaldocument-forms").getJSONObject(1).getJSONArray("container").getJSONObject(0).getJSONArray("elements")
                .put(new org.json.JSONObject().put("name", "Ladung").put("type", "photo").put("link", "cargo").put("is_mandatory", 0));
        DigitalDocumentDataActivity data = emptyDamageReport();
        takePhoto(data, element(data, "Fotos").findViewById(R.id.ddeButtonRectPhoto));
        takePhoto(data, element(data, "Ladung").findViewById(R.id.ddeButtonRectPhoto));
        ViewGroup photos = element(data, "Fotos").findViewById(R.id.ddeLayoutRectPhotos);
        ViewGroup cargo = element(data, "Ladung").findViewById(R.id.ddeLayoutRectPhotos);
        photos.getChildAt(0).performClick();
        delete(data, fullSize());
        assertEquals(0, photos.getChildCount());
        // The delete removed only the photo of the element that was tapped; the other photo
        // element keeps its own.
        assertEquals(1, cargo.getChildCount());
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        assertEquals(0, sentElement(0, "photos").getJSONArray("base64Photos").length());
        assertEquals(1, sentElement(0, "cargo").getJSONArray("base64Photos").length());
    }

    @Test
    public void drawingsOnAPhotoAndOnTheSketchGoWithTheDocument() throws Exception {
        // digital_document_draft_button shows the draft button on the full-size photo screen.
        accountConfig("digital_document_draft_button", "true");
        DigitalDocumentDataActivity data = emptyDamageReport();
        takePhoto(data, element(data, "Fotos").findViewById(R.id.ddeButtonRectPhoto));
        ViewGroup photos = element(data, "Fotos").findViewById(R.id.ddeLayoutRectPhotos);
        // The photo's base64 before the drawing is kept to compare with what is sent.
        String original = ((DigitalDocumentFormElement) photos.getTag()).base64Photos.get(0);
        photos.getChildAt(0).performClick();
        PhotoView full = fullSize();
        full.findViewById(R.id.ddpfsDraftButton).performClick();
        android.content.Intent padIntent = shadowOf(full).getNextStartedActivityForResult().intent;
        assertEquals("photo", padIntent.getStringExtra("caller"));
        draw(full, padIntent);
        // After the pad returns to PhotoView, PhotoView's own result is passed back to the form.
        shadowOf(data).receiveResult(full.getIntent(), shadowOf(full).getResultCode(), null);
        element(data, "Skizze").findViewById(R.id.ddeButtonSketch).performClick();
        padIntent = shadowOf(data).getNextStartedActivityForResult().intent;
        assertEquals("sketch", padIntent.getStringExtra("caller"));
        draw(data, padIntent);
        assertEquals(1, photos.getChildCount());
        // The drawn photo is encoded again on a thread; the list must hold exactly one entry
        // before sending.
        waitFor(() -> ((DigitalDocumentFormElement) photos.getTag()).base64Photos.size() == 1);
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        org.json.JSONArray sentPhotos = sentElement(0, "photos").getJSONArray("base64Photos");
        assertEquals(1, sentPhotos.length());
        // A sent photo that differs from the kept original shows that the drawing was applied.
        assertFalse(original.equals(sentPhotos.getString(0)));
        assertTrue(sentElement(0, "sketch").getString("base64Sketch").length() > 100);
    }

    @Test
    public void deletedScanIsNotSent() throws Exception {
        server.list("digitaldocument-forms").getJSONObject(1).getJSONArray("container").getJSONObject(0).getJSONArray("elements")
                .put(new org.json.JSONObject().put("name", "Codes").put("type", "scanner").put("link", "codes").put("is_mandatory", 0));
        // A scanner app is made available so the scan button has an activity to start.
        installScanner();
        DigitalDocumentDataActivity data = emptyDamageReport();
        for (String code : new String[] {"LS-1", "LS-2", "LS-3"}) {
            element(data, "Codes").findViewById(R.id.ddeButtonScanner).performClick();
            // Each scan returns its code in the SCAN_RESULT extra; three codes are added in order.
            shadowOf(data).receiveResult(shadowOf(data).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                    new android.content.Intent().putExtra("SCAN_RESULT", code));
        }
        // Delete removes only the last code, so the two earlier codes remain, one per line.
        element(data, "Codes").findViewById(R.id.ddeButtonScannerDelete).performClick();
        assertEquals("LS-1\nLS-2", ((TextView) element(data, "Codes").findViewById(R.id.ddeTextViewScanner)).getText().toString());
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        assertEquals("LS-1\nLS-2", sentElement(0, "codes").getString("text"));
    }

    @Test
    public void searchKeepsTheDocumentsWithAMatchingValueAndATapOpensTheShownOne() {
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Abfahrtskontrolle", R.id.ldlviLayoutMain);
        waitFor(() -> rows(list).toString().contains("98000"));
        type(list, R.id.ldalEditTextSearch, "Gerissen"); // matched in the values of a document's elements, in any letter case
        list.findViewById(R.id.ldalImageSearchLense).performClick();
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).contains("98000"));
        // Emptying the search brings back both rows without tapping the lens.
        type(list, R.id.ldalEditTextSearch, "");
        assertEquals(2, rows(list).size());
        type(list, R.id.ldalEditTextSearch, "gerissen");
        list.findViewById(R.id.ldalImageSearchLense).performClick();
        clickRow(list, "98000", R.id.ddliLayoutMain); // first row of the filtered list, second of the full one
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        assertEquals("Plane gerissen", ((TextView) element(data, "Bemerkung").findViewById(R.id.ddeEditTextElement)).getText().toString());
    }

    @Test
    public void tourTabListsOnlyThatToursDocuments() throws Exception {
        // show_list_tabs adds tabs; the second tab lists tours instead of forms.
        accountConfig("show_list_tabs", "true");
        // Only the first backend document gets the tour "Tour West".
        server.list("digitaldocument-documents").getJSONObject(0).put("tour", "Tour West");
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Abfahrtskontrolle", R.id.ldlviLayoutMain);
        waitFor(() -> rows(list).toString().contains("HH-RD 107"));
        ((com.google.android.material.tabs.TabLayout) list.findViewById(R.id.ldalTabLayoutList)).getTabAt(1).select();
        waitFor(() -> rows(list).toString().contains("Tour West"));
        clickRow(list, "Tour West", R.id.ldlviLayoutMain);
        waitFor(() -> rows(list).toString().contains("120500"));
        assertEquals(1, rows(list).size());
        // The most recent by-tour request must carry the chosen tour as its parameter.
        java.util.List<backend.StandInServer.Request> byTour = server.received("get-documents-by-tour");
        assertEquals("Tour West", byTour.get(byTour.size() - 1).param("tour"));
    }

    @Test
    public void backgroundSyncStoresTheOpenDocuments() throws Exception {
        loginAsDriver();
        raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration config =
                (raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration) raldavik.de.cotrislauncher.util.Configuration.getInstance().getConfig("digitaldocument");
        // The first document is removed on the backend, so the sync should store only the
        // remaining one.
        server.list("digitaldocument-documents").remove(0);
        // The timed task GetDigitalDocuments is run here and reports 300 as its time between
        // executions.
        assertEquals(300, runTimed("GetDigitalDocuments").timeBetweenExecutions);
        // The sync stores its result in the digitaldocument configuration's data storage, which
        // must end with one document, id 102.
        waitLong(() -> config.digitalDocumentDataStorage.digitalDocumentData.size() == 1);
        assertEquals(102, config.digitalDocumentDataStorage.digitalDocumentData.get(0).id);
    }
}
