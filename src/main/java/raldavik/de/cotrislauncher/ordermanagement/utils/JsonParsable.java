package raldavik.de.cotrislauncher.ordermanagement.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for objects that load from and save to org.json objects.
 */
public interface JsonParsable {
    /**
     * Method to store (defined) object from json
     * @param jsonData Json data to parse
     * @return Status
     */
    public boolean fromJson(JSONObject jsonData);

    /**
     * Method to serialize object to json
     * @return Serialized json object
     * @throws JSONException Some json related exception
     */
    public JSONObject toJson() throws JSONException;

    /**
     * Method to reset the JsonParsable object to default values
     */
    public void reset();
}
