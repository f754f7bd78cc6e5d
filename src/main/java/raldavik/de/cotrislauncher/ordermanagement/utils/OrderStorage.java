/*
 * StorableObject holding a tour's orders. Moshi reads and writes the list under the JSON key
 * "parts", and it starts empty.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class OrderStorage extends StorableObject {
    @Json(name="parts")
    public List<Order> orderList;
    public int tour_id;

    public OrderStorage() {
        orderList = new ArrayList<Order>();
    }
}//class OrderStorage
