// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// access to the driver logged in on the device.
package com.obsatro.telematics.proconnectsdk.api;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;

public final class DriverClient {

    DriverClient() {
    }

    /** The logged-in driver, or null if none is logged in. */
    public Driver getDriver() {
        synchronized (DeviceState.class) {
            return DeviceState.driver;
        }
    }
}
