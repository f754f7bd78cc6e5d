/*
 * Copies a CheckValue into a flat form for serialization, turning its two lists of VisualPhoto
 * bitmaps into lists of Base64 strings via PhotoHelper.bitmapToBase64. The constructor is the only
 * entry point: it copies the plain fields and then calls the two converters, which share the same
 * logic for skipping null entries.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.MoshiObject;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.util.ArrayList;
import java.util.List;

public class CheckValueSave extends MoshiObject {

    public String groupName;
    public String name;

    public int value;
    public String reason;
    public List<String> imageList;
    public List<String> photoList;
    public boolean takePhoto;

    /**
     * With a null checkValue every field keeps its default: null strings and lists, a value of
     * zero and a false takePhoto.
     */
    public CheckValueSave(CheckValue checkValue) {

        if (checkValue != null) {
            this.groupName = checkValue.groupName;
            name = checkValue.name;
            value = checkValue.value;
            reason = checkValue.reason;
            takePhoto = checkValue.takePhoto;
            // A null or empty source list leaves imageList null rather than empty, and photoList
            // behaves the same way below.
            if (checkValue.images != null &&
                    checkValue.images.size() > 0) {
                convertImagesToString(checkValue.images);
            }
            if (checkValue.photos != null &&
                    checkValue.photos.size() > 0) {
                convertPhotosToString(checkValue.photos);
            }
        }

    }

    private void convertImagesToString(List<VisualPhoto> images) {
        if (imageList == null) {
            imageList = new ArrayList<>();
        } else {
            imageList.clear();
        }
        for (VisualPhoto photo : images) {
            // Entries that are null or hold a null bitmap are skipped, so the string list can be
            // shorter than the source list. For example, three images where one has a null bitmap
            // give two strings.
            if (photo != null && photo.photo != null) {
                imageList.add(PhotoHelper.bitmapToBase64(photo.photo));
            }
        }
    }

    private void convertPhotosToString(List<VisualPhoto> photos) {
        if (photoList == null) {
            photoList = new ArrayList<>();
        } else {
            photoList.clear();
        }
        for (VisualPhoto photo : photos) {
            if (photo != null && photo.photo != null) {
                photoList.add(PhotoHelper.bitmapToBase64(photo.photo));
            }
        }
    }

}
