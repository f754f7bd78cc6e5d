/*
 * Marks one order as read through the SDK's order client and returns true once the call completes.
 * It catches nothing, so an SDK exception leaves the method instead of producing false.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.SetOrderReadRequest;

public class OrderReadTask extends OwnProConnectTask<Boolean> {

    private long orderId;

    public OrderReadTask(long orderId) {
        this.orderId = orderId;
    }

    @Override
    protected Boolean doInProConnectSdk(ProConnectSdk proConnectSdk) {
        proConnectSdk.getOrderClient().setOrderRead(new SetOrderReadRequest(orderId) );
        return true;
    }

}
