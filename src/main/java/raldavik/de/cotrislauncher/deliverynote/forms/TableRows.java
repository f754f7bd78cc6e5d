/*
 * Reads a JSON array of arrays into table rows when the object is constructed. Each inner array
 * becomes one DeliveryTableRow. Each object in an inner array becomes one TableRowValue, built
 * from its name and value keys.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRows {

    private static final String TAG = "TableRows";

    public List<DeliveryTableRow> tableRows = new ArrayList<>();

    public TableRows(JSONArray rowArray) {
        buildList(rowArray);
    }

    private void buildList(JSONArray rowArray) {
        for (int i = 0; i < rowArray.length(); i++) {
            // The try block covers the whole row. A JSONException in any cell therefore drops the
            // entire row, including cells already read, so no partial row is added. For example,
            // if the third cell has no value key, the row is never added.
            try {
                DeliveryTableRow tableRow = new DeliveryTableRow();
                JSONArray jArr = (JSONArray) rowArray.get(i);

                for (int j = 0; j < jArr.length(); j++) {
                    JSONObject jObj = (JSONObject) jArr.get(j);
                    tableRow.rowCells.add(new TableRowValue(jObj.getString("name"), jObj.getString("value")));
                }

                tableRows.add(tableRow);
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }
}
