// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// functional (work progress) state of an order on the device.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

/**
 * Functional order states. The first constant stands for "no functional state"; the order of the
 * constants is part of the contract, since apps derive ids from ordinal() (e.g. form start events
 * 3 + ordinal, 4 to 8).
 */
public enum FunctionalOrderState {
    NONE,
    STARTED,
    ARRIVED_AT_DESTINATION,
    STARTED_WORK,
    FINISHED_WORK,
    DEPARTED_FROM_DESTINATION
}
