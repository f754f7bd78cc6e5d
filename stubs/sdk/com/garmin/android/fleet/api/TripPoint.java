// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// a point of a trip: a destination (stop) or a shaping point the route passes.
package com.garmin.android.fleet.api;

public class TripPoint {

    public enum TripPointType {
        DESTINATION,
        SHAPING
    }

    private final SemicirclePoint point;
    private final TripPointType type;
    private final String name;

    public TripPoint(SemicirclePoint point, TripPointType type) {
        this(point, type, null);
    }

    public TripPoint(SemicirclePoint point, TripPointType type, String name) {
        this.point = point;
        this.type = type;
        this.name = name;
    }

    public SemicirclePoint getPoint() {
        return point;
    }

    public TripPointType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
