/*
 * Holds seven string values in the public fields val_1 to val_7 of a data object that extends
 * MoshiObject. The constructor assigns its arguments to these fields in order without changing
 * them.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class OrderData extends MoshiObject {
    public String val_1;
    public String val_2;
    public String val_3;
    public String val_4;
    public String val_5;
    public String val_6;
    public String val_7;


    public OrderData(String val_1, String val_2, String val_3, String val_4, String val_5, String val_6, String val_7) {
        this.val_1 = val_1;
        this.val_2 = val_2;
        this.val_3 = val_3;
        this.val_4 = val_4;
        this.val_5 = val_5;
        this.val_6 = val_6;
        this.val_7 = val_7;
    }
}
