/*
 * Holds fifteen string values in a data object that extends MoshiObject. The fields form three
 * groups of five: pos_1_x, pos_2_x and pos_3_x. The constructor takes the values with group 1
 * first and copies each one unchanged into its matching field.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class FooterData extends MoshiObject {

    public String pos_1_1;
    public String pos_1_2;
    public String pos_1_3;
    public String pos_1_4;
    public String pos_1_5;
    public String pos_2_1;
    public String pos_2_2;
    public String pos_2_3;
    public String pos_2_4;
    public String pos_2_5;
    public String pos_3_1;
    public String pos_3_2;
    public String pos_3_3;
    public String pos_3_4;
    public String pos_3_5;

    /**
     * The values are matched by position only. For example, the sixth argument goes to pos_2_1 and
     * the eleventh goes to pos_3_1.
     */
    public FooterData(String pos_1_1, String pos_1_2, String pos_1_3, String pos_1_4, String pos_1_5, String pos_2_1, String pos_2_2, String pos_2_3, String pos_2_4, String pos_2_5, String pos_3_1, String pos_3_2, String pos_3_3, String pos_3_4, String pos_3_5) {
        this.pos_1_1 = pos_1_1;
        this.pos_1_2 = pos_1_2;
        this.pos_1_3 = pos_1_3;
        this.pos_1_4 = pos_1_4;
        this.pos_1_5 = pos_1_5;
        this.pos_2_1 = pos_2_1;
        this.pos_2_2 = pos_2_2;
        this.pos_2_3 = pos_2_3;
        this.pos_2_4 = pos_2_4;
        this.pos_2_5 = pos_2_5;
        this.pos_3_1 = pos_3_1;
        this.pos_3_2 = pos_3_2;
        this.pos_3_3 = pos_3_3;
        this.pos_3_4 = pos_3_4;
        this.pos_3_5 = pos_3_5;
    }
}
