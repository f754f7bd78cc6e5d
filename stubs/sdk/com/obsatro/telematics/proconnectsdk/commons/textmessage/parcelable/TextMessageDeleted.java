// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// confirmation that a text message was deleted.
package com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable;

public final class TextMessageDeleted {
    public final long textMessageId;

    public TextMessageDeleted(long textMessageId) {
        this.textMessageId = textMessageId;
    }
}
