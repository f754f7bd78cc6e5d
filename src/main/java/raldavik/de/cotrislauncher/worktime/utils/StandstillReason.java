/*
 * Moshi-mapped pair of a standstill reason id and its text.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class StandstillReason extends MoshiObject {

    public int id;
    public String reason;

    /**
     * Package-private constructor that sets both fields.
     */
    StandstillReason(int nId, String sReason) {
        id = nId;
        reason = sReason;
    }
}
