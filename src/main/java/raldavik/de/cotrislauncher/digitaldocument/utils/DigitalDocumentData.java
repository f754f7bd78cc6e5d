/*
 * Holds the entered values of one digital document, parsed from server JSON: plain elements,
 * tables made of rows, and a list of string keys, together with document, vehicle and tour ids.
 * buildTableListByFormTable rebuilds tableList from the form's table elements. It first keeps
 * copies of the current tables in tableListFromServer. Then, for each form element of type
 * "table", it builds one starting row and appends every copied row of a kept table with the same
 * link. The private helpers below exist only for that merge.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalDocumentData {

    private static final String TAG = "DigDocData";

    public int id;
    public String orderId;
    public List<DigitalDocumentElement> elementList;
    public List<DigitalDocumentTable> tableList;
    public List<String> keyList;
    public int documentId;
    public int vehicleId;
    public int tourId;
    /**
     * Marked transient, so serializers that honour the keyword leave this flag out of stored data.
     */
    public transient boolean emptyBuild;

    /**
     * Copies of tableList taken at the start of buildTableListByFormTable. They survive the
     * clearing of tableList, so their rows can be appended to the rebuilt tables.
     */
    private List<DigitalDocumentTable> tableListFromServer;

    public DigitalDocumentData(
            int id,
            String orderId,
            JSONArray elementList,
            JSONArray tableList,
            JSONArray keyList,
            int documentId,
            int vehicleId,
            int tourId,
            boolean emptyBuild) {
        // The lists are created before the build methods run, because those methods call clear and
        // add on them. A null JSON array leaves the matching list empty.
        this.elementList = new ArrayList<>();
        this.tableList = new ArrayList<>();
        this.keyList = new ArrayList<>();
        tableListFromServer = new ArrayList<>();
        this.id = id;
        this.orderId = orderId;
        buildElementList(elementList);
        buildTableList(tableList);
        buildKeyList(keyList);
        this.documentId = documentId;
        this.vehicleId = vehicleId;
        this.tourId = tourId;
        this.emptyBuild = emptyBuild;
    }

    /**
     * Each entry becomes one DigitalDocumentElement. An entry with "selected" takes that index,
     * and its value, or "" when there is no "value". An entry with "checked" takes that int array.
     * Any other entry takes only its value. The last two kinds need "value", or a JSONException
     * ends the loop.
     */
    private void buildElementList(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.elementList.clear();
        try {
            for(int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = (JSONObject)jsonArray.get(index);

                // Every branch below assigns element, so this null is always replaced.
                DigitalDocumentElement element = null;
                // The if/else chain has no braces. The first else pairs with the inner "value"
                // test, and the following else-if pairs with this "selected" test.
                if(jsonObject.has("selected"))
                    if(jsonObject.has("value"))
                        element = new DigitalDocumentElement(
                                jsonObject.getString("link"),
                                jsonObject.getString("value"),
                                jsonObject.getInt("selected"),
                                null);
                    else
                        element = new DigitalDocumentElement(
                                jsonObject.getString("link"),
                                "",
                                jsonObject.getInt("selected"),
                                null);
                else if(jsonObject.has("checked"))
                    element = new DigitalDocumentElement(
                            jsonObject.getString("link"),
                            jsonObject.getString("value"),
                            0,
                            jsonObject.getJSONArray("checked"));
                else
                    element = new DigitalDocumentElement(
                            jsonObject.getString("link"),
                            jsonObject.getString("value"),
                            0,
                            null);

                elementList.add(element);
            }
        }
        catch (JSONException JSONException) {
            // Elements parsed before the failure are kept. The rest of the array is skipped.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * Each entry needs "link" and "table_elements". Both are passed to the DigitalDocumentTable
     * constructor.
     */
    private void buildTableList(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.tableList.clear();
        try {
            for(int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = (JSONObject)jsonArray.get(index);

                DigitalDocumentTable table = new DigitalDocumentTable(
                        jsonObject.getString("link"),
                        jsonObject.getJSONArray("table_elements"));

                this.tableList.add(table);
            }
        }
        catch (JSONException JSONException) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    private void buildKeyList(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.keyList.clear();
        try {
            for(int index = 0; index < jsonArray.length(); index++) {
                // Entries must be strings. A number here throws ClassCastException, which the
                // JSONException handler does not catch.
                String key = (String)jsonArray.get(index);
                this.keyList.add(key);
            }
        }
        catch (JSONException JSONException) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * A null or empty container list returns at once, leaving both tableList and the kept copies
     * unchanged.
     */
    public void buildTableListByFormTable(List<DigitalDocumentContainer> containerList) {
        if(containerList == null || containerList.size() == 0)
            return;

        // fill list of elements from server because form will be changed in this method and
        // datas from server could lost
        fillElementListByServer();

        // build new tables or change extisting tables by form table
        tableList.clear();
        // Tables are rebuilt in container order and then element order. Form elements of other
        // types add nothing.
        for(DigitalDocumentContainer container : containerList) {
            for(DigitalDocumentFormElement formElement : container.elementList) {
                // The comparison is exact and case-sensitive, so only the type string "table"
                // matches.
                if(formElement.type.equals("table")) {
                    /*
                    get all elements of current table and fill them into a new
                    DigitalDocumentTableRow as first element
                     */
                    DigitalDocumentTable table = new DigitalDocumentTable(formElement.link);
                    // Every cell of every form row is collected into one DigitalDocumentTableRow.
                    // For example, 3 form rows of 2 cells each give a single row of 6 elements.
                    if(formElement.tableRows != null && formElement.tableRows.size() != 0) {
                        // table already had a row(s) with elements
                        DigitalDocumentTableRow row = new DigitalDocumentTableRow();
                        for(DigitalDocumentTableFormRow formTableRow : formElement.tableRows) {
                            for(DigitalDocumentFormElement elementInFormTableRow : formTableRow.formElementList) {
                                // Copies link, value, selected and checked from the form cell. The
                                // boolean checked flags become 0/1 ints, and manuallyAdded is
                                // false.
                                DigitalDocumentElement element = new DigitalDocumentElement(
                                        elementInFormTableRow.link,
                                        elementInFormTableRow.value,
                                        elementInFormTableRow.selected,
                                        elementInFormTableRow.checked,
                                        false
                                );
                                row.elementList.add(element);
                            }
                        }
                        table.tableRows.add(row);
                    }
                    else {
                        // table hasn't any rows and elements
                        DigitalDocumentTableRow row = new DigitalDocumentTableRow();
                        // With no form rows, the row gets one cell per header in tableData. Each
                        // cell has an empty value and manuallyAdded set to true. With no headers,
                        // the row has no cells.
                        for(DigitalDocumentTableForm elementInFormTable : formElement.tableData) {
                            DigitalDocumentElement element = new DigitalDocumentElement(
                                    elementInFormTable.link,
                                    "",
                                    true
                            );
                            row.elementList.add(element);
                        }
                        table.tableRows.add(row);
                    }

                    // add this table to tableList and look for new rows which came from server
                    addServerRowsToTable(table);
                    // The table is added only after the kept rows have been merged into it.
                    tableList.add(table);
                }
            }
        }
    }

    /**
     * Stores a copy of each non-null table. An empty tableList returns before the clear, so copies
     * from an earlier call stay in place.
     */
    private void fillElementListByServer() {
        if(tableList == null || tableList.size() ==  0)
            return;
        tableListFromServer.clear();
        for(DigitalDocumentTable table : tableList)
            if(table != null)
                tableListFromServer.add(table.clone());
    }

    /**
     * For each kept table whose link equals this table's link, a blank starting row is removed
     * first, then clones of all its rows are appended. Example: one empty form row plus 2 kept
     * rows gives 2 rows. If any cell of the form row has a value, the result is 3 rows.
     */
    private void addServerRowsToTable(DigitalDocumentTable glyphTable) {
        if(tableListFromServer == null || tableListFromServer.size() == 0)
            return;
        for(DigitalDocumentTable table : tableListFromServer)
            if(table.link.equals(glyphTable.link)) {// found table from server that has the same link
                // and fill it with all rows from server
                checkAndRemoveEmptyTableRow(glyphTable);
                for(DigitalDocumentTableRow row : table.tableRows)
                    glyphTable.tableRows.add(row.clone());
            }
    }

    /**
     * Acts only when there is exactly one row. That row is cleared when every cell value is "",
     * and a row with no cells also counts as empty. Two or more rows are never touched.
     */
    private void checkAndRemoveEmptyTableRow(DigitalDocumentTable table) {
        if(table.tableRows == null)
            return;
        // remove the first table row if it is empty,
        // because there will be rows from server with new data
        if(table.tableRows.size() == 1) {
            boolean isEmptyTable = true;
            for(DigitalDocumentTableRow row : table.tableRows) {
                for(DigitalDocumentElement element: row.elementList)
                    if(!element.value.equals(""))
                        isEmptyTable = false;
            }
            if(isEmptyTable)
                table.tableRows.clear();
        }
    }
}
