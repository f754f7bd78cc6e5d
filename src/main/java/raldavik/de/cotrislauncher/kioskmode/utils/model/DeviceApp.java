/*
 * Record for one installed app: its label, package, icon and an allowed flag that kiosk
 * configuration rewrites from the server's list.
 */
package raldavik.de.cotrislauncher.kioskmode.utils.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DeviceApp {
    private Context mContext;
    public CharSequence appName;
    public CharSequence packageName;
    public Drawable icon;
    /**
     * Starts as true, and stays true until enableApps first clears every app to false.
     */
    public boolean allowed = true;

    public DeviceApp(Context context, CharSequence appName, CharSequence packageName, Drawable icon) {
        this.mContext = context;
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getAppName() {
        return appName.toString();
    }

    public CharSequence getPackageName() {
        return packageName;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
