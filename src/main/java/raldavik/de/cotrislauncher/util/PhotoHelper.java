package raldavik.de.cotrislauncher.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.LinearLayout;

import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the photos of a photo screen and draws them as thumbnails; also the Base64 conversions of
 * bitmaps used for sending and storing images.
 */
public class PhotoHelper {

    private static final String TAG = "PhotoHelper";

    public List<VisualPhoto> photos = new ArrayList<>();

    private Activity lastActivity;
    private LinearLayout lastParent;
    private int lastHeight;
    private int lastWidth;

    /**
     * Rebuilds the thumbnails of all photos in parent; each tile is square, its side scaleY of the
     * available height.
     */
    public void createVisual(Activity activity, LinearLayout parent, int height, int width) {
        if (activity == null || parent == null) {
            return;
        }
        lastActivity = activity;
        lastParent = parent;
        lastHeight = height;
        lastWidth = width;

        parent.removeAllViews();
        for (VisualPhoto photo : photos) {
            if (photo == null || photo.deleted) {
                continue;
            }
            photo.helper = this;
            int available = height > 0 ? height : (width > 0 ? width / 4 : 200);
            int size = Math.max(1, (int) (available * photo.scaleY));
            parent.addView(photo.createVisual(activity, null, size));
        }
    }

    /**
     * Marks the clicked photo as previewed; subclasses show the preview.
     */
    public void onClick(VisualPhoto photo) {
        for (VisualPhoto p : photos) {
            p.setPreviewed(p == photo);
        }
    }

    /**
     * Removes the photo and redraws the thumbnails.
     */
    public void onDelete(VisualPhoto photo) {
        if (photo == null) {
            return;
        }
        photo.deleted = true;
        photos.remove(photo);
        if (lastActivity != null && lastParent != null) {
            createVisual(lastActivity, lastParent, lastHeight, lastWidth);
        }
    }

    /**
     * Releases the views of all photos; the photos themselves stay in the list.
     */
    public void cleanup() {
        for (VisualPhoto photo : photos) {
            if (photo != null) {
                photo.cleanup();
            }
        }
        lastActivity = null;
        lastParent = null;
    }

    // region conversions
    /**
     * JPEG (quality 95) as Base64; null gives "".
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return compressToBase64(bitmap, Bitmap.CompressFormat.JPEG, 95);
    }

    /**
     * PNG (keeps transparency) as Base64; null gives "".
     */
    public static String bitmapToBase64PNG(Bitmap bitmap) {
        return compressToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    private static String compressToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Decodes Base64 image data; null if empty or not an image.
     */
    public static Bitmap base64toBitmap(String base64) {
        if (base64 == null || base64.equals("")) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "base64toBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic size (a BitmapDrawable's own bitmap is used).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    // endregion conversions
}
