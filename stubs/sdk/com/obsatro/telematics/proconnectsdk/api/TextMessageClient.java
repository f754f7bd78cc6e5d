// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// access to the device's text messages and status messages.
package com.obsatro.telematics.proconnectsdk.api;

import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.DeleteTextMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessageDeleted;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import java.util.ArrayList;
import java.util.List;

/** Unknown message ids throw an IllegalArgumentException. */
public final class TextMessageClient {

    TextMessageClient() {
    }

    public List<TextMessage> getTextMessageList() {
        synchronized (DeviceState.class) {
            return new ArrayList<>(DeviceState.textMessages);
        }
    }

    public List<TextStatusMessage> getTextStatusMessageList() {
        synchronized (DeviceState.class) {
            return new ArrayList<>(DeviceState.textStatusMessages);
        }
    }

    public TextMessageDeleted deleteTextMessage(DeleteTextMessageRequest request) {
        synchronized (DeviceState.class) {
            for (int i = 0; i < DeviceState.textMessages.size(); i++) {
                if (DeviceState.textMessages.get(i).id == request.textMessageId) {
                    DeviceState.textMessages.remove(i);
                    return new TextMessageDeleted(request.textMessageId);
                }
            }
        }
        throw new IllegalArgumentException("Unknown text message id " + request.textMessageId);
    }

    /** Sends one of the device's status messages (by id) with the given text; kept as sent. */
    public TextStatusMessageSendStatus sendTextStatusMessage(SendTextStatusMessageRequest request) {
        synchronized (DeviceState.class) {
            for (TextStatusMessage m : DeviceState.textStatusMessages) {
                if (m.id == request.textStatusMessageId) {
                    DeviceState.sentStatusMessages.add(request);
                    return new TextStatusMessageSendStatus(request.textStatusMessageId, request.text);
                }
            }
        }
        throw new IllegalArgumentException("Unknown text status message id " + request.textStatusMessageId);
    }
}
