/*
 * Reads a JSON array into a list of ExtraData entries when the object is constructed. It takes the
 * index, value and type keys from each element. An element that throws a JSONException is logged
 * and skipped, so the list can end up shorter than the array.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataList {

    private static final String TAG = "ExtraDataList";

    public List<ExtraData> extraDataList = new ArrayList<>();

    public ExtraDataList(JSONArray extraDataArray) {
        buildList(extraDataArray);
    }

    private void buildList(JSONArray extraDataArray) {
        for (int i = 0; i < extraDataArray.length(); i++) {
            try {
                // Each element must be a JSON object. For any other kind of element the cast
                // fails, and the catch below only handles JSONException.
                JSONObject jObj = (JSONObject) extraDataArray.get(i);
                extraDataList.add(new ExtraData(jObj.getInt("index"), jObj.getString("value"), jObj.getString("type")));
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }
}
