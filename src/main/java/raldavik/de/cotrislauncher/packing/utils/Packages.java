/*
 * Holds one package's barcode, cin, scan outcome and reason, with a helper that records the
 * outcome.
 */
package raldavik.de.cotrislauncher.packing.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Packages extends MoshiObject {
    public String barcode = "";
    public String cin = "";
    public boolean scanned = false;
    public boolean cancelled = false;
    public String reason = "";
    public int ordertype;

    public void Packages (String barcode, String cin) {
        this.barcode = barcode;
        this.cin = cin;
    }

    /**
     * Sets scanned and cancelled to opposite values, so true leaves only scanned set and false
     * leaves only cancelled set.
     */
    public void changeIcon(boolean correctOrder, String reason) {
        this.scanned = correctOrder;
        this.cancelled = !correctOrder;
        this.reason = reason;
    }
}
