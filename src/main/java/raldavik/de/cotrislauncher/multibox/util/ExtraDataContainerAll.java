/*
 * Parses a JSON object whose "container" entry holds a list of tables, turning each entry into an
 * ExtraDataContainer that shares the outer timestamp. toJson writes the list and the timestamp
 * back under the same keys.
 */
package raldavik.de.cotrislauncher.multibox.util;

import raldavik.de.cotrislauncher.util.JsonParsable;
import raldavik.de.cotrislauncher.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataContainerAll implements JsonParsable {

    public String timestamp;
    public String[] headers = new String[0];
    public String[] primaryField = new String[0];
    public List<String[]> values = new ArrayList<>();
    public boolean hasData = false;



    /**
     * Filled only by fromJson; an entry whose own parse fails is left out.
     */
    public List<ExtraDataContainer> extraDataContainers = new ArrayList<>();

    @Override
    public boolean fromJson(JSONObject jsonObject) {
        try {
            reset();
            JSONArray jContainer = jsonObject.getJSONArray("container");
            // An empty container list returns true with hasData false and no timestamp read.
            if (jContainer.length() == 0) {
                Logger.getInstance().log("Container data is empty", Logger.LogLevel.VERBOSE);
                return true;
            }
            // The outer timestamp is optional and falls back to an empty string.
            try {
                this.timestamp = jsonObject.getString("timestamp");
            } catch (Exception ex) {
                this.timestamp = "";
            }
            hasData = true;
            for (int i = 0; i < jContainer.length(); i++) {
                JSONObject innerObject = jContainer.getJSONObject(i);
                ExtraDataContainer innerContainer = new ExtraDataContainer();
                // Copies the outer timestamp into each entry before parsing, because
                // ExtraDataContainer.fromJson fails when the timestamp key is missing; this
                // changes the input JSON.
                innerObject.put("timestamp", this.timestamp);
                // An entry that fails to parse is dropped; an entry with an empty header still
                // parses as success and is kept, without data.
                if (innerContainer.fromJson(innerObject)) {
                    this.extraDataContainers.add(innerContainer);
                }
            }
        } catch (JSONException e) {
            Logger.getInstance().log(e);
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray jContainer = new JSONArray();
        // Timestamp and container are written only while the list is non-null, otherwise an empty
        // object is returned.
        if (this.extraDataContainers != null) {
            for (ExtraDataContainer c : this.extraDataContainers) {
                JSONObject childObj = c.toJson();
                jContainer.put(childObj);
            }
            jsonObject.put("timestamp", this.timestamp);
            jsonObject.put("container", jContainer);
        }
        return jsonObject;
    }

    @Override
    public void reset() {
        this.extraDataContainers.clear();
        hasData = false;
        values = new ArrayList<>();
        timestamp = "";
        primaryField = new String[0];
        headers = null;
    }

}
