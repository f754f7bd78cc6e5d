/*
 * Persistable container for saved addresses; the list maps to the JSON key "userdata" and starts
 * out empty.
 */
package raldavik.de.cotrislauncher.navigation.util;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class AddressStorage extends StorableObject {
    @Json(name = "userdata")
    public List<VisualAddress> addressList;

    public AddressStorage() {
        addressList = new ArrayList<>();
    }
}
