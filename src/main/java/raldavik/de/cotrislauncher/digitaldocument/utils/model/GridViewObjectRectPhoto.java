/*
 * Pairs a photo object with the layout showing it; PhotoView deletes an entry by matching
 * photoObject by reference.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils.model;

import android.widget.LinearLayout;

public class GridViewObjectRectPhoto {
    public GridViewPhotoObject photoObject;
    public LinearLayout photoLayout;

    public GridViewObjectRectPhoto(GridViewPhotoObject photoObject, LinearLayout photoLayout){
        this.photoObject = photoObject;
        this.photoLayout = photoLayout;
    }
}
