/*
 * Holds a description of visible damage and a list of photos. toJson downscales each photo,
 * JPEG-encodes and Base64-encodes it, and joins the results into one string. isFilled reports
 * content when the description is non-empty or at least one photo is present.
 */
package raldavik.de.cotrislauncher.damage.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;

import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageMainVisibleDamages implements CheckData {
    private static final String TAG = "DamageMainVisible";
    public String mainVisibleDamages;
    public List<VisualPhoto> mainVisibleImages;

    //Konstruktor
    public DamageMainVisibleDamages(List<VisualPhoto> images, String description) {
        this.mainVisibleDamages = description;
        this.mainVisibleImages = images;
    }

    /**
     * Compresses as PNG at quality 100 or JPEG at 95, then Base64-encodes the bytes. Base64 output
     * never contains a semicolon, so the ";" join delimiter cannot collide with image data.
     */
    public static final String imageToString(Bitmap image, boolean isPNG) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        image.compress(isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, isPNG ? 100 : 95, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(),
                Base64.DEFAULT);
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            List<String> imagesString = new ArrayList<>();
            for(VisualPhoto img: mainVisibleImages) {
                Point pic = Util.getBitmapDimensions(img.realFile);
                // pic.y over pic.x; for example, 3000 over 4000 gives 0.75, which is passed with
                // the size 600 to the downscaler.
                float ratio = (float)pic.y / (float)pic.x;
                Bitmap downscaled = Util.downscaleImageFile(img.realFile, 600, ratio);
                // Falls back to the in-memory photo when downscaling the file yields null.
                if(downscaled == null)
                    downscaled = img.photo;
                imagesString.add(imageToString(downscaled, false));
            }

            String all = stringListToString(imagesString, ";");
            obj.put("mainVisibleDamages", mainVisibleDamages);
            obj.put("mainVisibleImages", all);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    public String stringListToString(List<String> list, String delimiter) {
        if(list == null)
            return "";

        String rval = "";
        for(String parm: list) {
            rval += parm + delimiter;
        }
        // Every element was followed by the delimiter, and cutting the last character removes one
        // trailing delimiter only when the delimiter has one character. For example, ["a","b"]
        // becomes "a;b;" and then "a;b"; an empty or null list gives "".
        if(!rval.equals(""))
            rval = rval.substring(0, rval.length() - 1);

        return rval;
    }

    @Override
    public boolean isFilled() {
        boolean rval = false;
        // An exception, such as one from a null field, is logged and the result stays false.
        try {
            rval = !mainVisibleDamages.equals("") || (mainVisibleImages.size() > 0);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        return rval;
    }
}
