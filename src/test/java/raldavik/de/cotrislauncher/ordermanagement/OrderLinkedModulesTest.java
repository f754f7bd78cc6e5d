/*
 * Tests how the order management hands an order over to the digital document, forms and delivery
 * note screens, and how those screens send the user back. Before each test, the linked records
 * from the server's seed file are appended to the server lists of the same names. A test then
 * opens vehicle and tour, runs the module's timed loads at once and drives an order through start,
 * navigation and arrival with the next-state button. It follows the chain of activities the app
 * starts (login, home, list, record). The intent that comes back is used to build a fresh order
 * management, where the test checks the flags and the order's new state.
 */
package raldavik.de.cotrislauncher.ordermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import backend.DigitalDocumentOperations;
import backend.MultiboxOperations;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.DigitalDocumentDataActivity;
import raldavik.de.cotrislauncher.digitaldocument.DigitalDocumentListActivity;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.deliverynote.DeliveryNoteListActivity;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.deliverynotebasic.DeliveryNoteBasicListActivity;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.multibox.ShowFormActivity;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;

/**
 * The modules an order links to (digital document, forms, delivery notes): opened from the current order when its
 * state changes, and back to the order management. The linked records are in ordermanagement-linked.json.
 */
public class OrderLinkedModulesTest extends LauncherTestBase {
    /**
     * The order management under test; openTourNord sets it and back replaces it, so every helper
     * that reads views needs one of them to have run first.
     */
    private MainActivity om;

    @Before
    public void services() throws Exception {
        bindRealService(GPSService.class);
        bindRealService(OverlayButtonService.class);
        // the documents, notes and forms of the orders join the other areas' seed data
        JSONObject linked = (JSONObject) server.data("ordermanagement-linked");
        // Each key of the seed object names a server list, and every record under that key is
        // appended after the records already there; a key holding an empty array adds nothing.
        for (Iterator<String> names = linked.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray records = linked.getJSONArray(name);
            for (int i = 0; i < records.length(); i++) server.list(name).put(records.getJSONObject(i));
        }
    }

