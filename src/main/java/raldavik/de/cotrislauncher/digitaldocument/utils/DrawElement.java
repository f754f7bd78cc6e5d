/*
 * Drawing activity run in three modes chosen by the "caller" intent extra: "sketch" and "photo"
 * share the sketch layout, while "sign" uses the signature layout. onCreate reads the extra first,
 * since layout choice, click wiring and background all switch on caller. The drawing view starts
 * on a background taken from the inherited config; Retry clears it, and Accept writes its bitmap
 * back into config and finishes with -1, while Abort and Back finish with 0. In sketch mode, a
 * five-color palette toggled by the floating button sets the stroke color.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.DrawActivity;

public class DrawElement extends DigitalDocumentStandardActivity implements View.OnClickListener{

    /**
     * Mode string from the intent extra; a null value makes the string switches throw
     * NullPointerException, so the extra must be present.
     */
    private String caller;
    /**
     * Whether the activity started in landscape; onConfigurationChanged adjusts layouts only when
     * this is true.
     */
    private boolean initLandscape = false;
    /**
     * Last color picked from the palette, read from the tapped swatch's background.
     */
    private int colorPressed;
    /**
     * Tracks palette visibility; it starts false, so the first toggle shows the palette.
     */
    private boolean colorsVisible;

    // Views
    private TextView ddsTextViewAbort;
    private TextView ddsTextViewRetry;
    private TextView ddsTextViewAccept;
    private TextView ddsTextViewDeletePhoto;
    private FrameLayout ddsLayoutAbort;
    private FrameLayout ddsLayoutRetry;
    private FrameLayout ddsLayoutAccept;
    private FrameLayout ddsLayoutDeletePhoto;
    private DrawActivity ddsViewDraw;
    private ConstraintLayout ddsLayoutSign;
    private FloatingActionButton ddsColorPickerButton;
    private ImageView color1;
    private ImageView color2;
    private ImageView color3;
    private ImageView color4;
    private ImageView color5;
    private LinearLayout ddsLayoutColors;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getExtras();
        setContentViewByCaller();
        // Views are looked up after setContentView, since findViewById searches the layout just
        // set.
        findViews();
        setClickListener();
        setBackground();

        // Reset only after setBackground has read it, so a sketch photo taken just before opening
        // is shown as the background; later openings show the saved sketch when one exists.
        config.newSketchPhotoTaken = false;

        initOrientation();

    }

    private void setContentViewByCaller() {
        // Any other caller value sets no content view.
        switch (caller) {
            case "sketch":
            case "photo":
                setContentView(R.layout.digital_document_sketch_view);
                break;
            case "sign":
                setContentView(R.layout.digital_document_signature_view);
                break;
            default:
                break;
        }
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            caller = extras.getString("caller");
        }
    }

    private void findViews()
    {
        ddsLayoutAbort = (FrameLayout)findViewById(R.id.ddsLayoutAbort);
        ddsTextViewAbort = (TextView)findViewById(R.id.ddsTextViewAbort);
        ddsLayoutRetry = (FrameLayout)findViewById(R.id.ddsLayoutRetry);
        ddsTextViewRetry = (TextView)findViewById(R.id.ddsTextViewRetry);
        ddsLayoutAccept = (FrameLayout)findViewById(R.id.ddsLayoutAccept);
        ddsTextViewAccept = (TextView)findViewById(R.id.ddsTextViewAccept);
        ddsViewDraw = (DrawActivity) findViewById(R.id.ddsViewDraw);
        ddsLayoutSign = (ConstraintLayout) findViewById(R.id.ddsLayoutSign);
        ddsColorPickerButton = (FloatingActionButton)findViewById(R.id.ddsColorPickerButton);
        ddsLayoutDeletePhoto = (FrameLayout)findViewById(R.id.ddsLayoutDeletePhoto);
        ddsTextViewDeletePhoto = (TextView)findViewById(R.id.ddsTextViewDeletePhoto);
        ddsLayoutColors = (LinearLayout)findViewById(R.id.ddsLayoutColors);
        color1 = (ImageView)findViewById(R.id.ddsColor1);
        color2 = (ImageView)findViewById(R.id.ddsColor2);
        color3 = (ImageView)findViewById(R.id.ddsColor3);
        color4 = (ImageView)findViewById(R.id.ddsColor4);
        color5 = (ImageView)findViewById(R.id.ddsColor5);
    }

    private void setClickListener()
    {
        // In every mode, both the frame and its label trigger abort, retry and accept.
        ddsLayoutAbort.setOnClickListener(this);
        ddsTextViewAbort.setOnClickListener(this);
        ddsLayoutRetry.setOnClickListener(this);
        ddsTextViewRetry.setOnClickListener(this);
        ddsLayoutAccept.setOnClickListener(this);
        ddsTextViewAccept.setOnClickListener(this);

        // Sign mode gets no palette, delete or picker listeners.
        switch(caller) {
            case "sketch":
                color1.setOnClickListener(this);
                color2.setOnClickListener(this);
                color3.setOnClickListener(this);
                color4.setOnClickListener(this);
                color5.setOnClickListener(this);
                // fall through: sketch also uses the photo controls
            case "photo":
                ddsLayoutDeletePhoto.setOnClickListener(this);
                ddsTextViewDeletePhoto.setOnClickListener(this);
                ddsColorPickerButton.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Result codes 0 and -1 match Activity.RESULT_CANCELED and RESULT_OK.
        if (v == ddsLayoutAbort || v == ddsTextViewAbort) {
            setResult(0);
            finish();

        } else if(v == ddsLayoutAccept || v == ddsTextViewAccept) {
            // setResult must precede finish for the calling activity to receive it; the bitmap is
            // written into config before the activity closes.
            setResult(-1);
            saveElement();
            finish();

        } else if(v == ddsLayoutRetry || v == ddsTextViewRetry ) {
            clearCanvas();

        } else if(v == ddsColorPickerButton) {
            showColorPicker();

        } else if(v == ddsLayoutDeletePhoto || v == ddsTextViewDeletePhoto) {
            deletePhoto();

        } else if(v == color1 || v == color2 || v == color3 || v == color4 || v == color5) {
            // The cast requires each swatch's background to be a ColorDrawable. A pick tints the
            // picker button, sets the drawing color and then toggles the palette, which hides it
            // again.
            colorPressed = ((ColorDrawable) v.getBackground()).getColor();
            ddsColorPickerButton.setImageTintList(ColorStateList.valueOf(colorPressed));
            ddsViewDraw.setDrawColorByPicker(colorPressed);
            showColorPicker();
        }

    }

    private void clearCanvas() {
        ddsViewDraw.clear();
    }

    /**
     * Each mode writes the drawn bitmap to its own config field; photo mode also sets photoDrawn
     * and requires selectedPhotoObject to be set.
     */
    private void saveElement() {
        switch (caller) {
            case "sketch":
                config.currentSketch= ddsViewDraw.getBitmap(this, false);
                break;
            case "sign":
                config.currentSign = ddsViewDraw.getBitmap(this, false);
                break;
            case "photo":
                config.selectedPhotoObject.photo =  ddsViewDraw.getBitmap(this, false);
                config.photoDrawn = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(0);
        finish();
        super.onBackPressed();
    }

    private void initOrientation() {
        initLandscape = isLandscape();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(initLandscape == true) {
            reInitLayouts();
        }

    }

    /**
     * Anchors the sign view between the top of ddsLayoutSign and the top of the accept frame, with
     * the small margin on both ends, and fixes its height to the sign dimension.
     */
    private void reInitLayouts() {

        if(isLandscape() == false) {
            ConstraintSet cs = new ConstraintSet();
            cs.clone(ddsLayoutSign);
            cs.connect(R.id.ddsLayoutSignView, ConstraintSet.TOP, R.id.ddsLayoutSign, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_small));
            cs.connect(R.id.ddsLayoutSignView, ConstraintSet.BOTTOM, R.id.ddsLayoutAccept, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.delivery_note_margin_small));
            cs.constrainHeight(R.id.ddsLayoutSignView, (int)getResources().getDimension(R.dimen.delivery_note_margin_sign));


            cs.applyTo(ddsLayoutSign);
        }
    }

    /**
     * Sketch mode uses the first that applies: the saved sketch unless a new photo was taken, then
     * the sketch photo, then the repeating grid drawable. For example, a saved sketch with
     * newSketchPhotoTaken true and no photo gives the grid. Sketch and photo modes draw with
     * stroke width 3 in the dark text color; sign mode sets nothing here.
     */
    private void setBackground() {
        switch (caller) {
            case "sketch":
                if(config.currentSketch != null && config.newSketchPhotoTaken == false) {
                    ddsViewDraw.setBackground(new BitmapDrawable(getResources(), config.currentSketch));
                } else {
                    if(config.currentSketchPhoto != null) {
                        ddsViewDraw.setBackground(new BitmapDrawable(getResources(), config.currentSketchPhoto));
                    } else {
                        ddsViewDraw.setBackgroundResource(R.drawable.damage_square_repeat);
                    }
                }
                ddsViewDraw.setStrokeWidth(3);
                ddsViewDraw.setDrawColor(this, R.color.raldavik_delivery_note_text_dark);
                break;
            case "photo":
                // Without a selected photo object or bitmap, the background is left unchanged.
                if(config.selectedPhotoObject != null) {
                    if(config.selectedPhotoObject.photo != null) {
                        ddsViewDraw.setBackground(new BitmapDrawable(getResources(), config.selectedPhotoObject.photo));
                    }
                }
                ddsViewDraw.setStrokeWidth(3);
                ddsViewDraw.setDrawColor(this, R.color.raldavik_delivery_note_text_dark);
                break;
            case "sign":
            default:
                break;
        }
    }

    private void showColorPicker() {
        if(colorsVisible) {
            ddsLayoutColors.setVisibility(View.GONE);
        } else {
            ddsLayoutColors.setVisibility(View.VISIBLE);
        }
        colorsVisible = !colorsVisible;
    }

    /**
     * Only the view changes, never config. With newSketchPhotoTaken false, as onCreate leaves it,
     * sketch mode switches to the grid when a saved sketch or sketch photo exists and to plain
     * white when neither does; photo and sign modes do nothing.
     */
    private void deletePhoto() {

        switch (caller) {
            case "sketch":
                if(config.currentSketch != null && config.newSketchPhotoTaken == false) {
                    ddsViewDraw.setBackgroundResource(R.drawable.damage_square_repeat);
                } else {
                    if(config.currentSketchPhoto != null) {
                        ddsViewDraw.setBackgroundResource(R.drawable.damage_square_repeat);
                    } else {
                        ddsViewDraw.setBackgroundColor(getColor(R.color.raldavik_color_white));
                    }
                }
                break;
            case "photo":

                break;
            case "sign":

                break;
            default:
                break;

        }

    }
}
