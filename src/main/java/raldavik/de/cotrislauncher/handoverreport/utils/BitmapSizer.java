package raldavik.de.cotrislauncher.handoverreport.utils;

import android.graphics.Bitmap;

import raldavik.de.cotrislauncher.util.Util;

/**
 * Scales bitmaps down so that their longest side fits a limit, keeping the aspect ratio.
 */
public class BitmapSizer {
    private static final String TAG = "BitmapSizer";

    /**
     * Returns a bitmap whose longest side is at most maxSide, e.g. 4000x3000 with 2048 gives
     * 2048x1536. A bitmap that already fits is returned as it is. Null input or a failed scaling
     * returns null.
     */
    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int maxSide, boolean filter) {
        if (bitmap == null || maxSide <= 0) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int longest = Math.max(width, height);
            if (longest <= maxSide) {
                return bitmap;
            }
            float ratio = (float) maxSide / longest;
            int newWidth = Math.max(1, Math.round(width * ratio));
            int newHeight = Math.max(1, Math.round(height * ratio));
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
        } catch (RuntimeException | OutOfMemoryError e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return null;
        }
    }
}
