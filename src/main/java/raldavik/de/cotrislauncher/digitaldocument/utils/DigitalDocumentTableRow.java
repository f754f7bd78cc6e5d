/*
 * Holds the elements of one table row, parsed from a JSON array of objects, plus a manuallyAdded
 * flag. The JSON constructor fills elementList through buildList; clone creates a new row with the
 * same flag and a clone of each element in order.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalDocumentTableRow {

    private static final String TAG = "DigDocTableRow";
    public List<DigitalDocumentElement> elementList;
    public boolean manuallyAdded;

    public DigitalDocumentTableRow()
    {
        elementList = new ArrayList<>();
    }

    public DigitalDocumentTableRow(JSONArray row)
    {
        elementList = new ArrayList<>();
        buildList(row);
    }

    /**
     * Null input leaves the list empty. Every object needs "link"; a missing key or wrong type
     * throws JSONException, which ends the loop after logging and keeps the elements already
     * added.
     */
    private void buildList(JSONArray row)
    {
        if(row != null) {
            elementList.clear();

            try {
                for(int i = 0; i < row.length(); i++) {
                    JSONObject o = (JSONObject)row.get(i);
                    DigitalDocumentElement elem;

                    // Selected wins over checked: an object with both keys is read as a selection
                    // and its checked array is ignored. For {"link":"a","selected":2} the element
                    // gets link a, an empty value, selection 2 and no checked array.
                    if(o.has("selected") == true) {
                        if(o.has("value") == true) {
                            elem = new DigitalDocumentElement(o.getString("link"), o.getString("value"), o.getInt("selected"), null);

                        } else {
                            elem = new DigitalDocumentElement(o.getString("link"), "", o.getInt("selected"), null);
                        }

                    } else if(o.has("checked") == true){
                        elem = new DigitalDocumentElement(o.getString("link"), o.getString("value"), 0, o.getJSONArray("checked"));

                    } else {
                        elem = new DigitalDocumentElement(o.getString("link"), o.getString("value"), 0, null);
                    }

                    elementList.add(elem);
                }

            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }

    public DigitalDocumentTableRow clone()
    {
        DigitalDocumentTableRow copy = new DigitalDocumentTableRow();
        copy.manuallyAdded = manuallyAdded;

        for(DigitalDocumentElement elem : elementList) {
            DigitalDocumentElement cpy = elem.clone();
            copy.elementList.add(cpy);
        }

        return copy;
    }

}
