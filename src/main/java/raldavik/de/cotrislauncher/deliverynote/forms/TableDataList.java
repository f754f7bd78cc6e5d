/*
 * Reads a JSON array into a list of TableData entries when the object is constructed, taking the
 * index, value, type and width of each element.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableDataList {

    private static final String TAG = "TableDataList";

    public List<TableData> tableDataList = new ArrayList<>();

    public TableDataList(JSONArray tableDataArray) {
        buildList(tableDataArray);
    }

    private void buildList(JSONArray tableDataArray) {
        for (int i = 0; i < tableDataArray.length(); i++) {
            try {
                JSONObject jObj = (JSONObject) tableDataArray.get(i);
                // If an element lacks any of the four keys, a JSONException is logged and only
                // that element is skipped. maxWidth is never read from the JSON.
                tableDataList.add(new TableData(jObj.getInt("index"), jObj.getString("value"), jObj.getString("type"), jObj.getString("width")));
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }
}
