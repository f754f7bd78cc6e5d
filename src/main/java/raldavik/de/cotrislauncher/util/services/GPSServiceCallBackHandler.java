/*
 * Declares a single callback that receives a Location for the current position.
 */
package raldavik.de.cotrislauncher.util.services;

import android.location.Location;

public interface GPSServiceCallBackHandler
{
    void getCurrentPosition(Location location);
}
