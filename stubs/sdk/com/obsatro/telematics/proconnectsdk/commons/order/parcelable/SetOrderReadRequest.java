// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// request marking an order as read.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

public final class SetOrderReadRequest {
    public final long orderId;

    public SetOrderReadRequest(long orderId) {
        this.orderId = orderId;
    }
}
