/*
 * Sets an order's technical state through the SDK's order client and reports success as a boolean.
 * Only CANCELLED and SUSPENDED requests carry a fixed reason text; the rest use the two-argument
 * request. Success writes a debug log with the order id. Failure writes the exception to the error
 * log and returns false.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.SetTechnicalOrderStateRequest;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;

import raldavik.de.cotrislauncher.util.Util;

public class UpdateTechnicalOrderStateTask extends OwnProConnectTask<Boolean> {

    private long orderId;
    private TechnicalOrderState technicalOrderState;

    public UpdateTechnicalOrderStateTask(long orderId, TechnicalOrderState state) {
        this.orderId = orderId;
        this.technicalOrderState = state;
    }

    @Override
    protected Boolean doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {

            // Example: CANCELLED sends the request with reason "updated from app", while ACCEPTED
            // sends one with id and state only.
            if ((technicalOrderState == TechnicalOrderState.CANCELLED) || (technicalOrderState == TechnicalOrderState.SUSPENDED)) {
                proConnectSdk.getOrderClient()
                        .setTechnicalOrderState(new SetTechnicalOrderStateRequest(orderId, technicalOrderState, "updated from app"));
            } else {
                proConnectSdk.getOrderClient()
                        .setTechnicalOrderState(new SetTechnicalOrderStateRequest(orderId, technicalOrderState));
            }

            // Logged only after the SDK call returns, so a debug entry means the request did not
            // throw.
            Util.writeLog(Util.LOG_TYPE.DEBUG, "UpdateTask", "orderId" + orderId);
            return true;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "UpdateOrder", e.toString());
            return false;
        }
    }

    private TechnicalOrderState getTechnicalOderState() {
        return TechnicalOrderState.ACCEPTED;
    }

}
