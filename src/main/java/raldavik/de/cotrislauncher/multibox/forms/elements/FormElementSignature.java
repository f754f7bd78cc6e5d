/*
 * Captures a handwritten signature as a Bitmap. A tap on the placeholder or the image opens a
 * dialog with a Signature view. The screen is held in landscape while the dialog is open, and the
 * earlier orientation comes back on OK or cancel. OK stores the drawn bitmap and shows it. toJson
 * inverts the image colours with Signature.flipColor once, tracked by flipped, then encodes it
 * with imageToString. The changed flag, set by drawing, alone drives wasModified and isFilled, and
 * fromJson loads no image.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Signature;
import raldavik.de.cotrislauncher.util.StandardActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FormElement Typ fuer Unterschriften
 *
 */

public class FormElementSignature extends FormElement
{
    /**
     * Bild (Unterschrift)
     **/
    public Bitmap image;

    /**
     * angezeigtes Bild
     **/
    private ImageView imageView;

    /**
     * Bild geändert:
     **/
    private boolean changed = false;


    /**
     * ob die Farben des Bildes (toJson) schon umgekehrt wurden
     **/
    public boolean flipped = false;


    public FormElementSignature()
    {
    }


    public FormElementTypes getType()
    {
        return FormElementTypes.SIGNATURE;
    }


    public LinearLayout generateVisual(final StandardActivity parent, boolean readonly, boolean is_last_passant)
    {
        LinearLayout content_linear_layout = createBaseLayout(parent, readonly, is_last_passant);

        if (!readonly) {
            LinearLayout.LayoutParams layoutParams;

            // Shows a centred touch hint until a signature exists; after that the image is
            // stretched with FIT_XY.
            imageView = new ImageView(parent);
            contentLinearLayout.addView(imageView);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER);

            if (image != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(image);
            } else {
                imageView.setImageResource(R.drawable.ic_touch_app);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onChange marks the element changed as soon as the user draws, before OK is
                    // pressed.
                    final Signature sign = new Signature((Activity)parent, null) {
                        @Override
                        public void onChange() {
                            FormElementSignature.this.changed = true;
                        }
                    };
                    sign.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    AlertDialog.Builder builder2 = new AlertDialog.Builder((Activity)parent, R.style.standardDialogStyle);
                    builder2.setTitle(heading);

                    builder2.setView(sign);

                    // The current orientation is saved before forcing landscape, so both buttons
                    // can restore it.
                    final int previousOrientation = ((Activity)parent).getRequestedOrientation();
                    ((Activity)parent).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    builder2.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new bitmap from the view has not been inverted yet, so flipped is
                            // cleared and the next toJson inverts it.
                            flipped = false;
                            image = sign.getBitmap(false);
                            imageView.setImageBitmap(image);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                            ((Activity)parent).setRequestedOrientation(previousOrientation);
                        }
                    });
                    builder2.setNegativeButton(R.string.abort_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel keeps changed only if a signature was confirmed before, so
                            // wasModified and isFilled follow the kept image.
                            changed = image != null;
                            dialog.cancel();
                            ((Activity)parent).setRequestedOrientation(previousOrientation);
                        }
                    });

                    AlertDialog builder2_alertD = builder2.create();
                    builder2_alertD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    builder2_alertD.show();
                    // The size is set after show(), once the dialog window exists, so the dialog
                    // fills the screen.
                    builder2_alertD.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    StandardActivity.styleDialog(parent, builder2_alertD, true);
                }
            });
        }

        return content_linear_layout;
    }


    @Override
    public boolean fromJson(JSONObject json)
    {
        // Only the base fields are loaded. "value" is not decoded, so image keeps its current
        // state.
        return super.fromJson(json);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();

        // flipped keeps later toJson calls from inverting the same image again.
        if (image != null && (!flipped)) {
            Signature.flipColor(image);
            flipped = true;
        }

        String value = "";
        if (image != null) {
            value = imageToString(image, true);
        }
        json.put("value", value);

        return json;
    }

    @Override
    public void reset()
    {
        // flipped is cleared too, so the next signature gets inverted in toJson.
        image = null;
        changed = false;
        flipped = false;
    }

    @Override
    public void hardReset()
    {
        reset();
    }

    @Override
    public void resetValue() {
        reset();
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
        // Only the view is dropped; image and the flags stay for the next generateVisual.
        imageView = null;
    }

    @Override
    public boolean wasModified()
    {
        // Drawing in the dialog sets changed, and cancel keeps it only with a kept signature, so
        // both wasModified and isFilled depend on it alone.
        return changed;
    }

    @Override
    public boolean isFilled()
    {
        return changed;
    }

    @Override
    public void setParams(ParamObject params)
    {
    }

    @Override
    public void updateValue() {
    }
}
