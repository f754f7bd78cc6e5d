// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// request changing the functional state of an order.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

public final class SetFunctionalOrderStateRequest {
    public final long orderId;
    public final FunctionalOrderState functionalOrderState;

    public SetFunctionalOrderStateRequest(long orderId, FunctionalOrderState functionalOrderState) {
        this.orderId = orderId;
        this.functionalOrderState = functionalOrderState;
    }
}
