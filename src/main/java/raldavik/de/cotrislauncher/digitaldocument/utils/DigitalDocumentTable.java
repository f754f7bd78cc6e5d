/*
 * Holds a table as a link string plus a list of rows, each row built from one inner JSON array.
 * The two-argument constructor parses the outer array through buildList, and clone makes a copy
 * with the same link and a new row object from each row's clone.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DigitalDocumentTable {

    private static final String TAG = "DigDocTable";
    public List<DigitalDocumentTableRow> tableRows;
    public String link;

    public DigitalDocumentTable(String link)
    {
        tableRows = new ArrayList<>();
        this.link = link;
    }

    public DigitalDocumentTable(String link, JSONArray rows)
    {
        tableRows = new ArrayList<>();
        this.link = link;
        buildList(rows);
    }

    /**
     * A null array leaves the list empty. A JSONException ends the loop after logging and keeps
     * the rows parsed before it; an entry that is not a JSONArray throws ClassCastException, which
     * is not caught here.
     */
    private void buildList(JSONArray rows)
    {
        if(rows != null) {
            tableRows.clear();

            try {
                for(int i = 0; i < rows.length(); i++) {
                    JSONArray row = (JSONArray)rows.get(i);
                    DigitalDocumentTableRow r = new DigitalDocumentTableRow(row);
                    tableRows.add(r);
                }

            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }

    public DigitalDocumentTable clone()
    {
        DigitalDocumentTable cpy = new DigitalDocumentTable(link);

        for(DigitalDocumentTableRow row : tableRows) {
            cpy.tableRows.add(row.clone());
        }

        return cpy;
    }

}
