/*
 * Holds a full-size photo and its thumbnail; the grid tiles and the full-size view both display
 * the full photo.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils.model;

import android.graphics.Bitmap;

public class GridViewPhotoObject {
    public Bitmap photo;
    public Bitmap thumbnail;
    public GridViewPhotoObject(Bitmap photo, Bitmap thumbnail)
    {
        this.photo = photo;
        this.thumbnail = thumbnail;
    }
}
