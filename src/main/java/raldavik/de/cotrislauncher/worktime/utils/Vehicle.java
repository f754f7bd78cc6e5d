/*
 * Moshi-mapped vehicle whose display text depends on the mobile_device flag. The UI-only checked
 * and selected flags are kept out of JSON by transient.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class Vehicle extends MoshiObject {
    public int id;
    public String number;
    public String cin;
    public int mobile_device; // bool 0/1
    public String nfc;

    // -- benötigt für UI -----------------------------------------------
    public transient boolean checked;
    public transient boolean selected;

    /**
     * Builds number [cin], then adds => NFC: nfc when mobile_device is 1, or => zugewiesen when it
     * is 0 and selected. Any other value adds nothing.
     */
    public String getText() {
        String sResult;
        sResult = number + " [" + cin + "]";
        switch (mobile_device) {
            case 0:
                if (selected) {
                    sResult += " => " + "zugewiesen";
                }
                break;
            case 1:
                sResult += " => NFC: " + nfc;
                break;
        }
        return sResult;
    }

    /**
     * True only for the value 1; any other value counts as false.
     */
    public boolean isMobileDevice() {
        return mobile_device == 1;
    }
}
