/*
 * Fetches the list of text status messages from the SDK's text message client and passes it to the
 * result listener synchronously before returning it. On failure the result listener is not called.
 * Only the optional error listener gets the exception message, and null is returned.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;

import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.List;

public class GetTextStatusMessageListTask extends OwnProConnectTask<List<TextStatusMessage>> {

    private TomTomSDKHelper.TextStatusMessageListTaskResultListener resultListener;
    private TomTomSDKHelper.TextStatusMessageListTaskErrorListener errorListener;


    public GetTextStatusMessageListTask(TomTomSDKHelper.TextStatusMessageListTaskResultListener resultListener, TomTomSDKHelper.TextStatusMessageListTaskErrorListener errorListener) {
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    @Override
    protected List<TextStatusMessage> doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final List<TextStatusMessage> result = proConnectSdk.getTextMessageClient().getTextStatusMessageList();

            // Called through run() directly, so listener code runs on whatever thread runs
            // doInProConnectSdk.
            new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(result);
                }
            }.run();

            return result;
        } catch (Exception e) {
            // A missing error listener leaves the null return as the only sign of failure.
            TomTomSDKHelper.TextStatusMessageListTaskErrorListener result = errorListener;
            if (result != null) {
                result.onError(e.getMessage());
            }
            return null;
        }
    }
}
