/*
 * Persistable record of one branch, its packages and a checked flag, all starting empty or false.
 */
package raldavik.de.cotrislauncher.packing.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class BranchAndPackagesStorage extends StorableObject {

    public boolean checked = false;
    public String branch = "";
    /**
     * Read and written under the JSON key "packages".
     */
    @Json(name="packages")
    public List<Packages> packagesList = new ArrayList<>();

    public BranchAndPackagesStorage() {
    }
}
