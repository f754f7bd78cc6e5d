// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// confirmation that a status message was handed over for sending.
package com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable;

public final class TextStatusMessageSendStatus {
    public final long textStatusMessageId;
    public final String text;

    public TextStatusMessageSendStatus(long textStatusMessageId, String text) {
        this.textStatusMessageId = textStatusMessageId;
        this.text = text;
    }
}
