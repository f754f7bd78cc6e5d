package raldavik.de.cotrislauncher.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;
import raldavik.de.cotrislauncher.util.services.GPSService;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeControlConfiguration;

public class WorkTimeTest extends LauncherTestBase {

    /** Like waitFor, for requests queued behind other parts' failing background requests (~5 s each). */
    interface Check {
        boolean ok() throws Exception;
    }

    static void waitLong(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            idleFor(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The work day as stored on the device before the app starts (state ordinal, vehicle, tour). */
    private void storedDay(int state, String vehicle) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("work_state", state)
                .putString("vehicle_number", vehicle).putString("selected_customer", "Nordfracht GmbH")
                .putString("selected_tour", "Tour Nord 1").putBoolean("work_time_first_time", false).commit();
    }

    private <T extends Activity> ActivityController<T> controller(Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(type)).setup();
    }

    private static void pick(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.paItemsListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static ListView items(Activity screen) {
        return screen.findViewById(R.id.paItemsListView);
    }

    /** The work states the server got, oldest first. */
    private JSONArray states() throws Exception {
        Object states = server.state.get("worktime-states");
        return states == null ? new JSONArray() : (JSONArray) states;
    }

    private void bindThisDevice(String objectno, int mobile) throws Exception {
        server.list("worktime-devices").put(new JSONObject().put("device_id", server.received("login").get(0).param("device_id"))
                .put("objectno", objectno).put("mobile_device", mobile));
    }

    private static WorkTimeControlConfiguration config() {
        return (WorkTimeControlConfiguration) Configuration.getInstance().getConfig("worktime");
    }

    private String message() {
        return nextStarted(NotificationActivity.class).getStringExtra("message");
    }

    @Test
    public void customerSearchThenTourThenWorkStartSendsTheState() throws Exception {
        MainActivity picker = openTile("worktime", MainActivity.class);
        waitFor(() -> items(picker).getAdapter() != null && items(picker).getAdapter().getCount() == 3);
        type(picker, R.id.paEditTextSearch, "süd");
        assertEquals(1, items(picker).getAdapter().getCount());
        type(picker, R.id.paEditTextSearch, "");
        pick(picker, 0);
        waitFor(() -> text(picker, R.id.paTextViewTitle).equals(picker.getString(R.string.tours)) && items(picker).getAdapter().getCount() == 2);
        assertTrue(((String) items(picker).getAdapter().getItem(0)).startsWith("Tour Nord 1 | Startzeit: "));
        pick(picker, 0);
        bindThisDevice("OBJ-100", 0);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        assertEquals("Tour: Tour Nord 1", text(work, R.id.wtaTextViewCurrentTour));
        work.findViewById(R.id.wtaStartWorktimeButton).performClick();
        waitLong(() -> states().length() == 1);
        JSONObject sent = states().getJSONObject(0);
        assertEquals("OBJ-100", sent.getString("objectno"));
        assertEquals(1, sent.getInt("state"));
        assertEquals("Tour Nord 1", sent.getString("tour_name"));
        waitFor(() -> text(work, R.id.wtaTextViewCurrentState).equals("Status: Arbeit begonnen"));
        assertTrue(work.findViewById(R.id.wtaStartBreakWorktimeButton).isEnabled());
        assertFalse(work.findViewById(R.id.wtaStartWorktimeButton).isEnabled());
    }

    @Test
    public void openDayGoesStraightToWorkTimeAndBreaksAreSent() throws Exception {
        storedDay(0, "OBJ-200");
        openTile("worktime", MainActivity.class);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        work.findViewById(R.id.wtaStartBreakWorktimeButton).performClick();
        waitLong(() -> states().length() == 1);
        work.findViewById(R.id.wtaStopBreakWorktimeButton).performClick();
        waitLong(() -> states().length() == 2);
        assertEquals(3, states().getJSONObject(0).getInt("state"));
        assertEquals(4, states().getJSONObject(1).getInt("state"));
        assertEquals("OBJ-200", states().getJSONObject(1).getString("objectno"));
    }

    @Test
    public void endOfWorkGivesOpenStandstillsTheUnpaidBreakAndLogsOut() throws Exception {
        accountConfig("worktime_send_logs", "1");
        storedDay(3, "OBJ-100");
        openTile("worktime", MainActivity.class);
        WorkTimeActivity work = follow(WorkTimeActivity.class);
        // the standstill timer loads the vehicle's two standstills without a reason
        waitLong(() -> text(work, R.id.wtaTextViewStandstills).equals("Offene Standzeiten: 2"));
        work.findViewById(R.id.wtaStopWorktimeButton).performClick();
        waitLong(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.material_dialog_fl_accept).performClick();
        waitLong(() -> states().length() == 1 && server.list("worktime-standstills").getJSONObject(1).getString("till").matches("\\d+"));
        assertEquals(2, states().getJSONObject(0).getInt("state"));
        assertEquals("Unbezahlte Pause", server.list("worktime-standstills").getJSONObject(0).getString("reason"));
        assertFalse(Configuration.getInstance().isLogged);
        assertTrue(server.received("send-log").get(0).data().getString("messages").contains("for vehicle OBJ-100"));
    }

    @Test
    public void standstillScreenSendsTheChosenReasonForTheCheckedStandstill() throws Exception {
        storedDay(0, "OBJ-100");
        openTile("worktime", MainActivity.class);
        follow(WorkTimeActivity.class).findViewById(R.id.wtaButtonStandstills).performClick();
        StandstillActivity standstills = follow(StandstillActivity.class);
        ListView list = standstills.findViewById(R.id.wassListViewStandstills);
        waitLong(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.wlssImageCheck).performClick();
        assertFalse("no reason chosen yet", standstills.findViewById(R.id.wassButtonSend).isEnabled());
        ((Spinner) standstills.findViewById(R.id.wassSpinnerReason)).setSelection(3);
        idle();
        standstills.findViewById(R.id.wassButtonSend).performClick();
        waitLong(() -> !server.received("send-worktime-reasons").isEmpty());
        assertEquals("[{\"id\":501,\"reason\":\"Stau\"}]", server.received("send-worktime-reasons").get(0).param("standstills"));
        waitLong(() -> ((ListView) standstills.findViewById(R.id.wassListViewStandstills)).getAdapter().getCount() == 1);
    }

    @Test
    public void mobileDeviceStartsWorkWithTheVehiclesTagAndTracksGps() throws Exception {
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
        bindThisDevice("", 1);
        work.get().findViewById(R.id.wtaStartWorktimeButton).performClick();
        waitLong(() -> config().startNFC);
        work.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag(0x04, 0xA1, 0x3F, 0x5C)));
        waitLong(() -> states().length() == 1);
        assertEquals("OBJ-200", states().getJSONObject(0).getString("objectno"));
        Intent gps;
        do {
            gps = shadowOf(app).getNextStartedService();
        } while (!gps.getComponent().getClassName().equals(GPSService.class.getName()));
    }

    private static Tag tag(int... bytes) {
        byte[] id = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) id[i] = (byte) bytes[i];
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
    }
}
