package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import raldavik.de.cotrislauncher.util.DrawActivity;

/**
 * Drawing view of a delivery note page (not an activity, despite its name): the page bitmap is
 * the background, and getBitmap returns the page with the drawn strokes burnt in.
 */
public class ImageDrawActivity extends DrawActivity {

    private DeliveryNoteBasicConfiguration config;
    private Bitmap originalBitmap;

    public ImageDrawActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConfig(DeliveryNoteBasicConfiguration config) {
        this.config = config;
    }

    /**
     * The page the strokes are drawn on.
     */
    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
    }

    /**
     * Shows the page set with setOriginalBitmap under the strokes.
     */
    public void setBitmapAsBackground() {
        setBitmap(originalBitmap);
    }

    /**
     * The given page with the strokes drawn on it; the page itself if there is nothing to draw.
     */
    public Bitmap getBitmap(Bitmap current) {
        if (current == null) {
            return null;
        }
        setBitmap(current);
        Bitmap result = getBitmap(getContext(), false);
        return result != null ? result : current;
    }
}
