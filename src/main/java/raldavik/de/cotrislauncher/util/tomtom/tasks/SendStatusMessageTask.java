/*
 * Sends a text status message, made of its id plus the caller's text unchanged, through the SDK's
 * text message client and reports the send status. It logs the attempt, sends, and records whether
 * the SDK call itself returned. The catch uses that record to pick one of two paths. Unlike the
 * nested variant in GetOrderListTask, no prefix is added to the text.
 */
package raldavik.de.cotrislauncher.util.tomtom.tasks;

import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.api.ProConnectTask;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class SendStatusMessageTask extends ProConnectTask<TextStatusMessageSendStatus> {

    private TomTomSDKHelper.SendMessageTextResultListener resultListener;
    private TomTomSDKHelper.SendMessageTextErrorListener errorListener;
    private final String optionalText;
    private final long textStatusMessageId;


    public SendStatusMessageTask(long textStatusMessageId, String optionalText,
                                 TomTomSDKHelper.SendMessageTextResultListener resultListener,
                                 TomTomSDKHelper.SendMessageTextErrorListener errorListener) {
        this.optionalText = optionalText;
        this.textStatusMessageId = textStatusMessageId;
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    @Override
    protected TextStatusMessageSendStatus doInProConnectSdk(ProConnectSdk proConnectSdk) {
        // sentStatus and sent are set only after sendTextStatusMessage returns, letting the catch
        // block tell which step threw.
        TextStatusMessageSendStatus sentStatus = null;
        boolean sent = false;
        try {
            // The log line is written before the SDK call, so it appears even when the send then
            // fails.
            Logger.getInstance().log("Status message sent: (messageId = '"+this.textStatusMessageId+"', ' text = '"+optionalText+"')", Logger.LogLevel.NORMAL);

            final TextStatusMessageSendStatus textStatusMessageSendStatus = proConnectSdk.getTextMessageClient().sendTextStatusMessage(
                    new SendTextStatusMessageRequest(
                            this.textStatusMessageId,
                            optionalText));
            sentStatus = textStatusMessageSendStatus;
            // Example: if sendTextStatusMessage returns a status and the listener then throws,
            // sent is true and the catch returns that status. If the SDK call throws, sent stays
            // false.
            sent = true;

            // run() is called directly, so the listener runs synchronously. If it throws, the
            // catch logs it and returns the sent status.
            new Runnable() {
                @Override
                public void run() {
                    resultListener.onResult(textStatusMessageSendStatus);
                }
            }.run();

            return textStatusMessageSendStatus;
        } catch (Exception e) {
            // On this path the listener is not called again and the error listener is skipped.
            if (sent) {
                Logger.getInstance().log("Status message result listener failed: " + e.getMessage(), Logger.LogLevel.NORMAL);
                return sentStatus;
            }
            // When the send fails, the result listener gets null first. The error listener is
            // optional, and the message it gets may be null.
            resultListener.onResult(null);
            TomTomSDKHelper.SendMessageTextErrorListener result = errorListener;
            if (result != null) {
                result.onError(e.getMessage());
            }
            return null;
        }
    }

}
