/*
 * Holds one check entry (an index, an integer value, a reason text and attached bitmaps) and turns
 * it into a JSON object. Each image becomes a string produced by PhotoHelper.bitmapToBase64.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import android.graphics.Bitmap;

import raldavik.de.cotrislauncher.util.PhotoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckValue {
    public boolean enabled;
    public int index;
    public int value;
    public String reason;
    public List<Bitmap> images;

    /**
     * Starts with an empty image list and an empty reason, so ToJsonObject can loop and write them
     * without null checks; value starts at 0 and enabled at false.
     */
    public CheckValue(int nIndex) {
        images = new ArrayList<>();
        index = nIndex;
        reason = "";
    }

    /**
     * Writes index under the key rightIndex, then value, reason and one string per image in list
     * order; enabled is not written. Any JSONException returns null instead of a partial object.
     */
    public JSONObject ToJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("rightIndex", index);
            result.put("value", value);
            result.put("reason", reason);
            JSONArray jsonArray = new JSONArray();
            for (Bitmap image : images) {
                jsonArray.put(PhotoHelper.bitmapToBase64(image));
            }
            result.put("images", jsonArray);
        } catch (JSONException exception) {
            return null;
        }
        return result;
    }
}
