/*
 * Holds one checked item: its index, a numeric value, a reason text, an enabled flag and attached
 * photos. It turns these into a JSON object, converting each photo with
 * PhotoHelper.bitmapToBase64.
 */
package raldavik.de.cotrislauncher.damage.util;

import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckValue {

    public List<VisualPhoto> images;
    public String reason;
    public boolean enabled;
    public int index;
    public int value;

    /**
     * Starts with an empty photo list and an empty reason, so serialization does not meet null
     * there. The value stays 0 and enabled stays false.
     */
    public CheckValue(int index) {
        this.images = new ArrayList<>();
        this.index = index;
        this.reason = "";
    }

    /**
     * The index is written under the key "rightIndex", and enabled is not written at all. Returns
     * null if any put fails, so callers must check the result.
     */
    public JSONObject ToJsonObject() {
        try
        {
            JSONObject data = new JSONObject();
            data.put("rightIndex", index);
            data.put("value", value);
            data.put("reason", reason);
            JSONArray ptArray = new JSONArray();
            for(VisualPhoto pt: images)
            {
                ptArray.put(PhotoHelper.bitmapToBase64(pt.photo));
            }
            data.put("images", ptArray);
            return data;
        }
        catch (JSONException jsonError)
        {
        }
        return null;
    }
}
