/*
 * Moshi-mapped standstill period with id, from and till texts and a reason. It also has a UI-only
 * checked flag that transient keeps out of JSON.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Standstill extends MoshiObject {
    public int id;
    public String from;
    public String till;
    public String reason;
    //-- benötigt für UI ----------------
    public transient boolean checked;

    Standstill() {
    }

    /**
     * Joins from and till with " - ", showing OFFEN when till is empty. A null till throws
     * NullPointerException.
     */
    String  getTimeSpan() {
        String sResult;
        sResult = from;
        if (till.equals("")) {
            sResult += " - " + "OFFEN";
        } else {
            sResult += " - " + till;
        }
        return sResult;
    }
}
