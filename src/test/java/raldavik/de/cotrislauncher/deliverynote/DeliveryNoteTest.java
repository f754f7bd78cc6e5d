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

public class DeliveryNoteTest extends LauncherTestBase {

    static JSONArray sent(backend.StandInServer server) throws Exception {
        Object sent = server.state.get("deliverynote-sent");
        return sent == null ? new JSONArray() : (JSONArray) sent;
    }

    /** From the tile: the list of notes, then the note with the given number. */
    MainActivity openNote(String number) {
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, number, R.id.dnlviLayoutMain);
        return follow(MainActivity.class);
    }

    /** Signs in the given signature field of the note: the pad opens, a line is drawn, accept. */
    static void sign(MainActivity note, int signView) {
        note.findViewById(signView).performClick();
        Intent pad = shadowOf(note).getNextStartedActivityForResult().intent;
        raldavik.de.cotrislauncher.deliverynote.utils.Signature signature =
                Robolectric.buildActivity(raldavik.de.cotrislauncher.deliverynote.utils.Signature.class, pad).setup().get();
        View view = signature.findViewById(R.id.dnasViewSignature);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        signature.findViewById(R.id.dnasLayoutAccept).performClick();
        assertTrue(signature.isFinishing());
        shadowOf(note).receiveResult(pad, shadowOf(signature).getResultCode(), null);
    }

    @Test
    public void noteFromListIsSignedAndSent() throws Exception {
        MainActivity note = openNote("LS-5001");
        assertEquals("Bäckerei Krume", text(note, R.id.dnamTextViewCustomerName));
        TableLayout table = note.findViewById(R.id.dnamTableData);
        assertTrue(texts(table), texts(table).contains("Europalette"));
        CheckBox delivered = findFirst(table, CheckBox.class);
        delivered.setChecked(true);
        sign(note, R.id.dnamImageViewSign1);
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        waitLong(() -> {
            try {
                return sent(server).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject sent = sent(server).getJSONObject(0);
        assertEquals(501, sent.getInt("id"));
        assertEquals("1", sent.getJSONArray("table_row_data").getJSONArray(0).getJSONObject(2).getString("checked"));
        assertFalse(sent.getJSONArray("signature_data").getJSONObject(0).getString("signature").isEmpty());
        assertTrue(note.isFinishing());
    }

    @Test
    public void abortReasonChosenInTheDialogGoesWithTheNote() throws Exception {
        MainActivity note = openNote("LS-5001");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonAbort).performClick();
        waitLong(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_spinner) != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Spinner spinner = dialog.findViewById(R.id.material_dialog_spinner);
        assertEquals(4, spinner.getCount());
        assertEquals(note.getString(R.string.other_reason), spinner.getItemAtPosition(3));
        select(dialog, 1);
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        assertFalse(dialog.isShowing());
        sign(note, R.id.dnamImageViewSign1);
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        waitLong(() -> {
            try {
                return sent(server).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Annahme verweigert", sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void viewModeShowsTheNoteAsOneImageAndGoesBackToTheForm() throws Exception {
        accountConfig("delivery_show_button_view", "true");
        MainActivity note = openNote("LS-5001");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonView).performClick();
        DeliveryNoteViewActivity view = follow(DeliveryNoteViewActivity.class);
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) view.findViewById(R.id.dnavImageViewMain)).getDrawable();
        assertTrue(image != null && image.getIntrinsicHeight() > 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(view.getString(R.string.view_mode_text)));
        view.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vehicleTabListsOnlyThatVehiclesNotes() throws Exception {
        accountConfig("show_list_tabs", "true");
        server.list("ordermanagement-vehicles").put(new JSONObject().put("id", 1).put("number", "HH-RD 100").put("cin", "WDB100"));
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        waitFor(() -> rows(list).toString().contains("HH-RD 100"));
        clickRow(list, "HH-RD 100", R.id.ldlviLayoutMain);
        waitFor(() -> rows(list).toString().contains("LS-5001"));
        assertEquals(1, rows(list).size());
        assertEquals("HH-RD 100", server.received("get-delivery-notes-by-vehicle").get(0).param("vehicle_nr"));
    }

    @Test
    public void searchKeepsTheNotesOfTheCustomer() {
        DeliveryNoteListActivity list = openTile("deliverynote", DeliveryNoteListActivity.class);
        waitFor(() -> rows(list).size() == 2);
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
        MainActivity note = openNote("LS-5002");
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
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
        server.list("deliverynote-notes").remove(1);
        raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration config =
                (raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration) raldavik.de.cotrislauncher.util.Configuration.getInstance().getConfig("deliverynote");
        assertEquals(300, runTimed("GetDeliveryNotes").timeBetweenExecutions);
        waitLong(() -> config.deliveryNotesStorage.deliveryNotes.size() == 1);
        assertEquals("A-1001", config.deliveryNotesStorage.deliveryNotes.get(0).orderNr);
    }
}
