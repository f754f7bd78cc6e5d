// Stand-in for the NavApp client library (com.obsatro.navapp, the device navigation app), which no registry serves:
// a position a trip can be planned to.
package com.obsatro.navapp;

public final class Routeable {
    private final double latitude;
    private final double longitude;

    Routeable(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
