/*
 * Robolectric tests of the forms part: loading the form list, then filling forms and sending them
 * with position, barcode, signature, photo, video, CSV row and copy receivers. They also cover
 * deep links, device events from the ProConnect SDK, the Layer plugin and the timed sync. Helpers
 * find elements by id in the MultiboxConfiguration's currentForm, type into their edit fields,
 * draw signatures and read the last form the server received. waitForServer tolerates a busy
 * network queue by retrying waitFor. The sync tests move the queue's clock by ageing every
 * TimedNetworkOperation's lastExecutionTime and ending the half minute, then hold and settle the
 * queue.
 */
package raldavik.de.cotrislauncher.multibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.MultiboxOperations;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.plugins.layer.LayerMainActivity;
import raldavik.de.cotrislauncher.plugins.layer.LayerSelectFormActivity;
import raldavik.de.cotrislauncher.plugins.layer.LayerShowFormActivity;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementCSVField;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementTextBox;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Signature;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.license.NetworkQueueClock;

/**
 * Unqualified MainActivity here is the launcher's home screen, imported explicitly; the navigation
 * screen is written fully qualified.
 */
public class MultiboxTest extends LauncherTestBase {

    /** The names in the form list, once it shows any. */
    static List<String> shownForms(SelectFormActivity list) {
        // Each table row holds one form, and its title view gives the names in on-screen order.
        TableLayout table = list.findViewById(R.id.selectformItemTableLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((TextView) table.getChildAt(i).findViewById(R.id.mbVisualFormTitle)).getText().toString());
        }
        return names;
    }

    SelectFormActivity openList() {
        // The list fills only after the server answers, so the helper waits through the queue.
        SelectFormActivity list = openTile("multibox", SelectFormActivity.class);
        waitForServer(() -> shownForms(list).size() > 0);
        return list;
    }

    /** Waits up to 80 s: the app's network queue may first work through other parts' timed operations. */
    static void waitForServer(BooleanSupplier condition) {
        // waitFor is tried four times in all; the first three failures are swallowed and the
        // fourth is rethrown.
        for (int i = 0; ; i++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
    }

    /** Taps the form's row in the list and returns the form screen. */
    ShowFormActivity openForm(SelectFormActivity list, String name) {
        TableLayout table = list.findViewById(R.id.selectformItemTableLayout);
        // A row's index equals the name's position in shownForms, since both walk the same table.
        table.getChildAt(shownForms(list).indexOf(name)).performClick();
        ShowFormActivity form = follow(ShowFormActivity.class);
        // Idling lets the new form screen build its elements before callers look them up.
        idle();
        return form;
    }

    static FormElement element(String id) {
        // Searches the open form's elements by id and fails the test with that id when none
        // matches.
        MultiboxConfiguration config = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
        for (FormElement e : config.currentForm.elements) {
            if (e.id.equals(id)) return e;
        }
        throw new AssertionError(id);
    }

    /**
     * Text is set on the element's edit field, so the form takes the value as if typed.
     */
    static void typeInto(String elementId, String text) {
        ((EditText) element(elementId).overallContainer.findViewById(R.id.stValueEditText)).setText(text);
    }

    static Dialog dialog() {
        // This is the latest dialog Robolectric saw, shown or not, or null.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.material_dialog_message)).getText().toString();
    }

    /** The form the server got last. */
    JSONObject lastSent() throws Exception {
        // Callers wait for at least one sent form before calling, since the last index of an empty
        // array is -1.
        JSONArray sent = MultiboxOperations.sent(server);
        return sent.getJSONObject(sent.length() - 1);
    }

    /** A fresh GPS fix: without one the send waits for the location helper's timeouts first. */
    void positionFix() {
        // The fix is dated now and lies at latitude 53.55 and longitude 9.99;
        // filledFormIsSentWithPosition expects "53.55" back.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.55);
        here.setLongitude(9.99);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the location is simulated so the location helper accepts
        // the fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
    }

    /** Taps a signature element, draws a stroke in its dialog and confirms it. */
    static void sign(String elementId) {
        LinearLayout content = element(elementId).contentLinearLayout;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Every image child of the element's content is clicked; that opens the signature
            // dialog.
            if (content.getChildAt(i) instanceof ImageView) content.getChildAt(i).performClick();
        }
        AlertDialog d = (AlertDialog) dialog();
        Signature pad = (Signature) find(d.getWindow().getDecorView(), Signature.class);
        // The pad is given a 400×200 size so the touch coordinates below fall inside it.
        pad.layout(0, 0, 400, 200);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (200,100), over 20 ms of event time, is enough for the pad to
        // hold a signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 100, 0));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View find(View v, Class<?> type) {
        // Depth-first search of the view tree, returning the first view of the type, or null.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void formListComesFromServer() {
        SelectFormActivity list = openList();
        // The first extra-data request sends last_changed -1, as nothing is cached yet.
        assertEquals(List.of("Tagesbericht", "Abliefernachweis", "Anfahrt", "layer_test"), shownForms(list));
        assertEquals("-1", server.received("get-extradata-new").get(0).param("last_changed"));
    }

    @Test
    public void filledFormIsSentWithPosition() throws Exception {
        // The fix comes first so that the send need not wait for the location helper.
        positionFix();
        ShowFormActivity form = openForm(openList(), "Tagesbericht");
        assertEquals("Tagesbericht", text(form, R.id.sfFormTitleTextView));
        typeInto("t1", "HH-XY 1");
        form.findViewById(R.id.sfSendButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        JSONObject sent = lastSent().getJSONObject("form");
        // Form 11 goes out with all nine elements, the typed field first.
        assertEquals(11, sent.getInt("id"));
        assertEquals("53.55", sent.getString("latitude"));
        assertEquals(9, sent.getJSONArray("elements").length());
        assertEquals("HH-XY 1", sent.getJSONArray("elements").getJSONObject(0).getString("value"));
        // The send also logs the button press to the server.
        assertTrue(server.received("send-log").get(0).param("data").contains("sendButton"));
        // After a send the app returns to the form list.
        follow(SelectFormActivity.class);
    }

    @Test
    public void scannedBarcodeIsSentWithTheForm() throws Exception {
        installScanner();
        positionFix();
        ShowFormActivity form = openForm(openList(), "Tagesbericht");
        element("b1").overallContainer.findViewById(R.id.bcOpenBarcodeButton).performClick();
        // The barcode button starts a scanner intent for a result; the scan is handed back in
        // SCAN_RESULT.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        shadowOf(form).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LS-4711"));
        typeInto("t1", "HH-XY 1");
        form.findViewById(R.id.sfSendButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        JSONArray elements = lastSent().getJSONObject("form").getJSONArray("elements");
        assertEquals("b1", elements.getJSONObject(5).getString("id"));
        // The scanned value is stored followed by a newline, at the sixth element.
        assertEquals("LS-4711\n", elements.getJSONObject(5).getString("value"));
    }

    @Test
    public void emptyRequiredFieldIsNamedAndNothingSent() {
        ShowFormActivity form = openForm(openList(), "Tagesbericht");
        form.findViewById(R.id.sfSendButton).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("Bitte füllen Sie das Feld Kennzeichen aus.", dialogText(dialog()));
        // A missing required field stops the send before any send-data request.
        assertEquals(0, server.received("send-data").size());
    }

    /** A home screen that a plugin replaced still registered itself for tile reloads; the next login must not reach it. */
    @After
    public void forgetReplacedHome() {
        Configuration.getInstance().setReloadTiles(null);
    }

    @Test
    public void accountWithoutExtraDataShowsListAndOpensForms() throws Exception {
        JSONArray tables = server.list("multibox-extradata");
        while (tables.length() > 0) tables.remove(0);
        SelectFormActivity list = openList();
        waitFor(() -> !overlayShowing());
        ShowFormActivity form = openForm(list, "layer_test");
        assertEquals("layer_test", text(form, R.id.sfFormTitleTextView));
    }

    @Test
    public void deepLinkOpensTheNamedForm() {
        // Visiting the list once leaves the forms cached, so the link can open the form without
        // loading.
        openList().onBackPressed(); // the forms are known from an earlier visit
        // The last path part names the form; "anfahrt" opens the form titled "Anfahrt".
        Intent link = new Intent(app, MainActivity.class).setData(Uri.parse("cotris://open/forms_app/anfahrt"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        follow(SelectFormActivity.class);
        ShowFormActivity form = follow(ShowFormActivity.class);
        assertEquals("Anfahrt", text(form, R.id.sfFormTitleTextView));
    }

    @Test
    public void deepLinkOnAFreshInstallOpensTheListThatLoadsTheForms() {
        loginAsDriver();
        ((MultiboxConfiguration) Configuration.getInstance().getConfig("multibox")).formContainer = null; // as in a new process
        Intent link = new Intent(app, MainActivity.class).setData(Uri.parse("cotris://open/forms_app/anfahrt"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        SelectFormActivity list = follow(SelectFormActivity.class);
        waitForServer(() -> shownForms(list).size() > 0);
    }

    @Test
    public void formOpenedFromNavigationGetsTheAddress() {
        raldavik.de.cotrislauncher.navigation.MainActivity nav = openTile("navigation", raldavik.de.cotrislauncher.navigation.MainActivity.class);
        ListView addresses = nav.findViewById(R.id.namMainContainer);
        // At least two addresses are needed because the second one is picked.
        waitForServer(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() > 1);
        addresses.performItemClick(addresses.getAdapter().getView(1, null, addresses), 1, 0);
        nav.findViewById(R.id.namMultiboxButton).performClick();
        SelectFormActivity list = follow(SelectFormActivity.class);
        waitForServer(() -> shownForms(list).size() > 0);
        openForm(list, "Anfahrt");
        // The form's three address fields take the picked address's street, postcode and city.
        assertEquals("Am Sande 1", ((FormElementTextBox) element("n1")).value);
        assertEquals("21335", ((FormElementTextBox) element("n2")).value);
        assertEquals("Lüneburg", ((FormElementTextBox) element("n3")).value);
    }

    @Test
    public void refusedFormListShowsNoConnection() throws Exception {
        MainActivity main = home().get();
        // From here the server refuses this account's requests.
        server.list("accounts").getJSONObject(0).put("password", "geaendert");
        tile(main, "multibox").container.performClick();
        SelectFormActivity list = follow(SelectFormActivity.class);
        waitForServer(() -> server.received("get-forms").size() > 0);
        Intent message = nextStarted(NotificationActivity.class);
        assertEquals(list.getString(R.string.no_internet_title), message.getStringExtra("message"));
        // After the refused list the screen shows nothing and reports no connection.
        assertEquals(0, shownForms(list).size());
    }

    @Test
    public void draftIsKeptOnLeavingAndReset() {
        ShowFormActivity form = openForm(openList(), "Anfahrt");
        typeInto("n1", "Hafenstraße 1");
        // Leaving an edited form asks to keep the changes; accepting keeps the draft for the next
        // opening.
        form.onBackPressed();
        assertEquals(form.getString(R.string.save_changes_text), dialogText(dialog()));
        dialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        SelectFormActivity list = follow(SelectFormActivity.class);
        waitFor(() -> shownForms(list).size() > 0);
        form = openForm(list, "Anfahrt");
        assertEquals("Hafenstraße 1", ((FormElementTextBox) element("n1")).value);
        // Resetting restarts the form screen with every field emptied.
        form.findViewById(R.id.sfResetButton).performClick();
        dialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        follow(ShowFormActivity.class);
        assertEquals("", ((FormElementTextBox) element("n1")).value);
    }

    @Test
    public void csvRowAndCopyReceiversGoWithTheForm() throws Exception {
        ShowFormActivity form = openForm(openList(), "Abliefernachweis");
        // Copy receivers are entered on their own screen; confirming it leads on to the extra-data
        // row picker.
        form.findViewById(R.id.sfCopyEmailOptionsButton).performClick();
        EmailReceiverActivity mails = follow(EmailReceiverActivity.class);
        ((EditText) mails.findViewById(R.id.verEmailEditText)).setText("chef@spedition.example");
        mails.findViewById(R.id.ceSendButton).performClick();
        Intent pick = nextStarted(SelectExtraFieldActivity.class);
        // The picker is built from the captured intent, and its result code is passed back to the
        // form by hand.
        SelectExtraFieldActivity picker = Robolectric.buildActivity(SelectExtraFieldActivity.class, pick).setup().get();
        LinearLayout rows = picker.findViewById(R.id.asefListView);
        // The first table offers three rows; choosing the first fills the CSV field k1.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(0).performClick();
        picker.findViewById(R.id.asefSelectButton).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        assertEquals("Lager Nord", ((FormElementCSVField) element("k1")).value);
        ((CheckBox) form.findViewById(R.id.sfCopyEmailCheckBox)).setChecked(true);
        form.findViewById(R.id.sfSendButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        JSONObject sent = lastSent().getJSONObject("form");
        // The chosen row's key goes out in csv_fields, and the copy address in emails once the
        // checkbox is set.
        assertEquals("A-100", sent.getJSONArray("csv_fields").getString(0));
        assertEquals("chef@spedition.example", sent.getJSONArray("emails").getString(0));
    }

    @Test
    public void newOrderOnTheDeviceOpensItsForm() {
        ProConnectSdk.setDeviceMode(app, true);
        // The list is opened once so the forms are known when the order arrives.
        openList().onBackPressed();
        follow(MainActivity.class);
        Order order = new Order(Version.CURRENT);
        order.id = 200;
        order.number = "A-200";
        // The device announces the order; the app's ProConnect receiver hands it on.
        ProConnectSdk.putOrder(app, order);
        follow(LoginActivity.class);
        follow(MainActivity.class);
        follow(SelectFormActivity.class);
        ShowFormActivity form = follow(ShowFormActivity.class);
        assertEquals("Tagesbericht", text(form, R.id.sfFormTitleTextView));
        waitForServer(() -> server.received("get-extradata-by-order").size() > 0);
        // The order's number is used to fetch the extra data matching that order.
        assertEquals("A-200", server.received("get-extradata-by-order").get(0).param("orderno"));
    }

    /** Logs in with the Layer plugin, which opens its form; picks the first extra-data row and returns the extended form. */
    private LayerShowFormActivity layerFormOfFirstRow() throws Exception {
        // Loading the Layer plugin makes the login open its own screens in front of the forms.
        accountConfig("load_plugin", "layer");
        loginAsDriver();
        follow(LayerMainActivity.class);
        follow(SelectFormActivity.class);
        follow(LayerSelectFormActivity.class);
        // The Layer list needs the extra data before the form asks for a row.
        waitForServer(() -> server.received("get-extradata-new").size() > 0);
        follow(ShowFormActivity.class);
        LayerShowFormActivity first = follow(LayerShowFormActivity.class);
        Intent pick = nextStarted(SelectExtraFieldActivity.class);
        SelectExtraFieldActivity picker = Robolectric.buildActivity(SelectExtraFieldActivity.class, pick).setup().get();
        ((LinearLayout) picker.findViewById(R.id.asefListView)).getChildAt(0).performClick();
        picker.findViewById(R.id.asefSelectButton).performClick();
        // The picker finishes only after its choice is handled, which may involve the server.
        waitForServer(picker::isFinishing);
        shadowOf(first).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        // The form starts again with the chosen row, and the extended form appears.
        follow(ShowFormActivity.class);
        return follow(LayerShowFormActivity.class);
    }

    @Test
    public void layerPluginOpensItsFormAndLoadsTheExtendedOne() throws Exception {
        layerFormOfFirstRow();
        // The extended form is requested with the chosen row's key value.
        assertEquals("A-100", server.received("get-extended-form").get(0).param("key_value"));
        MultiboxConfiguration config = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
        // The extended form has id 140, and the row stays in extraDataRow.
        assertEquals(140, config.currentForm.id);
        assertEquals("A-100", config.extraDataRow[0]);
    }

    @Test
    public void layerFormIsSentWithTheRowsSendFields() throws Exception {
        LayerShowFormActivity form = layerFormOfFirstRow();
        assertEquals(View.GONE, form.findViewById(R.id.sfComplaintButton).getVisibility()); // only for account "layer"
        idle();
        positionFix();
        typeInto("l3", "12");
        // A Layer form goes out only with a signature or photo.
        form.findViewById(R.id.sfSendButton).performClick();
        // Without a signature or photo the send only shows layer_please_fill_field.
        waitFor(() -> form.getString(R.string.layer_please_fill_field).equals(ShadowToast.getTextOfLatestToast()));
        sign("l4");
        form.findViewById(R.id.sfSendButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        JSONObject sent = lastSent();
        assertEquals(140, sent.getJSONObject("form").getInt("id"));
        // The sent form carries the row's send flag and address, with reklamation "0" for a plain
        // send.
        assertEquals("1", sent.getString("csv_senden"));
        assertEquals("mueller@kunde.example", sent.getString("csv_mail"));
        assertEquals("0", sent.getString("reklamation"));
        JSONObject signature = sent.getJSONObject("form").getJSONArray("elements").getJSONObject(2);
        assertEquals("l4", signature.getString("id"));
        // The signature travels as a long encoded value in the third element.
        assertTrue(signature.getString("value").length() > 100);
    }

    /** The element with this id in a sent form. */
    static JSONObject sentElement(JSONObject form, String id) throws Exception {
        // Finds an element of a sent form by id, and fails with the id when none matches.
        JSONArray elements = form.getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            if (elements.getJSONObject(i).getString("id").equals(id)) return elements.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    @Test
    public void photoAndRecordedVideoGoWithTheForm() throws Exception {
        // A photo element p9 (type 5) is appended to the first server form, the one opened below
        // as "Tagesbericht".
        server.list("multibox-forms").getJSONObject(0).getJSONObject("data").getJSONArray("list").put(new JSONObject(
                "{\"id\": \"p9\", \"type\": 5, \"input_type\": 0, \"filled\": 0, \"heading\": \"Fotos\", \"x\": 10, \"y\": 3, \"width\": 10, \"height\": 1, \"color\": \"\", \"value\": \"\"}"));
        installCamcorder();
        // Clearing videoUri means the video element starts with no recording in this process.
        Configuration.getInstance().videoUri = null; // nothing recorded yet in this process
        positionFix();
        ShowFormActivity form = openForm(openList(), "Tagesbericht");
        typeInto("t1", "HH-XY 1");

        element("p9").overallContainer.performClick();
        // The test writes a 40×30 JPEG itself and puts it into currentPhotoList, then returns the
        // result to the form.
        Intent camera = nextStarted(PhotoActivity.class);
        // PhotoActivity adds the taken picture to the list the element handed it (no camera under Robolectric)
        File file = new File(app.getCacheDir(), "rampe.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Configuration.getInstance().currentPhotoList.add(new VisualPhoto(android.graphics.BitmapFactory.decodeFile(file.getPath()), file));
        shadowOf(form).receiveResult(camera, android.app.Activity.RESULT_OK, null);

        element("v1").overallContainer.performClick();
        Intent record = shadowOf(form).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_VIDEO_CAPTURE.equals(record.getAction())) record = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri video = Uri.parse("content://media/external/video/media/17");
        shadowOf(form).receiveResult(record, android.app.Activity.RESULT_OK, new Intent().setData(video));
        // A second click on a recorded element shows the recording instead of recording again.
        element("v1").overallContainer.performClick(); // shows the recording

        form.findViewById(R.id.sfSendButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        JSONObject sent = lastSent().getJSONObject("form");
        // The video goes out as its content URI, and the photo as a long encoded value.
        assertEquals(video.toString(), sentElement(sent, "v1").getString("value"));
        assertTrue(sentElement(sent, "p9").getString("value").length() > 100);
    }

    /** The device has a camera app that records videos. */
    void installCamcorder() {
        // A camera app is registered so that an activity resolves for ACTION_VIDEO_CAPTURE.
        ResolveInfo camcorder = new ResolveInfo();
        camcorder.activityInfo = new ActivityInfo();
        camcorder.activityInfo.packageName = "com.android.camera";
        camcorder.activityInfo.name = "com.android.camera.VideoCamera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camcorder);
    }

    /** The next video recording the form started (other screens it started are skipped), or null. */
    static Intent nextCapture(ShowFormActivity form) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        // Drains the form's for-result starts and returns the first video capture, or null when
        // none is left.
        while ((next = shadowOf(form).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_VIDEO_CAPTURE.equals(next.intent.getAction())) return next.intent;
        }
        return null;
    }

    @Test
    public void secondVideoElementRecordsItsOwnVideo() throws Exception {
        // A second video element v2 (type 13) is appended to the same form.
        server.list("multibox-forms").getJSONObject(0).getJSONObject("data").getJSONArray("list").put(new JSONObject(
                "{\"id\": \"v2\", \"type\": 13, \"input_type\": 0, \"filled\": 0, \"heading\": \"Video 2\", \"x\": 10, \"y\": 3, \"width\": 10, \"height\": 1, \"color\": \"\", \"value\": \"\"}"));
        installCamcorder();
        positionFix();
        ShowFormActivity form = openForm(openList(), "Tagesbericht");
        typeInto("t1", "HH-XY 1");
        element("v1").overallContainer.performClick();
        shadowOf(form).receiveResult(nextCapture(form), android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/17")));
        element("v1").overallContainer.performClick(); // shows the recording

        // v2 starts the camera itself instead of reusing v1's recording.
        element("v2").overallContainer.performClick(); // the second element starts the camera again
        assertTrue(nextCapture(form) != null);
        form.findViewById(R.id.sfSendButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        // v2 goes out empty, since only v1 received a recording.
        assertEquals("", sentElement(lastSent().getJSONObject("form"), "v2").getString("value"));
    }

    /** Follows the app from a start event to the form it opens; the driver then leaves the form (Android stops it). */
    String formOpenedByEvent() {
        follow(LoginActivity.class);
        follow(MainActivity.class);
        follow(SelectFormActivity.class);
        // The form screen is built from the captured intent so its title can be read.
        ActivityController<ShowFormActivity> form = Robolectric.buildActivity(ShowFormActivity.class, nextStarted(ShowFormActivity.class)).setup();
        String title = text(form.get(), R.id.sfFormTitleTextView);
        // Pausing and stopping it leaves the way clear for the next event's form.
        form.pause().stop();
        return title;
    }

    @Test
    public void driverChangeTextMessageAndOrderStateOpenTheirForms() throws Exception {
        JSONArray forms = server.list("multibox-forms");
        forms.getJSONObject(0).getJSONObject("data").put("events", new JSONArray("[12]")); // order read (11 + READ)
        forms.getJSONObject(1).getJSONObject("data").put("events", new JSONArray("[2]"));  // driver change
        forms.getJSONObject(2).getJSONObject("data").put("events", new JSONArray("[3]"));  // text message
        // Device mode routes the SDK's driver, message and order events to the app.
        ProConnectSdk.setDeviceMode(app, true);
        openList().onBackPressed();
        follow(MainActivity.class);
        Driver driver = new Driver(Version.CURRENT);
        driver.name = "Jens";
        ProConnectSdk.putDriver(app, driver); // the first driver is only noted
        driver.name = "Ole";
        ProConnectSdk.putDriver(app, driver);
        // The second driver counts as a driver change, which opens the form with event 2.
        assertEquals("Abliefernachweis", formOpenedByEvent());

        TextMessage message = new TextMessage(Version.CURRENT);
        message.textMessage = "Bitte Rampe 3 anfahren";
        ProConnectSdk.putTextMessage(app, message);
        // A text message opens the form with event 3.
        assertEquals("Anfahrt", formOpenedByEvent());

        Order order = new Order(Version.CURRENT);
        order.id = 300;
        order.number = "A-300";
        order.orderState = new OrderState(TechnicalOrderState.RECEIVED, FunctionalOrderState.NONE);
        ProConnectSdk.putOrder(app, order); // a new order (event 1): no form starts on it
        order.orderState = new OrderState(TechnicalOrderState.READ, FunctionalOrderState.NONE);
        // Read changes the order's state, giving event 12, which opens the first form.
        ProConnectSdk.putOrder(app, order);
        assertEquals("Tagesbericht", formOpenedByEvent());
    }

    /** The network queue's clock moves on: every timed operation last ran that many seconds earlier, and its half minute is up. */
    static void clockForward(long seconds) {
        NetworkApi api = Configuration.getInstance().networkApi;
        for (TimedNetworkOperation t : api.timedOperations) {
            // Each operation's last run is moved back by the given seconds; with 0 only the half
            // minute ends.
            long last = ReflectionHelpers.getField(t, "lastExecutionTime");
            ReflectionHelpers.setField(t, "lastExecutionTime", last - seconds);
        }
        // A sleep time of 31000 ends the queue's half minute, so the due operations run at once.
        ReflectionHelpers.setField(api, "timedOperationsSleepTime", 31000);
    }

    /** Waits for the timed round the clock started, then holds the clock until the queue is empty. */
    void syncRound(String op, int count) {
        // Waits until the round has sent the given request count times.
        waitForServer(() -> server.received(op).size() == count);
        // The clock is held again so the round cannot repeat while the queue empties.
        NetworkQueueClock.hold();
        NetworkQueueClock.settle();
    }

    @Test
    public void formsSyncHourlyAndExtraDataEveryFiveMinutesByTourAndVehicle() {
        // tour and vehicle chosen earlier
        app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit()
                .putString("multibox_tour", "T7").putString("multibox_vehicle", "HH-AB 12").commit();
        // The stored tour and vehicle are the ones the timed round sends.
        home();
        NetworkQueueClock.hold();
        // The first round after login sends the tour, the vehicle and the extra-data request with
        // timestamp -1.
        clockForward(0); // the first round after login
        syncRound("get-extradata-by-vehicle", 1);
        assertEquals("T7", server.received("get-extradata-by-tour").get(0).param("tour"));
        assertEquals("HH-AB 12", server.received("get-extradata-by-vehicle").get(0).param("vehicle"));
        assertEquals("-1", server.received("get-extradata-new").get(0).param("timestamp"));
        int forms = server.received("get-forms").size();

        // After 301 seconds only the extra data is due again; the forms stay untouched.
        clockForward(301);
        syncRound("get-extradata-by-vehicle", 2);
        assertEquals(2, server.received("get-extradata-new").size());
        // The second round asks only for changes since the timestamp the first answer gave.
        assertEquals("1700000200", server.received("get-extradata-new").get(1).param("timestamp")); // only what changed since
        assertEquals(forms, server.received("get-forms").size());

        // 301 + 3300 = 3601 seconds since the first round: now the forms are fetched once more.
        clockForward(3300);
        syncRound("get-extradata-by-vehicle", 3);
        assertEquals(forms + 1, server.received("get-forms").size());
        // The tour request was made in the first round only.
        assertEquals(1, server.received("get-extradata-by-tour").size());
    }

    @Test
    public void extraDataRoundWithOneChangedTableKeepsAllTables() throws Exception {
        MainActivity main = home().get();
        NetworkQueueClock.hold();
        clockForward(0);
        syncRound("get-extradata-new", 1);
        // Only the tour table changes before the next round.
        server.list("multibox-extradata").getJSONObject(1).put("changed", 1700000300); // the tour table changed
        clockForward(301);
        syncRound("get-extradata-new", 2);
        tile(main, "multibox").container.performClick();
        SelectFormActivity list = follow(SelectFormActivity.class);
        // The list shows the forms the timed round fetched, without a new request.
        waitFor(() -> shownForms(list).size() > 0); // the forms the timed round fetched, without a new request
        openForm(list, "Abliefernachweis");
        SelectExtraFieldActivity picker = Robolectric.buildActivity(SelectExtraFieldActivity.class,
                nextStarted(SelectExtraFieldActivity.class)).setup().get();
        // The picker still offers all three rows, so the unchanged tables were kept.
        assertEquals(3, ((LinearLayout) picker.findViewById(R.id.asefListView)).getChildCount());
    }

    /** A form of account "layer" in the stand-in's live state: a remark and a signature. */
    void layerForm(int id, String name) throws Exception {
        // The form has a remark l2 and a signature l4, is owned by account "layer" and is offered
        // to user 1.
        server.list("multibox-forms").put(new JSONObject("{\"account\": \"layer\", \"id\": " + id + ", \"users\": \"[1]\", \"data\": {\"name\": \"" + name + "\", \"events\": [], \"list\": ["
                + "{\"id\": \"l2\", \"type\": 1, \"input_type\": 0, \"filled\": 0, \"heading\": \"Bemerkung\", \"x\": 0, \"y\": 0, \"width\": 20, \"height\": 1, \"color\": \"\", \"value\": \"\"},"
                + "{\"id\": \"l4\", \"type\": 4, \"input_type\": 0, \"filled\": 0, \"heading\": \"Unterschrift\", \"x\": 0, \"y\": 1, \"width\": 20, \"height\": 2, \"color\": \"\"}]}}"));
    }

    @Test
    public void layerAccountEmptiesTheFormAndSendsAComplaint() throws Exception {
        JSONArray accounts = server.list("accounts");
        // Copies of the first account and the first table are made for account "layer".
        accounts.put(new JSONObject(accounts.getJSONObject(0).toString()).put("account", "layer"));
        JSONArray tables = server.list("multibox-extradata");
        tables.put(new JSONObject(tables.getJSONObject(0).toString()).put("account", "layer"));
        layerForm(20, "layer_test");
        layerForm(21, "layer_test2");
        // The layer account opens the Layer screens on login, landing on its first form.
        login("layer", "fahrer", "geheim1");
        follow(LayerMainActivity.class);
        follow(SelectFormActivity.class);
        follow(LayerSelectFormActivity.class);
        follow(ShowFormActivity.class);
        LayerShowFormActivity form = follow(LayerShowFormActivity.class);
        // The complaint button shows only for this account, and the reset button reads "Formular
        // leeren".
        assertEquals(View.VISIBLE, form.findViewById(R.id.sfComplaintButton).getVisibility());
        assertEquals("Formular leeren", text(form, R.id.sfResetButton));
        typeInto("l2", "Palette beschädigt");

        // Emptying the form moves on to the next form, "layer_test2", with its fields cleared.
        form.findViewById(R.id.sfResetButton).performClick();
        form = follow(LayerShowFormActivity.class);
        assertEquals("layer_test2", text(form, R.id.sfFormTitleTextView));
        assertEquals("", ((FormElementTextBox) element("l2")).value);
        sign("l4");
        // The complaint sends form 21 with reklamation "1".
        form.findViewById(R.id.sfComplaintButton).performClick();
        waitForServer(() -> MultiboxOperations.sent(server).length() > 0);
        JSONObject sent = lastSent();
        assertEquals(21, sent.getJSONObject("form").getInt("id"));
        assertEquals("1", sent.getString("reklamation"));
        assertTrue(!sent.has("csv_senden") && !sent.has("csv_mail")); // an emptied form goes without the row's send fields
    }

    @Test
    public void formKeptOpenAfterSendLosesTheOverlayWhenExtraDataIsUnchanged() throws Exception {
        // With do_not_close_multibox the form stays open after sending.
        accountConfig("do_not_close_multibox", "1");
        JSONArray tables = server.list("multibox-extradata");
        while (tables.length() > 0) tables.remove(0); // get-extradata-new answers result 2
        positionFix();
        ShowFormActivity form = openForm(openList(), "Anfahrt");
        typeInto("n1", "Am Sande 1");
        form.findViewById(R.id.sfSendButton).performClick();
        // Exactly one form must be sent before the reload is checked.
        waitForServer(() -> MultiboxOperations.sent(server).length() == 1);
        // after the send the form reloads the form list and the extra data (as the list did: last_changed)
        waitForServer(() -> server.received("get-extradata-new").stream().filter(r -> r.param("last_changed") != null).count() == 2);
        // Unchanged extra data must still take the overlay away.
        waitFor(() -> !overlayShowing());
        assertTrue(!form.isFinishing());
    }
}
