/*
 * Base type for plugins that PluginHelper registers and then asks, in order, to handle launcher
 * events. A callback that returns true claims the event, and later plugins do not see it.
 */
package raldavik.de.cotrislauncher.util.plugin;

import android.app.Activity;
import android.content.Context;

import raldavik.de.cotrislauncher.util.config.AppConfig;

public abstract class Plugin{

    /**
     * Starts false; PluginHelper.pluginActive reports this flag.
     */
    protected boolean isEnabled = false;
    protected PluginHelper helper;

    public Plugin(PluginHelper helper) {
        this.helper = helper;
    }

    protected abstract String getName(Context context);
    protected abstract boolean loadPluginByConfig(AppConfig config);

    //implement the following methods, if needed. Otherwise return always false.
    protected abstract boolean onLogin(Activity activity, String username);
    protected abstract boolean onRegister(Context context);
    protected abstract boolean onLogout(Activity activity);
    protected abstract boolean onAppsLoaded(Context context);
}
