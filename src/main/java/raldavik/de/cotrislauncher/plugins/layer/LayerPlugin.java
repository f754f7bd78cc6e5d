/*
 * Hooks the layer variant into the app at login. When enabled by the login method or by
 * configuration, it opens the main screen, registers replacement activities with the plugin helper
 * and turns on simple photo mode. The other lifecycle callbacks return false.
 */
package raldavik.de.cotrislauncher.plugins.layer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.multibox.ShowFormActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.plugin.Plugin;
import raldavik.de.cotrislauncher.util.plugin.PluginHelper;

/**
 * The layer plugin. It activates the custom activities and gets started by the login.
 */
public class LayerPlugin extends Plugin {
    private SharedPreferences pref;
    private boolean skipPluginParams;
    public boolean loginHandled = false;

    public LayerPlugin(PluginHelper helper) {
        super(helper);
    }

    @Override
    public boolean onLogin(Activity activity, String method) {
        // Enabled when the login method equals "layer", ignoring case, or when the configuration's
        // load_plugin string contains "layer".
        isEnabled = method.toLowerCase().equals("layer") || loadPluginByConfig(Configuration.getInstance().appConfig);
        if (isEnabled) {
            if (Configuration.getInstance().appConfig != null) {
                boolean skipParams = Configuration.getInstance().appConfig.getBoolean("skip_plugin_params").booleanValue();
                // Skipping needs the configuration flag and a login user other than "verkauf",
                // compared case-sensitively. So when a configuration is present, that user gets
                // the custom main and selection screens. Without a configuration the field keeps
                // its previous value.
                skipPluginParams = skipParams && !Configuration.getInstance().loginUser.equals("verkauf");
            }

            activity.startActivity(new Intent(activity, MainActivity.class));
            helper.overwriteActivity(ShowFormActivity.class, LayerShowFormActivity.class);
            helper.overwriteActivity(raldavik.de.cotrislauncher.ordermanagement.MainActivity.class, LayerOrderManagement.class);
            // The custom main and form-selection screens replace the standard ones only when
            // plugin parameters are not skipped. The form and order-management screens are
            // replaced in every case.
            if (!skipPluginParams) {
                helper.overwriteActivity(MainActivity.class, LayerMainActivity.class);
                helper.overwriteActivity(SelectFormActivity.class, LayerSelectFormActivity.class);
            }
            Configuration.getInstance().simplePhoto = true;
        }
        return isEnabled;
    }

    @Override
    public boolean onAppsLoaded(Context applicationContext) {
        return false;
    }

    @Override
    public String getName(Context applicationContext) {
        return applicationContext.getString(R.string.layer_multibox_title);
    }

    @Override
    public boolean onLogout(Activity activity) {
        return false;
    }

    @Override
    public boolean onRegister(Context applicationContext) {
        return false;
    }

    @Override
    protected boolean loadPluginByConfig(AppConfig config) {
        // Returns false without a configuration. Otherwise any load_plugin value containing
        // "layer" as a substring matches, for example "a,layer".
        return config != null ? config.getString("load_plugin").contains("layer") : false;
    }
}
