/*
 * Holds seven string values in the public fields pos_1 to pos_7 of a data object that extends
 * MoshiObject. The constructor copies its arguments into these fields in order and does not change
 * them.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class DeliveryNoteData extends MoshiObject {
    public String pos_1;
    public String pos_2;
    public String pos_3;
    public String pos_4;
    public String pos_5;
    public String pos_6;
    public String pos_7;

    public DeliveryNoteData(String pos_1, String pos_2, String pos_3, String pos_4, String pos_5, String pos_6, String pos_7) {
        this.pos_1 = pos_1;
        this.pos_2 = pos_2;
        this.pos_3 = pos_3;
        this.pos_4 = pos_4;
        this.pos_5 = pos_5;
        this.pos_6 = pos_6;
        this.pos_7 = pos_7;
    }

}
