/*
 * Deletes one text message by id through the SDK's text message client. It reports the outcome to
 * the result listener before returning it. On any exception the listener is given null and the
 * task returns null, so callers can tell success from failure by a non-null result.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.DeleteTextMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessageDeleted;

import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class DeleteTextMessageTask extends OwnProConnectTask<TextMessageDeleted> {

    private TomTomSDKHelper.TextMessageDeletedTaskResultListener resultListener;
    private long textMessageId;

    public DeleteTextMessageTask(TomTomSDKHelper.TextMessageDeletedTaskResultListener resultListener, long textMessageId) {
        this.resultListener = resultListener;
        this.textMessageId = textMessageId;
    }

    @Override
    protected TextMessageDeleted doInProConnectSdk(ProConnectSdk proConnectSdk) {
        try {
            final TextMessageDeleted result = proConnectSdk.getTextMessageClient()
                    .deleteTextMessage(new DeleteTextMessageRequest(textMessageId));

            // The Runnable is run in place, not posted, so the listener fires synchronously on the
            // task's thread before the result is returned.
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
