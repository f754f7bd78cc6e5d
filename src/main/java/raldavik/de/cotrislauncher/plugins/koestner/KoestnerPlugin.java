/*
 * Plugin hook for the departure form: on login it decides whether the plugin is enabled from the
 * shared app configuration. Every other callback returns false and does nothing, and getName
 * supplies the title from a string resource.
 */
package raldavik.de.cotrislauncher.plugins.koestner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.plugin.Plugin;
import raldavik.de.cotrislauncher.util.plugin.PluginHelper;

public class KoestnerPlugin extends Plugin {

    private SharedPreferences pref;

    public KoestnerPlugin(PluginHelper plugin_helper) {
        super(plugin_helper);
    }

    @Override
    public boolean onLogin(Activity activity, String login) {
        // Known logins skip loading the plugin by configuration
        if (login.toLowerCase().equals("koestner") ||
                login.toLowerCase().equals("mb-stahltechnik-selb") ||
                login.toLowerCase().equals("stahlzentrum-bamberg") ||
                login.toLowerCase().equals("stahlzentrum-diespeck") ||
                login.toLowerCase().equals("stahlzentrum-plauen") ||
                login.toLowerCase().equals("koestner-neustadt") ||
                login.toLowerCase().equals("koestner-poolfahrzeuge") ||
                login.toLowerCase().equals("koestner-bauelemente"))
            return false;

        AppConfig config = Configuration.getInstance().appConfig;
        isEnabled = loadPluginByConfig(config);

        // Returns false on every path, whatever isEnabled becomes.
        return false;
    }

    @Override
    public boolean onAppsLoaded(Context context) {
        return false;
    }

    @Override
    public boolean onRegister(Context context) {
        return false;
    }

    @Override
    public boolean onLogout(Activity activity) {
        return false;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.koestner_departure_title);
    }

    @Override
    protected boolean loadPluginByConfig(AppConfig config) {
        if(config != null)
        {
            String data = config.getString("load_plugin");

            // This is a substring test, so the key may appear anywhere in the load_plugin value. A
            // missing configuration gives false.
            return data.contains("koestner");
        }

        return false;
    }
}
