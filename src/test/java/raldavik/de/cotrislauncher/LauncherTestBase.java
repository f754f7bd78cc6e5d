package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backend.StandInServer;
import raldavik.de.cotrislauncher.fileexplorer.utils.FTPDownloadService;
import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.visual.VisualFunction;

/**
 * Prepares the device as a user's phone would be (permissions granted, overlay allowed, Wi-Fi connected), points
 * the app at the stand-in backend and drives the app from its start: LogoActivity, LoginActivity, MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void prepareDevice() throws Exception {
        server = StandInServer.shared();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Configuration.requiredPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.getSharedPreferences("network_preferences", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.apiUrl())
                .putString("new_server_url", server.apiUrl())
                .putString("update_url", server.updateUrl())
                .putString("geocode_url", server.url())
                .commit();
        Configuration.getInstance().configurationInitialized = false;
        freshProcess();
        bindRealService(FTPDownloadService.class);
    }

    /**
     * The app's request queue (with its thread) and the device stand-in live as long as the JVM; a new process starts
     * with neither the requests nor the device data of an earlier test. The earlier queue's thread is let run out (its
     * loop ends when its thread field is null) and Configuration.start builds a new queue for this test's app.
     */
    protected static void freshProcess() throws InterruptedException {
        ProConnectSdk.reset();
        NetworkApi api = Configuration.getInstance().networkApi;
        if (api == null || api.operations == null) return;
        api.timedOperations.clear();
        NetworkOperation op;
        while ((op = api.operations.get()) != null) api.operations.remove(op);
        ReflectionHelpers.setField(api, "mainThread", null);
        Thread.sleep(300);
        Configuration.getInstance().networkApi = null;
    }

    /**
     * Android creates the manifest's providers at process start, Robolectric leaves them to the test: this one makes
     * the app see whether it is visible. The process-wide lifecycle starts as in a new process, with no activity
     * started yet.
     */
    protected static void startProcessLifecycle() {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /** Lets a request still under way finish while this test's device (its network state) is still there. */
    @After
    public void endProcess() throws InterruptedException {
        freshProcess();
    }

    /**
     * Robolectric hands bindService a null binder; this makes it hand over the real service's binder, as Android does,
     * for the intent the app binds the service with (new Intent(context, type)).
     */
    protected <S extends Service> S bindRealService(Class<S> type) {
        S service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Starts the app as Android's launcher does and follows the splash screen to the login screen. */
    protected LoginActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(LogoActivity.class, launch).setup();
        return follow(LoginActivity.class);
    }

    /** Types the credentials into the login screen, presses start and follows the app to its home screen. */
    protected MainActivity login(String account, String username, String password) {
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, account);
        type(login, R.id.loginUsername, username);
        type(login, R.id.loginPassword, password);
        login.findViewById(R.id.loginStart).performClick();
        return follow(MainActivity.class);
    }

    /** Sets a config value that the backend hands the driver's account at login (before login). */
    /** The barcode scanner app that zxing's IntentIntegrator looks for. */
    protected void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    protected void accountConfig(String key, String value) throws Exception {
        server.list("accounts").getJSONObject(0).getJSONObject("config").put(key, value);
    }

    protected MainActivity loginAsDriver() {
        return login("spedition", "fahrer", "geheim1");
    }

    /** Logs in as the driver and returns the home screen with its tiles drawn. */
    protected ActivityController<MainActivity> home() {
        LoginActivity login = startApp();
        type(login, R.id.loginAccount, "spedition");
        type(login, R.id.loginUsername, "fahrer");
        type(login, R.id.loginPassword, "geheim1");
        login.findViewById(R.id.loginStart).performClick();
        return followController(MainActivity.class);
    }

    /** Logs in, taps the tile of the given part (its key in Configuration) and returns the screen the tile opens. */
    protected <T extends Activity> T openTile(String partKey, Class<T> startActivity) {
        MainActivity main = home().get();
        tile(main, partKey).container.performClick();
        return follow(startActivity);
    }

    /** The home screen's tile of a part. */
    protected static VisualFunction tile(MainActivity main, String partKey) {
        ConfigurationPart part = Configuration.getInstance().getConfig(partKey);
        for (VisualFunction f : main.functions) {
            if (f.launchConfiguration == part) return f;
        }
        throw new AssertionError("no tile for " + partKey);
    }

    /** Whether a screen's loading overlay (StandardActivity.toggleLoadingOverlay) is showing. */
    protected static boolean overlayShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.overlayProgressTextView) != null) return true;
        }
        return false;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits (running the main looper and the app's worker threads) until the app starts the given activity, then creates it. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted(type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Like follow, for screens whose content appears on the first window focus (the home screen's tiles). */
    protected <T extends Activity> ActivityController<T> followController(Class<T> type) {
        Intent intent = nextStarted(type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** The next activity the app started that has the given type (earlier ones of other types are skipped). */
    protected Intent nextStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** Runs the main looper, including delayed tasks, up to the given time. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 20 s for a condition that the app's worker threads (network queue) fulfil. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    /**
     * Like waitFor, for what passes the app's network queue after login: its timed tasks of other parts may stand
     * before it (a refused one holds the queue 5 s).
     */
    protected static void waitLong(BooleanSupplier condition) {
        waitFor(condition, 90000);
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met in time");
    }

    /** Puts the device at a position (a fresh GPS fix), as the driver's phone would have one. */
    protected void positionAt(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return ((android.widget.TextView) view).getText().toString();
    }
}
