/*
 * Serializable record of one handover photo and the element it belongs to; group_name is transient
 * and not serialized.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class HandoverImage extends MoshiObject {
    public String cin;
    public String image;

    public String name;

    public int index;
    public String element_name;

    public transient String group_name;

}
