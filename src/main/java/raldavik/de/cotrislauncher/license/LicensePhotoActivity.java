/*
 * Lets the user photograph the front and back of a license, shows the scaled pictures and uploads
 * both. Tapping either image view records which side was chosen in imageFrom and opens
 * PhotoActivity for a result. onActivityResult reads the shared photo file, scales it and stores
 * it both in the matching view and in config. The send button checks connectivity and that both
 * sides exist, then uploads on a background thread: front first, back only after the front
 * succeeds, then it returns to the license main screen.
 */
package raldavik.de.cotrislauncher.license;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.BitmapSizer;
import raldavik.de.cotrislauncher.license.utils.LicenseStandardActivity;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.File;

public class LicensePhotoActivity extends LicenseStandardActivity implements View.OnClickListener{

    /**
     * Maximum size passed to BitmapSizer; stays 0 when sconfig.appConfig is null, otherwise the
     * stored value with 400 as the fallback.
     */
    private int scaleFactor;
    private ImageView lapImageViewFront, lapImageViewBack;
    private Button lapSendButton;

    /**
     * Side ("front" or "back") whose capture is pending, copied from the clicked view's tag and
     * read back in onActivityResult.
     */
    private String imageFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity_photo);

        loadAppConfigs();
        findViews();
        setListener();
        initializePictures();
    }

    private void loadAppConfigs(){
        if(sconfig.appConfig==null) return;

        scaleFactor = sconfig.appConfig.getInt("image_scale_factor", 400);
    }

    private void findViews(){
        lapImageViewFront = findViewById(R.id.lapImageViewFront);
        lapImageViewBack = findViewById(R.id.lapImageViewBack);
        lapSendButton = findViewById(R.id.lapSendButton);
    }

    private void setListener(){
        lapImageViewFront.setOnClickListener(this);
        lapImageViewBack.setOnClickListener(this);

        // These tag strings must match the case labels in onActivityResult, or a captured picture
        // is silently dropped.
        lapImageViewFront.setTag("front");
        lapImageViewBack.setTag("back");

        lapSendButton.setOnClickListener(this);
    }



    @Override
    public void onClick(View view) {

        if(view==lapImageViewFront||view==lapImageViewBack){
            imageFrom = view.getTag().toString();

            // Shared photo state is reset before each capture; the null check allows the list to
            // be absent.
            sconfig.simplePhoto = true;
            if(sconfig.currentPhotoList!=null)sconfig.currentPhotoList.clear();

            Intent intent = new Intent(this, PhotoActivity.class);
            startActivityForResult(intent, 0);
        }
        else if (view==lapSendButton){
            sendPhotos();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request and result codes are not checked; the picture is taken from
        // sconfig.currentPhotoFile, not from the returned Intent, and any missing file, decode
        // failure or scaling failure ends here without feedback.
        File f = sconfig.currentPhotoFile;
        if(f==null)return;

        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
        if(b==null)return;

        Matrix m = new Matrix();

        Bitmap scaledBitmap = BitmapSizer.getScaledDownBitmap(b, scaleFactor, false);
        if(scaledBitmap==null)return;

        // imageFrom is not kept in the instance state, so it is null if this activity was
        // recreated while the photo screen was open.
        if(imageFrom==null) {
            Toast.makeText(this, "failed, please retry", Toast.LENGTH_LONG).show();
            return;
        }

        switch (imageFrom){

            case "front":
                lapImageViewFront.setImageBitmap(scaledBitmap);
                // Kept in config so initializePictures can show it again and sendPhotos can upload
                // it after this screen is reopened.
                config.imageFront = scaledBitmap;
                break;
            case "back":
                lapImageViewBack.setImageBitmap(scaledBitmap);
                config.imageBack = scaledBitmap;
                break;
        }

    }

    private void sendPhotos(){

        // Connectivity is checked before completeness, so with no network the missing-pictures
        // message is never shown.
        if(!sconfig.isAnyNetworkAvailable(this)){
            showMessage(this, getString(R.string.no_internet_title), R.drawable.failed_icon);
            return;
        }

        if(config.imageFront==null||config.imageBack==null){
            showMessage(this, getString(R.string.license_pictures_missing), R.drawable.ic_attention);
            return;
        }

        sendData();
    }

    private void sendFrontImage(){
            // Runs on the thread started by sendData, so the base64 encoding stays off the UI
            // thread.
            final String base64 = PhotoHelper.bitmapToBase64(config.imageFront);

            // The callback chains the uploads: only a successful front upload starts
            // sendBackImage, and any failure stops the chain with showError.
            config.sendImage(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean successfull) {
                    if(successfull) sendBackImage();
                    else showError();
                }
            }, base64, "front");

    }

    private void sendBackImage(){
        final String base64 = PhotoHelper.bitmapToBase64(config.imageBack);

        config.sendImage(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean successfull) {
                if(successfull) doFinish();
                else showError();
            }
        }, base64, "back");
    }

    private void sendData(){

        // The overlay is shown on the UI thread before the worker starts; doFinish or showError
        // hide it again.
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.send_form_title));

        // front image is sent first, the back image follows on success
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFrontImage();
            }
        }).start();
    }

    private void doFinish(){
        toggleLoadingOverlay(false);
        showMessage(this, getString(R.string.data_sending), R.drawable.ic_success);
        // MainActivity here is the license main screen in this package; finishing removes this
        // screen from the back stack.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    private void showError(){
        toggleLoadingOverlay(false);
        showMessage(this, getString(R.string.operation_failed), R.drawable.failed_icon);
    }

    @Override
    public void onBackPressed(){
        // Back leaves through an explicit intent instead of super.onBackPressed, always landing on
        // the license main screen.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Restores pictures taken on an earlier visit, since config outlives this activity.
     */
    private void initializePictures(){

        if(config.imageFront!=null)lapImageViewFront.setImageBitmap(config.imageFront);
        if(config.imageBack!=null)lapImageViewBack.setImageBitmap(config.imageBack);

    }
}
