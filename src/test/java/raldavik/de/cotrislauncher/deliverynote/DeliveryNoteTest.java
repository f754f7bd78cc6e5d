/*
 * Drives the delivery-note screens end to end under Robolectric and checks what the backend
 * recorded through server.state and server.received. Each test opens the note list from its
 * launcher tile, picks a note by its number, and works the note form: the delivered checkbox,
 * signatures, abort reasons, photos, and the view and draw modes. The helpers sign and photograph
 * build each child activity by hand from the intent the note started, then relay its result code
 * back to the note with receiveResult. abort sets a system property only around the click that
 * opens its dialog. Tests that send a note poll the backend's sent array with waitForSentNote
 * before asserting on the payload.
 */
package raldavik.de.cotrislauncher.deliverynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static raldavik.de.cotrislauncher.digitaldocument.Screens.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;

/**
 * Uses the server, app and waiting helpers inherited from LauncherTestBase, and depends on the
 * server holding exactly two notes, LS-5001 (id 501) and LS-5002, at the start of each test.
 */
public class DeliveryNoteTest extends LauncherTestBase {

    /**
     * Before any send the "deliverynote-sent" key is absent, so an empty array is returned instead
     * of null. Callers can then compare length() directly without a null check.
     */
    static JSONArray sent(backend.StandInServer server) throws Exception {
        Object sent = server.state.get("deliverynote-sent");
        return sent == null ? new JSONArray() : (JSONArray) sent;
    }

