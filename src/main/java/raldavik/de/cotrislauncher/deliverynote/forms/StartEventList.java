/*
 * Copies the integer elements of a JSON array into a list when the object is constructed. An
 * element that throws a JSONException is logged and skipped.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StartEventList {

    private static final String TAG = "StartEventList";

    public List<Integer> startEvents = new ArrayList<>();

    public StartEventList(JSONArray startEventArray) {
        buildList(startEventArray);
    }

    private void buildList(JSONArray startEventArray) {
        for (int i = 0; i < startEventArray.length(); i++) {
            try {
                // Each element must be held as an Integer object. A string such as "3" or a Long
                // fails the cast with a ClassCastException, and this catch does not handle that
                // exception.
                int startEvent = (Integer) startEventArray.get(i);
                startEvents.add(startEvent);
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }
}