    /**
     * Measures and lays out the list at a fixed 1000x3000 size on every call, because getChildAt
     * only returns rows that have been laid out.
     */
    private RecyclerView orders() {
        RecyclerView rv = om.findViewById(R.id.omamRecyclerViewData);
        rv.measure(1000, 3000);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    /** Opens the tile and picks vehicle, tour ("Tour Nord", three orders). */
    private void openTourNord() {
        om = openTile("ordermanagement", MainActivity.class);
        android.widget.ListView list = om.findViewById(R.id.omamBranchAndPackesListView);
        // The same ListView first shows the two vehicles and then, after the click on position 0,
        // the two tours of that vehicle, which is why one list is clicked twice.
        waitFor(() -> text(om, R.id.omamTitleListTextView).equals("Fahrzeuge") && list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        waitFor(() -> text(om, R.id.omamTitleListTextView).equals("Touren") && list.getAdapter().getCount() == 2);
        // the orders of both tours are fetched in the background; a user picks the tour once they are in
        OrderManagementConfiguration config = (OrderManagementConfiguration) Configuration.getInstance().getConfig("ordermanagement");
        // The size check on the shared configuration shows that the background loads of both tours
        // have finished, so the tour picked next shows its full order list.
        waitFor(() -> config.orderStorageAll.orderStorages.size() >= 2);
        list.performItemClick(null, 0, 0);
        // Tour Nord, the first tour, must show three orders; the count is read through orders() so
        // the rows are also laid out for later clicks.
        waitFor(() -> orders().getAdapter() != null && orders().getAdapter().getItemCount() == 3);
    }

    /** Runs the app's timed loads of a module (registered at login) once now, as their timer would, until loaded. */
    private static void load(BooleanSupplier loaded, String... aliases) {
        // Iterates over a copy of timedOperations, so the loop still works if running an operation
        // changes that list. For each alias, every matching entry has its wrapped operation (read
        // from the private field "operation") executed at once instead of on its timer. An alias
        // with no entry runs nothing, and the caller's condition alone decides when the wait ends.
        NetworkApi api = Configuration.getInstance().networkApi;
        for (String alias : aliases) {
            for (TimedNetworkOperation t : new ArrayList<>(api.timedOperations)) {
                if (t.alias.equals(alias)) api.execute(ReflectionHelpers.<NetworkOperation>getField(t, "operation"));
            }
        }
        waitFor(loaded);
    }

    /** Starts an order of the list with the confirmation dialog. */
    private void start(int row) {
        // Clicking a row only opens the confirmation dialog; the accept button starts the order.
        // Each idle() lets the dialog and the state change it triggers run before the caller goes
        // on.
        orders().getChildAt(row).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.material_dialog_fl_accept).performClick();
        idle();
    }

    private void next() {
        om.findViewById(R.id.omamButtonNextState).performClick();
        idle();
    }

    /** Starts the order, navigates (206) and arrives: the arrival is the start event of the linked records. */
    private void arrive(int row, String id) {
        start(row);
        next();
        // The arrival press waits until the server has 206 for the order, so the navigation state
        // has reached the backend before the arrival state is made.
        waitForServerState(id, "206");
        // on the way: what the app still has to send goes out before the driver arrives
        waitFor(() -> Configuration.getInstance().networkApi.operations.count() == 0);
        next();
    }

    private void waitForServerState(String id, String state) {
        // Reading the server's part can throw while the order or its state is not there yet; such
        // a failure counts as "not yet", so waitFor keeps polling instead of failing the test.
        waitFor(() -> {
            try {
                return serverState(id).equals(state);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private String serverState(String id) throws Exception {
        // Returns the state string the server holds for the order part with this id.
        return backend.OrderManagementOperations.part(server, id).getString("state");
    }

    /** The order management started again with the intent the module hands back. */
    private MainActivity back(Intent intent) {
        // Builds and fully sets up a new MainActivity from the returned intent, and replaces om so
        // that orders() and the text checks read the new screen.
        om = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> orders().getAdapter() != null && orders().getAdapter().getItemCount() == 3);
        return om;
    }

    /** Order 1001 arrives at its destination and opens its own digital document (through the app's start). */
    private DigitalDocumentDataActivity arriveAtOrderWithDocument() throws Exception {
        // Shared by two tests. The three document data records and the document forms are loaded
        // before the arrival press, which is the event that opens the linked document.
        openTourNord();
        DigitalDocumentConfiguration dd = (DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument");
        load(() -> dd.digitalDocumentDataStorage.digitalDocumentData.size() == 3, "GetDigitalDocumentsForms", "GetDigitalDocuments");
        arrive(0, "1001");
        // follow is called once per activity in the order the app starts them: login, home screen,
        // document list, then the document itself.
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(DigitalDocumentListActivity.class);
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        // Runs a little over a second of delayed work on the document screen before its views are
        // read or pressed.
        idleFor(1100);
        return data;
    }

    @Test
    public void digitalDocumentOfTheOrderOpensOnArrivalAndLeadsBack() throws Exception {
        DigitalDocumentDataActivity data = arriveAtOrderWithDocument();
        assertEquals("Ablieferprotokoll", text(data, R.id.ddadTextViewDocumentName));
        // Sending returns to the order management with set_next_state. The screen is rebuilt from
        // that intent afterwards, and order 1001 is then expected at 202 with the status "Ziel
        // erreicht".
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        Intent back = nextStarted(MainActivity.class);
        assertTrue(back.getBooleanExtra("set_next_state", false));
        waitFor(() -> DigitalDocumentOperations.sent(server).length() == 1);
        // The sent document carries order_id 1001, which ties it to the order that arrived.
        assertEquals("1001", DigitalDocumentOperations.sent(server).getJSONObject(0).getString("order_id"));
        back(back);
        waitForServerState("1001", "202");
        assertEquals("Ziel erreicht", text(om, R.id.selected_status_nogoogle));
    }

    @Test
    public void orderWithItsOwnDocumentOpensThatDocumentOnly() throws Exception {
        DigitalDocumentDataActivity data = arriveAtOrderWithDocument();
        Intent started;
        // Drains every recorded activity start; none may open a second
        // DigitalDocumentDataActivity. Intents without a component pass the check.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertTrue(started.toString(), started.getComponent() == null || !started.getComponent().getClassName().equals(DigitalDocumentDataActivity.class.getName()));
        }
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        waitFor(() -> DigitalDocumentOperations.sent(server).length() == 1);
        // Id 151 is expected for the order's own document, so the send shows that the right record
        // was open.
        assertEquals(151, DigitalDocumentOperations.sent(server).getJSONObject(0).getInt("id")); // the order's document, no longer open
    }

    @Test
    public void formOfTheOrderTypeOpensOnArrivalAndLeadsBack() throws Exception {
        // Sets the forms part as the module linked to orders, before the tile opens.
        accountConfig("order_management_modules", "multibox");
        openTourNord();
        MultiboxConfiguration forms = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
        // formContainer stays null until the first load, so it is checked for null before its five
        // forms are counted.
        load(() -> forms.formContainer != null && forms.formContainer.forms.size() == 5, "GetForms");
        arrive(0, "1001");
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(SelectFormActivity.class);
        ShowFormActivity form = follow(ShowFormActivity.class);
        assertEquals("Ablieferschein", text(form, R.id.sfFormTitleTextView));
        form.findViewById(R.id.sfSendButton).performClick();
        Intent back = nextStarted(MainActivity.class);
        // The returning intent must carry both from_multibox and set_next_state.
        assertTrue(back.getBooleanExtra("from_multibox", false));
        assertTrue(back.getBooleanExtra("set_next_state", false));
        waitFor(() -> MultiboxOperations.sent(server).length() == 1);
        // Form id 16 is expected for order 1001's type. Here the server state is awaited at 202
        // before the screen is rebuilt, the reverse of the document test.
        assertEquals(16, MultiboxOperations.sent(server).getJSONObject(0).getJSONObject("form").getInt("id"));
        waitForServerState("1001", "202");
        back(back);
        assertEquals("Ziel erreicht", text(om, R.id.selected_status_nogoogle));
    }

    @Test
    public void deliveryNoteOfTheOrderNumberOpensOnArrivalAndLeadsBack() throws Exception {
        // The third row (order 1003) is used here; its arrival opens the note list and then the
        // note for customer "Autohaus Peters".
        openTourNord();
        DeliveryNoteConfiguration notes = (DeliveryNoteConfiguration) Configuration.getInstance().getConfig("deliverynote");
        load(() -> notes.deliveryNotesStorage.deliveryNotes.size() == 3, "GetDeliveryNotes");
        arrive(2, "1003");
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(DeliveryNoteListActivity.class);
        raldavik.de.cotrislauncher.deliverynote.MainActivity note = follow(raldavik.de.cotrislauncher.deliverynote.MainActivity.class);
        assertEquals("Autohaus Peters", text(note, R.id.dnamTextViewCustomerName));
        // The send button is reached through the menu, so the menu button is pressed first.
        note.findViewById(R.id.dnamButtonMenu).performClick();
        note.findViewById(R.id.dnamButtonSend).performClick();
        Intent back = nextStarted(MainActivity.class);
        assertTrue(back.getBooleanExtra("from_delivery_note", false));
        waitFor(() -> server.state.get("deliverynote-sent") != null);
        assertEquals(511, ((JSONArray) server.state.get("deliverynote-sent")).getJSONObject(0).getInt("id"));
        // For this order the server ends at 242 and the panel shows "Am Lieferort angekommen", not
        // 202 as for 1001.
        waitForServerState("1003", "242");
        back(back);
        assertEquals("Am Lieferort angekommen", text(om, R.id.selected_status_nogoogle));
    }

    @Test
    public void basicDeliveryNoteOfTheOrderOpensOnArrivalAndLeadsBack() throws Exception {
        // Same flow as the delivery note test, but the basic delivery note part is chosen by
        // account setting; it has its own storage, activities, return flag and sent list.
        accountConfig("order_management_modules", "delivery_note_basic");
        openTourNord();
        DeliveryNoteBasicConfiguration notes = (DeliveryNoteBasicConfiguration) Configuration.getInstance().getConfig("deliverynotebasic");
        load(() -> notes.deliveryNoteBasicStorage.deliveryNotesBasic.size() == 3, "GetDeliveryNotesBasic");
        arrive(2, "1003");
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(DeliveryNoteBasicListActivity.class);
        raldavik.de.cotrislauncher.deliverynotebasic.MainActivity note = follow(raldavik.de.cotrislauncher.deliverynotebasic.MainActivity.class);
        // Runs 600 ms of delayed work on the note screen before its menu is pressed.
        idleFor(600);
        note.findViewById(R.id.bdnamButtonMenu).performClick();
        note.findViewById(R.id.bdnamButtonSend).performClick();
        Intent back = nextStarted(MainActivity.class);
        assertTrue(back.getBooleanExtra("from_delivery_note_basic", false));
        waitFor(() -> server.state.get("deliverynotebasic-sent") != null);
        JSONObject sent = ((JSONArray) server.state.get("deliverynotebasic-sent")).getJSONObject(0);
        assertEquals(611, sent.getInt("id"));
        waitForServerState("1003", "242");
        back(back);
        assertEquals("Am Lieferort angekommen", text(om, R.id.selected_status_nogoogle));
    }

    @Test
    public void orderWithoutLinkedRecordsStaysInTheOrderManagement() throws Exception {
        // Documents and delivery notes are both fully loaded, so a missing hand-over for 1002
        // cannot come from a load that has not finished.
        openTourNord();
        DigitalDocumentConfiguration dd = (DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument");
        DeliveryNoteConfiguration notes = (DeliveryNoteConfiguration) Configuration.getInstance().getConfig("deliverynote");
        load(() -> dd.digitalDocumentDataStorage.digitalDocumentData.size() == 3 && notes.deliveryNotesStorage.deliveryNotes.size() == 3,
                "GetDigitalDocumentsForms", "GetDigitalDocuments", "GetDeliveryNotes");
        // A-1002 has a delivery note, but none that starts on arrival, and no document
        arrive(1, "1002");
        // Order 1002 reaches 222 and the order management keeps running. Every module hand-over in
        // this class goes through LoginActivity, so no login start may be recorded.
        waitForServerState("1002", "222");
        assertEquals("Am Abholort angekommen", text(om, R.id.selected_status_nogoogle));
        assertTrue(!om.isFinishing());
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertTrue(started.toString(), started.getComponent() == null || !started.getComponent().getClassName().equals(LoginActivity.class.getName()));
        }
    }

    // --- modules opened by the user's own press (forms icon of a row, panel and action-bar buttons) ---

    /** The forms part takes over: the app restarts through the login and its list into the form it picked. */
    private ShowFormActivity formOpened() {
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(SelectFormActivity.class);
        return follow(ShowFormActivity.class);
    }

    /** Sends the form and returns the intent that leads back to the order management. */
    private Intent send(ShowFormActivity form) {
        // Waits for exactly one sent form before taking the return intent, so callers can read
        // index 0 of the sent list.
        form.findViewById(R.id.sfSendButton).performClick();
        waitFor(() -> MultiboxOperations.sent(server).length() == 1);
        return nextStarted(MainActivity.class);
    }

    private void loadForms() {
        // Same load as in the arrival test: GetForms runs at once and five forms must be in the
        // container.
        MultiboxConfiguration forms = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
        load(() -> forms.formContainer != null && forms.formContainer.forms.size() == 5, "GetForms");
    }

    /**
     * Reads the message text of the most recently shown dialog; if no dialog was shown,
     * getLatestDialog gives null and the call throws.
     */
    private String dialogText() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_message)).getText().toString();
    }

    @Test
    public void formsIconOfAFilteredRowOpensTheFormOfThatOrder() throws Exception {
        accountConfig("order_management_modules", "multibox");
        openTourNord();
        loadForms();
        // The filter "1002" and the search lens leave one row. Its forms icon opens the form for
        // that row's order, not for the first order of the tour.
        type(om, R.id.omamFilterBox, "1002");
        om.findViewById(R.id.omamImageSearchLense).performClick();
        waitFor(() -> orders().getAdapter().getItemCount() == 1);
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageMultibox).performClick();
        ShowFormActivity form = formOpened();
        assertEquals("Abliefernachweis", text(form, R.id.sfFormTitleTextView)); // the form of A-1002's order type
        Intent back = send(form);
        JSONObject sent = MultiboxOperations.sent(server).getJSONObject(0).getJSONObject("form");
        assertEquals("A-1002", sent.getString("ordernr"));
        assertTrue(back.getBooleanExtra("set_next_state", false));
        back(back);
        // Read from the server after back(), so a state change caused by the return would show up
        // here.
        assertEquals("100", serverState("1002")); // a form of a listed order moves no state
    }

