/*
 * Callback that BreakMonitoringConfiguration invokes with each text message it receives while this
 * listener is registered.
 */
package raldavik.de.cotrislauncher.breakmonitoring.util;

import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

public interface TextMessageReceivedListener {
    public void broadCastTextMessageReceived(TextMessage textMessage);
}
