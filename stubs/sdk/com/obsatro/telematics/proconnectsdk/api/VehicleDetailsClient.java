// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// access to the vehicle's details.
package com.obsatro.telematics.proconnectsdk.api;

import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

public final class VehicleDetailsClient {

    VehicleDetailsClient() {
    }

    /** The vehicle's details, or null if the device has none. */
    public VehicleDetails getVehicleDetails() {
        synchronized (DeviceState.class) {
            return DeviceState.vehicleDetails;
        }
    }
}
