/*
 * Keeps two container lists, dropped and picked, which Moshi maps to the JSON keys "data" and
 * "data2". join merges another instance into this one by container number and empties that
 * instance's lists in the process. clear swaps in new empty lists instead of clearing the old
 * ones, so anyone holding the old lists keeps their contents.
 */
package raldavik.de.cotrislauncher.container.util.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;

import java.util.ArrayList;
import java.util.List;

public class DataContainer extends MoshiObject {
    @Json(name = "data")
    public List<Container> droppedContainers = new ArrayList<>();
    @Json(name = "data2")
    public List<Container> pickedContainers = new ArrayList<>();


    public void clear() {
        pickedContainers = new ArrayList<>();
        droppedContainers = new ArrayList<>();
    }

    public void join(DataContainer containers2) {

        joinContainerList(droppedContainers, containers2.droppedContainers);

        joinContainerList(pickedContainers, containers2.pickedContainers);
    }

    /**
     * Drains list2 from its head. Example: list1 [A(old)] and list2 [A(new), B] give list1 [A(old)
     * with A(new)'s distance and coordinates, B], and list2 ends up empty. Matching is a linear
     * scan per item, and list1's own flags and context are kept on merged entries.
     */
    private static void joinContainerList(List<Container> containerList1, List<Container> containerList2) {

        while (containerList2.size() > 0) {
            Container container = containerList2.get(0);

            Container c2 = getContainer(containerList1, container.number);

            // Unknown numbers are appended. For a known number this list keeps its own entry, the
            // incoming distance and coordinates are copied onto it, and the incoming object is then
            // discarded.
            if(c2 == null) {
                containerList1.add(container);
            } else {
                c2.distance = container.distance;
                c2.longitude = container.longitude;
                c2.latitude = container.latitude;
            }
            // Container does not override equals, so this removes by identity, which here is the
            // head element just read.
            containerList2.remove(container);
        }

        for(Container container : containerList2) {
                containerList1.add(container);
        }
    }

    /**
     * Returns the first entry with an equal number, or null when none matches or the list is
     * empty.
     */
    private static Container getContainer(List<Container> containerList, String number) {
        for(Container container : containerList) {
            if(container.number.equals(number))
                return container;
        }
        return null;
    }


}
