// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// thrown when the fleet service is not installed on this device.
package com.garmin.android.fleet.api;

public class ServiceNotAvailableException extends Exception {
    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
