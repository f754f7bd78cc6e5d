/*
 * StorableObject whose tour list is mapped to the JSON key "tours" by Moshi and starts empty.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class TourStorage extends StorableObject {
    @Json(name = "tours")
    public List<Tour> tourList;

    public TourStorage() {
        tourList = new ArrayList<Tour>();
    }
}
