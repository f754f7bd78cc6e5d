// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// the pair of technical and functional state of an order.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

public final class OrderState {
    public final TechnicalOrderState technicalOrderState;
    public final FunctionalOrderState functionalOrderState;

    public OrderState(TechnicalOrderState technicalOrderState, FunctionalOrderState functionalOrderState) {
        this.technicalOrderState = technicalOrderState;
        this.functionalOrderState = functionalOrderState;
    }

    @Override
    public String toString() {
        return technicalOrderState + "/" + functionalOrderState;
    }
}
