package raldavik.de.cotrislauncher.util;

import android.content.SharedPreferences;

import java.io.IOException;

/**
 * A MoshiObject that is stored as JSON under a key in SharedPreferences.
 */
public abstract class StorableObject extends MoshiObject {

    public void save(String key, SharedPreferences preferences) {
        preferences.edit().putString(key, toJson(getClass())).apply();
    }

    /**
     * The object stored under key, or null if nothing is stored there.
     */
    public static <T> T load(String key, SharedPreferences preferences, Class<T> type) throws IOException {
        if (preferences == null) {
            return null;
        }
        String json = preferences.getString(key, null);
        if (json == null || json.equals("")) {
            return null;
        }
        return fromJson(type, json);
    }

    public static <T> T load(String json, Class<T> type) throws IOException {
        return fromJson(type, json);
    }
}
