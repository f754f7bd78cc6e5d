/*
 * Reads the single active order from the SDK's order client and hands it to the result listener,
 * then returns the SDK's order. A debug override in Configuration, when set, replaces what the
 * listener sees but not what the task returns. Any exception gives null to both.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import android.os.Looper;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

//gets activ orders -> only one
public class GetActiveOrderTask extends OwnProConnectTask<Order> {

    private TomTomSDKHelper.OrderTaskResultListener resultListener;

    public GetActiveOrderTask(TomTomSDKHelper.OrderTaskResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected Order doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            Looper.prepare();
            final Order result = proConnectSdk.getOrderClient().getActiveOrder();

            new Runnable() {
                @Override
                public void run() {
                    // Example: with overwriteOrderDebug set, the listener gets that order even if
                    // getActiveOrder returned null or a different order, while the method still
                    // returns the SDK value.
                    if(Configuration.getInstance().overwriteOrderDebug != null) {
                        resultListener.onResult(Configuration.getInstance().overwriteOrderDebug);
                    } else {
                        resultListener.onResult(result);
                    }
                }
            }.run();

            return result;
        } catch (Exception e) {
            resultListener.onResult(null);
            return null;
        }
    }

}
