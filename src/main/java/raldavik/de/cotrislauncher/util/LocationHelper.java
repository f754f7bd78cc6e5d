/*
 * Resolves one position per getLocation call in three stages: a last known fix from the GPS,
 * network or passive provider if it is at most two minutes old, else live updates from the enabled
 * GPS and network providers, else the older last known fix as a fallback. Live requests run in a
 * Request object that owns the attempt count, a per-attempt timeout and a done flag, with its
 * callbacks on the main looper. calculateDistance is a separate static helper for the great-circle
 * distance between two points.
 */
package raldavik.de.cotrislauncher.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Finds the current position with the platform LocationManager (GPS and network provider).
 * A recent last known position is reported at once on the calling thread; otherwise updates are
 * requested on the main looper (callers may run on threads whose looper never loops) and the
 * result arrives there. The listener is always called exactly once.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    /** A last known position younger than this is used directly. */
    private static final long MAX_LAST_LOCATION_AGE_MS = 2 * 60 * 1000;
    /** Wait per attempt. */
    private static final long ATTEMPT_TIMEOUT_MS = 10000;
    /** Attempts when the listener does not ask for a single try. */
    private static final int MAX_ATTEMPTS = 3;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LocationHelper(Context context) {
        this.context = context;
        // A null context leaves locationManager null, which getLocation reports as failure before
        // the context is ever used.
        this.locationManager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(final LocationResultListener listener) {
        if (listener == null) {
            return;
        }
        if (locationManager == null || !hasPermission()) {
            Util.writeLog(Util.LOG_TYPE.WARNING, TAG, "no location service or permission");
            listener.onResult(false, null);
            return;
        }

        Location last = getLastKnownLocation();
        // Example: a fix taken 90 s ago (90000 ms, within 120000) is returned at once; one taken 3
        // min ago is kept only as the fallback for the live request.
        if (last != null && System.currentTimeMillis() - last.getTime() <= MAX_LAST_LOCATION_AGE_MS) {
            listener.onResult(true, last);
            return;
        }

        List<String> providers = getEnabledProviders();
        // With no provider enabled there is nothing to wait for, so the stale fix, if any, is
        // reported immediately.
        if (providers.isEmpty()) {
            Util.writeLog(Util.LOG_TYPE.WARNING, TAG, "no location provider enabled");
            deliverFallback(listener, last);
            return;
        }

        // Each attempt waits ATTEMPT_TIMEOUT_MS, so the worst case before the fallback is 10 s
        // with tryOneTime and 30 s otherwise.
        final int attempts = listener.tryOneTime() ? 1 : MAX_ATTEMPTS;
        new Request(listener, providers, attempts, last).start();
    }

    /**
     * Distance in metres between two points (longitude first).
     */
    public static long calculateDistance(double lon1, double lat1, double lon2, double lat2) {
        // Haversine formula on a sphere of mean radius 6371 km, rounded to whole metres; example:
        // two points one degree of latitude apart at equal longitude give 6371000 × π/180 ≈ 111195
        // m.
        final double earthRadius = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return Math.round(earthRadius * c);
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> getEnabledProviders() {
        List<String> providers = new ArrayList<>();
        // GPS comes before network; a provider that throws is skipped instead of failing the whole
        // lookup.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    providers.add(provider);
                }
            } catch (IllegalArgumentException | SecurityException e) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, provider + ": " + e.getMessage());
            }
        }
        return providers;
    }

    /**
     * The newest last known position of all providers, or null.
     */
    private Location getLastKnownLocation() {
        Location best = null;
        // The passive provider is consulted only here, never for live requests. Only a strictly
        // newer timestamp replaces best, so on a tie the earlier provider in this order wins.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (IllegalArgumentException | SecurityException e) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, provider + ": " + e.getMessage());
            }
        }
        return best;
    }

    /**
     * Without a fresh fix an older last known position still counts; without any it is a failure.
     */
    private static void deliverFallback(LocationResultListener listener, Location last) {
        if (last != null) {
            listener.onResult(true, last);
        } else {
            listener.onResult(false, null);
        }
    }

    /**
     * One location request with its attempts; everything runs on the main looper.
     */
    private class Request implements LocationListener {

        private final LocationResultListener listener;
        private final List<String> providers;
        private final Location lastKnown;
        /**
         * Guards finish, so a fix arriving after the last timeout, or a second fix, never reports
         * a second time.
         */
        private final AtomicBoolean done = new AtomicBoolean(false);
        /**
         * Only touched on the main looper, where start, the timeout and the location callbacks all
         * run, so it needs no synchronisation.
         */
        private int attemptsLeft;

        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // Drops the expired attempt's registration first; with 3 attempts the count goes
                // 3→2 and 2→1 with a retry each, and at 1→0 finish(null) reports the fallback.
                removeUpdates();
                attemptsLeft--;
                if (attemptsLeft > 0 && !done.get()) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "no position yet, retrying");
                    requestUpdates();
                } else {
                    finish(null);
                }
            }
        };

        Request(LocationResultListener listener, List<String> providers, int attempts, Location lastKnown) {
            this.listener = listener;
            this.providers = providers;
            this.attemptsLeft = attempts;
            this.lastKnown = lastKnown;
        }

        void start() {
            // Posting moves the registration onto the main looper even when getLocation was called
            // from a worker thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestUpdates();
                }
            });
        }

        private void requestUpdates() {
            boolean requested = false;
            for (String provider : providers) {
                try {
                    // Minimum time 1000 ms and minimum distance 0; the first fix from any listed
                    // provider ends the request.
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    requested = true;
                } catch (IllegalArgumentException | SecurityException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, provider + ": " + e.getMessage());
                }
            }
            // If every provider refused registration no timeout is scheduled and the fallback is
            // reported at once.
            if (!requested) {
                finish(null);
                return;
            }
            mainHandler.postDelayed(timeout, ATTEMPT_TIMEOUT_MS);
        }

        private void removeUpdates() {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }

        private void finish(Location location) {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            // Cancels a pending timeout so no retry starts after the result is out.
            mainHandler.removeCallbacks(timeout);
            removeUpdates();
            if (location != null) {
                listener.onResult(true, location);
            } else {
                deliverFallback(listener, lastKnown);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Null fixes are ignored and the attempt keeps waiting.
            if (location != null) {
                finish(location);
            }
        }

        /**
         * Provider changes are not acted on; a provider that goes off simply yields no fix until
         * the timeout.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
