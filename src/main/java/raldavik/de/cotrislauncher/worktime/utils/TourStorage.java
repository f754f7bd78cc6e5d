/*
 * Wraps the tour list that Moshi reads and writes under the JSON key tours, as a StorableObject.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class TourStorage extends StorableObject {

    @Json(name = "tours")
    public List<Tour> tourList;

    /**
     * A freshly constructed storage has an empty, non-null list.
     */
    public TourStorage() {
        tourList = new ArrayList<>();
    }
}
