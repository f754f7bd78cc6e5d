// Stand-in for the NavApp client library (com.obsatro.navapp, the device navigation app), which no registry serves:
// the connection to the navigation app.
package com.obsatro.navapp;

import android.content.Context;

/**
 * Client of the device's navigation app. The navigation app exists only on the device: like the
 * ProConnect stand-in, {@link Factory#make} throws a RuntimeException unless the boolean
 * "device_mode" in the SharedPreferences file "proconnect_stub" is true.
 */
public final class NavAppClient {
    private final TripManager tripManager;

    private NavAppClient(ErrorCallback errorCallback) {
        this.tripManager = new TripManager(errorCallback);
    }

    public static final class Factory {
        private Factory() {
        }

        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            if (!context.getSharedPreferences("proconnect_stub", Context.MODE_PRIVATE).getBoolean("device_mode", false)) {
                throw new IllegalStateException("NavApp not available on this device");
            }
            return new NavAppClient(errorCallback);
        }
    }

    public TripManager getTripManager() {
        return tripManager;
    }

    public Routeable makeRouteable(double latitude, double longitude) {
        return new Routeable(latitude, longitude);
    }
}
