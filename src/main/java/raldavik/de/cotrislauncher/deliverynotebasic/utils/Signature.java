/*
 * Captures a handwritten signature on a DrawActivity canvas and stores it on the shared config.
 * Abort or back returns RESULT_CANCELED, and retry clears the canvas. Accept takes the canvas
 * bitmap, passes it through BitmapSizer.getScaledDownBitmap with 512, and saves it to
 * config.signature before finishing with RESULT_OK. The landscape state at creation is remembered
 * so that a later rotation to portrait can rebuild the signing area's constraints.
 */
package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.util.DrawActivity;

public class Signature extends DeliveryNoteBasicStandardActivity implements View.OnClickListener {


    private FrameLayout dnasLayoutAbort;
    private TextView dnasTextViewAbort;
    private FrameLayout dnasLayoutRetry;
    private TextView dnasTextViewRetry;
    private FrameLayout dnasLayoutAccept;
    private TextView dnasTextViewAccept;
    private DrawActivity dnasViewSignature;
    private ConstraintLayout dnasLayoutSign;
    private FrameLayout dnasLayoutSignView;

    /**
     * Captured once in onCreate; reInitLayouts runs on configuration changes only when the screen
     * started in landscape.
     */
    private boolean initLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delivery_note_activity_signature);
        findViews();
        setClickListener();
        initOrientation();
        setBackground();
    }

    private void findViews() {
        dnasLayoutAbort = (FrameLayout) findViewById(R.id.dnasLayoutAbort);
        dnasTextViewAbort = (TextView) findViewById(R.id.dnasTextViewAbort);
        dnasLayoutRetry = (FrameLayout) findViewById(R.id.dnasLayoutRetry);
        dnasTextViewRetry = (TextView) findViewById(R.id.dnasTextViewRetry);
        dnasLayoutAccept = (FrameLayout) findViewById(R.id.dnasLayoutAccept);
        dnasTextViewAccept = (TextView) findViewById(R.id.dnasTextViewAccept);
        dnasViewSignature = (DrawActivity) findViewById(R.id.dnasViewSignature);
        dnasLayoutSign = (ConstraintLayout) findViewById(R.id.dnasLayoutSign);
        dnasLayoutSignView = (FrameLayout) findViewById(R.id.dnasLayoutSignView);
    }

    private void setClickListener() {
        dnasLayoutAbort.setOnClickListener(this);
        dnasTextViewAbort.setOnClickListener(this);
        dnasLayoutRetry.setOnClickListener(this);
        dnasTextViewRetry.setOnClickListener(this);
        dnasLayoutAccept.setOnClickListener(this);
        dnasTextViewAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == dnasLayoutAbort || v == dnasTextViewAbort) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == dnasLayoutAccept || v == dnasTextViewAccept) {
            // The result is set before saveSign calls finish, because a result set after finish
            // would not reach the caller.
            setResult(RESULT_OK);
            saveSign();
        } else if (v == dnasLayoutRetry || v == dnasTextViewRetry) {
            clearCanvas();
        }
    }

    private void clearCanvas(){
        dnasViewSignature.clear();
    }

    private void saveSign() {
        Bitmap sign = dnasViewSignature.getBitmap(this, false);

        config.signature = BitmapSizer.getScaledDownBitmap(sign, 512, true);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    private void initOrientation() {
        initLandscape = isLandscape();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (initLandscape)
            reInitLayouts();
    }

    private void reInitLayouts() {
        // Rotating back to landscape does nothing, so the portrait constraints applied earlier
        // stay in place.
        if (!isLandscape()) {
            // In portrait the signing area is pinned between the top of dnasLayoutSign and the top
            // of the accept button, each with the small margin, and gets a fixed height from
            // delivery_note_margin_sign.
            ConstraintSet mConstraintSet = new ConstraintSet();
            mConstraintSet.clone(dnasLayoutSign);
            mConstraintSet.connect(R.id.dnasLayoutSignView, ConstraintSet.TOP, R.id.dnasLayoutSign, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_small));
            mConstraintSet.connect(R.id.dnasLayoutSignView, ConstraintSet.BOTTOM, R.id.dnasLayoutAccept, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_small));
            mConstraintSet.constrainHeight(R.id.dnasLayoutSignView, (int) getResources().getDimension(R.dimen.delivery_note_margin_sign));
            mConstraintSet.applyTo(dnasLayoutSign);
        }
    }

    private void setBackground() {
        // Guarded because findViewById returns null when the layout lacks that id.
        if (dnasViewSignature != null)
            dnasViewSignature.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Reads and writes the bitmap returned by BitmapSizer with 512, not the one passed in, and
     * returns that bitmap.
     */
    public Bitmap setTransparentBackground(Bitmap imgBitmap) {

        imgBitmap = BitmapSizer.getScaledDownBitmap(imgBitmap, 512, true);

        int w = imgBitmap.getWidth();
        int h = imgBitmap.getHeight();

        // Holds one int per pixel in row-major order with stride w; for example, a 300 by 200
        // bitmap gives 60000 entries.
        int[] pixels = new int[w * h];  // Get pixels
        imgBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Turn white pixels transparent
        for (int x = 0; x < pixels.length; ++x)
        {
            // Only exact matches of the white color resource turn transparent, so near-white
            // antialiased pixels keep their color.
            if (pixels[x] == getResources().getColor(R.color.raldavik_color_white))
                pixels[x] = Color.TRANSPARENT;
        }

        // setPixels needs a mutable bitmap; on an immutable one it throws IllegalStateException.
        imgBitmap.setPixels(pixels, 0, imgBitmap.getWidth(), 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight());
        return imgBitmap;
    }
}
