package raldavik.de.cotrislauncher.util.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Transparent overlay above the page that shows one bitmap (signature, checkbox or text) inside a
 * dashed frame. The user drags it with one finger and scales it with two.
 * The frame starts at (getImageX(), getImageY()); the bitmap itself is drawn getPadding() pixels
 * further right and down.
 */
public class ScaleImageView extends View {

    private static final int INVALID_POINTER = -1;
    private static final float MIN_SCALE = 0.2f;
    private static final float MAX_SCALE = 5f;
    /**
     * Space between frame and bitmap in dp.
     */
    private static final int PADDING_DP = 8;

    private Bitmap imageBitmap;
    private float imageX, imageY;
    private float scale = 1f;
    private boolean positioned = false;
    private final int padding;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private float lastTouchX, lastTouchY;
    private int activePointerId = INVALID_POINTER;

    public ScaleImageView(Context context) {
        super(context);
        padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);

        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.GRAY);
        framePaint.setStrokeWidth(2f);
        framePaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (imageBitmap == null)
                    return true;
                float newScale = Math.max(MIN_SCALE, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                // Keeps the centre of the bitmap in place while scaling.
                float centerX = imageX + padding + imageBitmap.getWidth() * scale / 2;
                float centerY = imageY + padding + imageBitmap.getHeight() * scale / 2;
                scale = newScale;
                imageX = centerX - imageBitmap.getWidth() * scale / 2 - padding;
                imageY = centerY - imageBitmap.getHeight() * scale / 2 - padding;
                invalidate();
                return true;
            }
        });
    }

    /**
     * Shows a new bitmap at its own size, centred once the view has a size.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
        this.scale = 1f;
        this.positioned = false;
        invalidate();
    }

    /**
     * The bitmap at the size it is shown with (the current scale); null without bitmap.
     */
    public Bitmap getImageBitmap() {
        if (imageBitmap == null)
            return null;
        if (scale == 1f)
            return imageBitmap;
        int width = Math.max(1, Math.round(imageBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(imageBitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, true);
    }

    /**
     * Left edge of the frame in view coordinates.
     */
    public float getImageX() {
        return imageX;
    }

    /**
     * Top edge of the frame in view coordinates.
     */
    public float getImageY() {
        return imageY;
    }

    /**
     * Distance in pixels between the frame and the bitmap.
     */
    public int getPadding() {
        return padding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap == null)
            return;
        float width = imageBitmap.getWidth() * scale;
        float height = imageBitmap.getHeight() * scale;
        if (!positioned && getWidth() > 0 && getHeight() > 0) {
            imageX = (getWidth() - width) / 2 - padding;
            imageY = (getHeight() - height) / 2 - padding;
            positioned = true;
        }
        float left = imageX + padding;
        float top = imageY + padding;
        canvas.drawBitmap(imageBitmap, null, new RectF(left, top, left + width, top + height), bitmapPaint);
        canvas.drawRect(imageX, imageY, left + width + padding, top + height + padding, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0)
                    break;
                float x = event.getX(index);
                float y = event.getY(index);
                // Dragging only with one finger; two fingers scale.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageX += x - lastTouchX;
                    imageY += y - lastTouchY;
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // The remaining finger takes over the drag.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouchX = event.getX(newIndex);
                    lastTouchY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER;
                break;
        }
        return true;
    }
}