    /** Waits until the backend has the sent note. */
    private void waitForSentNote() {
        // An exception while reading the state counts as not yet sent, so the poll simply retries.
        // It waits for exactly one sent note, so a second send would keep it waiting until it
        // times out.
        waitLong(() -> {
            try {
                return sent(server).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** From the tile: the list of notes, then the note with the given number. */
    MainActivity openNote(String number) {
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        // Waiting for both rows makes sure the list has finished loading before the row with the
        // given number is looked up and tapped.
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, number, R.id.dnlviLayoutMain);
        return follow(MainActivity.class);
    }

    /** Signs in the given signature field of the note: the pad opens, a line is drawn, accept. */
    static void sign(MainActivity note, int signView) {
        // The click starts the signature pad for a result. Robolectric does not launch started
        // activities itself, so the pad is built here from the recorded intent.
        note.findViewById(signView).performClick();
        Intent pad = shadowOf(note).getNextStartedActivityForResult().intent;
        raldavik.de.cotrislauncher.deliverynote.utils.Signature signature =
                Robolectric.buildActivity(raldavik.de.cotrislauncher.deliverynote.utils.Signature.class, pad).setup().get();
        View view = signature.findViewById(R.id.dnasViewSignature);
        // The down, move and up events share one downTime and are 10 ms apart. Together they form
        // a single stroke from (10,10) to (60,40), so the pad has a drawing to accept.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        signature.findViewById(R.id.dnasLayoutAccept).performClick();
        // Accepting must finish the pad. Its result code is then delivered to the note with no
        // data intent, as though the pad had returned normally.
        assertTrue(signature.isFinishing());
        shadowOf(note).receiveResult(pad, shadowOf(signature).getResultCode(), null);
    }

    @Test
    public void noteFromListIsSignedAndSent() throws Exception {
        MainActivity note = openNote("LS-5001");
        assertEquals("Bäckerei Krume", text(note, R.id.dnamTextViewCustomerName));
        TableLayout table = note.findViewById(R.id.dnamTableData);
        // texts(table) doubles as the failure message, so a failed check shows what the table
        // actually contained.
        assertTrue(texts(table), texts(table).contains("Europalette"));
        // findFirst searches depth-first, so the first checkbox belongs to the first row. It shows
        // up in the payload as checked = "1" at row 0, column 2.
        CheckBox delivered = findFirst(table, CheckBox.class);
        delivered.setChecked(true);
        sign(note, R.id.dnamImageViewSign1);
        // The send button sits in the floating menu, so the menu is opened first.
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        waitForSentNote();
        JSONObject sent = sent(server).getJSONObject(0);
        // Id 501 is the note listed as LS-5001, and the signature string must not be empty, which
        // shows the drawn pad image was attached.
        assertEquals(501, sent.getInt("id"));
        assertEquals("1", sent.getJSONArray("table_row_data").getJSONArray(0).getJSONObject(2).getString("checked"));
        assertFalse(sent.getJSONArray("signature_data").getJSONObject(0).getString("signature").isEmpty());
        assertTrue(note.isFinishing());
    }

    @Test
    public void abortReasonChosenInTheDialogGoesWithTheNote() throws Exception {
        MainActivity note = openNote("LS-5001");
        // Position 1 picks the second of the four spinner entries, and its label becomes the
        // note's issue. The empty text is the case where the typed text is not used.
        android.app.Dialog dialog = abort(note, 1, "");
        android.widget.Spinner spinner = dialog.findViewById(R.id.material_dialog_spinner);
        // Four entries with the other-reason label at index 3: the server's reasons come first and
        // the free-text choice is always last.
        assertEquals(4, spinner.getCount());
        assertEquals(note.getString(R.string.other_reason), spinner.getItemAtPosition(3));
        // The accept click inside abort has already dismissed the dialog, so the spinner is read
        // from a dialog that is no longer showing.
        assertFalse(dialog.isShowing());
        sign(note, R.id.dnamImageViewSign1);
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        waitForSentNote();
        assertEquals("Annahme verweigert", sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void viewModeShowsTheNoteAsOneImageAndGoesBackToTheForm() throws Exception {
        // The View button only appears when this account setting is on.
        accountConfig("delivery_show_button_view", "true");
        MainActivity note = openNote("LS-5001");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonView).performClick();
        DeliveryNoteViewActivity view = follow(DeliveryNoteViewActivity.class);
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) view.findViewById(R.id.dnavImageViewMain)).getDrawable();
        // A drawable with a positive intrinsic height shows that the note was rendered into a real
        // image.
        assertTrue(image != null && image.getIntrinsicHeight() > 0);
        // The latest dialog is the view-mode hint that is shown over the rendered image.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(view.getString(R.string.view_mode_text)));
        // Back does not just finish the view. It starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
        // so the existing form comes to the front instead of a new copy being stacked on top.
        view.onBackPressed();
        Intent back = shadowOf(view).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void vehicleTabListsOnlyThatVehiclesNotes() throws Exception {
        // Tabs for vehicles and tours are only shown when show_list_tabs is on.
        accountConfig("show_list_tabs", "true");
        // Adds one vehicle to the server. Its number is the row text the vehicle tab displays and
        // the value the test later taps on.
        server.list("ordermanagement-vehicles").put(new JSONObject().put("id", 1).put("number", "HH-RD 100").put("cin", "WDB100"));
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        waitFor(() -> rows(list).toString().contains("HH-RD 100"));
        clickRow(list, "HH-RD 100", R.id.ldlviLayoutMain);
        // After the tap the list holds only the one note returned by the by-vehicle request, and
        // that request carried the plate as vehicle_nr.
        waitFor(() -> rows(list).toString().contains("LS-5001"));
        assertEquals(1, rows(list).size());
        assertEquals("HH-RD 100", server.received("get-delivery-notes-by-vehicle").get(0).param("vehicle_nr"));
    }

    @Test
    public void searchKeepsTheNotesOfTheCustomer() {
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        // The lower-case query still matches the customer name of LS-5001 and removes LS-5002,
        // which shows the match ignores case.
        type(list, R.id.ldalEditTextSearch, "krume");
        list.findViewById(R.id.ldalImageSearchLense).performClick();
        waitFor(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).contains("LS-5001"));
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V findFirst(View v, Class<V> type) {
        if (type.isInstance(v)) return (V) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V found = findFirst(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void missingMandatorySignatureStopsTheSend() {
        // LS-5002 is the note that requires a signature. It is sent without one here.
        MainActivity note = openNote("LS-5002");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        // The two seconds give the send attempt time to run. The assertions then expect the
        // warning dialog, no send-delivery-notes request, and the note still open.
        idleFor(2000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(note.getString(R.string.delivery_note_fill_mandatory_sign)));
        assertEquals(0, server.received("send-delivery-notes").size());
        assertFalse(note.isFinishing());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void drawModeWritesThePdf() throws Exception {
        accountConfig("delivery_show_button_draw", "true");
        MainActivity note = openNote("LS-5001");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonDraw).performClick();
        DeliveryNoteDrawActivity draw = follow(DeliveryNoteDrawActivity.class);
        draw.findViewById(R.id.dnadButtonMenu).performClick();
        draw.findViewById(R.id.dnadButtonPdf).performClick();
        // The PDF is named after note id 501 and placed under the public Documents folder. Waiting
        // for a non-zero length covers both creating the file and filling it.
        java.io.File pdf = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/Lieferscheine/PDF/delivery_note_501.pdf");
        waitFor(() -> pdf.length() > 0);
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        reader.close();
    }

    @Test
    public void backgroundSyncReplacesTheStoredNotes() throws Exception {
        loginAsDriver();
        // Drops LS-5002 from the server, so a sync that replaces storage must leave exactly one
        // note.
        server.list("deliverynote-notes").remove(1);
        raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration config =
                (raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration) raldavik.de.cotrislauncher.util.Configuration.getInstance().getConfig("deliverynote");
        // The GetDeliveryNotes background task runs with an interval of 300. Once it has run,
        // storage holds only the remaining note with order number A-1001, so the stored list is
        // replaced rather than merged.
        assertEquals(300, runTimed("GetDeliveryNotes").timeBetweenExecutions);
        waitLong(() -> config.deliveryNotesStorage.deliveryNotes.size() == 1);
        assertEquals("A-1001", config.deliveryNotesStorage.deliveryNotes.get(0).orderNr);
    }

    /** Takes a photo for the note as the tapped view asks for it: PhotoActivity starts the camera, which hands a picture back. */
    void photograph(MainActivity note, int trigger, int colour) throws Exception {
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE. The capture intent that
        // PhotoActivity starts then has somewhere to go.
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        note.findViewById(trigger).performClick();
        Intent photo = nextStarted(raldavik.de.cotrislauncher.PhotoActivity.class);
        raldavik.de.cotrislauncher.PhotoActivity camera = Robolectric.buildActivity(raldavik.de.cotrislauncher.PhotoActivity.class, photo).setup().get();
        Intent capture;
        // Other activities can be started before the capture, so started intents are drained until
        // the first one with ACTION_IMAGE_CAPTURE. If no such intent was started, capture becomes
        // null and getAction throws.
        do {
            capture = shadowOf(app).getNextStartedActivity();
        } while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        // An 800x500 PNG in one solid colour is written to Configuration's currentPhotoFile. The
        // file therefore already holds the picture when the RESULT_OK arrives.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(800, 500, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(raldavik.de.cotrislauncher.util.Configuration.getInstance().currentPhotoFile)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The capture result goes to PhotoActivity first, which must then finish. Its result code
        // is relayed to the note under the intent the note originally started.
        shadowOf(camera).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        shadowOf(note).receiveResult(photo, shadowOf(camera).getResultCode(), null);
    }

    @Test
    public void photosAreTakenViewedFullSizeDeletedAndSent() throws Exception {
        MainActivity note = openNote("LS-5001");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        photograph(note, R.id.dnamButtonPhoto, android.graphics.Color.RED);
        photograph(note, R.id.dnamButtonPhoto, android.graphics.Color.BLUE);
        // The red photo fills slot 1 and the blue one fills slot 2, so the second slot is now
        // visible.
        assertEquals(View.VISIBLE, note.findViewById(R.id.dnamLayoutPhoto2).getVisibility());
        // The viewer's bitmap is 800 pixels wide and blue at (10,10). This shows slot 2 holds the
        // second photo at full size.
        note.findViewById(R.id.dnamImageViewPhoto2).performClick();
        Intent full = shadowOf(note).getNextStartedActivityForResult().intent;
        raldavik.de.cotrislauncher.deliverynote.utils.PhotoView viewer =
                Robolectric.buildActivity(raldavik.de.cotrislauncher.deliverynote.utils.PhotoView.class, full).setup().get();
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) viewer.findViewById(R.id.dnapViewPhoto)).getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());
        assertEquals(android.graphics.Color.BLUE, shown.getPixel(10, 10));
        viewer.findViewById(R.id.dnapLayoutDelete).performClick();
        // Confirming the delete dialog finishes the viewer, and its result code tells the note to
        // clear the slot.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        assertTrue(viewer.isFinishing());
        shadowOf(note).receiveResult(full, shadowOf(viewer).getResultCode(), null);
        // INVISIBLE rather than GONE, so the emptied slot keeps its place in the layout.
        assertEquals(View.INVISIBLE, note.findViewById(R.id.dnamLayoutPhoto2).getVisibility());
        note.findViewById(R.id.dnamButtonSend).performClick();
        waitForSentNote();
        JSONArray photos = sent(server).getJSONObject(0).getJSONArray("photo_data");
        java.util.List<Integer> taken = new java.util.ArrayList<>();
        String first = null;
        // photo_data can hold entries whose photo string is empty, and those are skipped. Only the
        // red first photo remains, at index 1.
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getString("photo").isEmpty()) continue;
            taken.add(photos.getJSONObject(i).getInt("index"));
            first = photos.getJSONObject(i).getString("photo");
        }
        assertEquals(java.util.List.of(1), taken);
        int pixel = raldavik.de.cotrislauncher.util.PhotoHelper.base64toBitmap(first).getPixel(10, 10);
        // A tolerant colour check rather than exact equality, because the sent photo was encoded
        // before being decoded here.
        assertTrue(android.graphics.Color.red(pixel) > 200 && android.graphics.Color.blue(pixel) < 50);
    }

