// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// thrown when a fleet API call was refused.
package com.garmin.android.fleet.api;

public class APICallException extends Exception {
    public APICallException(String message) {
        super(message);
    }
}
