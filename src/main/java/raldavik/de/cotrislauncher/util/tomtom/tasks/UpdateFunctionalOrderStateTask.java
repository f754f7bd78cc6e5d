/*
 * Sets an order's functional state through the SDK's order client. It returns true when the call
 * completes and false when it throws. The exception itself is dropped, with no log or listener, so
 * callers learn only the boolean.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.SetFunctionalOrderStateRequest;

public class UpdateFunctionalOrderStateTask extends OwnProConnectTask<Boolean> {

    private long orderId;
    private FunctionalOrderState functionalOrderState;

    public UpdateFunctionalOrderStateTask(long orderId, FunctionalOrderState state) {
        this.orderId = orderId;
        this.functionalOrderState = state;
    }

    @Override
    protected Boolean doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            proConnectSdk.getOrderClient().setFunctionalOrderState(new SetFunctionalOrderStateRequest(orderId,
                    functionalOrderState));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
