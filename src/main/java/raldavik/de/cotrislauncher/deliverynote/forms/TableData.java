/*
 * Holds one table entry with an index, value, type and width. The width is kept as a string.
 * maxWidth is transient and the constructor does not set it, so it starts at 0.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class TableData extends MoshiObject {
    public int index;

    public String value;

    public String type;
    public transient int maxWidth;
    public String width;

    public TableData(int index, String value, String type, String width) {
        this.index = index;
        this.value = value;
        this.type = type;
        this.width = width;
    }
}
