/*
 * Checks the launcher widget. On a TomTom device the set_widget setting writes widgets.json to
 * external storage when checked and deletes it when unchecked. The widget's open button starts
 * LogoActivity without closing the screens already open.
 */
package raldavik.de.cotrislauncher.util.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import raldavik.de.cotrislauncher.LauncherTestBase;
import raldavik.de.cotrislauncher.LogoActivity;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.SettingsInnerActivity;

public class WidgetTest extends LauncherTestBase {

    @Test
    public void settingTogglesTheWidgetFile() {
        ProConnectSdk.setDeviceMode(app, true); // the setting is offered on TomTom devices only
        loginAsDriver();
        SettingsInnerActivity settings = Robolectric.buildActivity(SettingsInnerActivity.class).setup().get();
        // The preference screen is a PreferenceFragment placed in the activity's content view.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference widget = (CheckBoxPreference) fragment.findPreference("set_widget");
        File file = new File(Environment.getExternalStorageDirectory(), "widgets.json");
        widget.setChecked(true);
        // Checking writes the file within setChecked, and unchecking deletes it the same way, so
        // no idling is needed.
        assertTrue(file.isFile());
        widget.setChecked(false);
        assertFalse(file.exists());
        // Phone mode is set back by hand because this class has no @After method to do it.
        ProConnectSdk.setDeviceMode(app, false);
    }

    @Test
    public void widgetButtonOpensTheLauncher() {
        MainActivity main = loginAsDriver();
        // createWidget runs the provider's update for the new widget id, and MainActivity must
        // stay open through it.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.standard_widget_layout);
        assertFalse(main.isFinishing()); // an update leaves the open screens open
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        view.findViewById(R.id.wiOpenButton).performClick();
        nextStarted(LogoActivity.class);
    }
}
