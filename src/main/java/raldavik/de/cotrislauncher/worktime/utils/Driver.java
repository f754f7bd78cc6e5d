/*
 * Driver with a name and a key, mapped to and from the JSON keys username and nfc_id.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import raldavik.de.cotrislauncher.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver {
    public String name;
    public String key;

    private static final String TAG = "Driver";

    /**
     * A missing key is logged, not thrown. If username is missing, neither field changes; if only
     * nfc_id is missing, name is set and key keeps its old value.
     */
    public void fromJson(JSONObject object){
        try {
            name = object.getString("username");
            key = object.getString("nfc_id");
        } catch (JSONException exception) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, exception.getMessage());
        }
    }

    /**
     * Null fields are written as empty strings, so both keys are always present; a JSONException
     * yields null.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("username", this.name == null ? "" : this.name);
            result.put("nfc_id", this.key == null ? "" : this.key);
        } catch (JSONException exception) {
            result = null;
        }

        return result;
    }
}
