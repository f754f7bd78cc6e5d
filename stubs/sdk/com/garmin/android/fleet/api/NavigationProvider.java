// Stand-in for the Garmin fleet API (com.garmin.android.fleet.api, on Garmin fleet devices only), which no registry serves:
// the provider controlling the device's navigation.
package com.garmin.android.fleet.api;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation of the fleet device. The calls need a connected service (bindService first);
 * without one they throw APICallException, with a dead one RemoteException. The stand-in keeps
 * the trip or destination it was asked to navigate to.
 */
public class NavigationProvider extends BaseProvider<NavigationProvider> {
    private static final String SERVICE_PACKAGE = "com.garmin.android.fleet";
    private static final String BIND_ACTION = "com.garmin.android.fleet.api.action.BIND_NAVIGATION_PROVIDER";

    public enum RouteCalculationMode {
        FASTER_TIME,
        SHORTER_DISTANCE
    }

    public enum DecisionMode {
        ASK,
        AVOID,
        ALLOW
    }

    public enum AddViaType {
        START_NEW_ROUTE
    }

    private static NavigationProvider instance;

    private IBinder service;
    private RouteCalculationMode routeCalculationMode;
    private DecisionMode environmentalZoneDecisionMode;
    private List<TripPoint> trip;
    private SemicirclePoint destination;

    protected NavigationProvider() {
    }

    public static synchronized NavigationProvider getInstance() {
        if (instance == null) {
            instance = new NavigationProvider();
        }
        return instance;
    }

    @Override
    protected String getServicePackageName() {
        return SERVICE_PACKAGE;
    }

    @Override
    protected String getBindServiceAction() {
        return BIND_ACTION;
    }

    @Override
    protected synchronized void connectServiceInterface(IBinder service) {
        this.service = service;
    }

    @Override
    protected synchronized void disconnectServiceInterface() {
        this.service = null;
    }

    @Override
    protected synchronized boolean checkServiceReady() throws RemoteException {
        if (service == null) {
            return false;
        }
        if (!service.pingBinder()) {
            throw new DeadObjectException();
        }
        return true;
    }

    private void requireReady() throws RemoteException, APICallException {
        if (!checkServiceReady()) {
            throw new APICallException("Navigation provider not connected");
        }
    }

    public synchronized void setRouteCalculationMode(RouteCalculationMode mode) throws RemoteException, APICallException {
        requireReady();
        routeCalculationMode = mode;
    }

    public synchronized void setEnvironmentalZoneDecisionMode(DecisionMode mode) throws RemoteException, APICallException {
        requireReady();
        environmentalZoneDecisionMode = mode;
    }

    /** Starts a trip over the given points; refreshRate is the update interval in seconds. */
    public synchronized void startTrip(List<TripPoint> tripPoints, int refreshRate) throws RemoteException, APICallException {
        requireReady();
        if (tripPoints == null || tripPoints.isEmpty()) {
            throw new APICallException("Trip without points");
        }
        trip = new ArrayList<>(tripPoints);
        destination = null;
    }

    /** Navigates to a single point; START_NEW_ROUTE replaces the current route. */
    public synchronized void startNavigation(SemicirclePoint point, int refreshRate, AddViaType addViaType) throws RemoteException, APICallException {
        requireReady();
        if (point == null) {
            throw new APICallException("No destination");
        }
        destination = point;
        trip = null;
    }

    public synchronized List<TripPoint> getTrip() {
        return trip;
    }

    public synchronized SemicirclePoint getDestination() {
        return destination;
    }
}
