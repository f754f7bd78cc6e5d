/*
 * Models one field of a form definition together with the user's input for it. The JSON-array
 * constructor parses headers into tableData, choices into options, and existing table rows into
 * tableRows. Each row cell is a small element built from its link plus a value, a selected index
 * or checked flags. Checked flags arrive as ints and are stored as booleans. cloneElement copies
 * the scalar fields, copies headers and rows through their own clone methods, and copies the
 * option strings into a fresh list. reset clears the entered input but keeps the definition: name,
 * type, link, options and tableData.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.widget.TextView;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalDocumentFormElement {

    private static final String TAG = "DigDocFormEle";

    public String name;
    public String type;
    public String link;
    public boolean isMandatory;
    public String value;
    public List<DigitalDocumentTableForm> tableData = new ArrayList<>(); // it is used only by
    // type === "table" as "headers"
    public transient TextView scannerTextView;
    public List<String> options = new ArrayList<>(); // it is used and by table elements and by
    // elements like select, radio
    public boolean[] checked; // filled from the key "checked"
    public int selected; // filled from the key "selected"
    public String text;
    public String base64Sketch; // base64-encoded string of sketch
    public String base64Sign; // base64-encoded string of signature
    public List<String> base64Photos = new ArrayList<>(); // base64-encoded strings of photos
    public List<DigitalDocumentTableFormRow> tableRows = new ArrayList<>(); // rows of a table element

    /**
     * The short constructors leave name, type and any unset value null. The list fields are still
     * non-null and empty because of their initializers.
     */
    public DigitalDocumentFormElement(String link) {
        this.link = link;
    }

    public DigitalDocumentFormElement(String link, String value) {
        this.link = link;
        this.value = value;
    }

    public DigitalDocumentFormElement(String link, String value, int selected) {
        this.link = link;
        this.value = value;
        this.selected = selected;
    }

    /**
     * Each fill method returns early on null, so a null array leaves the matching list empty.
     */
    public DigitalDocumentFormElement(
            String name,
            String link,
            String type,
            JSONArray tableData,
            JSONArray options,
            boolean isMandatory,
            JSONArray tableRows) {
        this.name = name;
        this.link = link;
        this.type = type;
        fillTableData(tableData);
        fillOptions(options);
        this.isMandatory = isMandatory;
        fillRows(tableRows);
    }

    public DigitalDocumentFormElement(String name, String link, String type, boolean isMandatory, String value) {
        this.name = name;
        this.link = link;
        this.type = type;
        this.isMandatory = isMandatory;
        this.value = value;
    }

    /**
     * Used by cloneElement. The checked array is stored as given, not copied.
     */
    public DigitalDocumentFormElement(String name, String link, String type, boolean isMandatory, String value, boolean[] checked, int selected) {
        this.name = name;
        this.link = link;
        this.type = type;
        this.isMandatory = isMandatory;
        this.value = value;
        this.checked = checked;
        this.selected = selected;
    }

    /**
     * Builds a table cell from an int array of checked flags, converted to booleans by
     * loadCheckedValues.
     */
    public DigitalDocumentFormElement(String link, String value, JSONArray checkedList) {
        this.link = link;
        this.value = value;
        loadCheckedValues(checkedList);
    }

    /**
     * Entries must be strings. Any other value throws ClassCastException, which is not caught
     * here.
     */
    private void fillOptions(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.options.clear();
        try {
            for(int index = 0; index < jsonArray.length(); index++) {
                String option = (String)jsonArray.get(index);
                options.add(option);
            }
        }
        catch (JSONException JSONException) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * Each header object needs "index", "value", "type" and "link". A missing key throws
     * JSONException, which keeps the headers built so far and skips the rest.
     */
    private void fillTableData(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.tableData.clear();
        try {
            for(int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = (JSONObject)jsonArray.get(index);
                DigitalDocumentTableForm element;

                // The presence of "options" decides whether the header gets a choice list or null.
                if(jsonObject.has("options"))
                    element = new DigitalDocumentTableForm(
                            jsonObject.getInt("index"),
                            jsonObject.getString("value"),
                            jsonObject.getString("type"),
                            jsonObject.getString("link"),
                            jsonObject.getJSONArray("options")
                    );
                else
                    element = new DigitalDocumentTableForm(
                            jsonObject.getInt("index"),
                            jsonObject.getString("value"),
                            jsonObject.getString("type"),
                            jsonObject.getString("link"),
                            null
                    );

                tableData.add(element);
            }
        }
        catch (JSONException JSONException) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * jsonRows is an array of arrays. Each inner array is one row, and each object in it is one
     * cell.
     */
    private void fillRows(JSONArray jsonRows) {
        if(jsonRows == null)
            return;
        this.tableRows.clear();
        try {
            for(int index = 0; index < jsonRows.length(); index++) {// this is an "array" of rows
                // Each row entry must itself be a JSON array, or a ClassCastException is thrown.
                JSONArray jsonElements = (JSONArray)jsonRows.get(index);
                DigitalDocumentTableFormRow row = new DigitalDocumentTableFormRow();

                for(int rowIndex = 0; rowIndex < jsonElements.length(); rowIndex++) {// this is an array of row elements
                    JSONObject jsonObject = (JSONObject)jsonElements.get(rowIndex);
                    DigitalDocumentFormElement element;

                    // "checked" takes priority over "selected", and both give the cell an empty
                    // value. A cell with neither key must have "value", or a JSONException ends
                    // parsing.
                    if(jsonObject.has("checked")) {
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("link"),
                                "",
                                jsonObject.getJSONArray("checked"));
                    }
                    else if(jsonObject.has("selected"))
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("link"),
                                "",
                                jsonObject.getInt("selected"));
                    else {
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("link"),
                                jsonObject.getString("value")
                        );
                    }

                    row.formElementList.add(element);
                }

                // A row is added only after all of its cells have been parsed, so a row that fails
                // partway is dropped entirely.
                this.tableRows.add(row);
            }
        }
        catch (JSONException JSONException) {
            // Rows completed before the failure stay in tableRows.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * Only 1 becomes true; 0, 2 or -1 all become false. For example, [1, 0, 2] becomes {true,
     * false, false}.
     */
    private void loadCheckedValues(JSONArray checkedList) {
        if (checkedList == null)
            return;

        try {
            checked = new boolean[checkedList.length()];
            for (int index = 0; index < checkedList.length(); index++) {
                int element = checkedList.getInt(index);
                boolean bool;
                if (element == 1)
                    bool = true;
                else
                    bool = false;
                checked[index] = bool;
            }
        } catch (JSONException JSONException) {
            // The array was allocated at full length, so entries after a failing index stay false.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * The checked array is shared with the original, because the seven-argument constructor stores
     * it directly. Headers and rows are copied through cloneTable and cloneRow.
     */
    public DigitalDocumentFormElement cloneElement() {
        DigitalDocumentFormElement element = new DigitalDocumentFormElement(name, link, type, isMandatory, value, checked, selected);
        element.cloneIt(tableData, options, tableRows);

        return element;
    }

    /**
     * Assumes it is called on the new element made by cloneElement: headers and rows are appended,
     * and options are replaced only when the source list is non-empty.
     */
    private void cloneIt(List<DigitalDocumentTableForm> tableList, List<String> optionList, List<DigitalDocumentTableFormRow> rowList) {
        tableData.clear();
        if(tableList != null && tableList.size() > 0)  {
            for (DigitalDocumentTableForm element : tableList)
                tableData.add(element.cloneTable());
        }
        if(optionList != null && optionList.size() > 0) {
            options.clear();
            options.addAll(optionList);
        }
        if(rowList != null && rowList.size() > 0) {
            for(DigitalDocumentTableFormRow row : rowList)
                tableRows.add(row.cloneRow());
        }
    }

    /**
     * this method resets the entered values of this element
     */
    public void reset() {
        selected = 0;
        // Resized to the number of options with every flag false. For example, 3 options give
        // {false, false, false}. The value field is not reset here.
        checked = new boolean[options.size()];
        text = "";
        base64Sketch = "";
        base64Sign = "";
        // Replaces both lists with new empty ones instead of clearing the existing lists.
        base64Photos = new ArrayList<>();
        tableRows = new ArrayList<>();
    }
}
