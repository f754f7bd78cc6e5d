/*
 * Collects photos for a form element and stores them as one string of image entries separated by
 * semicolons. A tap on the element puts photos and the element itself into shared configuration,
 * then starts PhotoActivity with request code 3. onResized rebuilds the content as overlapping
 * thumbnails under a centred camera icon, and updateValue repeats that with the last size.
 * fromJson decodes each base64 entry into a VisualPhoto. toJson encodes each photo again: from its
 * file when realFile is set, scaled to 600 unless the params turn scaling off, and otherwise from
 * the bitmap in memory.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * eine Form Element fuer Fotos
 *
 */

public class FormElementPhotoBox extends FormElement
{
    /**
     * Identifier
     **/
    private static final String TAG = "FormElePhotoBox";

    /**
     * Link auf parent
     **/
    private StandardActivity parent;

    /**
     * angezeigtes Bild
     **/
    private ImageView imageView;

    /**
     * Liste mit den zu speichernden Fotos
     **/
    public List<VisualPhoto> photos;

    /**
     * Originalwert
     **/
    private String originalValue;

    /**
     * Wert
     **/
    private String value;

    /**
     * Größe
     */
    int lastWidth, lastHeight;

    /**
     * true: Foto in voller Größe uebernehmen statt es herunterzuskalieren
     */
    private boolean disableDownScaling;

    /**
     * true: Querformat-Fotos ohne Herunterskalieren um 270° drehen
     */
    private boolean rotatePhoto;


