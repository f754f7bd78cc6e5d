/*
 * Holds the OrderDetails list under the JSON name "jsonFields" through Moshi's @Json, starting as
 * an empty list.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsStorage extends StorableObject {

    @Json(name = "jsonFields")
    public List<OrderDetails> orderDetailsList = new ArrayList<>();

}
