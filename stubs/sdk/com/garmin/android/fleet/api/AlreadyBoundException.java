// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// thrown when the provider is already bound.
package com.garmin.android.fleet.api;

public class AlreadyBoundException extends Exception {
    public AlreadyBoundException(String message) {
        super(message);
    }
}
