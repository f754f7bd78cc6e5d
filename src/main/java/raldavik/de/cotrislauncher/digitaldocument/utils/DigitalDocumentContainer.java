/*
 * Turns a named group of form fields from a JSON array into DigitalDocumentFormElement objects,
 * and makes deep copies of such groups. The keys of each JSON object decide which element
 * constructor is used: "headers" makes a table element, with or without "rows"; "options" makes a
 * choice element; "link" makes a linked element, with or without "value"; anything else makes a
 * text element with an empty link. A JSONException is logged and ends parsing. cloneContainer
 * starts a new container from the name alone and then fills it with a copy of each element.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalDocumentContainer {

    private static final String TAG = "DigDocCont";

    public String name;
    public List<DigitalDocumentFormElement> elementList = new ArrayList<>();

    public DigitalDocumentContainer(String containerName) {
        name = containerName;
    }

    public DigitalDocumentContainer(String containerName, JSONArray elementsJsonArray) {
        name = containerName;
        buildList(elementsJsonArray);
    }

    /**
     * A null array leaves elementList untouched. Otherwise the list is cleared first, so it holds
     * only what this array yields.
     */
    private void buildList(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        elementList.clear();
        try {
            for (int index = 0; index < jsonArray.length(); index++) {
                // Each entry must be a JSON object. Any other value throws ClassCastException, and
                // the JSONException handler below does not catch it.
                JSONObject jsonObject = (JSONObject)jsonArray.get(index);

                DigitalDocumentFormElement element;

                // Key order decides the kind. For example, an object with both "headers" and
                // "options" becomes a table element, and its options are passed as null, so they
                // are ignored.
                if(jsonObject.has("headers")) {// building a few table elements
                    if(jsonObject.has("rows")) {// fill a table with rows from form table
                        // "is_mandatory" must be an int. Only 1 gives true, and any other number
                        // gives false. A missing "name", "type" or "is_mandatory" throws
                        // JSONException, which ends the whole loop.
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("name"),
                                jsonObject.optString("link", ""),
                                jsonObject.getString("type"),
                                jsonObject.getJSONArray("headers"),
                                null,
                                jsonObject.getInt("is_mandatory") == 1,
                                jsonObject.getJSONArray("rows"));
                    }
                    else {
                        // Headers without "rows" pass null rows, so fillRows returns at once and
                        // the element's tableRows list stays empty.
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("name"),
                                jsonObject.optString("link", ""),
                                jsonObject.getString("type"),
                                jsonObject.getJSONArray("headers"),
                                null,
                                jsonObject.getInt("is_mandatory") == 1,
                                null);
                    }
                }
                else if(jsonObject.has("options")) // building an element with options
                    element = new DigitalDocumentFormElement(
                            jsonObject.getString("name"),
                            jsonObject.optString("link", ""),
                            jsonObject.getString("type"),
                            null,
                            jsonObject.getJSONArray("options"),
                            jsonObject.getInt("is_mandatory") == 1,
                            null);
                else if(jsonObject.has("link")) {
                    // With "value", the five-argument constructor stores the value as given and
                    // leaves tableData and options as their empty initial lists.
                    if(jsonObject.has("value"))
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("name"),
                                jsonObject.getString("link"),
                                jsonObject.getString("type"),
                                jsonObject.getInt("is_mandatory") == 1,
                                jsonObject.getString("value")
                        );
                    else
                        element = new DigitalDocumentFormElement(
                                jsonObject.getString("name"),
                                jsonObject.getString("link"),
                                jsonObject.getString("type"),
                                null,
                                null,
                                jsonObject.getInt("is_mandatory") == 1,
                                null
                        );
                }
                else// building a text element
                    element = new DigitalDocumentFormElement(
                            jsonObject.getString("name"),
                            "",
                            jsonObject.getString("type"),
                            null,
                            null,
                            jsonObject.getInt("is_mandatory") == 1,
                            null);

                // An element is added only after it is fully built, so a failing entry adds
                // nothing.
                elementList.add(element);
            }
        }
        catch (JSONException JSONException) {
            // Elements parsed before the failing entry stay in the list. The failing entry and
            // everything after it are skipped.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    /**
     * The name-only constructor leaves elementList empty, so the copy receives exactly one cloned
     * element for each original, in the same order.
     */
    public DigitalDocumentContainer cloneContainer() {
        DigitalDocumentContainer container = new DigitalDocumentContainer(name);
        container.cloneElements(elementList);

        return container;
    }

    /**
     * Appends rather than replaces, so it relies on being called on the fresh container made by
     * cloneContainer.
     */
    private void cloneElements(List<DigitalDocumentFormElement> elements) {
        for(DigitalDocumentFormElement element : elements)
            elementList.add(element.cloneElement());
    }
}
