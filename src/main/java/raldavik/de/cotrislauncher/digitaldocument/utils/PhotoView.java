/*
 * Shows the photo selected in the shared config at full size and lets the user accept it, delete
 * it after confirming, or open the DrawElement activity. onCreate looks up the views before the
 * steps that use them, and the draft button appears only when the app configuration turns it on.
 * Accepting, a confirmed delete that finds the photo, and a RESULT_OK coming back from DrawElement
 * each set RESULT_OK before closing. Deletion picks the grid list that matches
 * config.useRoundPhotos, removes the selected object found by reference, and sets
 * config.photoDeleted.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRectPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRoundPhoto;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewPhotoObject;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;

import java.util.Iterator;

public class PhotoView extends DigitalDocumentStandardActivity implements View.OnClickListener {
    private FrameLayout ddpfsLayoutDelete;
    private TextView ddpfsTextViewDelete;
    private TextView ddpfsTextViewAccept;
    private FrameLayout ddpfsLayoutAccept;
    private ImageView ddpfsViewPhoto;
    private static final int PHOTO_REQUEST_CODE = 6179;
    /**
     * Stays false unless loadAppConfigs reads the flag, so by default the draft button is hidden.
     */
    private boolean showDraftButton;
    private FloatingActionButton ddpfsDraftButton;

    /**
     * Marks the DrawElement request so onActivityResult can tell its result apart from others.
     */
    private static final int REQUEST_CODE_OPEN_SKETCH = 2251;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_document_photo_full_size);
        // Runs before the setup steps that use the view fields, which would still be null
        // otherwise.
        findViews();
        // Must come before setDraftButtonVisibility, which reads the flag this sets.
        loadAppConfigs();
        setDraftButtonVisibility();
        setClickListener();
        setPhotoFromCache();
        showToast();
    }

    /**
     * Load some data from the app-configuration.
     */
    private void loadAppConfigs()
    {
        // With no app configuration the flag keeps its default of false and the draft button is
        // hidden.
        if(Configuration.getInstance().appConfig == null)
        {
            return;
        }

        showDraftButton = sconfig.appConfig.getBoolean("digital_document_draft_button");
    }

    /**
     * Set the visibility of the draft-button.
     */
    private void setDraftButtonVisibility()
    {
        if(showDraftButton == true)
        {
            ddpfsDraftButton.setVisibility(View.VISIBLE);
        }
        else
        {
            ddpfsDraftButton.setVisibility(View.GONE);
        }
    }

    /**
     * Find al views.
     */
    private void findViews()
    {
        ddpfsLayoutDelete = (FrameLayout)findViewById(R.id.ddpfsLayoutDelete);
        ddpfsTextViewDelete = (TextView)findViewById(R.id.ddpfsTextViewDelete);
        ddpfsLayoutAccept = (FrameLayout)findViewById(R.id.ddpfsLayoutAccept);
        ddpfsTextViewAccept = (TextView)findViewById(R.id.ddpfsTextViewAccept);
        ddpfsViewPhoto = (ImageView)findViewById(R.id.ddpfsViewPhoto);
        ddpfsDraftButton = (FloatingActionButton)findViewById(R.id.ddpfsDraftButton);
    }

    /**
     * Set on click-listeners to views.
     */
    private void setClickListener()
    {
        ddpfsLayoutDelete.setOnClickListener(this);
        ddpfsTextViewDelete.setOnClickListener(this);
        ddpfsLayoutAccept.setOnClickListener(this);
        ddpfsTextViewAccept.setOnClickListener(this);
        ddpfsDraftButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An action's frame and its label share one handler, so tapping either one does the same
        // thing.
        if(v == ddpfsLayoutDelete || v == ddpfsTextViewDelete)
        {
            showMsgDlgDelete();
        }
        else if(v == ddpfsLayoutAccept || v == ddpfsTextViewAccept)
        {
            // Reports acceptance to the calling activity before this one closes.
            setResult(RESULT_OK);
            onBackPressed();
        }
        else if(v == ddpfsDraftButton)
        {
            openDraftView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the drawing screen closes this view with RESULT_OK; any other result
        // leaves the photo on screen.
        if(requestCode == REQUEST_CODE_OPEN_SKETCH)
        {
            if(resultCode == RESULT_OK)
            {
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }

    /**
     * Sets the photo from cache.
     */
    private void setPhotoFromCache()
    {
        // Shows the full-size bitmap, not the thumbnail, of the photo object currently selected in
        // config.
        ddpfsViewPhoto.setImageBitmap(config.selectedPhotoObject.photo);
    }

    /**
     * Shows a message-dialog to delete the photo.
     */
    private void showMsgDlgDelete()
    {
        String title = getString(R.string.delete_image);
        String msg = getString(R.string.really_delete_image);

        final MaterialDialog dialog;
        dialog = new MaterialDialog(this,title, msg);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean result) {
                // The dialog is dismissed and the activity finished whatever the choice; if no
                // deletion set a result, the activity ends with the default RESULT_CANCELED.
                if(result == true)
                {
                    deleteSelectedPhoto();
                }
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

    }

    /**
     * @see Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Shows a tooltip.
     */
    private void showToast()
    {
        Toast.makeText(this, getString(R.string.zoom_image), Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes the selected photo from the grid view (if user agree to that).
     */
    private void deleteSelectedPhoto()
    {
        // Set only when a match is removed; only then is RESULT_OK set and the view closed.
        boolean deleted = false;

        // Rect photos sit in one flat list, while round photos sit in a list inside each round
        // grid, so each layout needs its own search.
        if(config.useRoundPhotos == false)
        {
            if(config.gridViewObjectRectPhotos == null || config.gridViewObjectRectPhotos.size() == 0)
            {
                return;
            }

            for(GridViewObjectRectPhoto gridViewObjectRectPhoto : config.gridViewObjectRectPhotos)
            {
                // Matches by reference, so a distinct object holding equal bitmaps is never
                // removed.
                if(gridViewObjectRectPhoto.photoObject == config.selectedPhotoObject)
                {
                    config.photoDeleted = true;
                    config.gridViewObjectRectPhotos.remove(gridViewObjectRectPhoto);
                    deleted = true;
                    // Leaving the loop right after remove stops the for-each iterator from
                    // stepping on over the changed list.
                    break;
                }
            }
        }
        else
        {
            if(config.gridViewObjectRoundPhotos == null || config.gridViewObjectRoundPhotos.size() == 0)
            {
                return;
            }

            if(config.selectedPhotoObject == null)
            {
                return;
            }

            for(GridViewObjectRoundPhoto gridViewObjectRoundPhoto : config.gridViewObjectRoundPhotos)
            {
                for(GridViewPhotoObject gridViewPhotoObject : gridViewObjectRoundPhoto.gridViewPhotoObjects)
                {
                    if(gridViewPhotoObject == config.selectedPhotoObject)
                    {
                        config.photoDeleted = true;
                        gridViewObjectRoundPhoto.gridViewPhotoObjects.remove(gridViewPhotoObject);
                        deleted = true;
                        // This break only leaves the inner loop; the deleted check below ends the
                        // outer one.
                        break;
                    }
                }

                if(deleted == true)
                {
                    break;
                }
            }
        }

        if(deleted == true)
        {
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    /**
     * Opens the draft view.
     */
    private void openDraftView()
    {
        Intent intent;
        // Passes caller = "photo" as an extra; the result returns to onActivityResult under
        // REQUEST_CODE_OPEN_SKETCH.
        intent = new Intent(this, DrawElement.class);
        intent.putExtra("caller", "photo");
        startActivityForResult(intent, REQUEST_CODE_OPEN_SKETCH);
    }

}
