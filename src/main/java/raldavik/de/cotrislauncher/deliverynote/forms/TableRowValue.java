/*
 * Holds one table cell: a name and value set at construction, a display text, a checked flag and a
 * transient maxWidth.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class TableRowValue extends MoshiObject {
    public String name;
    public String value;

    public transient int maxWidth;
    public String text;
    public boolean checked;


    public TableRowValue(String name, String value) {
        this.name = name;
        this.value = value;

    }

    /**
     * Returns the checked flag as the string "1" when it is true and "0" when it is false.
     */
    public String getCheckedValue() {
        if (checked)
            return "1";
        else
            return "0";
    }
}
