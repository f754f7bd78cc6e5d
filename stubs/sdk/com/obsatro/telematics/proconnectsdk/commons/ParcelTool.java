// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// versioned reading and writing of parcel fields.
package com.obsatro.telematics.proconnectsdk.commons;

import android.os.Parcel;

/**
 * Wraps a Parcel together with the version it is written in. Each field is tagged with the version
 * that introduced it and is only written (and read) when the parcel's version is at least that
 * one, so writer and reader must use the same tags in the same order.
 */
public final class ParcelTool {
    public final Version version;
    private final Parcel parcel;

    ParcelTool(Parcel parcel, Version version) {
        this.parcel = parcel;
        this.version = version;
    }

    private boolean has(Version since) {
        return version.compareTo(since) >= 0;
    }

    public void writeString(Version since, String value) {
        if (has(since)) {
            parcel.writeString(value);
        }
    }

    public String readString(Version since) {
        return has(since) ? parcel.readString() : null;
    }

    public void writeLong(Version since, long value) {
        if (has(since)) {
            parcel.writeLong(value);
        }
    }

    public long readLong(Version since) {
        return has(since) ? parcel.readLong() : 0L;
    }
}
