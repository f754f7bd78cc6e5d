/*
 * Pairs a name with a string value in a data object that extends MoshiObject.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class ListData extends MoshiObject {
    public String name;
    public String value;

    public ListData(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
