/*
 * Turns PhotoActivity into a read-only viewer for a damage's photos: the add button is hidden,
 * save just closes the screen, and each photo's delete button is hidden. Clicking a photo previews
 * it, and the first entry of sconfig.currentPhotoList is previewed when the helper is set up.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

public class HandoverDamagePhotoActivity extends PhotoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide add photo button
        apAddPhoto.setVisibility(View.GONE);
        // relabel the save button as close
        apSaveButton.setText(R.string.close);
    }

    @Override
    protected void saveData() {
        finish();
    }

    /*
    * Show preview for current damage
    * */
    @Override
    protected void initPhotoHelper() {
        photoHelper = new PhotoHelper() {
            @Override
            public void onClick(VisualPhoto photo) {
                super.onClick(photo);
                showPreview(photo);
            }
        };

        // show current photo preview
        showPreview(sconfig.currentPhotoList.get(0));
    }

    @Override
    protected void showPreview(final VisualPhoto photo) {
        if(photo == null){
            return;
        }
        // A pending preview blocks new requests, so a click that arrives before the UI runnable
        // clears currentThread is ignored, not queued.
        if(currentThread != null){
            return;
        }
        // Only one photo carries the previewed flag: the old one is cleared before the new one is
        // marked.
        if(currentPreview != null){
            currentPreview.setPreviewed(false);
        }
        photo.setPreviewed(true);
        currentPreview = photo;
        // The worker thread only posts the bitmap update to the UI thread, and resetting
        // currentThread there reopens the guard above.
        currentThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HandoverDamagePhotoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(apPhotoPreview != null){
                            apPhotoPreview.setImageBitmap(photo.photo);
                            apPhotoPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            apPhotoPreview.setVisibility(View.VISIBLE);
                        }
                        currentThread = null;
                    }
                });
            }
        });
        currentThread.start();
    }

    @Override
    protected void setPhotosDeleteButton() {
        // Iterates photoHelper.photos, so the helper must already exist when this is called.
        for(VisualPhoto visualPhoto : photoHelper.photos){
            visualPhoto.hideDeleteButton();
        }
    }
}
