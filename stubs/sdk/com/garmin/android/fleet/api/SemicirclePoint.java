// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// a position in semicircles (2^31 semicircles = 180 degrees).
package com.garmin.android.fleet.api;

public class SemicirclePoint {
    private final int latitude;
    private final int longitude;

    public SemicirclePoint(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static int degreesToSemicircles(double degrees) {
        return (int) Math.round(degrees * (2147483648.0 / 180.0));
    }

    public static SemicirclePoint fromDegrees(double latitude, double longitude) {
        return new SemicirclePoint(degreesToSemicircles(latitude), degreesToSemicircles(longitude));
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }
}
