/*
 * Moshi-mapped tour record; TourListAdapter displays getName and parses date as a UTC timestamp.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Tour extends MoshiObject {
    public int id;
    public String date;
    public String name;
    public String duration;
    public String vehicle_id;

    public String getName() {
        return name;
    }
}
