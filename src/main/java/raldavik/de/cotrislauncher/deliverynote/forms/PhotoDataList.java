/*
 * Keeps photo entries in a list in the order they were added, and looks them up or removes them by
 * their index field.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import java.util.ArrayList;
import java.util.List;

public class PhotoDataList {

    public List<PhotoData> photoDataList = new ArrayList<>();

    /**
     * Only the first entry with a matching index is removed. The break ends the loop straight
     * after the removal, because continuing to iterate over the changed list would throw a
     * ConcurrentModificationException.
     */
    public void deleteByIndex(int index) {
        for (PhotoData pd : photoDataList) {
            if (pd.index == index) {
                photoDataList.remove(pd);
                break;
            }
        }
    }

    public void addWithIndex(int index, String sig) {
        photoDataList.add(new PhotoData(index, sig));
    }

    /**
     * Returns the first entry whose index matches, or null if none does.
     */
    public PhotoData getByIndex(int index) {
        for (PhotoData pd : photoDataList) {
            if (pd.index == index)
                return pd;
        }
        return null;
    }

}
