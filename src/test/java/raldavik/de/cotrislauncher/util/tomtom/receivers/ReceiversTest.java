/*
 * Checks the work that reaches the app from outside. The boot broadcast starts BootupService and
 * schedules the licence job. GPS tracking started at boot sends a position and then a standstill
 * for the vehicle kept in preferences. ProConnectSdk device events (a text message, order states,
 * a driver change) reach the break screen, the Multibox configuration and the job scheduler.
 * freshQueue empties the shared request queue so queued start requests don't hold back the sends
 * under test, and the @After method puts the SDK back in phone mode.
 */
package raldavik.de.cotrislauncher.util.tomtom.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.StandInServer;
import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.jobservice.LicenseJobService;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.services.BootupService;
import raldavik.de.cotrislauncher.util.services.GPSServiceTTT;

public class ReceiversTest extends LauncherTestBase {

    /** Empties the request queue, as a freshly started process has it. */
    private void freshQueue() {
        // Removes whatever api.operations.get() returns until it returns null. The null checks let
        // it run before any network layer or queue exists.
        NetworkApi api = Configuration.getInstance().networkApi;
        NetworkOperation op;
        while (api != null && api.operations != null && (op = api.operations.get()) != null) api.operations.remove(op);
    }

    @After
    public void phoneMode() {
        ProConnectSdk.setDeviceMode(app, false);
        ProConnectSdk.reset();
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private boolean licenseJobPending() {
        for (JobInfo job : jobs().getAllPendingJobs()) {
            if (job.getService().getClassName().equals(LicenseJobService.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void bootStartsTheRegisteredAccountsBackgroundWork() {
        loginAsDriver();
        // With all jobs cancelled first, licenseJobPending proves that the boot broadcast
        // scheduled the job anew.
        jobs().cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started;
        // Other services start at boot too, so intents are skipped until BootupService. If it
        // never starts, getNextStartedService returns null and the loop fails the test with an
        // exception.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(BootupService.class.getName()));
        assertEquals(BootupService.class.getName(), started.getComponent().getClassName());
        // The caller extra names RebootReceiver as the component that started the service.
        assertEquals("RebootReceiver", started.getStringExtra("caller"));
        assertTrue(licenseJobPending());
    }

    @Test
    public void gpsTrackingStartedAtBootSendsPositionAndStandstill() throws Exception {
        ProConnectSdk.setDeviceMode(app, true);
        accountConfig("track_always", "1");
        // A standstill duration of 120000 ms, two minutes, matches the later idleFor(120000), with
        // no new fix in between.
        accountConfig("stand_still_duration", "120000");
        bindRealService(GPSServiceTTT.class);
        // The vehicle id is read from the "other" preferences and sent as vehicle and as objectno.
        app.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putString("gps_vehicle_id", "LKW-7").commit();
        loginAsDriver();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix at 52.52, 13.405 is what the sends report as latitude and longitude.
        shadowOf(locations).simulateLocation(fix);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        freshQueue(); // other parts' start requests, answered by other areas' stand-ins, would delay the sends (5 s per failure)
        // The looper clock moves on 61 s before the test waits for the position send.
        idleFor(61000);
        waitFor(() -> !server.received("send-tv-position").isEmpty());
        StandInServer.Request position = server.received("send-tv-position").get(0);
        assertEquals("LKW-7", position.param("vehicle"));
        assertEquals("52.52", position.param("latitude"));
        idleFor(120000);
        waitFor(() -> !server.received("send-worktime-standstill").isEmpty());
        StandInServer.Request standstill = server.received("send-worktime-standstill").get(0);
        assertEquals("LKW-7", standstill.param("objectno"));
        assertEquals("13.405", standstill.param("longitude"));
    }

    @Test
    public void deviceEventsReachTheParts() throws Exception {
        ProConnectSdk.setDeviceMode(app, true);
        loginAsDriver();
        // The break screen is built before the text arrives so that it can show the text.
        raldavik.de.cotrislauncher.breakmonitoring.MainActivity breakScreen =
                Robolectric.buildActivity(raldavik.de.cotrislauncher.breakmonitoring.MainActivity.class).setup().get();

        TextMessage text = new TextMessage(Version.CURRENT);
        text.id = 3;
        text.textMessage = app.getString(R.string.break_monitoring_30);
        ProConnectSdk.putTextMessage(app, text);
        idle();
        assertEquals(text.textMessage, text(breakScreen, R.id.bcamTextViewWarning));

        Order order = new Order(Version.CURRENT);
        order.id = 11;
        order.number = "A-4711";
        // A RECEIVED order makes the app ask the server for the order's extra data by its number.
        order.orderState = new OrderState(TechnicalOrderState.RECEIVED, FunctionalOrderState.values()[0]);
        ProConnectSdk.putOrder(app, order);
        waitFor(() -> !server.received("get-extradata-by-order").isEmpty());
        assertEquals("A-4711", server.received("get-extradata-by-order").get(0).param("orderno"));

        // The same order turning ACTIVE becomes the Multibox configuration's current order.
        order.orderState = new OrderState(TechnicalOrderState.ACTIVE, FunctionalOrderState.values()[0]);
        ProConnectSdk.putOrder(app, order);
        idle();
        MultiboxConfiguration multibox = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
        assertEquals("A-4711", multibox.currentOrder.number);

        // Jobs are cleared so that any pending licence job afterwards comes from the driver
        // change.
        jobs().cancelAll();
        Driver driver = new Driver(Version.CURRENT);
        driver.id = 5;
        driver.name = "Max Fahrer";
        ProConnectSdk.putDriver(app, driver);
        idle();
        assertTrue(licenseJobPending());
    }
}