    @Test
    public void panelFormsButtonOpensTheFormOfTheCurrentOrderAndLeadsBackToIt() throws Exception {
        accountConfig("order_management_modules", "multibox");
        openTourNord();
        loadForms();
        // the vehicle's current order (none yet) is asked for on the pick; its answer must not replace the started one
        waitFor(() -> !server.received("get-tv-part-by-order").isEmpty() && Configuration.getInstance().networkApi.operations.count() == 0);
        // Starts the second row (A-1002). The panel's forms button then opens the form for this
        // current order, titled "Abliefernachweis", and it is sent with ordernr A-1002.
        start(1);
        om.findViewById(R.id.selected_order_multibox_nogoogle).performClick();
        ShowFormActivity form = formOpened();
        assertEquals("Abliefernachweis", text(form, R.id.sfFormTitleTextView));
        Intent back = send(form);
        assertEquals("A-1002", MultiboxOperations.sent(server).getJSONObject(0).getJSONObject("form").getString("ordernr"));
        back(back);
        // back with the current order's panel (set_next_state only counts for the Layer variant)
        waitFor(() -> text(om, R.id.selected_status_nogoogle).equals("Abholauftrag gestartet"));
    }

    @Test
    public void actionBarFormsButtonOpensTheConfiguredForm() throws Exception {
        accountConfig("order_management_modules", "multibox");
        // multibox_form_name picks the action-bar form by name, with no order involved; form id 13
        // is expected for "Anfahrt".
        accountConfig("multibox_form_name", "Anfahrt");
        openTourNord();
        loadForms();
        om.findViewById(R.id.actionBarMultiboxButton).performClick();
        ShowFormActivity form = formOpened();
        assertEquals("Anfahrt", text(form, R.id.sfFormTitleTextView));
        Intent back = send(form);
        assertEquals(13, MultiboxOperations.sent(server).getJSONObject(0).getJSONObject("form").getInt("id"));
        assertTrue(back.getBooleanExtra("set_next_state", false));
        back(back);
    }

