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

public class DigitalDocumentTest extends LauncherTestBase {

    /** From the tile: picks the form, then the document of vehicle HH-RD 100, and returns the filled-in form. */
    DigitalDocumentDataActivity openDocument() {
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Abfahrtskontrolle", R.id.ldlviLayoutMain);
        waitFor(() -> rows(list).toString().contains("120500"));
        assertEquals(2, rows(list).size());
        clickRow(list, "120500", R.id.ddliLayoutMain);
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        return data;
    }

    /** The form element view (row) whose name is the given text. */
    static View element(android.app.Activity a, String name) {
        List<View> found = new ArrayList<>();
        find(a.getWindow().getDecorView(), name, found);
        if (found.isEmpty()) throw new AssertionError("no element " + name);
        View v = found.get(0);
        while (!(v.getParent() instanceof android.widget.TableRow)) v = (View) v.getParent();
        return v;
    }

    static void find(View v, String name, List<View> found) {
        if (v.getId() == R.id.ddeTextViewElementName && name.contentEquals(((TextView) v).getText())) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), name, found);
        }
    }

    @Test
    public void documentFromListIsFilledAndSent() throws Exception {
        DigitalDocumentDataActivity data = openDocument();
        assertEquals("Abfahrtskontrolle", text(data, R.id.ddadTextViewDocumentName));
        android.widget.EditText note = element(data, "Bemerkung").findViewById(R.id.ddeEditTextElement);
        assertEquals("Spiegel lose", note.getText().toString());
        note.requestFocus();
        note.setText("Spiegel neu befestigt");
        note.clearFocus();
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        String sent = DigitalDocumentOperations.sent(server).toString();
        assertTrue(sent.contains("Spiegel neu befestigt"));
        assertEquals(101, DigitalDocumentOperations.sent(server).getJSONObject(0).getInt("id"));
    }

    @Test
    public void emptyMandatoryFieldStopsTheSend() {
        DigitalDocumentDataActivity data = openDocument();
        android.widget.EditText km = element(data, "Kilometerstand").findViewById(R.id.ddeEditTextElement);
        km.requestFocus();
        km.setText("");
        km.clearFocus();
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        idleFor(1000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(data.getString(R.string.digital_document_fill_mandatory)));
        assertEquals(0, server.received("send-digital-document").size());
        assertFalse(data.isFinishing());
    }

    @Test
    public void positionIsLookedUpAsTheNearestTown() {
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(53.10);
        here.setLongitude(8.85);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Schadensmeldung", R.id.ldlviLayoutMain);
        waitFor(() -> list.findViewById(R.id.ldalLayoutMenuEmptyDocument).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.ldalButtonEmptyDocument).performClick();
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        View place = element(data, "Ort");
        place.findViewById(R.id.ddeButtonLocation).performClick();
        android.widget.EditText address = place.findViewById(R.id.ddeEditTextPosition);
        waitFor(() -> address.getText().toString().contains("Bremen"));
        assertEquals("28195 Bremen, Deutschland", address.getText().toString());
        assertTrue(server.received("json").get(0).param("latlng").startsWith("53.1"));
    }

    @Test
    public void abortReasonChosenInTheDialogGoesWithTheDocument() throws Exception {
        DigitalDocumentDataActivity data = openDocument();
        data.findViewById(R.id.ddadButtonMenu).performClick();
        data.findViewById(R.id.ddadButtonAbort).performClick();
        waitLong(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_spinner) != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(4, ((android.widget.Spinner) dialog.findViewById(R.id.material_dialog_spinner)).getCount());
        select(dialog, 2);
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, server.received("send-digital-document").size());
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        assertEquals("Ware beschädigt", DigitalDocumentOperations.sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void standardAbortReasonSendsAtOnce() throws Exception {
        accountConfig("standard_abort_reason", "Fahrzeug in Werkstatt");
        DigitalDocumentDataActivity data = openDocument();
        data.findViewById(R.id.ddadButtonMenu).performClick();
        data.findViewById(R.id.ddadButtonAbort).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        assertEquals("Fahrzeug in Werkstatt", DigitalDocumentOperations.sent(server).getJSONObject(0).getString("issue"));
    }

    @Test
    public void signatureDrawnOnThePadGoesWithTheDocument() throws Exception {
        DigitalDocumentListActivity list = openTile("digitaldocument", DigitalDocumentListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        clickRow(list, "Schadensmeldung", R.id.ldlviLayoutMain);
        waitFor(() -> list.findViewById(R.id.ldalLayoutMenuEmptyDocument).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.ldalButtonEmptyDocument).performClick();
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        ((androidx.viewpager2.widget.ViewPager2) data.findViewById(R.id.ddadViewPager2Container)).setCurrentItem(1, false);
        idle();
        element(data, "Unterschrift").findViewById(R.id.ddeButtonSign).performClick();
        android.content.Intent padIntent = shadowOf(data).getNextStartedActivityForResult().intent;
        assertEquals("sign", padIntent.getStringExtra("caller"));
        raldavik.de.cotrislauncher.digitaldocument.utils.DrawElement pad =
                org.robolectric.Robolectric.buildActivity(raldavik.de.cotrislauncher.digitaldocument.utils.DrawElement.class, padIntent).setup().get();
        View view = pad.findViewById(R.id.ddsViewDraw);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 60, 40, 0));
        pad.findViewById(R.id.ddsLayoutAccept).performClick();
        assertTrue(pad.isFinishing());
        shadowOf(data).receiveResult(padIntent, shadowOf(pad).getResultCode(), null);
        android.widget.ImageView sign = element(data, "Unterschrift").findViewById(R.id.ddeImageViewSign);
        assertTrue(sign.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        waitLong(() -> DigitalDocumentOperations.sent(server).length() == 1);
        org.json.JSONArray elements = DigitalDocumentOperations.sent(server).getJSONObject(0).getJSONObject("form")
                .getJSONArray("containerList").getJSONObject(1).getJSONArray("elementList");
        org.json.JSONObject signed = elements.getJSONObject(elements.length() - 1);
        assertEquals("sign", signed.getString("link"));
        assertTrue(signed.getString("base64Sign").length() > 100);
    }

    @Test
    public void tourTabListsOnlyThatToursDocuments() throws Exception {
        accountConfig("show_list_tabs", "true");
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
        java.util.List<backend.StandInServer.Request> byTour = server.received("get-documents-by-tour");
        assertEquals("Tour West", byTour.get(byTour.size() - 1).param("tour"));
    }

    @Test
    public void backgroundSyncStoresTheOpenDocuments() throws Exception {
        loginAsDriver();
        raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration config =
                (raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration) raldavik.de.cotrislauncher.util.Configuration.getInstance().getConfig("digitaldocument");
        server.list("digitaldocument-documents").remove(0);
        runTimed("GetDigitalDocuments");
        waitLong(() -> config.digitalDocumentDataStorage.digitalDocumentData.size() == 1);
        assertEquals(102, config.digitalDocumentDataStorage.digitalDocumentData.get(0).id);
    }
}
