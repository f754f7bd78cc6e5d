package raldavik.de.cotrislauncher.damage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Drawing pad of the damage report (signatures and the accident sketch). Draws black strokes on
 * the background the caller sets, and hands back background and strokes together.
 */
public class Signature extends raldavik.de.cotrislauncher.util.Signature {

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStrokeColor(Color.BLACK);
    }

    /**
     * The pad's background with the strokes on it; null before the pad was laid out.
     */
    public Bitmap getBitmap() {
        return getBitmap(true);
    }
}
