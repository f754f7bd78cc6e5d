package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

/**
 * One extra field of the delivery note. type is one of check, edit, integer, float or text;
 * value is the label, text the typed input and checked the state of a check field.
 */
public class ExtraData extends MoshiObject {

    public int index;
    public String value;
    public String type;
    public String text;
    public boolean checked;

    public ExtraData(int index, String value, String type) {
        this.index = index;
        this.value = value;
        this.type = type;
    }

    /**
     * Encodes checked as "1" or "0".
     */
    public String getCheckedValue() {
        if (checked)
            return "1";
        else
            return "0";
    }
}
