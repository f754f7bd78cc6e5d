/*
 * Tests the home screen after login and the screens it opens: tiles, deep links, the user menu
 * with logout, settings and software update, and the first-login intro. menu opens the action
 * bar's popup and taps one entry, and settingsTab reaches the single preference tab that
 * Robolectric cannot host inside its tab container. Most tests log in through base-class helpers
 * such as loginAsDriver, home or login, then follow the next started activity and check
 * Configuration, preference summaries, the requests the test server received or the files that
 * were written.
 */
package raldavik.de.cotrislauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;


import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.visual.VisualFunction;

public class MainTest extends LauncherTestBase {

    /** Opens the user menu in a screen's action bar and taps one of its entries. */
    void menu(Activity screen, int entry) {
        screen.findViewById(R.id.actionBarMenuButton).performClick();
        // The menu is a popup window, so the entry is looked up in the content of the latest
        // popup, not in the activity's own views.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Follows the app to its settings screen and returns the preferences of its one tab. */
    PreferenceFragment settingsTab() {
        // follow first takes the SettingsActivity that the tap started.
        SettingsActivity settings = follow(SettingsActivity.class);
        // Robolectric (SDK 35) can't run the activities of LocalActivityManager tabs: built as the tab would
        return Robolectric.buildActivity(SettingsInnerActivity.class, new Intent(settings, SettingsInnerActivity.class))
                .setup().get().myPreferenceFragment;
    }

    @Test
    public void everyTileOpensItsPart() {
        MainActivity main = home().get();
        Set<String> expected = new HashSet<>(), opened = new HashSet<>();
        for (ConfigurationPart part : Configuration.getInstance().configurationParts.values()) {
            // Only parts that are both shown and enabled get a tile, and settings is added
            // separately because it is not a configuration part.
            if (part.show && part.enabled) expected.add(part.getStartActivity().getName());
        }
        expected.add(SettingsActivity.class.getName());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        for (VisualFunction f : main.functions) {
            f.container.performClick();
            // Each tile click must start exactly one activity, whose class name is collected.
            opened.add(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(expected, opened);
        assertTrue(expected.size() >= 17); // the driver has all 16 shown parts, and settings
    }

    @Test
    public void deepLinkOpensThePart() {
        loginAsDriver();
        // The path segment selects the part: driving_license_app must lead to the license part's
        // start activity.
        Intent link = new Intent(app, MainActivity.class).setData(Uri.parse("cotris://open/driving_license_app"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        nextStarted(Configuration.getInstance().getConfig("license").getStartActivity().asSubclass(Activity.class));
    }

    @Test
    public void deviceHomeAndOutsideDeepLinkReachTheLauncher() {
        android.content.pm.PackageManager pm = app.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The manifest must resolve the home intent to LauncherActivity, so the launcher can serve
        // as the device home screen.
        assertEquals(LauncherActivity.class.getName(), pm.resolveActivity(home, 0).activityInfo.name);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cotris://open/driving_license_app"))
                .setClassName(app.getPackageName(), MainActivity.class.getName());
        // The deep link must resolve to an exported activity, otherwise another app could not
        // start it.
        assertTrue(pm.resolveActivity(link, 0).activityInfo.exported);
    }

    @Test
    public void logoutReturnsToLogin() {
        startProcessLifecycle();
        menu(loginAsDriver(), R.id.mainMenuLogoutTextView);
        LoginActivity login = follow(LoginActivity.class);
        assertFalse(Configuration.getInstance().isLogged);
        assertTrue(login.findViewById(R.id.loginStart).isShown());
    }

    @Test
    public void firstLoginShowsTheIntro() {
        Configuration.getInstance().isRegistered = false; // as in a new process (an earlier test may have registered)
        loginAsDriver();
        IntroActivity intro = follow(IntroActivity.class);
        // isIntro marks the first-login intro, as opposed to a part's tutorial.
        assertTrue(intro.isIntro);
        // one slide (no e-mail slide before a registration): its button is the done button
        ArrayList<View> done = new ArrayList<>();
        intro.getWindow().getDecorView().findViewsWithText(done, intro.getString(R.string.ok_read_title), View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the ok-read text is taken as the done button, and clicking it
        // must finish the intro.
        done.get(0).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void settingsSwitchThemeAndTutorialAndOpenLinks() {
        MainActivity main = home().get();
        // The settings tile is found by its launch activity, not by its position.
        for (VisualFunction f : main.functions) if (f.launchActivity == SettingsActivity.class) f.container.performClick();
        PreferenceFragment prefs = settingsTab();
        Configuration c = Configuration.getInstance();
        ((ListPreference) prefs.findPreference("set_theme")).setValue("2");
        // idle lets the preference's change handling run before the state is checked.
        idle();
        assertSame(c.themes.get(2), c.currentTheme);
        ((CheckBoxPreference) prefs.findPreference("set_tutorial")).setChecked(true);
        idle();
        assertTrue(c.tutorialEnabled);
        // The driver's account is a trial, so the license summary ends with the days-left text.
        assertTrue(prefs.findPreference("license_state").getSummary().toString().endsWith(main.getString(R.string.days_left_title)));
        assertTrue(prefs.findPreference("set_widget") == null); // phone: no widget
        Preference imprint = prefs.findPreference("imprint");
        // The click listener is called directly, as a tap on the imprint entry would.
        imprint.getOnPreferenceClickListener().onPreferenceClick(imprint);
        BrowserActivity browser = follow(BrowserActivity.class);
        // The browser must load the imprint URL from the resources.
        assertEquals(main.getString(R.string.imprint_url), shadowOf((WebView) browser.findViewById(R.id.babBrowser)).getLastLoadedUrl());
    }

    @Test
    public void trialAccountShowsItsDaysLeftInSettings() throws Exception {
        // a trial that ends in 30 days, as register makes it
        server.list("accounts").getJSONObject(1).put("trial_end",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L)));
        MainActivity main = login("nurtouren", "fahrer", "geheim2");
        menu(main, R.id.mainMenuSettingsTextView);
        assertEquals("29" + main.getString(R.string.days_left_title), settingsTab().findPreference("license_state").getSummary().toString());
    }

    @Test
    public void licensedAccountAfterATrialAccountShowsLicensedInSettings() {
        startProcessLifecycle();
        menu(loginAsDriver(), R.id.mainMenuLogoutTextView); // the driver's account is a trial (its trial_date)
        nextStarted(LoginActivity.class);
        // A second account logs in after the first one logged out, in the same process.
        MainActivity main = login("nurtouren", "fahrer", "geheim2");
        menu(main, R.id.mainMenuSettingsTextView);
        // The licensed label must replace the trial state kept from the previous account.
        assertEquals(main.getString(R.string.licensed_title), settingsTab().findPreference("license_state").getSummary().toString());
    }

    @Test
    public void widgetSettingWritesTheWidgetFile() {
        // In device mode the settings include the widget preference, which the phone settings
        // leave out.
        ProConnectSdk.setDeviceMode(app, true);
        MainActivity main = loginAsDriver();
        menu(main, R.id.mainMenuSettingsTextView);
        PreferenceFragment prefs = settingsTab();
        ((CheckBoxPreference) prefs.findPreference("set_widget")).setChecked(true);
        idle();
        // Checking the widget preference must create widgets.json in the root of external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "widgets.json").isFile());
    }

    @Test
    public void updateShowsVersionsAndDownloadsTheApk() throws Exception {
        DeviceStorage.likeOnADevice();
        // Turns on the account's show_update setting before login, so the menu entry is used with
        // it set.
        accountConfig("show_update", "1");
        menu(loginAsDriver(), R.id.mainMenuSoftwareUpdateTextView);
        SoftwareUpdate update = follow(SoftwareUpdate.class);
        // The remote version arrives from the server asynchronously, so the test waits for the
        // text instead of reading it at once.
        waitFor(() -> text(update, R.id.softwareRemoteVersionTextView).equals("3.0.3"));
        assertEquals("3.0.2", text(update, R.id.softwareCurrentVersionTextView));
        update.findViewById(R.id.softwareExecuteUpdate).performClick();
        Intent[] install = new Intent[1];
        // Other started activities are skipped until an ACTION_VIEW intent, the install request,
        // appears.
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RALDAVIK/version.apk");
        // The APK is handed over as a content URI from the FileProvider authority, the package
        // name plus ".fileprovider", not as a file path.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk), install[0].getData());
        // The downloaded bytes must equal the server's update file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/update/version.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }
}
