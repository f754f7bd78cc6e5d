package raldavik.de.cotrislauncher.util;

import android.graphics.Bitmap;

import raldavik.de.cotrislauncher.departure.util.model.CheckValueSave;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer of a departure or handover check list: value, reason and attached pictures. It is
 * stored with Moshi inside the containers, so the picture lists are transient (Base64 copies go
 * into imageList / CheckValueSave).
 */
public class CheckValue {

    public int index;
    public int value;
    public String reason = "";
    public String name;
    public String groupName;
    public String category;
    public String sub_category;
    public boolean enabled;
    public boolean takePhoto;
    public boolean mustFilled;
    public boolean changed;
    public int escalation;

    public transient List<VisualPhoto> images = new ArrayList<>();
    public transient List<VisualPhoto> photos = new ArrayList<>();
    public List<String> imageList;

    // Used by Moshi when restoring a container, so the transient lists are not null
    private CheckValue() {
    }

    public CheckValue(int index, boolean takePhoto) {
        this.index = index;
        this.takePhoto = takePhoto;
    }

    /**
     * Restores a stored value; its Base64 pictures become VisualPhotos without file.
     */
    public CheckValue(CheckValueSave save) {
        this.groupName = save.groupName;
        this.name = save.name;
        this.value = save.value;
        this.reason = save.reason == null ? "" : save.reason;
        this.takePhoto = save.takePhoto;
        this.images = toVisualPhotos(save.imageList);
        this.photos = toVisualPhotos(save.photoList);
    }

    private static List<VisualPhoto> toVisualPhotos(List<String> base64List) {
        List<VisualPhoto> result = new ArrayList<>();
        if (base64List == null) {
            return result;
        }
        for (String base64 : base64List) {
            Bitmap bitmap = PhotoHelper.base64toBitmap(base64);
            if (bitmap != null) {
                result.add(new VisualPhoto(bitmap, null));
            }
        }
        return result;
    }

    /**
     * Keys rightIndex, value, reason and images (Base64 of the images, then of the photos).
     * Returns null on JSONException.
     */
    public JSONObject ToJsonObject() {
        try {
            JSONObject data = new JSONObject();
            data.put("rightIndex", index);
            data.put("value", value);
            data.put("reason", reason == null ? "" : reason);
            JSONArray ptArray = new JSONArray();
            if (images != null) {
                for (VisualPhoto pt : images) {
                    if (pt != null && pt.photo != null) {
                        ptArray.put(PhotoHelper.bitmapToBase64(pt.photo));
                    }
                }
            }
            if (photos != null && photos != images) {
                for (VisualPhoto pt : photos) {
                    if (pt != null && pt.photo != null) {
                        ptArray.put(PhotoHelper.bitmapToBase64(pt.photo));
                    }
                }
            }
            data.put("images", ptArray);
            return data;
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "CheckValue", e.getMessage());
        }
        return null;
    }
}
