/*
 * Describes one form definition: id, name, swipe flag, containers of form elements and start event
 * ids. It also carries fields for a built instance: creation time, data id, empty-built flag and
 * coordinates. The JSON constructor parses containers and start events. The second constructor
 * takes plain values and leaves both lists empty; cloneForm uses it and then deep-copies each
 * container. cloneForm copies neither startEvents nor latitude and longitude, so a copy has an
 * empty event list and 0.0 coordinates. No constructor here sets the coordinates.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalDocumentForm {

    private static final String TAG = "DigDocForm";

    public int id;
    public String name;
    public boolean swipe;
    public String createdAt;
    public List<DigitalDocumentContainer> containerList;
    public List<Integer> startEvents;

    public int dataId;
    public boolean emptyBuilt;

    public double latitude;
    public double longitude;

    public int orderType; // order type with which this form is built

    public DigitalDocumentForm(
            int id,
            String name,
            boolean swipe,
            JSONArray containerList,
            JSONArray startEvents,
            int orderType) {
        // The lists are created before the build methods run, because those methods clear and add.
        // A null array leaves the matching list empty.
        this.containerList = new ArrayList<>();
        this.startEvents = new ArrayList<>();
        this.id = id;
        this.name = name;
        this.swipe = swipe;
        this.orderType = orderType;
        buildContainerList(containerList);
        buildStartEvents(startEvents);
    }

    public DigitalDocumentForm(
            int id,
            String name,
            boolean swipe,
            String createdAt,
            boolean emptyBuilt,
            int dataId,
            int orderType) {
        this.containerList = new ArrayList<>();
        this.startEvents = new ArrayList<>();
        this.id = id;
        this.name = name;
        this.swipe = swipe;
        this.createdAt = createdAt;
        this.emptyBuilt = emptyBuilt;
        this.dataId = dataId;
        this.orderType = orderType;
    }

    /**
     * Each entry needs "name" and "elements". A JSONException keeps the containers built so far
     * and skips the rest.
     */
    private void buildContainerList(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.containerList.clear();
        try {
            for(int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = (JSONObject)jsonArray.get(index);

                DigitalDocumentContainer container = new DigitalDocumentContainer(
                        jsonObject.getString("name"),
                        jsonObject.getJSONArray("elements"));

                containerList.add(container);
            }
        }
        catch (JSONException JSONException) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
        }
    }

    public DigitalDocumentForm cloneForm() {
        DigitalDocumentForm form = new DigitalDocumentForm(
                id,
                name,
                swipe,
                createdAt,
                emptyBuilt,
                dataId,
                orderType);
        // The second constructor leaves containerList empty, so cloneContainer fills it with
        // exactly one copy per original container.
        form.cloneContainer(containerList);

        return form;
    }

    private void cloneContainer(List<DigitalDocumentContainer> container) {
        for(DigitalDocumentContainer digitalDocumentContainer : container)
            containerList.add(digitalDocumentContainer.cloneContainer());
    }

    public void setCreateAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The try sits inside the loop, so a logged failure at one index does not stop the following
     * entries.
     */
    private void buildStartEvents(JSONArray jsonArray) {
        if(jsonArray == null)
            return;
        this.startEvents.clear();
        for(int index = 0; index < jsonArray.length(); index++) {
            try {
                // The cast unboxes an Integer. An entry parsed as a Long or a String throws
                // ClassCastException, which the JSONException handler does not catch.
                int entry_id = (int)jsonArray.get(index);
                startEvents.add(entry_id);
            }
            catch (JSONException JSONException) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, JSONException.getMessage());
            }
        }
    }
}
