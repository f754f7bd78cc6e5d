/*
 * Describes one form entry with an index, value, type, link and a list of option strings. The
 * five-argument constructor copies options out of a JSON array through fillOptions; cloneTable
 * builds a new instance with its own options list holding the same strings.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DigitalDocumentTableForm {

    private static final String TAG = "DigDocTableForm";
    public int index;
    public String value;
    public String type;
    public String link;
    public List<String> options;

    public DigitalDocumentTableForm(int i, String v, String t, String l)
    {
        options = new ArrayList<>();
        index = i;
        value = v;
        type = t;
        link = l;
    }

    public DigitalDocumentTableForm(int i, String v, String t, String l, JSONArray o)
    {
        options = new ArrayList<>();
        index = i;
        value = v;
        type = t;
        link = l;
        fillOptions(o);
    }

    /**
     * A null array leaves options empty. Each entry is cast to String, so a non-string entry
     * throws ClassCastException; a JSONException ends the loop after logging and keeps the options
     * added before it.
     */
    private void fillOptions(JSONArray array) {

        if(array == null)
            return;

        options.clear();

        try {
            for (int i = 0; i < array.length(); i++) {
                String o = (String) array.get(i);
                options.add(o);
            }
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    public DigitalDocumentTableForm cloneTable()
    {
        DigitalDocumentTableForm copy = new DigitalDocumentTableForm(index, value, type, link);
        copy.options.addAll(options);

        return copy;
    }

}
