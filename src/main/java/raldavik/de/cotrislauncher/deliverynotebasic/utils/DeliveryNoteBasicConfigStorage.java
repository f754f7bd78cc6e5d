package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.io.IOException;

/**
 * Storable config note of the basic delivery note app. It stays null until it was fetched.
 */
public class DeliveryNoteBasicConfigStorage extends StorableObject {

    public DeliveryNoteBasic deliveryNoteBasicConfig;

    /**
     * Like StorableObject.load; the page bitmaps of the config note are rebuilt, as they are not stored.
     */
    public static <T> T load(String key, SharedPreferences preferences, Class<T> type) throws IOException {
        T storage = StorableObject.load(key, preferences, type);
        if (storage instanceof DeliveryNoteBasicConfigStorage && ((DeliveryNoteBasicConfigStorage) storage).deliveryNoteBasicConfig != null) {
            ((DeliveryNoteBasicConfigStorage) storage).deliveryNoteBasicConfig.restoreImages();
        }
        return storage;
    }
}
