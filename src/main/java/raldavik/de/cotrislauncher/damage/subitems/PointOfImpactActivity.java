/*
 * Lets the user draw the point of impact for the current party on a Signature2 view inside a
 * full-screen dialog. Confirming the dialog keeps the bitmap in currentBitmap and also stores it
 * at once in damagePointOfImpactImage1 when driverNr is 0, or in damagePointOfImpactImage2
 * otherwise, then refreshes the preview. The save button and the back key both go through
 * saveAndFinish. When a drawing was confirmed during this visit, saveAndFinish writes
 * currentBitmap to the same slot again and closes the screen. Cancelling the dialog changes
 * nothing.
 */
package raldavik.de.cotrislauncher.damage.subitems;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;
import raldavik.de.cotrislauncher.damage.util.Signature2;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;

public class PointOfImpactActivity extends DamageStandardActivity {

    private TextView poiTitelTextView;
    private ImageView poiPODPreview;
    private Button poiSaveButton;
    /**
     * Stays null until the first drawing confirmed in this activity instance; showing a stored
     * image in the preview does not set it.
     */
    private Bitmap currentBitmap;

    @Override
    public void onBackPressed(){
        // saveAndFinish runs after the default back handling, so a confirmed drawing is also
        // stored when the user leaves by the back key.
        super.onBackPressed();
        saveAndFinish();
    }

    /**
     * Writes currentBitmap when a drawing was confirmed in this visit; otherwise the image stored
     * earlier for this party stays.
     */
    private void saveAndFinish() {
        if(currentBitmap == null) {
            finish();
            return;
        }
        // Uses the same slot rule as the dialog's OK handler: 0 selects image 1, and any other
        // number selects image 2.
        if(config.driverNr == 0) {
            config.damageContainer.damagePointOfImpactImage1 = currentBitmap;
        }
        else {
            config.damageContainer.damagePointOfImpactImage2 = currentBitmap;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_point_of_impact);
        this.hideSoftKeyboard();

        // get all widgets
        poiTitelTextView = (TextView) findViewById(R.id.poiTitelTextView);
        poiPODPreview = (ImageView) findViewById(R.id.poiPODPreview);
        poiSaveButton = (Button) findViewById(R.id.poiSaveButton);

        // A touch icon acts as a placeholder until actualizePreview finds a stored image.
        poiPODPreview.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app, true));
        poiPODPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the anonymous OK listener can read it.
                final Signature2 sign = new Signature2(PointOfImpactActivity.this, null);
                sign.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // The dialog uses the standardDialogStyle theme; the drawing view's background is
                // set separately just below.
                AlertDialog.Builder builder = new AlertDialog.Builder(PointOfImpactActivity.this, R.style.standardDialogStyle);
                builder.setView(sign);
                sign.setBackgroundResource(R.drawable.damage_draft_background);
                builder
                        .setPositiveButton(R.string.ok_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // Kept in currentBitmap so that saveAndFinish can write it
                                        // again. It is also stored right away, so the container
                                        // already holds the drawing however the screen is left.
                                        currentBitmap = sign.getBitmap();

                                        if(config.driverNr == 0) {
                                            config.damageContainer.damagePointOfImpactImage1 = currentBitmap;
                                        }
                                        else {
                                            config.damageContainer.damagePointOfImpactImage2 = currentBitmap;
                                        }
                                        actualizePreview();
                                    }
                                })
                        .setNegativeButton(R.string.abort_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog dialog = builder.create();
                // Must be requested before show() adds the content.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                // Runs after show() to make the dialog and its drawing area fill the screen.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                StandardActivity.styleDialog(PointOfImpactActivity.this, dialog, false);
            }
        });
        // Shows an image stored on an earlier visit, if there is one.
        this.actualizePreview();

        poiSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

    }

    /**
     * Does nothing when no image is stored, so the placeholder stays. No scale type is set here,
     * so the ImageView keeps the one from its layout.
     */
    private void actualizePreview() {
        if(config.driverNr == 0) {
            if(config.damageContainer.damagePointOfImpactImage1 != null) {
                poiPODPreview.setImageBitmap(config.damageContainer.damagePointOfImpactImage1);
            }
        }
        else {
            if(config.damageContainer.damagePointOfImpactImage2 != null) {
                poiPODPreview.setImageBitmap(config.damageContainer.damagePointOfImpactImage2);
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
