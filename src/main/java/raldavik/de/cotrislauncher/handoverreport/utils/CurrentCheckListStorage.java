/*
 * Deserialization target whose JSON key container holds the list of checklists; the vehicle screen
 * reads only the first entry.
 */
package raldavik.de.cotrislauncher.handoverreport.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class CurrentCheckListStorage extends StorableObject {
    @Json(name = "container")
    public List<CheckList> currentCheckList = new ArrayList<>();
}
