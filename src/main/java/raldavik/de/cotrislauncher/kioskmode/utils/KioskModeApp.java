/*
 * Serializable entry for one app in the kiosk-mode list, holding its display name, package name
 * and enabled flag, all set at construction.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class KioskModeApp extends MoshiObject {

    public String appName;
    public String appPackageName;
    public boolean enabled;

    public KioskModeApp(String appName, String appPackageName, boolean enabled)
    {
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.enabled = enabled;
    }

}
