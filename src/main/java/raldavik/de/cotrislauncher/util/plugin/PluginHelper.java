/*
 * Keeps the registered plugins in a list and dispatches login, launch, logout and apps-loaded
 * events to them. It also holds a map that lets plugins replace one activity class with another.
 * init registers the three built-in plugins, so it must run before the handle methods have any
 * plugin to call. Each handler returns whether a plugin claimed the event, and returns false when
 * the list is empty.
 */
package raldavik.de.cotrislauncher.util.plugin;

import android.app.Activity;
import android.content.Context;

import raldavik.de.cotrislauncher.plugins.geiger.GeigerPlugin;
import raldavik.de.cotrislauncher.plugins.koestner.KoestnerPlugin;
import raldavik.de.cotrislauncher.plugins.layer.LayerPlugin;
import raldavik.de.cotrislauncher.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
Plugin helper class which is used to register and manage all plugins.

- Plugins are registered in "PluginHelper.init".
- Each handle method calls the matching callback of all plugins in their order of registration
  and stops as soon as one plugin returns "true".
 */
public class PluginHelper {

    /**
     * The order of this list is the dispatch order; after init it is Geiger, then Layer, then
     * Koestner.
     */
    protected List<Plugin> pluginList;

    /**
     * Maps an activity class to the class used in its place; the first entry for each key is kept.
     */
    protected HashMap<Class<?>, Class<?>> overwrittenActivities;

    public PluginHelper() {
        this.pluginList = new ArrayList<>();
        this.overwrittenActivities = new HashMap<>();
    }

    public void init(Context context){
        registerPlugin(context, new GeigerPlugin(this));
        registerPlugin(context, new LayerPlugin(this));
        registerPlugin(context, new KoestnerPlugin(this));
    }

    public void registerPlugin(Context context, Plugin plugin){
        // getName is called before the plugin is added, so a plugin's name must be available at
        // registration.
        Logger.getInstance().log("Plugin '" + plugin.getName(context) + "' loaded", Logger.LogLevel.VERBOSE);
        this.pluginList.add(plugin);
    }

    public boolean handleLogin(Activity activity, String username){
        for(Plugin plugin : pluginList)
            if(plugin.onLogin(activity, username)){
                Logger.getInstance().log("Plugin '" + plugin.getName(activity) + "' handled 'Login'", Logger.LogLevel.VERBOSE);
                return true;
            }
        return false;
    }

    public boolean handleLaunch(Context context){
        for(Plugin plugin : pluginList)
            if(plugin.onRegister(context)) {
                Logger.getInstance().log("Plugin '" + plugin.getName(context) + "' registered on 'Launch'", Logger.LogLevel.VERBOSE);
                return true;
            }
        return false;
    }

    public boolean handleLogout(Activity activity){
        for(Plugin plugin : pluginList)
            if(plugin.onLogout(activity)){
                Logger.getInstance().log("Plugin '" + plugin.getName(activity) + "' handled 'Logout'", Logger.LogLevel.VERBOSE);
                return true;
            }
        return false;
    }

    public boolean handleAppsLoaded(Context context){
        for(Plugin plugin : pluginList)
            if(plugin.onAppsLoaded(context)) {
                Logger.getInstance().log("Plugin '" + plugin.getName(context) + "' handled 'Apps loaded'", Logger.LogLevel.VERBOSE);
                return true;
            }
        return false;
    }

    // Activity can only be overwritten once. Otherwise the resulting parent class depends on the order of plugin loading
    public void overwriteActivity(Class<?> activity, Class<?> overwritingActivity){
        if(!overwrittenActivities.containsKey(activity))
            overwrittenActivities.put(activity, overwritingActivity);
    }

    public Class<?> getOverwrittenActivity(Class<?> activity){
        // Returns null when no plugin has mapped the activity.
        if(overwrittenActivities.containsKey(activity))
            return overwrittenActivities.get(activity);
        return null;
    }

    public boolean pluginActive(Context context, String name) {
        // Matches by the name that getName returns for the given context; the first plugin with an
        // equal name decides, and an unknown name gives false.
        for(Plugin plugin : pluginList)
            if(plugin.getName(context).equals(name))
                return plugin.isEnabled;
        return false;
    }
}
