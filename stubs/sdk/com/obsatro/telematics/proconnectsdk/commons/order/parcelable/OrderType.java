// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// kind of an order.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

public enum OrderType {
    SERVICE,
    PICKUP,
    DELIVERY
}
