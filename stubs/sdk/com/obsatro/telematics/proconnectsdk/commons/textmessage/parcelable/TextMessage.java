// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// a text message sent to the device (e.g. from the fleet office).
package com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.ParcelTool;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.VersionableParcel;

public final class TextMessage extends VersionableParcel {
    public long id;
    public String textMessage;

    public TextMessage(Version version) {
        super(version);
    }

    @Override
    public void writeToParcel(ParcelTool parcel) {
        parcel.writeLong(Version.V_1_4, id);
        parcel.writeString(Version.V_1_4, textMessage);
    }

    private TextMessage(ParcelTool parcel) {
        super(parcel.version);
        id = parcel.readLong(Version.V_1_4);
        textMessage = parcel.readString(Version.V_1_4);
    }

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel source) {
            return new TextMessage(wrap(source));
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
