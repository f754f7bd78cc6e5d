/*
 * Implements a white drawing pad that turns touch gestures into one stroked Path and can export
 * what it shows as a bitmap. Touch events extend the path, moves are smoothed into quadratic
 * curves, and each event redraws the view. clear resets the path and the drawn flag. getImage
 * reads the drawing cache enabled in the constructor and turns the white background transparent.
 */
package raldavik.de.cotrislauncher.util.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SignatureView extends View {

    private static final float TOUCH_TOLERANCE = 4;
    List<Path> pathList = new ArrayList<>();
    Paint coDarkGray;
    Path path;
    Bitmap bitmap;
    Canvas mCanvas;
    Path mPath;
    float mX, mY;
    /**
     * True once any touch event arrives and false again after clear; the cancel button of
     * SignatureFragment uses it to choose between wiping the pad and closing the dialog.
     */
    boolean imageDrawn;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDrawingCacheEnabled(true);

        coDarkGray = new Paint();
        coDarkGray.setColor(Color.BLACK);
        coDarkGray.setStyle(Paint.Style.STROKE);
        // Strokes are 10 px wide with round joins and caps, so the curve segments meet smoothly.
        coDarkGray.setStrokeWidth(10f);
        coDarkGray.setAntiAlias(true);
        coDarkGray.setDither(true);
        coDarkGray.setStrokeJoin(Paint.Join.ROUND);
        coDarkGray.setStrokeCap(Paint.Cap.ROUND);
        path = new Path();
        imageDrawn = false;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fills the view with opaque white on every frame; getImage relies on this exact color to
        // find the background.
        canvas.drawARGB(255, 255, 255, 255);

        canvas.drawPath(path, coDarkGray);
    }

    public void clear() {
        // A new bitmap is created at the current view size, but only the path reset changes what
        // onDraw shows.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(),

                Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(bitmap);
        path = new Path();

        invalidate();

        imageDrawn = false;
    }


    public Bitmap getImage() {
        View v = this;
        Bitmap bitmap = v.getDrawingCache();

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Make the white background transparent
        for (int i = 0; i < pixels.length; i++) {
            // Only exact opaque white matches, so the anti-aliased edge pixels of the stroke keep
            // their grey tint.
            if (pixels[i] == Color.WHITE) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        // Writes the changed pixels back into the same cache bitmap that is returned.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
        }

        // Set for every action, including ones outside the three handled cases.
        imageDrawn = true;
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private void touchStart(float x, float y) {
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touchMove(float x, float y) {
        // Uses the previous point as the control point and the midpoint as the end point, e.g.
        // previous (10,10) and new (20,30) give a curve ending at (15,20).
        path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;
    }


    private void touchUp() {
        // The curves end at midpoints, so a straight segment finishes the stroke at the last
        // touched point.
        path.lineTo(mX, mY);
    }

    public boolean isSignatureDrawn() {
        return imageDrawn;
    }
}
