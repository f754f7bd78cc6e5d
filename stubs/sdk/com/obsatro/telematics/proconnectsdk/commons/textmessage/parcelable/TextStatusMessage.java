// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// a predefined status message the driver can send from the device.
package com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable;

import com.obsatro.telematics.proconnectsdk.commons.Version;

public final class TextStatusMessage {
    public final Version version;
    public long id;
    public String text;

    public TextStatusMessage(Version version) {
        this.version = version;
    }
}