    /**
     * Starts with an empty list and both flags off, so toJson downscales until setParams changes
     * that.
     */
    public FormElementPhotoBox()
    {
        photos = new ArrayList<>();
        disableDownScaling = false;
        rotatePhoto = false;
    }

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.PHOTOBOX;
    }


    @Override
    public LinearLayout generateVisual(StandardActivity parent, boolean readonly, boolean is_last_passant)
    {
        // The activity is kept for onClick and onResized. clearViews sets it to null, so those
        // need generateVisual or setParent to run again first.
        this.parent = parent;
        LinearLayout content_linear_layout = createBaseLayout(parent, readonly, is_last_passant);

        if (!readonly) {
            setIcon(R.drawable.ic_action_camera);
        }
        // The whole content area opens the photo screen, in read-only mode too.
        content_linear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormElementPhotoBox.this.onClick();
            }
        });

        // A touch-hint placeholder that is hidden when photos already exist. onResized removes it
        // together with all other children.
        imageView = new ImageView(parent);
        contentLinearLayout.addView(imageView);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.ic_touch_app);

        if (photos.size() > 0)
            imageView.setVisibility(View.GONE);

        return content_linear_layout;
    }


    public void onClick() {
        // The list and the element go through shared configuration, not intent extras. The result
        // comes back to the activity's onActivityResult with request code 3.
        Configuration.getInstance().currentPhotoList = photos;
        MultiboxConfiguration conf = (MultiboxConfiguration) Configuration.getInstance().getConfig("multibox");
        conf.currentPhotoElement = this;
        Intent intent = new Intent(parent, PhotoActivity.class);
        parent.startActivityForResult(intent, 3);
    }


    @Override
    public boolean fromJson(JSONObject json)
    {
        if (!super.fromJson(json))
            return false;

        try {
            // A missing key throws here and is caught below. value then becomes null, yet the load
            // still returns true.
            value = json.getString("value");

            if (value.equals(""))
                return true;

            // Stringliste:
            originalValue = value;
            // The ";" separator matches the one toJson passes to stringListToString. originalValue
            // keeps the loaded string for wasModified.
            String[] photoArr = value.split(";");

            if (photoArr.length > 0) {
                for (String photoStr : photoArr) {
                    // A broken entry is logged and skipped, so one bad photo does not lose the
                    // others.
                    try {
                        VisualPhoto photo = new VisualPhoto();
                        photo.photo = PhotoHelper.base64toBitmap(photoStr);
                        photos.add(photo);
                    } catch (Exception ex) {
                        // Fehler ignorieren
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                    }
                }
            }
        } catch (JSONException ex) {
            value = null;
        }

        return true;
    }


    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();

        String newItemsString = "";
        if (photos.size() > 0) {
            List<String> newItems = new ArrayList<>();
            for (VisualPhoto photo : photos) {
                // Photos backed by a file are read again from disk; photos held only in memory go
                // straight through bitmapToBase64.
                if (photo.realFile != null) {
                    Point size = Util.getBitmapDimensions(photo.realFile);
                    // When the file's dimensions can't be read, the bitmap in memory is used
                    // instead. A photo that has neither is left out of the output.
                    if (size == null) {
                        Logger.getInstance().log("File is empty" + (photo.realFile != null ? photo.realFile : "null"), Logger.LogLevel.ERROR);
                        if (photo.photo != null) {
                            newItems.add(imageToString(photo.photo, false));
                        } else {
                            Logger.getInstance().log("Photo is also empty", Logger.LogLevel.ERROR);
                        }
                        continue;
                    }
                    // Height divided by width. For example, 4000 wide by 3000 high gives 0.75,
                    // which downscaleImageFile gets together with 600.
                    float size_relation = (float)size.y / (float)size.x;
                    Bitmap downScaled;
                    if (photo.realFile != null) {
                        if (disableDownScaling) {
                            // Rotation is applied only when downscaling is off.
                            if (rotatePhoto) {
                                downScaled = getPhotoRotated(Util.getImageFile(photo.realFile));
                            } else {
                                downScaled = Util.getImageFile(photo.realFile);
                            }
                        } else {
                            downScaled = Util.downscaleImageFile(photo.realFile, 600, size_relation);
                        }
                        // If reading or scaling the file gave null, the bitmap in memory is
                        // encoded instead.
                        if (downScaled == null) {
                            downScaled = photo.photo;
                        }
                        newItems.add(imageToString(downScaled, false));
                    }
                } else if (photo.photo != null) {
                    newItems.add(PhotoHelper.bitmapToBase64(photo.photo));
                }
            }
            // When nothing could be encoded the result is an empty string, the same as having no
            // photos.
            if (newItems.size() > 0) {
                newItemsString = stringListToString(newItems, ";");
            }
        }
        json.put("value", newItemsString);

        return json;
    }

    @Override
    public void reset()
    {
        // Makes a new list instead of clearing the old one, so the list handed to Configuration
        // earlier is left unchanged.
        photos = new ArrayList<>();
        value = "";
        originalValue = "";
    }

    @Override
    public void hardReset()
    {
        reset();
    }

    @Override
    public void resetValue() {
    }

    @Override
    public void onResized(int width, int height)
    {
        // The size is saved before the null check, so updateValue can rebuild later even when no
        // views exist now.
        lastWidth = width;
        lastHeight = height;

        if (contentLinearLayout == null)
            return;

        contentLinearLayout.removeAllViews();

        // RelativeLayout
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout linearLayout = new RelativeLayout(parent);
        contentLinearLayout.addView(linearLayout);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Each thumbnail is a third of the width and 90% of the height. Each one starts a third of
        // a thumbnail further right, so they overlap. For example, width 900 gives 300-wide
        // thumbnails with left margins 10, 110 and 210.
        int imageWidth = width / 3;
        int ofs = 0;

        for (VisualPhoto photo : photos) {
            // mehrere images
            // Sub-LinearLayout:
            LinearLayout linlay = new LinearLayout(parent);
            linearLayout.addView(linlay);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(imageWidth, (int) (height * 0.9));
            linlay.setLayoutParams(layoutParams2);
            layoutParams2.setMargins(10 + ofs, 10, 0, 10);

            ImageView imageView = new ImageView(parent);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormElementPhotoBox.this.onClick();
                }
            });
            linlay.addView(imageView);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(4, 4, 4, 4);
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(photo.photo);

            ofs += imageWidth / 3;
        }

        // Kamera:
        // -------
        ImageView cameraImageView = new ImageView(parent);
        // The camera icon is added after the thumbnails, so it is drawn above them, centred in the
        // RelativeLayout.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cameraImageView.setImageResource(R.drawable.ic_add_a_photo);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.addView(cameraImageView);
        cameraImageView.setLayoutParams(layoutParams);

        cameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormElementPhotoBox.this.onClick();
            }
        });
    }

    @Override
    public void updateValue() {
        // Rebuilds the views from the current list at the last size. Before any onResized call,
        // both width and height are 0.
        onResized(lastWidth, lastHeight);
    }


    @Override
    public boolean isFilled()
    {
        // Counts every photo in the list, whether or not toJson can encode it.
        return photos.size() > 0;
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
        imageView = null;
        parent = null;
    }

    @Override
    public boolean wasModified()
    {
        // Compares the stored strings, not the photo list. An unset value or originalValue counts
        // as not modified.
        if (value == null || value.equals(""))
            return false;
        if (originalValue == null)
            return false;

        return !originalValue.equals(value);
    }

    @Override
    public void setParams(ParamObject params)
    {
        // Null params keep the current flags.
        if (params != null) {
            disableDownScaling = params.disableDownScaling;
            rotatePhoto = params.rotatePhoto;
        }
    }

    public void setParent(StandardActivity parent) {
        this.parent = parent;
    }


    private Bitmap getPhotoRotated(Bitmap bMap) {
        if (bMap == null) {
            return null;
        }
        Matrix rotateMatrix = new Matrix();
        // Only bitmaps wider than tall are rotated by 270 degrees; others are copied with an
        // identity matrix. For example, 4000x3000 becomes 3000x4000.
        if (bMap.getWidth() > bMap.getHeight()) {
            rotateMatrix.postRotate(270);
        }
        return Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), rotateMatrix, true);
    }
}
