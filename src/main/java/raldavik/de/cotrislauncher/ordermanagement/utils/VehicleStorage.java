/*
 * StorableObject whose vehicle list is mapped to the JSON key "vehicles" by Moshi and starts as an
 * empty list, not null.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class VehicleStorage extends StorableObject {
    @Json(name = "vehicles")
    public List<Vehicle> vehicleList;

    public VehicleStorage() {
        vehicleList = new ArrayList<Vehicle>();
    }
}
