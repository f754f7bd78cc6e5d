/*
 * Wraps a bitmap and its file as a square thumbnail view that has an optional delete badge.
 * createVisual builds a new view tree on each call. Taps on the image and on the badge are
 * forwarded to the attached PhotoHelper, and nothing happens if no helper is set. hideDeleteButton
 * and setPreviewed take effect only if called before createVisual. cleanup drops the view
 * references and listeners afterwards.
 */
package raldavik.de.cotrislauncher.util.visual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Theme;

import java.io.File;

/**
 * Represents a photo visual
 * can be wrapped around photo classes
 * has delete icon and is clickable
 */
public class VisualPhoto {

    public Bitmap photo;
    public File realFile;
    public PhotoHelper helper;

    private RelativeLayout container;
    private ImageView imageContainer;
    private ImageView deleteButton;

    public boolean deleted;
    public float scaleY = 0.8f;
    public boolean isPreviewed = false;
    private boolean showDelete = true;

    public VisualPhoto() {

    }


    public VisualPhoto(Bitmap photo, File realFile) {
        this.photo = photo;
        this.realFile = realFile;
    }

    public VisualPhoto(Bitmap photo, File realFile, boolean deleted) {
        this.photo = photo;
        this.realFile = realFile;
        this.deleted = deleted;
    }

    public void setPreviewed(boolean previewed) {
        this.isPreviewed = previewed;
    }


    /**
     * The image is inset by 5 pixels of padding on each side. With size=200, the image is 190x190
     * and the delete badge is 50x50 (25%), placed 10 pixels from the top-left corner.
     */
    public RelativeLayout createVisual(Context context, RelativeLayout parent, int size) {
        container = new RelativeLayout(context);

        // Previewed photos get the Background1 drawable and all others get Background2, so the
        // chosen one stands out.
        Drawable background = Theme.getThemedDrawable(context, isPreviewed ? R.attr.Background1 : R.attr.Background2);
        container.setBackgroundDrawable(background);

        LayoutParams params = new LayoutParams(size, size);
        container.setLayoutParams(params);

        //Keep the parent from intercepting touch events
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent not to take over the gesture, so scrolling containers do not
                // steal taps meant for the image. Returning false lets the click handling go on.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        LayoutParams imgParams = new LayoutParams(size - 10, size - 10);

        @SuppressWarnings("deprecation") BitmapDrawable bd = new BitmapDrawable(context.getResources(), photo);

        imageContainer = new ImageView(context);

        container.addView(imageContainer);
        container.setPadding(5, 5, 5, 5);
        imageContainer.setImageDrawable(bd);
        imageContainer.setLayoutParams(imgParams);
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualPhoto.this.onClick(VisualPhoto.this);
            }
        });

        deleteButton = new ImageView(context);
        // The badge view is always added, but it only gets a drawable, a size and a click handler
        // when showDelete is true. Otherwise it stays an empty, non-clickable child.
        container.addView(deleteButton);

        if (showDelete) {
            LayoutParams buttonParams = new LayoutParams((int) (size * 0.25), (int) (size * 0.25));
            buttonParams.setMargins(10, 10, 0, 0);

            deleteButton.setBackgroundResource(R.drawable.standard_button_delete);
            deleteButton.setLayoutParams(buttonParams);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDelete(VisualPhoto.this);
                }
            });
        }

        return container;
    }

    public void onDelete(VisualPhoto visualPhoto) {
        if (helper != null) {
            helper.onDelete(visualPhoto);
        }
    }

    public void onClick(VisualPhoto visualPhoto) {
        if (helper != null) {
            helper.onClick(visualPhoto);
        }
    }

    /**
     * Releases the views and the helper so that the Bitmap wrapper does not keep them alive. After
     * this, clicks are no longer forwarded.
     */
    public void cleanup() {
        container = null;
        helper = null;

        if (imageContainer != null) {
            imageContainer.setOnClickListener(null);
            imageContainer = null;
        }

        if (deleteButton != null) {
            deleteButton.setOnClickListener(null);
            deleteButton = null;
        }
    }

    @Override
    public VisualPhoto clone() {
        return new VisualPhoto(this.photo, this.realFile);
    }

    public void hideDeleteButton() {
        showDelete = false;

    }
}
