/*
 * Full-screen activity that shows the bitmap of sconfig.currentVisualPhoto and closes on a tap.
 * findViews must run before the listener and the image are set, since both use mainImage.
 */
package raldavik.de.cotrislauncher.util.visual;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StandardActivity;

/**
 *Standard Layout for max size photo
 */
public class VisualPhotoMaxSize extends StandardActivity {

    private ImageView mainImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_photo_max_size_layout);

        findViews();
        setListener();
        setImage();
    }

    private void findViews() {
        mainImage = (ImageView) findViewById(R.id.spmslImageViewMain);
    }

    private void setListener() {
        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * If no current photo or bitmap is set, the activity finishes at once instead of showing an
     * empty screen.
     */
    private void setImage() {
        if (sconfig.currentVisualPhoto != null && sconfig.currentVisualPhoto.photo != null) {
            mainImage.setImageBitmap(sconfig.currentVisualPhoto.photo);
        } else {
            finish();
        }
    }
}