    @Test
    public void actionBarButtonOpensTheConfiguredDigitalDocument() throws Exception {
        // Only digital_document_form_name is set, with no order module, and the same action-bar
        // button then opens the named digital document instead of a form.
        accountConfig("digital_document_form_name", "Ablieferprotokoll");
        openTourNord();
        DigitalDocumentConfiguration dd = (DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument");
        // Only the three document forms are awaited; this path does not wait for document data.
        load(() -> dd.digitalDocumentFormsStorage.digitalDocumentForms.size() == 3, "GetDigitalDocumentsForms");
        om.findViewById(R.id.actionBarMultiboxButton).performClick();
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(DigitalDocumentListActivity.class);
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        assertEquals("Ablieferprotokoll", text(data, R.id.ddadTextViewDocumentName));
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        // back to the order management; the document goes out for no order
        Intent back = nextStarted(MainActivity.class);
        waitFor(() -> DigitalDocumentOperations.sent(server).length() == 1);
        // The sent document is identified by its form id 15.
        assertEquals(15, DigitalDocumentOperations.sent(server).getJSONObject(0).getJSONObject("form").getInt("id"));
        back(back);
    }

    @Test
    public void documentRowOfTheOrderDetailsOpensTheDocumentOfThatOrder() throws Exception {
        openTourNord();
        DigitalDocumentConfiguration dd = (DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument");
        load(() -> dd.digitalDocumentDataStorage.digitalDocumentData.size() == 3 && dd.digitalDocumentFormsStorage.digitalDocumentForms.size() == 3,
                "GetDigitalDocumentsForms", "GetDigitalDocuments");
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageInfo).performClick();
        android.widget.ListView details = om.findViewById(R.id.omamBranchAndPackesListView);
        // filterListDetails is the activity's private list behind the details ListView, read by
        // reflection. The row with hasDigitalDocument is searched for, not assumed at a fixed
        // position, and its index is the position clicked.
        java.util.List<raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails> rows = ReflectionHelpers.getField(om, "filterListDetails");
        waitFor(() -> rows.stream().anyMatch(r -> r.hasDigitalDocument));
        details.performItemClick(null, rows.indexOf(rows.stream().filter(r -> r.hasDigitalDocument).findFirst().get()), 0);
        follow(LoginActivity.class);
        follow(raldavik.de.cotrislauncher.MainActivity.class);
        follow(DigitalDocumentListActivity.class);
        DigitalDocumentDataActivity data = follow(DigitalDocumentDataActivity.class);
        idleFor(1100);
        assertEquals("Ablieferprotokoll", text(data, R.id.ddadTextViewDocumentName)); // the form of the order's document
        data.findViewById(R.id.ddadButtonSendTop).performClick();
        Intent back = nextStarted(MainActivity.class);
        // From the details row, the return is flagged from_digital_document and the document goes
        // out for order 1001, the first row.
        assertTrue(back.getBooleanExtra("from_digital_document", false));
        waitFor(() -> DigitalDocumentOperations.sent(server).length() == 1);
        assertEquals("1001", DigitalDocumentOperations.sent(server).getJSONObject(0).getString("order_id"));
        back(back);
    }

    @Test
    public void formsIconWithoutTheFormsPartShowsItsMessage() throws Exception {
        // the forms part is not enabled for the account: its message
        server.list("accounts").getJSONObject(0).put("permissions", "011111111111111111");
        accountConfig("order_management_modules", "multibox");
        openTourNord();
        // The permissions were overwritten and the forms module set before the tile opened; the
        // forms icon must then show a dialog with the multibox_not_enabled text.
        orders().getChildAt(0).findViewById(R.id.omamlvframeImageMultibox).performClick();
        idle();
        assertEquals(om.getString(R.string.multibox_not_enabled), dialogText());
    }

    @Test
    public void formsButtonByOrderStateNeedsACurrentOrderAndAFormForItsState() throws Exception {
        accountConfig("order_management_modules", "multibox");
        // With multibox_order_state set to "1", the forms button depends on the current order and
        // its state.
        accountConfig("multibox_order_state", "1");
        openTourNord();
        loadForms();
        // no current order: nothing opens
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop before this line drains the recorded starts, so the check below sees only what
        // this press starts.
        om.findViewById(R.id.actionBarMultiboxButton).performClick();
        idle();
        // Either no dialog was ever shown or the latest one is closed, and no activity may start.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        // a started order (state 201) has no form for its state: the message
        start(0);
        om.findViewById(R.id.actionBarMultiboxButton).performClick();
        idle();
        assertEquals(om.getString(R.string.no_form_for_order_found), dialogText());
    }
}
