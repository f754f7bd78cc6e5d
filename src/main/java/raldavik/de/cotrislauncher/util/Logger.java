/*
 * Single shared logger that maps its own levels onto Android logcat priorities under one fixed
 * tag; callers obtain it with getInstance and then call log.
 */
package raldavik.de.cotrislauncher.util;

import android.util.Log;

/**
 * Process-wide log of the configuration and network layer (logcat, tag "Logger").
 */
public class Logger {

    private static final String TAG = "Logger";

    private static Logger instance;

    public enum LogLevel {
        ERROR,
        NORMAL,
        VERBOSE,
        VERVERBOSE_PLACEHOLDER
    }

    private Logger() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void log(String message, LogLevel level) {
        String msg = message == null ? "null" : message;
        // A null level falls back to NORMAL and a null message is written as the text "null", so
        // log does not throw on null input.
        if (level == null) {
            level = LogLevel.NORMAL;
        }
        // ERROR goes to error, NORMAL to info, VERBOSE to debug, and VERVERBOSE_PLACEHOLDER or
        // anything else to verbose.
        switch (level) {
            case ERROR:
                Log.e(TAG, msg);
                break;
            case NORMAL:
                Log.i(TAG, msg);
                break;
            case VERBOSE:
                Log.d(TAG, msg);
                break;
            case VERVERBOSE_PLACEHOLDER:
            default:
                Log.v(TAG, msg);
                break;
        }
    }

    /**
     * Logs the throwable with its stack trace as an error.
     */
    public void log(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        // String.valueOf turns a missing message into "null"; the stack trace is attached to the
        // entry.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
