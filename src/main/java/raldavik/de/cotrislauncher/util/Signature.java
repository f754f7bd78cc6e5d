package raldavik.de.cotrislauncher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad. Strokes are drawn white on a transparent surface (the pad sits on the dark dialog
 * panel); flipColorWhiteToBlack or flipColor turn them black before they are sent.
 */
public class Signature extends View {

    private static final String TAG = "Signature";
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Minimum height in dp, so the pad keeps a drawing area when its parent measures it without a
     * height limit.
     */
    private static final int MIN_HEIGHT_DP = 200;

    protected Paint paint;
    protected Path path;
    private float mX, mY;

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        path = new Path();

        setMinimumHeight((int) (MIN_HEIGHT_DP * context.getResources().getDisplayMetrics().density));
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Colour of all strokes, the ones already drawn included.
     */
    protected void setStrokeColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Called after every finished stroke; override to react to changes.
     */
    public void onChange() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents (dialog panels) from taking over the stroke.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                touchStart(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                onChange();
                break;
        }
        return true;
    }

    private void touchStart(float x, float y) {
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Ends each curve at the midpoint to the new point, which smooths the stroke.
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touchUp() {
        // A tap without movement still leaves a dot.
        path.lineTo(mX + 0.1f, mY + 0.1f);
    }

    /**
     * Returns the strokes as a mutable bitmap of the pad's size. With withBackground the view's
     * background (colour or drawable) is drawn below them, otherwise the rest stays transparent.
     * Null when the pad has not been laid out yet.
     */
    public Bitmap getBitmap(boolean withBackground) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "getBitmap: view has no size");
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (withBackground && background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Turns light (white) pixels black in place and keeps their alpha, so white strokes on a
     * transparent pad become black strokes. The bitmap must be mutable.
     */
    public static void flipColorWhiteToBlack(Bitmap bitmap) {
        if (bitmap == null)
            return;
        if (!bitmap.isMutable()) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "flipColorWhiteToBlack: bitmap is immutable");
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = pixels[i] >>> 24;
            if (alpha == 0)
                continue;
            if (Color.red(pixels[i]) >= 128 && Color.green(pixels[i]) >= 128 && Color.blue(pixels[i]) >= 128) {
                pixels[i] = alpha << 24;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Inverts the colour of every pixel in place and keeps its alpha (white strokes become black).
     * The bitmap must be mutable.
     */
    public static void flipColor(Bitmap bitmap) {
        if (bitmap == null)
            return;
        if (!bitmap.isMutable()) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "flipColor: bitmap is immutable");
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] ^ 0x00FFFFFF;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
