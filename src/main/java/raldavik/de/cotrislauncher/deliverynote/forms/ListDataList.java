/*
 * Reads a JSON array into a list of ListData name/value pairs when the object is constructed,
 * using the name and value keys of each element.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDataList {

    private static final String TAG = "ListDataList";

    public List<ListData> listDataList = new ArrayList<>();

    public ListDataList(JSONArray laDataArray) {
        buildList(laDataArray);
    }

    private void buildList(JSONArray laDataArray) {
        for (int i = 0; i < laDataArray.length(); i++) {
            try {
                // If a key is missing, the JSONException is logged and only that element is
                // dropped; later elements are still read. An element that is not a JSON object
                // fails the cast instead.
                JSONObject jObj = (JSONObject) laDataArray.get(i);
                listDataList.add(new ListData(jObj.getString("name"), jObj.getString("value")));
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }
}
