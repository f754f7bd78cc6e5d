// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// request changing the technical state of an order.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

public final class SetTechnicalOrderStateRequest {
    public final long orderId;
    public final TechnicalOrderState technicalOrderState;
    /** Reason text, e.g. for a cancelled or suspended order; may be null. */
    public final String reason;

    public SetTechnicalOrderStateRequest(long orderId, TechnicalOrderState technicalOrderState) {
        this(orderId, technicalOrderState, null);
    }

    public SetTechnicalOrderStateRequest(long orderId, TechnicalOrderState technicalOrderState, String reason) {
        this.orderId = orderId;
        this.technicalOrderState = technicalOrderState;
        this.reason = reason;
    }
}
