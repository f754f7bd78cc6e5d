/*
 * StorableObject collecting several OrderStorage objects in a list that starts empty and not null.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class OrderStorageAll extends StorableObject {
    public List<OrderStorage> orderStorages;

    public OrderStorageAll() {
        orderStorages = new ArrayList<OrderStorage>();
    }
}
