// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// request deleting a text message.
package com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable;

public final class DeleteTextMessageRequest {
    public final long textMessageId;

    public DeleteTextMessageRequest(long textMessageId) {
        this.textMessageId = textMessageId;
    }
}