    /** Opens the abort dialog of the note (reasons from the server, "other" last), picks the entry and types the text. */
    static android.app.Dialog abort(MainActivity note, int position, String text) {
        note.findViewById(R.id.dnamButtonMenu).performClick();
        // the host's spinner reports a selection at once with no item view; Android reports it when laid out (select)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The finally block clears the property even if the click throws, so later code sees the
        // default spinner behaviour again.
        try {
            note.findViewById(R.id.dnamButtonAbort).performClick();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // When no dialog is showing yet, the test waits longer for it to appear.
        if (shown == null || !shown.isShowing()) {
            waitLong(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        select(dialog, position);
        ((android.widget.EditText) dialog.findViewById(R.id.material_dialog_text)).setText(text);
        // Accepting applies the selected entry and the typed text and closes the dialog. The
        // dialog is returned so callers can still inspect its views.
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        return dialog;
    }

    @Test
    public void otherReasonTakesTheTypedTextAndAnEmptyOneKeepsTheReasonBefore() throws Exception {
        MainActivity note = openNote("LS-5001");
        String other = note.getString(R.string.other_reason);
        android.app.Dialog dialog = abort(note, 3, "Tor verschlossen");
        // Choosing the other reason makes the free-text field visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.material_dialog_text_layout).getVisibility());
        // A second abort with the other reason and empty text keeps the earlier text. The issue
        // sent is the other-reason label, a space, and "Tor verschlossen".
        abort(note, 3, "");
        sign(note, R.id.dnamImageViewSign1);
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        waitForSentNote();
        assertEquals(other + " Tor verschlossen", sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void withoutConnectionTheListShowsTheStoredNotes() throws Exception {
        raldavik.de.cotrislauncher.MainActivity home = home().get();
        // The first visit happens while online and loads both notes, which also stores them.
        tile(home, "deliverynote").container.performClick();
        DeliveryNoteListActivity online = follow(DeliveryNoteListActivity.class);
        waitFor(() -> rows(online).size() == 2);
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        // Builds a disconnected Wi-Fi NetworkInfo. newInstance takes no type name, so mTypeName is
        // set by reflection.
        android.net.NetworkInfo off = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(off, "mTypeName", "WIFI");
        // The network is reported both as the active one and as the TYPE_WIFI entry, so either way
        // of looking it up finds it disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(off);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, off);
        tile(home, "deliverynote").container.performClick();
        DeliveryNoteListActivity offline = follow(DeliveryNoteListActivity.class);
        // After three seconds offline the list still shows two rows, yet get-delivery-notes was
        // requested only once, on the first visit. The rows must therefore come from storage.
        idleFor(3000);
        assertEquals(2, rows(offline).size());
        assertEquals(1, server.received("get-delivery-notes").size());
    }

    @Test
    public void tourTabListsOnlyThatToursNotes() throws Exception {
        accountConfig("show_list_tabs", "true");
        // Puts LS-5002 on a named tour so the tour tab has a single entry that leads to one note.
        server.list("deliverynote-notes").getJSONObject(1).put("tour", "Tour Süd");
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        waitFor(() -> rows(list).size() > 0);
        ((com.google.android.material.tabs.TabLayout) list.findViewById(R.id.ldalTabLayoutList)).getTabAt(1).select();
        waitFor(() -> rows(list).toString().contains("Tour Süd"));
        clickRow(list, "Tour Süd", R.id.ldlviLayoutMain);
        waitFor(() -> rows(list).toString().contains("LS-5002"));
        assertEquals(1, rows(list).size());
        // The by-tour request carried the tour name tapped in the list.
        assertEquals("Tour Süd", server.received("get-delivery-notes-by-tour").get(0).param("tour"));
    }

    @Test
    public void refusedSendSaysSoAndKeepsTheNote() throws Exception {
        MainActivity note = openNote("LS-5001");
        // Note 501 is removed from the server after the form is open, and the test shows the
        // server then refuses to accept its send.
        server.list("deliverynote-notes").remove(0);
        sign(note, R.id.dnamImageViewSign1);
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        // The failure appears as a toast, and the note stays first in local storage rather than
        // being dropped.
        waitLong(() -> note.getString(R.string.delivery_note_sending_failed).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration config =
                (raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration) raldavik.de.cotrislauncher.util.Configuration.getInstance().getConfig("deliverynote");
        assertEquals(501, config.deliveryNotesStorage.deliveryNotes.get(0).id);
    }
}
