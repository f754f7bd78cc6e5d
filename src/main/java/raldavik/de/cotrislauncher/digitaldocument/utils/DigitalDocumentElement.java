/*
 * One entered value of a document, identified by its link. It holds a text value, a selected
 * index, checked flags as 0/1 ints, and whether it was added manually. Constructors accept the
 * checked flags as a JSON array, a boolean array or an int array; the first two are converted into
 * a new int array.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import org.json.JSONArray;
import org.json.JSONException;

public class DigitalDocumentElement {

    private static final String TAG = "DigDocElement";

    public String link;
    public String value;
    public int selected;
    /**
     * Null when no checked list is given, for example after the three-argument constructor or a
     * null list.
     */
    public int[] checkedValues;
    public boolean manuallyAdded;

    /**
     * selected stays 0 and checkedValues stays null.
     */
    public DigitalDocumentElement(String link, String value, boolean manuallyAdded) {
        this.link = link;
        this.value = value;
        this.manuallyAdded = manuallyAdded;
    }

    /**
     * manuallyAdded keeps its default of false.
     */
    public DigitalDocumentElement(String link, String value, int selected, JSONArray checkedList) {
        this.link = link;
        this.value = value;
        this.selected = selected;
        loadCheckedValues(checkedList);
    }

    public DigitalDocumentElement(String link, String value, int selected, boolean[] checkedList, boolean manuallyAdded) {
        this.link = link;
        this.value = value;
        this.selected = selected;
        loadCheckedValues(checkedList);
        this.manuallyAdded = manuallyAdded;
    }

    public DigitalDocumentElement(String link, String value, int selected, int[] checkedList, boolean manuallyAdded) {
        this.link = link;
        this.value = value;
        this.selected = selected;
        checkedValues = checkedList;
        this.manuallyAdded = manuallyAdded;
    }

    /**
     * The array is allocated at full length before reading. If getInt fails partway through, the
     * later entries stay 0.
     */
    private void loadCheckedValues(JSONArray checkedList) {
        if (checkedList == null)
            return;

        try {
            checkedValues = new int[checkedList.length()];
            for (int index = 0; index < checkedList.length(); index++) {
                int element = checkedList.getInt(index);
                checkedValues[index] = element;
            }
        } catch (JSONException JSONException) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }


    private void loadCheckedValues(boolean[] checkedList) {
        if (checkedList == null)
            return;

        try {
            checkedValues = new int[checkedList.length];
            for (int index = 0; index < checkedList.length; index++) {
                // true becomes 1 and false becomes 0. For example, {true, false, true} becomes {1,
                // 0, 1}.
                checkedValues[index] = getIntForBool(checkedList[index]);
            }
        } catch (Exception exception) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, exception.getMessage());
        }
    }

    /**
     * The int-array constructor stores the array it is given, so the copy and the original share
     * the same checkedValues array.
     */
    @Override
    public DigitalDocumentElement clone() {
        return new DigitalDocumentElement(link, value, selected, checkedValues, manuallyAdded);
    }

    private int getIntForBool(boolean bool) {
        return bool ? 1 : 0;
    }
}
