/*
 * Edits the reason text and photos of the CheckValue in config.currentEdited, and finishes at once
 * if there is none. Both the save button and the back key copy the reason text onto that shared
 * object and close the screen. Photos travel through Configuration.getInstance().currentPhotoList:
 * onClick hands the list over and starts PhotoActivity, and onActivityResult takes the list back.
 * The overlapping thumbnail strip is rebuilt in onWindowFocusChanged, where the container's
 * measured width is available.
 */
package raldavik.de.cotrislauncher.damage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.CheckValue;
import raldavik.de.cotrislauncher.damage.util.DamageStandardActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

public class DetailActivity extends DamageStandardActivity {

    private Button daSaveButton;
    private EditText detailReasonTextEdit;
    private LinearLayout detailPhotoLinearLayout;

    CheckValue currentValue;

    @Override
    public void onBackPressed () {
        // super.onBackPressed() runs before the text is copied; the copy still reaches the shared
        // CheckValue object.
        super.onBackPressed();
        saveData();
    }

    /**
     * Writes straight into the object shared with config, so no result intent is needed for the
     * caller to see the change.
     */
    private void saveData() {
        currentValue.reason = detailReasonTextEdit.getText().toString();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_activity_detail);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        hideSoftKeyboard();

        // Held by reference, so every edit made here is visible through config.currentEdited.
        currentValue = config.currentEdited;

        // Returning here also stops any views from being looked up or wired.
        if(currentValue == null) {
            finish();
            return;
        }

        daSaveButton = (Button)findViewById(R.id.daSaveButton);
        detailReasonTextEdit = (EditText)findViewById(R.id.detailReasonTextEdit);
        detailPhotoLinearLayout = (LinearLayout)findViewById(R.id.detailPhotoLinearLayout);

        detailReasonTextEdit.setText(currentValue.reason);

        TextView tv = (TextView)findViewById(R.id.daTitleView);

        daSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });


    }

    /**
     * Any result, cancelled or not, adopts the list now in Configuration, so changes made in
     * PhotoActivity apply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        currentValue.images = Configuration.getInstance().currentPhotoList;
    }


    /**
     * Runs on every focus change, both gained and lost; the strip is cleared first so thumbnails
     * don't pile up.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);


        detailPhotoLinearLayout.removeAllViews();
        RelativeLayout mainLayout = new RelativeLayout(getBaseContext());
        detailPhotoLinearLayout.addView(mainLayout);

        // The strip, each thumbnail and the add icon all lead to the same photo screen.
        detailPhotoLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailActivity.this.onClick();
            }
        });


        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // Thumbnails overlap, each shifted by a third of its width
        int sizeSpacer = detailPhotoLinearLayout.getMeasuredWidth()/3;
        // Worked example: a 900 px strip gives 300 x 270 px thumbnails placed at left margins 10,
        // 110 and 210, since the offset grows by 300 / 3 = 100 per photo.
        int spacer = 0;
        for(VisualPhoto visualPhoto : currentValue.images) {
            LinearLayout linearLayout = new LinearLayout(getBaseContext());
            mainLayout.addView(linearLayout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizeSpacer, (int)(sizeSpacer*0.9));
            params.setMargins(spacer+10,10,0,10);
            linearLayout.setLayoutParams(params);

            ImageView newImageView = new ImageView(getBaseContext());
            newImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailActivity.this.onClick();
                }
            });
            linearLayout.addView(newImageView);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A 4 px inset on each side leaves a visible edge between overlapping thumbnails.
            lparams.setMargins(4,4,4,4);
            newImageView.setLayoutParams(lparams);
            newImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            newImageView.setImageBitmap(visualPhoto.photo);
            spacer += sizeSpacer/3;
        }

        // Added after the thumbnails so it is drawn above them, centred in the strip.
        ImageView newImageView = new ImageView(getBaseContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newImageView.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(),R.drawable.ic_add_a_photo));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(newImageView);
        newImageView.setLayoutParams(params);
        newImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailActivity.this.onClick();
            }
        });
    }

    /**
     * Hands over the same list object, not a copy, and uses request code 0, which onActivityResult
     * does not check.
     */
    public void onClick() {
            Configuration.getInstance().currentPhotoList = currentValue.images;
            Intent i = new Intent(this, PhotoActivity.class);
            startActivityForResult(i, 0);
    }

}
