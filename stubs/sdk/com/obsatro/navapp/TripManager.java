// Stand-in for the NavApp client library (com.obsatro.navapp, the device navigation app), which no registry serves:
// plans trips in the navigation app.
package com.obsatro.navapp;

/**
 * Plans a trip to a destination and keeps it as the navigation app's current trip. A destination
 * outside the valid coordinate range is reported to the client's ErrorCallback instead.
 */
public final class TripManager {
    private final ErrorCallback errorCallback;
    private Trip plannedTrip;

    TripManager(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void planTrip(Routeable destination, Trip.PlanListener listener) {
        if (destination == null || Math.abs(destination.getLatitude()) > 90 || Math.abs(destination.getLongitude()) > 180) {
            if (errorCallback != null) {
                errorCallback.onError(new NavAppError("Invalid destination"));
            }
            return;
        }
        Trip trip = new Trip(destination);
        synchronized (this) {
            plannedTrip = trip;
        }
        if (listener != null) {
            listener.onTripPlanResult(trip, Trip.PlanResult.SUCCESS);
        }
    }

    /** The trip planned last, or null. */
    public synchronized Trip getPlannedTrip() {
        return plannedTrip;
    }
}
