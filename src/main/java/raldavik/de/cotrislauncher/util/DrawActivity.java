package raldavik.de.cotrislauncher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import raldavik.de.cotrislauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing view (not an activity, despite its name). Strokes are drawn over the view's background
 * or over a bitmap set with setBitmap; colour and width can change between strokes.
 */
public class DrawActivity extends View {

    private static final String TAG = "DrawActivity";
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * A finished or running stroke with the paint it was drawn with.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke;
    private int drawColor = Color.BLACK;
    private float strokeWidth = 5f;
    private float mX, mY;

    /**
     * Bitmap to draw on; shown scaled to the view width, top-aligned.
     */
    private Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public DrawActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Width of the following strokes.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Colour of the following strokes, from a colour resource.
     */
    public void setDrawColor(Context context, int colorRes) {
        this.drawColor = ContextCompat.getColor(context, colorRes);
    }

    /**
     * Colour of the following strokes as ARGB value, e.g. from a colour swatch.
     */
    public void setDrawColorByPicker(int color) {
        this.drawColor = color;
    }

    /**
     * Removes all strokes; the background and the bitmap stay.
     */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    /**
     * Scale from bitmap pixels to view pixels (fit to width); 1 without bitmap or size.
     */
    private float getBitmapScale() {
        if (bitmap == null || bitmap.getWidth() <= 0 || getWidth() <= 0)
            return 1f;
        return (float) getWidth() / bitmap.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            float scale = getBitmapScale();
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale), bitmapPaint);
        }
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                currentStroke = new Stroke(createPaint());
                strokes.add(currentStroke);
                currentStroke.path.moveTo(x, y);
                mX = x;
                mY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    float dx = Math.abs(x - mX);
                    float dy = Math.abs(y - mY);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // Curve to the midpoint smooths the line.
                        currentStroke.path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                        mX = x;
                        mY = y;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    // A tap without movement still leaves a dot.
                    currentStroke.path.lineTo(mX + 0.1f, mY + 0.1f);
                    currentStroke = null;
                    invalidate();
                }
                break;
        }
        return true;
    }

    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(drawColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * Returns background plus strokes. With a bitmap set, the result has the bitmap's size and
     * the strokes are mapped onto it; otherwise it has the view's size and contains the view's
     * background (white if there is none). With onlyStrokes the strokes come on a transparent
     * surface of the same size. Null when there is nothing of any size to draw.
     */
    public Bitmap getBitmap(Context context, boolean onlyStrokes) {
        int width;
        int height;
        float scale = getBitmapScale();
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = getWidth();
            height = getHeight();
        }
        if (width <= 0 || height <= 0) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "getBitmap: nothing to draw (no size)");
            return null;
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (!onlyStrokes) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            } else {
                Drawable background = getBackground();
                if (background != null) {
                    background.setBounds(0, 0, width, height);
                    background.draw(canvas);
                } else {
                    canvas.drawColor(ContextCompat.getColor(context, R.color.raldavik_color_white));
                }
            }
        }
        // Strokes are in view coordinates; map them back onto the bitmap's pixels.
        canvas.scale(1f / scale, 1f / scale);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        return result;
    }
}
