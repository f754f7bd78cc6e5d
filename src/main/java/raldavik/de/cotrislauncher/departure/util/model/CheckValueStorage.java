/*
 * Holds a list of CheckValueSave entries, which Moshi reads and writes under the JSON key
 * checkValues.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class CheckValueStorage extends StorableObject {

    @Json(name = "checkValues")
    public List<CheckValueSave> checkValueSaves = new ArrayList<>();



}
