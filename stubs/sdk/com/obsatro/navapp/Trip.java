// Stand-in for the NavApp client library (com.obsatro.navapp, the device navigation app), which no registry serves:
// a planned trip.
package com.obsatro.navapp;

public final class Trip {

    public enum PlanResult {
        SUCCESS
    }

    public interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult planResult);
    }

    private final Routeable destination;

    Trip(Routeable destination) {
        this.destination = destination;
    }

    public Routeable getDestination() {
        return destination;
    }
}
