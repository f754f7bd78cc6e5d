package raldavik.de.cotrislauncher;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Theme;

/**
 *
 * Activity to show and modify all the app settings.
 * It contains a default tab with the settings of the core launcher itself,
 * plus one tab for each enabled configuration part that provides a settings activity.
 *
 */
public class SettingsActivity extends ActivityGroup {

        /**
         * internal Tab Host which holds all the individual tabs and content
         */
        TabHost mainTab;

        @Override
        protected void onCreate(Bundle b) {
                super.onCreate(b);
                setContentView(R.layout.standard_activity_settings);
                mainTab = (TabHost)findViewById(R.id.seTabHost);
                mainTab.setup(this.getLocalActivityManager());

                // get all the defined tabs ********************************************
                // default tab
                TabHost.TabSpec ts;

                ts = mainTab.newTabSpec(this.getString(R.string.default_title))
                        .setIndicator(this.getString(R.string.default_title))
                        .setContent(new Intent(this, SettingsInnerActivity.class));
                mainTab.addTab(ts);

                for(ConfigurationPart cp : Configuration.getInstance().configurationParts.values()) {
                        if(cp.enabled){
                                Class<?> settingsActivity = cp.getSettingsActivity();
                                if(settingsActivity != null) {
                                        ts = mainTab.newTabSpec(cp.getAppNameDisplay(this))
                                                .setIndicator(cp.getAppNameDisplay(this))
                                                .setContent(new Intent(this, settingsActivity));
                                        mainTab.addTab(ts);
                                }
                        }
                }


                mainTab.setCurrentTab(0);

                // Show the App Background
                findViewById(android.R.id.content).setBackgroundDrawable(Theme.getThemedDrawable2(this, R.attr.Background1));
        }

        @Override
        public void onBackPressed() {

                if (Configuration.getInstance().isLogged)
                        startActivity(new Intent(this, MainActivity.class));
                else
                        startActivity(new Intent(this, LoginActivity.class));

                finish();
        }
}
