package raldavik.de.cotrislauncher.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeControlConfiguration;

public class WorkTimeTest extends LauncherTestBase {

    /** Like waitLong, for conditions that read the backend's JSON (they may throw). */
    interface Check {
        /**
         * A condition that may throw a checked exception, as reads of the server's org.json
         * objects do.
         */
        boolean ok() throws Exception;
    }

    static void waitLongChecked(Check condition) {
        // Any exception from the condition is rethrown as an unchecked AssertionError with it as
        // cause, which the lambda handed to waitLong may throw.
        LauncherTestBase.waitLong(() -> {
            try {
                return condition.ok();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The work day as stored on the device before the app starts (state ordinal, vehicle, tour). */
    private void storedDay(int state, String vehicle) {
        // The stored ordinal is not the server's state number: after a start the device stores 0
        // while the server gets state 1. A stored 0 or 3 opens WorkTimeActivity straight away.
        // work_time_first_time false marks that work has started on this device before.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("work_state", state)
                .putString("vehicle_number", vehicle).putString("selected_customer", "Nordfracht GmbH")
                .putString("selected_tour", "Tour Nord 1").putBoolean("work_time_first_time", false).commit();
    }

    private <T extends Activity> ActivityController<T> controller(Class<T> type) {
        // Builds a new controller from the intent the app started, so a test can later call
        // newIntent on it, as the NFC tests do.
        return Robolectric.buildActivity(type, nextStarted(type)).setup();
    }

    private static void pick(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.paItemsListView);
        // The row view comes from the adapter so the click listener gets a real view, and the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static ListView items(Activity screen) {
        return screen.findViewById(R.id.paItemsListView);
    }

    /** The work states the server got, oldest first. */
    private JSONArray states() throws Exception {
        Object states = server.state.get("worktime-states");
        // Before any state arrives the server has no entry, which reads as an empty array.
        return states == null ? new JSONArray() : (JSONArray) states;
    }

    /** The server binds this device (the id its requests carry) to a vehicle. */
    private void bindThisDevice(String objectno, int mobile) throws Exception {
        // the id as the app's start computes it (the process-wide network layer keeps the first test's)
        for (String id : new String[]{Configuration.getInstance().getDeviceId(app), server.received("login").get(0).param("device_id")}) {
            // Each id gets its own row, so if both ids are equal the list holds the device twice.
            server.list("worktime-devices").put(new JSONObject().put("device_id", id).put("objectno", objectno).put("mobile_device", mobile));
        }
    }

    private static WorkTimeControlConfiguration config() {
        return (WorkTimeControlConfiguration) Configuration.getInstance().getConfig("worktime");
    }

    /** The text of the next message the app shows (NotificationActivity). */
    private String message() throws Exception {
        // A one-element array, because the lambda can't assign a local variable.
        Intent[] found = new Intent[1];
        waitLongChecked(() -> {
            Intent next;
            // Started activities that aren't NotificationActivity are taken off the queue and
            // dropped, so a later nextStarted won't see them.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(NotificationActivity.class.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0].getStringExtra("message");
    }

    private static boolean dialogShows(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.material_dialog_message);
            // A dialog counts only if it is still showing and its material_dialog_message text
            // equals the message.
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) return true;
        }
        return false;
    }

    @Test
    public void customerSearchThenTourThenWorkStartSendsTheState() throws Exception {
        MainActivity picker = openTile("worktime", MainActivity.class);
        // The customer list loads asynchronously, and a count of 3 marks it loaded.
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        // Typing "süd" narrows the list to one customer. Clearing the search brings back all three
        // before the first is picked.
        type(picker, R.id.paEditTextSearch, "süd");
        assertEquals(1, items(picker).getAdapter().getCount());
        type(picker, R.id.paEditTextSearch, "");
        pick(picker, 0);
        // The title switching to the tours string, with two rows, shows that the tour list has
        // replaced the customers.
        waitFor(() -> text(picker, R.id.paTextViewTitle).equals(picker.getString(R.string.tours)) && items(picker).getAdapter().getCount() == 2);
        assertTrue(((String) items(picker).getAdapter().getItem(0)).startsWith("Tour Nord 1 | Startzeit: "));
        pick(picker, 0);
        // The device is bound to OBJ-100 as a non-mobile device before WorkTimeActivity opens, so
        // the start can find the vehicle.
        bindThisDevice("OBJ-100", 0);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        assertEquals("Tour: Tour Nord 1", text(work, R.id.wtaTextViewCurrentTour));
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        waitLongChecked(() -> states().length() == 1);
        JSONObject sent = states().getJSONObject(0);
        assertEquals("OBJ-100", sent.getString("objectno"));
        assertEquals(1, sent.getInt("state"));
        assertEquals("Tour Nord 1", sent.getString("tour_name"));
        waitFor(() -> text(work, R.id.wtaTextViewCurrentState).equals("Status: Arbeit begonnen"));
        // After a start the break button is enabled and the start button disabled.
        assertTrue(work.findViewById(R.id.wtaStartBreakWorktimeButton).isEnabled());
        assertFalse(work.findViewById(R.id.wtaStartWorktimeButton).isEnabled());
    }

    @Test
    public void openDayGoesStraightToWorkTimeAndBreaksAreSent() throws Exception {
        // Stored ordinal 0 opens WorkTimeActivity without the picker, and OBJ-200 is the vehicle
        // the break states carry.
        storedDay(0, "OBJ-200");
        openTile("worktime", MainActivity.class);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        work.findViewById(R.id.wtaStartBreakWorktimeButton).performClick();
        waitLongChecked(() -> states().length() == 1);
        work.findViewById(R.id.wtaStopBreakWorktimeButton).performClick();
        waitLongChecked(() -> states().length() == 2);
        // Starting a break sends state 3 and ending it sends state 4, in that order.
        assertEquals(3, states().getJSONObject(0).getInt("state"));
        assertEquals(4, states().getJSONObject(1).getInt("state"));
        assertEquals("OBJ-200", states().getJSONObject(1).getString("objectno"));
    }

    @Test
    public void endOfWorkGivesOpenStandstillsTheUnpaidBreakAndLogsOut() throws Exception {
        // worktime_send_logs makes the end of work send the app's log, which is checked at the end
        // for the vehicle line.
        accountConfig("worktime_send_logs", "1");
        storedDay(3, "OBJ-100");
        openTile("worktime", MainActivity.class);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        // the standstill timer loads the vehicle's two standstills without a reason
        waitLongChecked(() -> text(work, R.id.wtaTextViewStandstills).equals("Offene Standzeiten: 2"));
        work.findViewById(R.id.wtaStopWorktimeButton).performClick();
        waitLongChecked(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        // The second standstill's till turning all digits marks that the end of work closed it.
        // The first standstill, which had no reason, gets "Unbezahlte Pause".
        waitLongChecked(() -> states().length() == 1 && server.list("worktime-standstills").getJSONObject(1).getString("till").matches("\\d+"));
        assertEquals(2, states().getJSONObject(0).getInt("state"));
        assertEquals("Unbezahlte Pause", server.list("worktime-standstills").getJSONObject(0).getString("reason"));
        // After the end of work the app logs out by itself.
        waitLongChecked(() -> !Configuration.getInstance().isLogged);
        assertTrue(server.received("send-log").get(0).data().getString("messages").contains("for vehicle OBJ-100"));
    }

    @Test
    public void standstillScreenSendsTheChosenReasonForTheCheckedStandstill() throws Exception {
        storedDay(0, "OBJ-100");
        openTile("worktime", MainActivity.class);
        follow(WorkTimeActivity.class).findViewById(R.id.wtaButtonStandstills).performClick();
        StandstillActivity standstills = follow(StandstillActivity.class);
        ListView list = standstills.findViewById(R.id.wassListViewStandstills);
        waitLongChecked(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The first row's check image marks that standstill for sending.
        list.getAdapter().getView(0, null, list).findViewById(R.id.wlssImageCheck).performClick();
        assertFalse("no reason chosen yet", standstills.findViewById(R.id.wassButtonSend).isEnabled());
        ((Spinner) standstills.findViewById(R.id.wassSpinnerReason)).setSelection(3);
        // idle() lets the spinner's selection callback run, and only with a reason chosen does
        // send become enabled. Position 3 is the reason the payload then carries for standstill
        // 501.
        idle();
        standstills.findViewById(R.id.wassButtonSend).performClick();
        waitLongChecked(() -> !server.received("send-worktime-reasons").isEmpty());
        assertEquals("[{\"id\":501,\"reason\":\"Stau\"}]", server.received("send-worktime-reasons").get(0).param("standstills"));
        // The sent standstill leaves the list, so the count drops from 2 to 1.
        waitLongChecked(() -> ((ListView) standstills.findViewById(R.id.wassListViewStandstills)).getAdapter().getCount() == 1);
    }

    @Test
    public void standstillRowsShowTheirOwnReason() throws Exception {
        storedDay(0, "OBJ-100");
        openTile("worktime", MainActivity.class);
        follow(WorkTimeActivity.class).findViewById(R.id.wtaButtonStandstills).performClick();
        ListView list = follow(StandstillActivity.class).findViewById(R.id.wassListViewStandstills);
        waitLongChecked(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The reason is set directly on the stored standstill, the adapter's data, with no server
        // round trip.
        config().standstillStorage.standstillList.get(0).reason = "Stau";
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Stau", ((TextView) row.findViewById(R.id.wlssTextViewStandstill)).getText().toString());
        // Passing the first row back as convertView for position 1 checks that a recycled row
        // shows the second standstill's empty reason and doesn't keep "Stau".
        row = list.getAdapter().getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.wlssTextViewStandstill)).getText().toString());
    }

    @Test
    public void mobileDeviceStartsWorkWithTheVehiclesTagAndTracksGps() throws Exception {
        // The NFC path needs hardware present. GPSService is bound to a real instance built here
        // so that the work start can use it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Service tracker = Robolectric.buildService(GPSService.class).create().get();
        Intent bind = new Intent(app, GPSService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), tracker.onBind(bind));
        MainActivity picker = openTile("worktime", MainActivity.class);
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        pick(picker, 0);
        waitFor(() -> items(picker).getAdapter().getCount() == 2);
        pick(picker, 0);
        ActivityController<WorkTimeActivity> work = controller(WorkTimeActivity.class);
        // An empty objectno with mobile_device 1 leaves the vehicle to be chosen by tag.
        bindThisDevice("", 1);
        work.get().findViewById(R.id.wtaStartWorktimeButton).performClick();
        // startNFC turns true once the app is waiting for a tag.
        waitLongChecked(() -> config().startNFC);
        // The tag arrives as a new intent, and the server links its id to OBJ-200, as the next
        // assert shows.
        work.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag(0x04, 0xA1, 0x3F, 0x5C)));
        waitLongChecked(() -> states().length() == 1);
        assertEquals("OBJ-200", states().getJSONObject(0).getString("objectno"));
        Intent gps;
        // Other started services are skipped until GPSService, which the start launches to track
        // the vehicle.
        do {
            gps = shadowOf(app).getNextStartedService();
        } while (!gps.getComponent().getClassName().equals(GPSService.class.getName()));
    }

    @Test
    public void refusedVehicleStateAndTooEarlyStartAreShown() throws Exception {
        MainActivity picker = openTile("worktime", MainActivity.class);
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        pick(picker, 0);
        waitFor(() -> items(picker).getAdapter().getCount() == 2);
        pick(picker, 1);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        bindThisDevice("OBJ-100", 0);
        // A changed password on the server gets the start refused, shown as operation_failed, with
        // no state stored.
        server.list("accounts").getJSONObject(0).put("password", "geändert");
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        assertEquals(work.getString(R.string.operation_failed), message());
        assertEquals(0, states().length());

        // With the password restored, the same button press goes through.
        server.list("accounts").getJSONObject(0).put("password", "geheim1");
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        // Tour Nord 2 is planned far ahead: the server answers 2
        waitLongChecked(() -> states().length() == 1);
        waitFor(() -> dialogShows(work.getString(R.string.work_time_start_too_early)));
    }

    @Test
    public void logoutEndsTheOpenWorkDayWithoutAsking() throws Exception {
        storedDay(0, "OBJ-100");
        ActivityController<raldavik.de.cotrislauncher.MainActivity> home = home();
        home.get().doLogout(true, true);
        // The logout starts WorkTimeActivity, which is built here so it can end the day.
        controller(WorkTimeActivity.class);
        waitLongChecked(() -> states().length() == 1);
        // State 2 is the end of work, sent without a confirmation dialog.
        assertEquals(2, states().getJSONObject(0).getInt("state"));
        // Here it is the second standstill, index 1, that gets the unpaid break.
        assertEquals("Unbezahlte Pause", server.list("worktime-standstills").getJSONObject(1).getString("reason"));
        waitLongChecked(() -> !Configuration.getInstance().isLogged);
    }

    /** Logs in as the account's admin (an added user "admin") and opens the work-time tile. */
    private MainActivity adminPicker() throws Exception {
        // The admin is a copy of the first account with its own username and password, added
        // before the app starts.
        server.list("accounts").put(new JSONObject(server.list("accounts").getJSONObject(0).toString())
                .put("username", "admin").put("password", "chef1"));
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, "spedition");
        type(login, R.id.loginUsername, "admin");
        type(login, R.id.loginPassword, "chef1");
        login.findViewById(R.id.loginStart).performClick();
        // followController gives the launcher's main screen, whose worktime tile opens the picker.
        tile(followController(raldavik.de.cotrislauncher.MainActivity.class).get(), "worktime").container.performClick();
        MainActivity picker = follow(MainActivity.class);
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        return picker;
    }

    @Test
    public void adminCorrectsTheTourStart() throws Exception {
        MainActivity picker = adminPicker();
        pick(picker, 0);
        waitFor(() -> items(picker).getAdapter().getCount() == 2);
        pick(picker, 0);
        AdminActivity admin = follow(AdminActivity.class);
        assertTrue(text(admin, R.id.waaTextViewCurrentTourStart).startsWith("Tourbeginn: 06.05.2024 "));
        // The correction button stays disabled until minutes and a reason are typed.
        assertFalse(admin.findViewById(R.id.waaButtonTourStart).isEnabled());
        type(admin, R.id.waaEditTextTourStart, "45");
        type(admin, R.id.waaEditTextReason, "Stau auf der A7");
        admin.findViewById(R.id.waaButtonTourStart).performClick();
        // The server changes this same JSONObject in place, so has() on it turns true once the
        // correction arrives.
        JSONObject tour = server.list("worktime-tours").getJSONObject(0);
        waitLongChecked(() -> tour.has("start_correction"));
        assertEquals("45", tour.getString("start_correction"));
        assertEquals("Stau auf der A7", tour.getString("correction_reason"));
        // After the correction the app returns to the picker.
        nextStarted(MainActivity.class);
    }

    @Test
    public void adminAssignsThisDeviceToAVehicleAndATakenTagIsRefused() throws Exception {
        MainActivity picker = adminPicker();
        picker.findViewById(R.id.paButtonVehicles).performClick();
        ActivityController<VehiclesActivity> vehicles = controller(VehiclesActivity.class);
        ListView list = vehicles.get().findViewById(R.id.wavListViewVehicles);
        waitLongChecked(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.wlvImageCheck).performClick();
        vehicles.get().findViewById(R.id.wavButtonSend).performClick();
        assertEquals(vehicles.get().getString(R.string.data_saved_vehicles), message());
        // The device row at index 1 is the one the send added, and it carries the login's device
        // id.
        JSONObject device = server.list("worktime-devices").getJSONObject(1);
        assertEquals(server.received("login").get(0).param("device_id"), device.getString("device_id"));
        assertEquals("OBJ-100", device.getString("objectno"));

        // mobile tab: OBJ-300 gets the tag that OBJ-200 already has
        ((TabLayout) vehicles.get().findViewById(R.id.wavTabLayoutVehicle)).getTabAt(1).select();
        // Tab 1 lists the mobile vehicles, two of them.
        ListView mobile = vehicles.get().findViewById(R.id.wavListViewVehicles);
        assertEquals(2, mobile.getAdapter().getCount());
        mobile.getAdapter().getView(1, null, mobile).findViewById(R.id.wlvImageCheck).performClick();
        vehicles.get().findViewById(R.id.wavButtonSend).performClick();
        // The tag is delivered after send. Because OBJ-200 already holds it, the app refuses it
        // and OBJ-300's nfc stays empty.
        vehicles.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag(0x04, 0xA1, 0x3F, 0x5C)));
        assertEquals(vehicles.get().getString(R.string.vehicle_nfc_tag_not_unique), message());
        assertEquals("", server.list("worktime-vehicles").getJSONObject(2).getString("nfc"));
    }

    /** Turns the device's Wi-Fi off or on again (the app asks the ConnectivityManager for connected networks). */
    private void wifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi NetworkInfo's status changes, which is what the app reads as connected or
        // not.
        shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
                .setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Logs in, picks the first customer's first tour and returns the work-time screen. */
    private WorkTimeActivity firstTour() {
        MainActivity picker = openTile("worktime", MainActivity.class);
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        pick(picker, 0);
        waitFor(() -> items(picker).getAdapter().getCount() == 2);
        pick(picker, 0);
        return follow(WorkTimeActivity.class);
    }

    @Test
    public void offlineStartIsKeptAndReachesTheServerOnceOnline() throws Exception {
        // Stored ordinal 1 with OBJ-100 gives a known vehicle, so the offline start can go ahead
        // on the device.
        storedDay(1, "OBJ-100");
        WorkTimeActivity work = firstTour();
        wifi(false);
        server.state.put("worktime-unreachable", true);
        // pressed and online bound the time stamp that is sent later.
        long pressed = System.currentTimeMillis();
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        assertEquals(work.getString(R.string.work_time_no_connection), message());
        waitFor(() -> text(work, R.id.wtaTextViewCurrentState).equals("Status: Arbeit begonnen"));
        // On the device the day counts as started: the stored ordinal is 0 though nothing reached
        // the server.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("work_state", 1));
        // the send is tried and kept in the stored request queue until the server answers
        waitLongChecked(() -> !server.received("send-worktime-state").isEmpty());
        // The queued request is kept in the operation-list preferences under operation-list-data.
        assertTrue(app.getSharedPreferences("operation-list", 0).getString("operation-list-data", "").contains("send-worktime-state"));
        assertTrue("no vehicle lookup offline", server.received("get-mobile-device").isEmpty());

        wifi(true);
        server.state.remove("worktime-unreachable");
        long online = System.currentTimeMillis();
        // Once online, the kept request is resent until the server stores the state.
        waitLongChecked(() -> states().length() == 1);
        JSONObject sent = states().getJSONObject(0);
        assertEquals(1, sent.getInt("state"));
        assertEquals("OBJ-100", sent.getString("objectno"));
        // The time stamp lies between the press and going online, so it is the press time, not the
        // resend time.
        assertTrue("the time of the press", sent.getLong("time_stamp") >= pressed && sent.getLong("time_stamp") < online);
    }

    @Test
    public void firstStartMustBeOnline() throws Exception {
        // the vehicle is known on the device (the delivery note keeps it too), but work never started here
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vehicle_number", "OBJ-100").commit();
        WorkTimeActivity work = firstTour();
        wifi(false);
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        // Without a network the first start is refused with a dialog, and the button stays enabled
        // for another try.
        waitFor(() -> dialogShows(work.getString(R.string.work_time_first_time)));
        assertTrue(work.findViewById(R.id.wtaStartWorktimeButton).isEnabled());

        wifi(true);
        bindThisDevice("OBJ-100", 0);
        ShadowDialog.getLatestDialog().dismiss();
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        waitLongChecked(() -> states().length() == 1);
        // Only a start that reached the server clears work_time_first_time.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("work_time_first_time", true));
    }

    @Test
    public void offlineWithoutAVehicleNothingStarts() throws Exception {
        WorkTimeActivity work = firstTour();
        wifi(false);
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        // With no vehicle and no stored data, both messages are shown, joined by a newline.
        assertEquals(work.getString(R.string.no_vehicle_set) + "\n" + work.getString(R.string.no_local_data_found), message());
        assertTrue(work.findViewById(R.id.wtaStartWorktimeButton).isEnabled());
        // The flag stays true because nothing started.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("work_time_first_time", true));
    }

    @Test
    public void customerTappedAgainWhileOfflineToursAreComingIsIgnored() throws Exception {
        MainActivity picker = openTile("worktime", MainActivity.class);
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        pick(picker, 0);
        waitFor(() -> items(picker).getAdapter().getCount() == 2);
        // Back returns from the tours to the customer list.
        picker.onBackPressed();
        wifi(false);
        // Offline, the third customer's tours come from stored data, and it is tapped a second
        // time before they arrive.
        pick(picker, 2);
        pick(picker, 2); // tapped again while the stored tours are still to come
        idleFor(2000);
        wifi(true);
        // Back online, picking the first customer must show its own tours, Tour Nord 1 first, with
        // nothing left over from the ignored tap.
        pick(picker, 0);
        waitFor(() -> items(picker).getAdapter().getCount() == 2);
        assertTrue(((String) items(picker).getAdapter().getItem(0)).startsWith("Tour Nord 1"));
    }

    private static Tag tag(int... bytes) {
        byte[] id = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) id[i] = (byte) bytes[i];
        // createMockTag is a hidden Tag factory. It is called by reflection with the id bytes, no
        // technologies, no extras and a service handle of 0.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
    }
}
