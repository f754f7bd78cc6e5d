/*
 * Holds the OrderFile list under the JSON name "files" through Moshi's @Json, starting as an empty
 * list.
 */
package raldavik.de.cotrislauncher.ordermanagement.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class OrderFilesStorage extends StorableObject {

    @Json(name = "files")
    public List<OrderFile> orderFileList = new ArrayList<>();

}
