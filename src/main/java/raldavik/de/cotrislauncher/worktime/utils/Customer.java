/*
 * Moshi-mapped customer record holding a numeric id and a display name.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Customer  extends MoshiObject {

    public int id;
    public String name;

    public String getName() {
        return name;
    }
}
