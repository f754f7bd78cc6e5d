/*
 * Keeps app settings as a string-to-string map and reads them back as strings, booleans or ints,
 * with fallbacks for missing keys. load merges a JSON object into the current map. registerConfig
 * adds defaults without overwriting. save serialises the whole map with Moshi into
 * SharedConfiguration and persists it. All methods share the one container field, so the order of
 * load, registerConfig and reset decides which values survive.
 */
package raldavik.de.cotrislauncher.util.config;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import raldavik.de.cotrislauncher.util.SharedConfiguration;
import raldavik.de.cotrislauncher.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    private static final String TAG = "AppConfig";
    public AppConfigContainer container = new AppConfigContainer();

    public String getString(String key) {
        String value = container.values.get(key);
        if (value == null) {
            return "";
        }

        return value;
    }

    public String getString(String key, String defaultValue) {
        String value = container.values.get(key);
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    public Boolean getBoolean(String key) {
        String value = container.values.get(key);
        if (value == null) {
            return false;
        }

        // Matching is exact and case-sensitive: only "1" and "true" count as true, so "TRUE",
        // "yes" or "0" all give false.
        return value.equals("1") || value.equals("true");
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        String value = container.values.get(key);
        if (value == null) {
            return defaultValue;
        }

        return value.equals("1") || value.equals("true");
    }

    public int getInt(String key) {
        String value = container.values.get(key);
        if (value == null) {
            return 0;
        }

        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

        return intValue;
    }

    public int getInt(String key, int defaultValue) {
        int value = getInt(key);
        // A stored 0 cannot be told apart from a missing or unparseable key, so a key holding "0"
        // with default 5 returns 5.
        if (value == 0) {
            return defaultValue;
        }

        return value;
    }

    public void registerConfig(String key, String value) {
        // Adds only a key that is absent, so defaults registered after load never replace loaded
        // values.
        if (container.values.get(key) == null) {
            container.values.put(key, value);
        }
    }

    public void load(String appConfigString) {
        if (!appConfigString.equals("")) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                Map<String, String> appConfig = moshi.<Map<String, String>>adapter(Types.newParameterizedType(Map.class,String.class,String.class)).fromJson(appConfigString);
                // Incoming keys overwrite existing ones, while keys missing from the JSON keep
                // their current values.
                container.join(appConfig);
                return;
            } catch (JsonDataException e) {
            } catch (IOException e) {
            }
        }

        // Reached on an empty string or a JSON error; the whole map, including registered
        // defaults, is replaced by an empty one.
        AppConfigContainer container = new AppConfigContainer();
        container.values = new HashMap<>();
        this.container = container;
    }

    public void save(SharedConfiguration sharedConfiguration) {
        Moshi moshi = new Moshi.Builder().build();
        // Writes the whole current map, including registered defaults, as one JSON object, then
        // calls save to persist it.
        sharedConfiguration.accountAppConfigData = moshi.adapter(Types.newParameterizedType(Map.class,String.class,String.class)).toJson(container.values);
        sharedConfiguration.save();
    }

    public void reset() {
        // Swapping in a new map drops every value, registered defaults included, until they are
        // registered again.
        container.values = new HashMap<>();
    }
}
