/*
 * Displays the delivery note's selected photo full size and lets the user accept it, delete it
 * after a confirmation dialog, or hand it to DrawElement for sketching when the app config turns
 * the draft button on. On success, all three paths end the screen with RESULT_OK and report
 * details through flags on the shared config: photoDeleted after a removal from
 * gridViewObjectRectPhotos, and photoDrawn copied back from the digital document config after
 * sketching. The photo shown is config.selectedPhotoObject, and it is also the one deleted or
 * drawn on.
 */
package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.utils.DrawElement;
import raldavik.de.cotrislauncher.digitaldocument.utils.model.GridViewObjectRectPhoto;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;

import java.util.Iterator;

public class PhotoView extends DeliveryNoteBasicStandardActivity implements View.OnClickListener {

    private FrameLayout ddpfsLayoutDelete;
    private TextView ddpfsTextViewDelete;
    private FrameLayout ddpfsLayoutAccept;
    private TextView ddpfsTextViewAccept;
    private ImageView ddpfsViewPhoto;
    private FloatingActionButton ddpfsDraftButton;

    /**
     * Stays false unless loadAppConfigs finds an app config, so the draft button is hidden by
     * default.
     */
    private boolean showDraftButton;

    private static final int PHOTO_REQUEST_CODE = 6179;
    /**
     * Ties the DrawElement launch in openDraftView to its handling in onActivityResult.
     */
    private static final int REQUEST_CODE_OPEN_SKETCH = 2251;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_document_photo_full_size);

        findViews();
        // Must run before setDraftButtonVisibility, which only reads the flag this sets.
        loadAppConfigs();
        setDraftButtonVisibility();

        setClickListener();
        setPhotoFromCache();
        showToast();
    }



    private void loadAppConfigs() {
        if (Configuration.getInstance().appConfig == null)
            return;

        showDraftButton = sconfig.appConfig.getBoolean("digital_document_draft_button");
    }

    private void setDraftButtonVisibility() {

        if(showDraftButton)
            ddpfsDraftButton.setVisibility(View.VISIBLE);
        else
            ddpfsDraftButton.setVisibility(View.GONE);
    }

    private void findViews() {
        ddpfsLayoutDelete = findViewById(R.id.ddpfsLayoutDelete);
        ddpfsTextViewDelete = findViewById(R.id.ddpfsTextViewDelete);
        ddpfsLayoutAccept = findViewById(R.id.ddpfsLayoutAccept);
        ddpfsTextViewAccept = findViewById(R.id.ddpfsTextViewAccept);
        ddpfsViewPhoto = findViewById(R.id.ddpfsViewPhoto);
        ddpfsDraftButton = findViewById(R.id.ddpfsDraftButton);
    }

    private void setClickListener() {
        ddpfsLayoutDelete.setOnClickListener(this);
        ddpfsTextViewDelete.setOnClickListener(this);
        ddpfsLayoutAccept.setOnClickListener(this);
        ddpfsTextViewAccept.setOnClickListener(this);
        ddpfsDraftButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ddpfsLayoutDelete || v == ddpfsTextViewDelete) {
            showMsgDlgDelete();
        } else if (v == ddpfsLayoutAccept || v == ddpfsTextViewAccept) {
            // Accepting changes no data; only the OK result is passed back.
            setResult(RESULT_OK);
            onBackPressed();
        } else if(v == ddpfsDraftButton){

            openDraftView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sketch leaves this screen open with no result set.
        if(requestCode == REQUEST_CODE_OPEN_SKETCH && resultCode == RESULT_OK){
            // DrawElement reports through the digital documents' config; the flag is moved over here.
            DigitalDocumentConfiguration drawConfig = (DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument");
            config.photoDrawn = drawConfig.photoDrawn;
            // Resetting the source keeps a later sketch session from reporting a stale true.
            drawConfig.photoDrawn = false;
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    private void setPhotoFromCache() {
        ddpfsViewPhoto.setImageBitmap(config.selectedPhotoObject.photo);
    }

    private void showMsgDlgDelete()
    {
        final String title = getString(R.string.delete_image);
        final String yes = getString(R.string.really_delete_image);

        MaterialDialog dialog = new MaterialDialog(this, title, yes);

        dialog.setDialogInterface(new MaterialDialogInterface() {

            @Override
            public void onChoiceMade(boolean choice)
            {
                // The dialog closes and the screen finishes whatever the choice; a declined choice
                // only skips the deletion.
                if (choice == true)
                    deleteSelectedPhoto();

                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void showToast() {
        Toast.makeText(this, getString(R.string.zoom_image), Toast.LENGTH_LONG).show();
    }

    private void deleteSelectedPhoto() {
        // A null or empty list means nothing can be deleted, and the method returns without
        // setting photoDeleted or a result.
        if (config.gridViewObjectRectPhotos == null)
            return;

        if (config.gridViewObjectRectPhotos.size() == 0)
            return;

        Iterator<GridViewObjectRectPhoto> i = config.gridViewObjectRectPhotos.iterator();

        boolean deleted = false;

        while (i.hasNext() == true)
        {
            GridViewObjectRectPhoto rectPhoto = i.next();

            // The match is by reference, so only the entry holding the very same selected photo
            // object is removed.
            if (rectPhoto.photoObject != config.selectedPhotoObject)
                continue;

            config.photoDeleted = true;
            config.gridViewObjectRectPhotos.remove(rectPhoto);
            deleted = true;
            // Leaving the loop right after removing through the list, not the iterator, avoids the
            // ConcurrentModificationException the next i.next() would throw; at most one entry is
            // removed.
            break;
        }

        // When no entry matched, no flag or result is set.
        if (deleted == true) {
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    private void openDraftView() {

        // DrawElement draws on the digital documents' selected photo, so this note's photo is handed over.
        ((DigitalDocumentConfiguration) Configuration.getInstance().getConfig("digitaldocument")).selectedPhotoObject = config.selectedPhotoObject;
        startActivityForResult(new Intent(this, DrawElement.class).putExtra("caller","photo"), REQUEST_CODE_OPEN_SKETCH);
    }
}
