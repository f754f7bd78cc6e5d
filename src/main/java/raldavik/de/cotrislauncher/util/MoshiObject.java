package raldavik.de.cotrislauncher.util;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Base of the model classes that are turned into JSON by Moshi from their public fields
 * (transient fields are skipped, @Json names are honoured, unknown keys are ignored).
 * Must not declare instance fields itself, Moshi would serialise them with every subclass.
 */
public abstract class MoshiObject {

    private static final String TAG = "MoshiObject";

    private static Moshi moshi;

    protected static synchronized Moshi getMoshi() {
        if (moshi == null) {
            moshi = new Moshi.Builder().build();
        }
        return moshi;
    }

    /**
     * JSON of this object, written with the adapter of the given type ("" if that fails).
     */
    @SuppressWarnings("unchecked")
    public String toJson(Class<?> type) {
        try {
            JsonAdapter<Object> adapter = (JsonAdapter<Object>) getMoshi().adapter(type);
            return adapter.toJson(this);
        } catch (RuntimeException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "toJson: " + e.getMessage());
            return "";
        }
    }

    /**
     * Reads an object of the given type. Empty or malformed JSON and data that does not fit the type
     * throw IOException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(Type type, String json) throws IOException {
        if (json == null) {
            throw new IOException("no json data");
        }
        try {
            JsonAdapter<T> adapter = (JsonAdapter<T>) getMoshi().adapter(type);
            return adapter.fromJson(json);
        } catch (JsonDataException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
