/*
 * Holds the settings map used by AppConfig; join copies entries in and overwrites keys that are
 * already present.
 */
package raldavik.de.cotrislauncher.util.config;

import raldavik.de.cotrislauncher.util.MoshiObject;

import java.util.HashMap;
import java.util.Map;

public class AppConfigContainer extends MoshiObject {
    public Map<String, String> values = new HashMap<>();

    public void join(Map<String, String> values) {
        this.values.putAll(values);
    }
}
