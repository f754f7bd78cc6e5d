/*
 * Collects a hand-drawn sketch for the current party. Tapping the preview opens a full-screen
 * dialog that holds a Signature drawing view. Pressing OK stores sign.getBitmap() in
 * damageDraftImage1 when config.driverNr is 0, or in damageDraftImage2 otherwise, and then
 * refreshes the preview. Cancel discards the drawing. The save button only closes the screen,
 * because the image is already in the shared container once OK has been pressed.
 */
package raldavik.de.cotrislauncher.damage.subitems;

import android.content.DialogInterface;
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
import raldavik.de.cotrislauncher.damage.util.Signature;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;

public class DraftActivity extends DamageStandardActivity {

    private TextView adTitelTextView;
    private ImageView adSignaturePreview;
    private Button adSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_draft);
        this.hideSoftKeyboard();

        // get all widgets
        adTitelTextView = (TextView) findViewById(R.id.adTitelTextView);
        adSaveButton = findViewById(R.id.adSaveButton);
        adSignaturePreview = findViewById(R.id.adSignaturePreview);

        // A touch icon acts as a placeholder; actualizePreview, called at the end of onCreate,
        // replaces it if this party already has a stored sketch.
        adSignaturePreview.setImageDrawable(
                Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app, true));
        adSignaturePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Signature view is built on each tap, and nothing from an earlier drawing
                // is passed to it.
                Signature sign = new Signature(DraftActivity.this, null);
                sign.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                AlertDialog.Builder builder = new AlertDialog.Builder(DraftActivity.this);
                builder.setView(sign);
                sign.setBackgroundResource(R.drawable.damage_square_repeat);
                builder
                        .setPositiveButton(getString(R.string.ok_title),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // The slot is chosen by driverNr in the same way as in
                                        // actualizePreview, and any earlier sketch for this party
                                        // is overwritten.
                                        if(config.driverNr == 0) {
                                            config.damageContainer.damageDraftImage1 = sign.getBitmap();
                                        } else {
                                            config.damageContainer.damageDraftImage2 = sign.getBitmap();
                                        }
                                        actualizePreview();
                                    }
                                })
                        .setNegativeButton(getString(R.string.abort_title),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog dialog = builder.create();
                // A window feature must be requested before show() adds the content, or Android
                // rejects the request.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                // Runs after show(), once the dialog window exists, to stretch the dialog and its
                // drawing area to full screen.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                StandardActivity.styleDialog(DraftActivity.this, dialog, true);
            }
        });
        // Shows a sketch stored on an earlier visit, if there is one.
        this.actualizePreview();

        adSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing more is stored here; the sketch was already written by the dialog's OK
                // handler.
                finish();
            }
        });

    }

    /**
     * Replaces the placeholder with the current party's stored bitmap, or leaves the placeholder
     * when none is stored. FIT_XY stretches the sketch to the preview bounds without keeping its
     * aspect ratio.
     */
    private void actualizePreview() {
        if(config.driverNr == 0) {
            if(config.damageContainer.damageDraftImage1 != null) {
                adSignaturePreview.setImageBitmap(config.damageContainer.damageDraftImage1);
                adSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
        else {
            if(config.damageContainer.damageDraftImage2 != null) {
                adSignaturePreview.setImageBitmap(config.damageContainer.damageDraftImage2);
                adSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
