// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// technical state of an order on the device.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

/**
 * Technical order states. The order of the constants is part of the contract: apps derive ids from
 * ordinal() (e.g. form start events 11 + ordinal, so FINISHED gives 18).
 */
public enum TechnicalOrderState {
    RECEIVED,
    READ,
    ACCEPTED,
    ACTIVE,
    SUSPENDED,
    RESUMED,
    CANCELLED,
    FINISHED
}
