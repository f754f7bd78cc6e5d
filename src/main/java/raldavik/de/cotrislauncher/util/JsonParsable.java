/*
 * Contract for objects that load from, clear and write out a JSON object.
 */
package raldavik.de.cotrislauncher.util;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParsable {

    public boolean fromJson(JSONObject jsonObject);

    public void reset();

    public JSONObject toJson() throws JSONException;
}
