package raldavik.de.cotrislauncher.deliverynotebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static raldavik.de.cotrislauncher.digitaldocument.Screens.*;

import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;

public class DeliveryNoteBasicTest extends LauncherTestBase {

    JSONArray sent() {
        Object sent = server.state.get("deliverynotebasic-sent");
        return sent == null ? new JSONArray() : (JSONArray) sent;
    }

    /** From the tile: the list of notes, then the note with the given extern number. */
    MainActivity openNote(String number) {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, number, R.id.bdnlviLayoutMain);
        MainActivity note = follow(MainActivity.class);
        idleFor(600);
        return note;
    }

    @Test
    public void noteFromListShowsItsPagesAndIsSent() throws Exception {
        MainActivity note = openNote("EX-601");
        ViewPager2 pages = note.findViewById(R.id.bdnamViewPager2Container);
        assertEquals(2, pages.getAdapter().getItemCount());
        note.findViewById(R.id.bdnamButtonMenu).performClick();
        note.findViewById(R.id.bdnamButtonSend).performClick();
        waitLong(() -> sent().length() == 1);
        JSONObject sent = sent().getJSONObject(0);
        assertEquals(601, sent.getInt("id"));
        assertEquals(2, sent.getInt("pages"));
        assertEquals("B-2001", sent.getString("order_name"));
        assertTrue(note.isFinishing());
    }

    @Test
    public void noteWithFeedbackPhotosAsksForThemBeforeSending() throws Exception {
        MainActivity note = openNote("EX-602");
        note.findViewById(R.id.bdnamButtonMenu).performClick();
        note.findViewById(R.id.bdnamButtonSend).performClick();
        idleFor(2000);
        assertEquals(android.view.View.VISIBLE, note.findViewById(R.id.bdnamLayoutPhoto).getVisibility());
        assertTrue(texts(note.findViewById(R.id.bdnamLayoutPhotoBox)).contains(note.getString(R.string.take_picture)));
        assertEquals(0, server.received("send-delivery-notes-basic").size());
        note.findViewById(R.id.bdnamLayoutPhotoButtonSend).performClick();
        waitLong(() -> sent().length() == 1);
        assertEquals(602, sent().getJSONObject(0).getInt("id"));
        assertEquals(0, sent().getJSONObject(0).getJSONArray("photos").length());
    }

    @Test
    public void emptyNoteFormSavesTheNoteAndOpensItForItsFirstPhoto() {
        DeliveryNoteBasicListActivity list = openTile("deliverynotebasic", DeliveryNoteBasicListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        list.findViewById(R.id.ldalButtonEmptyDeliveryNote).performClick();
        follow(MainActivity.class);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        CreateEmptyDeliveryNoteActivity form = follow(CreateEmptyDeliveryNoteActivity.class);
        type(form, R.id.bdnefEditTextNumber, "EX-900");
        type(form, R.id.bdnefEditTextOrder, "B-2900");
        type(form, R.id.bdnefEditTextCustomer, "Hofladen Süd");
        type(form, R.id.bdnefEditTextMail, "laden@example.org");
        form.findViewById(R.id.bdnefLayoutButtonSave).performClick();
        assertTrue(form.isFinishing());
        follow(MainActivity.class);
        nextStarted(raldavik.de.cotrislauncher.PhotoActivity.class);
        raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasic created =
                ((raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration) raldavik.de.cotrislauncher.util.Configuration
                        .getInstance().getConfig("deliverynotebasic")).selectedDeliveryNoteBasic;
        assertEquals(0, created.id);
        assertTrue(created.isEmptyPDF);
        assertEquals("EX-900|B-2900|Hofladen Süd|laden@example.org",
                created.externNumber + "|" + created.orderName + "|" + created.customer + "|" + created.mail);
    }

    @Test
    public void backgroundSyncStoresTheNotes() throws Exception {
        loginAsDriver();
        raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration config =
                (raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration) raldavik.de.cotrislauncher.util.Configuration.getInstance().getConfig("deliverynotebasic");
        server.list("deliverynotebasic-notes").remove(0);
        runTimed("GetDeliveryNotesBasic");
        waitLong(() -> config.deliveryNoteBasicStorage.deliveryNotesBasic.size() == 1);
        assertEquals(602, config.deliveryNoteBasicStorage.deliveryNotesBasic.get(0).id);
    }
}
