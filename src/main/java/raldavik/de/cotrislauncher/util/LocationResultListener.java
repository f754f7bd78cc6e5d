package raldavik.de.cotrislauncher.util;

import android.location.Location;

/**
 * Receives the result of LocationHelper.getLocation exactly once.
 */
public abstract class LocationResultListener {

    /**
     * @param success  false if no position could be found (location is null then)
     * @param location the position found
     */
    public abstract void onResult(boolean success, Location location);

    /**
     * true: one attempt only, then report; false: retry a few times before giving up.
     */
    public boolean tryOneTime() {
        return false;
    }
}
