/*
 * Captures a handwritten signature on a drawing view and stores it in one of four config slots,
 * sign1 to sign4, picked by the "from_sign" extra. Accept saves the drawn bitmap and returns
 * RESULT_OK; Abort and back return RESULT_CANCELED and leave the slot unchanged; Retry only clears
 * the canvas. The screen records whether it opened in landscape and, if so, re-constrains the
 * signature area when the device later turns to portrait.
 */
package raldavik.de.cotrislauncher.deliverynote.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.DrawActivity;

public class Signature extends DeliveryNoteStandardActivity implements View.OnClickListener {

    /**
     * Slot index: 0 to 3 maps to sign1 to sign4; other values save nothing. Defaults to 0 when the
     * extra is missing.
     */
    private int fromSign = 0;
    /**
     * Set once in onCreate and never updated, so it reflects the starting orientation only.
     */
    private boolean initLandscape = false;

    private FrameLayout dnasLayoutAbort;
    private TextView dnasTextViewAbort;
    private FrameLayout dnasLayoutRetry;
    private TextView dnasTextViewRetry;
    private FrameLayout dnasLayoutAccept;
    private TextView dnasTextViewAccept;
    private DrawActivity dnasViewSignature;
    private ConstraintLayout dnasLayoutSign;
    private FrameLayout dnasLayoutSignView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_note_activity_signature);

        getExtras();
        findViews();
        setClickListener();
        initOrientation();
    }

    private void getExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSign = extras.getInt("from_sign");
        }
    }

    private void findViews() {
        dnasLayoutAbort = findViewById(R.id.dnasLayoutAbort);
        dnasTextViewAbort = findViewById(R.id.dnasTextViewAbort);
        dnasLayoutRetry = findViewById(R.id.dnasLayoutRetry);
        dnasTextViewRetry = findViewById(R.id.dnasTextViewRetry);
        dnasLayoutAccept = findViewById(R.id.dnasLayoutAccept);
        dnasTextViewAccept = findViewById(R.id.dnasTextViewAccept);
        dnasViewSignature = findViewById(R.id.dnasViewSignature);
        dnasLayoutSign = findViewById(R.id.dnasLayoutSign);
        dnasLayoutSignView = findViewById(R.id.dnasLayoutSignView);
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
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v == dnasLayoutAccept || v == dnasTextViewAccept) {
            // The result is set before saving, but it reaches the caller only after finish, so the
            // slot is already written when the caller gets it.
            setResult(Activity.RESULT_OK);
            saveSign();
            finish();
        } else if (v == dnasLayoutRetry || v == dnasTextViewRetry) {
            clearCanvas();
        }
    }

    private void clearCanvas() {
        dnasViewSignature.clear();
    }

    private void saveSign() {
        // The view's bitmap is stored as returned, replacing whatever the slot held.
        Bitmap signBM = dnasViewSignature.getBitmap(Signature.this, false);
        switch (fromSign) {
            case 0:
                config.sign1 = signBM;
                break;
            case 1:
                config.sign2 = signBM;
                break;
            case 2:
                config.sign3 = signBM;
                break;
            case 3:
                config.sign4 = signBM;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    private void initOrientation() {
        initLandscape = isLandscape();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screens opened in portrait never change their layout here.
        if (initLandscape) {
            reInitLayouts();
        }
    }

    private void reInitLayouts() {
        // Only the turn to portrait is handled; turning back to landscape keeps the portrait
        // constraints.
        if (!isLandscape()) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(dnasLayoutSign);
            // Pins the signature frame between the top of its parent and the top of the Accept
            // button, with a small margin on both sides.
            constraintSet.connect(R.id.dnasLayoutSignView, ConstraintSet.TOP, R.id.dnasLayoutSign, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_small));
            constraintSet.connect(R.id.dnasLayoutSignView, ConstraintSet.BOTTOM, R.id.dnasLayoutAccept, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_small));
            // Fixed height from a dimension resource; getDimension returns pixels as a float,
            // which the cast truncates.
            constraintSet.constrainHeight(R.id.dnasLayoutSignView, (int) getResources().getDimension(R.dimen.delivery_note_margin_sign));
            // The edited copy takes effect only once applied back to the same parent layout it was
            // cloned from.
            constraintSet.applyTo(dnasLayoutSign);
        }
    }


}
