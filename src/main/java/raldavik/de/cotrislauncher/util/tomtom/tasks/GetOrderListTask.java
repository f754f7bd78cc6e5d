/*
 * Loads the full order list from the SDK's order client, notifies the result listener
 * synchronously and returns the list. On failure both the listener and the return value get null.
 * The file also holds a nested task that sends a text status message. That task's payload is
 * prefixed with the WORK_TIME value from StatusMessageAppIds. It has no listeners and no catch, so
 * SDK exceptions leave its doInProConnectSdk uncaught.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.api.ProConnectTask;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.List;

public class GetOrderListTask extends OwnProConnectTask<List<Order>> {

    private TomTomSDKHelper.OrderListTaskResultListener resultListener;

    public GetOrderListTask(TomTomSDKHelper.OrderListTaskResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected List<Order> doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final List<Order> result = proConnectSdk.getOrderClient().getOrderList();

            // Run directly through run(), so the listener completes on this thread before the list
            // is returned.
            new Runnable() {
                @Override
                public void run() {
                    // When the list override is set, the listener receives it. The returned value
                    // is always the SDK list.
                    if(Configuration.getInstance().overwriteOrderListDebug != null) {
                        resultListener.onResult(Configuration.getInstance().overwriteOrderListDebug);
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

    /**
     * Static nested, so it holds no reference to an outer task or its listener; the caller sees
     * only the returned send status.
     */
    public static class SendStatusMessageTask extends ProConnectTask<TextStatusMessageSendStatus> {

        private final String optionalText;
        private final long textStatusMessageId;

        public SendStatusMessageTask(long textStatusMessageId, String optionalText) {
            this.optionalText = optionalText;
            this.textStatusMessageId = textStatusMessageId;
        }

        @Override
        protected TextStatusMessageSendStatus doInProConnectSdk(ProConnectSdk proConnectSdk) {
            // The request text joins the WORK_TIME value and the caller's text with a semicolon:
            // with text "late" it becomes "2;late".
            return proConnectSdk.getTextMessageClient().sendTextStatusMessage(
                    new SendTextStatusMessageRequest(
                            this.textStatusMessageId,
                            StatusMessageAppIds.WORK_TIME.getValue()+";"+optionalText));
        }

    }

}
