/*
 * Pairs an integer index with a photo string in a data object that extends MoshiObject.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class PhotoData extends MoshiObject {

    public int index;
    public String photo;

    public PhotoData(int index, String photo) {
        this.index = index;
        this.photo = photo;
    }
}
