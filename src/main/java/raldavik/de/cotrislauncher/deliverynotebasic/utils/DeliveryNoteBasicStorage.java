package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.util.StorableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Storable list of all basic delivery notes. The list starts empty.
 */
public class DeliveryNoteBasicStorage extends StorableObject {

    public List<DeliveryNoteBasic> deliveryNotesBasic = new ArrayList<>();

    /**
     * Like StorableObject.load; the page bitmaps of every note are rebuilt, as they are not stored.
     */
    public static <T> T load(String key, SharedPreferences preferences, Class<T> type) throws IOException {
        T storage = StorableObject.load(key, preferences, type);
        if (storage instanceof DeliveryNoteBasicStorage && ((DeliveryNoteBasicStorage) storage).deliveryNotesBasic != null) {
            for (DeliveryNoteBasic note : ((DeliveryNoteBasicStorage) storage).deliveryNotesBasic) {
                if (note != null) note.restoreImages();
            }
        }
        return storage;
    }
}
