/*
 * Wraps the customer list that Moshi reads and writes under the JSON key customers, as a
 * StorableObject.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class CustomerStorage extends StorableObject {

    @Json(name = "customers")
    public List<Customer> customerList;

    /**
     * A freshly constructed storage has an empty, non-null list.
     */
    public CustomerStorage() {
        customerList = new ArrayList<>();
    }
}
