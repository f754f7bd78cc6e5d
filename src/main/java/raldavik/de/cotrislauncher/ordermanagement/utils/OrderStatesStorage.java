/*
 * StorableObject holding a list of Order entries; the list is created empty, so it is not null
 * before use.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class OrderStatesStorage extends StorableObject {
    public List<Order> orderStates;

    public OrderStatesStorage() {
        orderStates = new ArrayList<Order>();
    }
}
