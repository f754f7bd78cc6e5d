/*
 * Shows one of four cached delivery-note photos, picked by the "from_photo" extra, and lets the
 * user accept it, delete it after confirmation, or retake it. The photo lives in config.photo1 to
 * photo4, which this screen both reads and overwrites, so the calling screen sees changes through
 * that shared object rather than through result data. A retake goes through PhotoActivity:
 * startPhoto sets sconfig.simplePhoto and clears sconfig.currentPhotoList, and onActivityResult
 * clears the flag, loads sconfig.currentPhotoFile and stores the bitmap into the same slot.
 */
package raldavik.de.cotrislauncher.deliverynote.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;

public class PhotoView extends DeliveryNoteStandardActivity implements View.OnClickListener {

    /**
     * Slot index: 0 to 3 maps to photo1 to photo4; any other value shows no image and makes retake
     * and delete touch no slot.
     */
    private int fromPhoto = 0;

    private FrameLayout dnapLayoutDelete;
    private TextView dnapTextViewDelete;
    private FrameLayout dnapLayoutRetry;
    private TextView dnapTextViewRetry;
    private FrameLayout dnapLayoutAccept;
    private TextView dnapTextViewAccept;

    private ImageView dnapViewPhoto;

    private static final int PHOTO_REQUEST_CODE = 6179;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_note_activity_photo);

        // getExtras must run before setPhotoFromCache, which picks the slot from fromPhoto, and
        // findViews must run before setClickListener.
        getExtras();
        findViews();
        setClickListener();
        setPhotoFromCache();
        showToast();
    }

    private void getExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt gives 0 when the key is absent, so the first slot is used.
            fromPhoto = extras.getInt("from_photo");
        }
    }

    private void findViews() {
        dnapLayoutDelete = findViewById(R.id.dnapLayoutDelete);
        dnapTextViewDelete = findViewById(R.id.dnapTextViewDelete);
        dnapLayoutRetry = findViewById(R.id.dnapLayoutRetry);
        dnapTextViewRetry = findViewById(R.id.dnapTextViewRetry);
        dnapLayoutAccept = findViewById(R.id.dnapLayoutAccept);
        dnapTextViewAccept = findViewById(R.id.dnapTextViewAccept);
        dnapViewPhoto = findViewById(R.id.dnapViewPhoto);
    }

    private void setClickListener() {
        dnapLayoutDelete.setOnClickListener(this);
        dnapTextViewDelete.setOnClickListener(this);
        dnapLayoutRetry.setOnClickListener(this);
        dnapTextViewRetry.setOnClickListener(this);
        dnapLayoutAccept.setOnClickListener(this);
        dnapTextViewAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Frame and label are both listened to, so a tap on either part of a button acts the same.
        if (v == dnapLayoutDelete || v == dnapTextViewDelete) {
            showMsgDlgDelete();
        } else if (v == dnapLayoutAccept || v == dnapTextViewAccept) {
            // No slot is written here: the shown photo is already in config, either from the cache
            // or from a retake.
            setResult(Activity.RESULT_OK);
            finish();
        } else if (v == dnapLayoutRetry || v == dnapTextViewRetry) {
            startPhoto();
        }
    }

    private void startPhoto() {
        // The flag is cleared again in onActivityResult once the camera screen returns.
        sconfig.simplePhoto = true;
        if (sconfig.currentPhotoList != null) {
            sconfig.currentPhotoList.clear();
        }
        Intent launchCamera = new Intent(this, PhotoActivity.class);
        startActivityForResult(launchCamera, PHOTO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; the slot is updated whenever sconfig.currentPhotoFile is set
        // and decodes to a bitmap, otherwise the old photo stays.
        if (requestCode == PHOTO_REQUEST_CODE) {
            sconfig.simplePhoto = false;
            if (sconfig.currentPhotoFile == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(sconfig.currentPhotoFile.getAbsolutePath());
            if (bitmap == null) {
                return;
            }
            // A new Matrix is the identity, so the copy has the same size with no rotation or
            // scaling.
            Matrix matrix = new Matrix();
            Bitmap rotatedBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            resetPhoto(rotatedBM);
        }
    }

    private void setPhotoFromCache() {
        switch (fromPhoto) {
            case 0:
                dnapViewPhoto.setImageBitmap(config.photo1);
                break;
            case 1:
                dnapViewPhoto.setImageBitmap(config.photo2);
                break;
            case 2:
                dnapViewPhoto.setImageBitmap(config.photo3);
                break;
            case 3:
                dnapViewPhoto.setImageBitmap(config.photo4);
                break;
        }
    }

    /**
     * View and slot are updated together so the shown photo is the one Accept leaves in config.
     */
    private void resetPhoto(Bitmap bitmap) {
        dnapViewPhoto.setImageBitmap(bitmap);
        switch (fromPhoto) {
            case 0:
                config.photo1 = bitmap;
                break;
            case 1:
                config.photo2 = bitmap;
                break;
            case 2:
                config.photo3 = bitmap;
                break;
            case 3:
                config.photo4 = bitmap;
                break;
        }
    }

    private void showMsgDlgDelete() {
        String title = getString(R.string.delete_image);
        String message = getString(R.string.really_delete_image);
        MaterialDialog dialog = new MaterialDialog(this, title, message);
        dialog.setDialogInterface(new MaterialDialogInterface() {

            @Override
            public void onChoiceMade(boolean choice) {
                // Only a confirmed choice clears the slot; either answer closes the dialog and
                // leaves the screen without setting a result, so the caller receives
                // RESULT_CANCELED.
                if (choice) {
                    switch (fromPhoto) {
                        case 0:
                            config.photo1 = null;
                            break;
                        case 1:
                            config.photo2 = null;
                            break;
                        case 2:
                            config.photo3 = null;
                            break;
                        case 3:
                            config.photo4 = null;
                            break;
                    }
                }
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // No result is set, so leaving by back reports RESULT_CANCELED to the caller.
        finish();
        super.onBackPressed();
    }

    private void showToast() {
        Toast.makeText(this, getString(R.string.zoom_image), Toast.LENGTH_LONG).show();
    }
}
