// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// request sending a status message, with an optional free text.
package com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable;

public final class SendTextStatusMessageRequest {
    public final long textStatusMessageId;
    public final String text;

    public SendTextStatusMessageRequest(long textStatusMessageId, String text) {
        this.textStatusMessageId = textStatusMessageId;
        this.text = text;
    }
}
