/*
 * Fetches all text messages from the SDK's text message client and delivers the list to the result
 * listener synchronously before returning it. Unlike the order, driver and vehicle tasks, a
 * failure does not notify the result listener. Only the optional error listener gets the exception
 * message, and the task returns null.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.List;

public class GetTextMessageListTask extends OwnProConnectTask<List<TextMessage>> {

    private TomTomSDKHelper.TextMessageListTaskResultListener resultListener;
    private TomTomSDKHelper.TextMessageListTaskErrorListener errorListener;


    public GetTextMessageListTask(TomTomSDKHelper.TextMessageListTaskResultListener resultListener, TomTomSDKHelper.TextMessageListTaskErrorListener errorListener) {
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    @Override
    protected List<TextMessage> doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final List<TextMessage> result = proConnectSdk.getTextMessageClient().getTextMessageList();

            new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(result);
                }
            }.run();

            return result;
        } catch (Exception e) {
            // Without an error listener, a failure is silent apart from the null return value.
            TomTomSDKHelper.TextMessageListTaskErrorListener result = errorListener;
            if (result != null) {
                result.onError(e.getMessage());
            }
            return null;
        }
    }
}
