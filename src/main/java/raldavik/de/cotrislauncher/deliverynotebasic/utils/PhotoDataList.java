/*
 * Holds photos as PhotoData entries matched by their index field, not by list position. Lookup and
 * deletion scan the list and act on the first match only.
 */
package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import raldavik.de.cotrislauncher.deliverynote.forms.PhotoData;

import java.util.ArrayList;
import java.util.List;

public class PhotoDataList {

    public List<PhotoData> photoDataList = new ArrayList<>();

    public void deleteByIndex(int indexToDelete){
        for(PhotoData photo : photoDataList){
            if(photo.index == indexToDelete) {
                photoDataList.remove(photo);
                // Leaving the loop right after removing avoids the ConcurrentModificationException
                // a for-each loop throws if it continues after the list changes.
                break;
            }
        }
    }

    public void addWithIndex(int index, String s64){
        this.photoDataList.add(new PhotoData(index, s64));
    }

    public PhotoData getByIndex(int index){
        for(PhotoData photo : photoDataList){
            if(photo.index == index)
                return photo;
        }
        return null;
    }
}
