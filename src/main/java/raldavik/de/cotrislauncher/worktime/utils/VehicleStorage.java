package raldavik.de.cotrislauncher.worktime.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class VehicleStorage extends StorableObject {
    @Json(name = "vehicles")
    public List<Vehicle> vehicleList;

    /**
     * A new instance starts with an empty list, not null; JSON key "vehicles".
     */
    public VehicleStorage() {
        vehicleList = new ArrayList<>();
    }
}
