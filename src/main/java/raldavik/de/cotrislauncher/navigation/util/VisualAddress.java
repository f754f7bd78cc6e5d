/*
 * Address record made of string fields plus a selected flag used for list highlighting.
 */
package raldavik.de.cotrislauncher.navigation.util;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class VisualAddress extends MoshiObject {
    public String number;
    public String street;
    public String zip;
    public String city;
    public String latitude;
    public String longitude;
    public String description;
    /**
     * transient keeps the flag out of serialized JSON, so it exists only as UI state.
     */
    public transient boolean selected;

    @Override
    public String toString() {
        // Yields "" unless city, street and description are all non-null; number, zip and
        // coordinates never appear in this text.
        if(city != null && street != null && description != null)
            return city + ", " + street + ", " + description;
        else
            return "";
    }
}
