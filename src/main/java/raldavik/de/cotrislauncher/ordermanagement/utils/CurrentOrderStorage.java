/*
 * Holds the orders read from or written to the JSON key "part", together with an integer result,
 * as a storable object.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store Orders
 */
public class CurrentOrderStorage extends StorableObject {

    @Json(name = "part")
    public List<Order> order = new ArrayList<>();
    public int result;
}
