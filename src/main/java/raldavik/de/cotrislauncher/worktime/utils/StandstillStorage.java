/*
 * Wraps the standstill list that Moshi reads and writes under the JSON key standstills, as a
 * StorableObject.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class StandstillStorage extends StorableObject {

    @Json(name = "standstills")
    public List<Standstill> standstillList;

    /**
     * A freshly constructed storage has an empty, non-null list.
     */
    public StandstillStorage() {
        standstillList = new ArrayList<>();
    }
}
