package raldavik.de.cotrislauncher.plugins.geiger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.plugin.Plugin;
import raldavik.de.cotrislauncher.util.plugin.PluginHelper;

import java.util.HashMap;

/**
 * Turns the Geiger variant on or off and keeps that state in private shared preferences. When
 * enabled, it swaps in GeigerLoginActivity and replaces the "departure" configuration part with
 * GeigerConfigurationPart. A login enables the plugin when the user name matches the account name
 * or the app config's "load_plugin" entry contains it, and the choice is persisted for the next
 * registration.
 */
public class GeigerPlugin extends Plugin {

    private SharedPreferences pref;

    public boolean isEnabled = false;
    public boolean loginHandled = false;

    public GeigerPlugin(PluginHelper pluginHelper) {
        super(pluginHelper);
    }

    @Override
    public boolean onRegister(Context context) {
        pref = context.getSharedPreferences(GeigerConfiguration.PRESAVED_ACCOUNT_NAME,
                Context.MODE_PRIVATE);
        // Persisted flag from the last login decision; it defaults to false on first run.
        this.isEnabled = pref.getBoolean("enabled", false);

        if (this.isEnabled) {
            helper.overwriteActivity(LoginActivity.class, GeigerLoginActivity.class);
        }

        return isEnabled;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.departure_geiger_title);
    }

    @Override
    public boolean onLogin(Activity activity, String user) {
        // Example: user "Geiger" lowercases to "geiger" and enables the plugin whatever the app
        // config says.
        boolean enable = user.toLowerCase().equals(GeigerConfiguration.PRESAVED_ACCOUNT_NAME)
                || this.loadPluginByConfig(Configuration.getInstance().appConfig);
        boolean old_enable = this.isEnabled;

        // commit writes synchronously, so onRegister on the next start sees this decision.
        pref.edit().putBoolean("enabled", enable).commit();

        // On a switch from off to on, the config is replaced, Geiger login is started and true is
        // returned without reaching the final assignment.
        if (this.isEnabled == false && enable == true) {
            this.replaceConfig(activity);
            activity.startActivity(new Intent(activity, GeigerLoginActivity.class));
            helper.overwriteActivity(LoginActivity.class, GeigerLoginActivity.class);

            this.isEnabled = true;
            return true;
        } else if (this.isEnabled == true) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        }

        // Example: was enabled, user "bob", no config match; MainActivity was started, isEnabled
        // becomes false and old_enable still makes the result true.
        this.isEnabled = enable;
        return this.isEnabled || old_enable;
    }

    @Override
    public boolean onLogout(Activity activity) {
        return false;
    }

    /**
     * Reapplies the configuration swap after apps load whenever the plugin is enabled.
     */
    @Override
    public boolean onAppsLoaded(Context context) {

        if (this.isEnabled) {
            this.replaceConfig(context);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean loadPluginByConfig(AppConfig appConfig) {
        // With no app config the plugin is not loaded by config; only the user-name match can
        // enable it.
        if (appConfig != null) {
            return appConfig.getString("load_plugin").contains(GeigerConfiguration.PRESAVED_ACCOUNT_NAME);
        } else {
            // we just don't know
            return false;
        }
    }

    private void replaceConfig(Context context) {
        HashMap<String, ConfigurationPart> configurationParts = Configuration.getInstance().configurationParts;

        // swap the departure part for the Geiger variant
        configurationParts.remove("departure");
        GeigerConfigurationPart conf = new GeigerConfigurationPart(context);
        conf.setRightIndex(2);
        configurationParts.put("departure", conf);
    }
}
