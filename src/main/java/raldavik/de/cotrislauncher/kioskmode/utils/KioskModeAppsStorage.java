/*
 * Storable set of kiosk-mode app entries for a device, with the list written under the JSON key
 * device_apps. The constructor starts with an empty list so entries can be added directly.
 */
package raldavik.de.cotrislauncher.kioskmode.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.util.ArrayList;
import java.util.List;

public class KioskModeAppsStorage extends StorableObject {

    public String device_id = "";
    @Json(name = "device_apps")
    public List<KioskModeApp> kioskModeAppsList;


    public KioskModeAppsStorage()
    {
        this.kioskModeAppsList = new ArrayList<>();
    }

}
