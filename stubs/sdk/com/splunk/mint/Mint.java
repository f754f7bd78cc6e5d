// Stand-in for Splunk MINT (com.splunk.mint, crash reporting SDK), which no registry serves:
// it only logs what would have been reported.
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i(TAG, "session started (no reporting)");
    }

    public static void addExtraData(String key, String value) {
        Log.d(TAG, "extra data " + key + " = " + value);
    }

    public static void logException(Throwable exception) {
        Log.w(TAG, "exception logged", exception);
    }
}
