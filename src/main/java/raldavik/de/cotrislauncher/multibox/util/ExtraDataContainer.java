/*
 * Holds one table parsed from JSON: a header row, key column names, a timestamp and string rows
 * that each match the header width. fromJson clears the object, copies the headers and keys, keeps
 * only rows as wide as the header and sets hasData last. toJson writes the same four keys back
 * out. Lookups turn a column name into its index through getHeaderIndex, then scan the rows from
 * the end, so the last matching row wins.
 */
package raldavik.de.cotrislauncher.multibox.util;

import raldavik.de.cotrislauncher.util.JsonParsable;
import raldavik.de.cotrislauncher.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataContainer implements JsonParsable {

    public String timestamp;
    public String[] headers = new String[0];
    public String[] primaryField = new String[0];
    public List<String[]> values = new ArrayList<>();
    /**
     * True only after a full successful parse; an empty header or any JSON error leaves it false.
     */
    public boolean hasData = false;

    /**
     * Returns the position of the first header equal to title, or -1 when headers is null (as
     * after reset) or no header matches; the comparison is case-sensitive.
     */
    public int getHeaderIndex(String title) {
        if (headers == null) return -1;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equals(title)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean fromJson(JSONObject jsonObject) {
        try {
            // Clearing first means a failed or partial parse never mixes with rows from an earlier
            // call.
            reset();
            JSONArray jheaders = jsonObject.getJSONArray("header");
            // An empty header counts as success but leaves headers null and hasData false, so
            // later lookups find nothing.
            if (jheaders.length() == 0) {
                Logger.getInstance().log("Header is empty", Logger.LogLevel.VERBOSE);
                return true;
            }
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jheaders.length(); i++) {
                String h = jheaders.getString(i);
                list.add(h);
            }
            headers = list.toArray(new String[list.size()]);

            JSONArray jkeys = jsonObject.getJSONArray("keys");
            primaryField = new String[jkeys.length()];
            for (int i = 0; i < jkeys.length(); i++) {
                String h = jkeys.getString(i);
                primaryField[i] = h;
            }

            // With no keys given, the first header becomes the primary field; headers is non-empty
            // here because of the earlier check.
            if (jkeys.length() == 0) primaryField = new String[] {headers[0]};

            JSONArray vales = jsonObject.getJSONArray("data");

            for (int i = 0; i < vales.length(); i++) {
                JSONArray innerArray = vales.getJSONArray(i);
                String[] valueRow = new String[headers.length];
                // A row must be exactly as wide as the header, e.g. with 3 headers a 2-value row
                // is logged and dropped rather than padded.
                if (innerArray.length() != headers.length) {
                    Logger.getInstance().log("Element skipped, wrong header size " + valueRow.length + "," + innerArray.length() + "," + headers.length, Logger.LogLevel.NORMAL);
                    continue;
                }
                for (int j = 0; j < valueRow.length; j++) {
                    String s = innerArray.getString(j);
                    valueRow[j] = s;
                }
                values.add(valueRow);
            }

            // The timestamp is read last, so a missing timestamp throws, returns false and leaves
            // hasData false even though rows were already added.
            timestamp = jsonObject.getString("timestamp");
            hasData = true;
            Logger.getInstance().log("Values =" + values.size() + ", Headers =" + headers.length, Logger.LogLevel.VERBOSE);
        } catch (JSONException e) {
            Logger.getInstance().log(e);
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray jheaders = new JSONArray();
        if (headers != null)
            for (String s : headers) {
                jheaders.put(s);
            }
        jsonObject.put("header", jheaders);

        JSONArray jkeys = new JSONArray();
        // The keys entry is written only when primaryField is non-null, whereas header and data
        // are always written, as empty arrays if needed.
        if (primaryField != null) {
            for (String s : primaryField) {
                jkeys.put(s);
            }
            jsonObject.put("keys", jkeys);
        }
        jsonObject.put("timestamp", timestamp);
        JSONArray jvalues = new JSONArray();
        if (values != null)
            for (String[] array : values) {
                JSONArray inner = new JSONArray();
                for (String s : array) {
                    inner.put(s);
                }
                jvalues.put(inner);
            }
        jsonObject.put("data", jvalues);

        return jsonObject;
    }

    @Override
    public void reset() {
        hasData = false;
        values = new ArrayList<>();
        timestamp = "";
        primaryField = new String[0];
        headers = null;
    }

    // Searches the rows from last to first; if a separator is given, the cell is split by it and each part is compared.
    public String[] findRowReverse(String primaryColumn, String searchString, boolean primaryOverSearch, String secondaryColumn) {
        if (values == null) return null;
        // Holds the column index of primaryColumn; an unknown column returns null without scanning
        // any row.
        int rowIdx = getHeaderIndex(primaryColumn);
        if (rowIdx == -1) return null;
        for (int i = values.size() - 1; i >= 0; i--) {
            String[] currentChild = values.get(i);
            if (currentChild == null) continue;
            // Exact-match mode: the cell must equal searchString, which is the mode findRow uses.
            if (primaryOverSearch) {
                if (currentChild[rowIdx].equals(searchString)) {
                    return currentChild;
                }
            } else {
                // With an empty separator the test is a plain substring match, e.g. cell "12345"
                // matches search "234"; secondaryColumn must be non-null whenever
                // primaryOverSearch is false.
                if (secondaryColumn.equals("")) {
                    if (currentChild[rowIdx].contains(searchString)) {
                        return currentChild;
                    }
                } else {
                    // A cell containing the separator matches when any part equals searchString,
                    // e.g. "A;B;C" split on ";" finds "B" but not "A;B"; a cell without it falls
                    // back to exact comparison.
                    if (currentChild[rowIdx].contains(secondaryColumn)) {
                        // contains tests the separator literally, and split is given it quoted
                        // so it is read literally too.
                        String[] splits = currentChild[rowIdx].split(Pattern.quote(secondaryColumn));
                        for (String split : splits) {
                            if (split.equals(searchString)) {
                                return currentChild;
                            }
                        }
                    } else {
                        if (currentChild[rowIdx].equals(searchString)) {
                            return currentChild;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exact-match lookup returning the last row whose cell in columnName equals value, or null.
     */
    public String[] findRow(String columnName, String value) {
        return findRowReverse(columnName, value, true, "");
    }

}
