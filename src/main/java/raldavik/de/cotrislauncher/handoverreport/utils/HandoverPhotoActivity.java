package raldavik.de.cotrislauncher.handoverreport.utils;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

/**
 * Photo screen of the handover detail. A deleted photo stays in the list marked as deleted (it is
 * only no longer drawn), so HandoverDetailActivity sees the deletion and rewrites the stored images.
 */
public class HandoverPhotoActivity extends PhotoActivity {

    @Override
    protected void doDeleteClick(VisualPhoto photo) {
        hidePreview(photo);
        photo.deleted = true;
        photoHelper.createVisual(this, apPhotos, apPhotoParent.getMeasuredHeight(), apPhotoParent.getMeasuredWidth());
    }
}
