/*
 * Fetches the next order from the SDK's order client, gives it to the result listener
 * synchronously and returns it. Unlike the active-order task, it has no debug override and no
 * Looper setup. On any exception the listener receives null and the task returns null.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;

import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

//gets the next order
public class GetNextOrderTask extends OwnProConnectTask<Order> {

    private TomTomSDKHelper.OrderTaskResultListener resultListener;

    public GetNextOrderTask(TomTomSDKHelper.OrderTaskResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected Order doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final Order result = proConnectSdk.getOrderClient().getNextOrder();

            new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(result);
                }
            }.run();

            return result;
        } catch (Exception e) {
            resultListener.onResult(null);
            return null;
        }
    }

}
