package raldavik.de.cotrislauncher.damage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Pad for marking the point of impact on the vehicle drawing set as background. Marks are drawn in
 * red with a wide stroke so they stand out from the drawing.
 */
public class Signature2 extends raldavik.de.cotrislauncher.util.Signature {

    public Signature2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStrokeColor(Color.RED);
        setStrokeWidth(10f);
    }

    /**
     * The vehicle drawing with the marks on it; null before the pad was laid out.
     */
    public Bitmap getBitmap() {
        return getBitmap(true);
    }
}
