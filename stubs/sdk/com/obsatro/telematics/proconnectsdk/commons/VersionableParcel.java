// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// base of the SDK's parcelable data classes.
package com.obsatro.telematics.proconnectsdk.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable that starts with its version; subclasses write their fields through a ParcelTool
 * and read them back in a constructor taking the tool returned by {@link #wrap(Parcel)}.
 */
public abstract class VersionableParcel implements Parcelable {
    public final Version version;

    protected VersionableParcel(Version version) {
        this.version = version;
    }

    public abstract void writeToParcel(ParcelTool parcel);

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version.name());
        writeToParcel(new ParcelTool(dest, version));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Reads the version written by writeToParcel and returns a tool for the fields. */
    protected static ParcelTool wrap(Parcel source) {
        return new ParcelTool(source, Version.valueOf(source.readString()));
    }
}
