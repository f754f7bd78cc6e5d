/*
 * Parcelable carrying one vehicle identification string, written and read through the versioned
 * ParcelTool wrapper provided by VersionableParcel. writeToParcel and the private ParcelTool
 * constructor must handle vin in the same position and with the same Version tag.
 */
package com.obsatro.telematics.proconnectsdk.commons.vehiclestatus.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.ParcelTool;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.VersionableParcel;

public final class Vin extends VersionableParcel {
    public String vin;

    public Vin(Version version) {
        super(version);
    }

    @Override
    public void writeToParcel(ParcelTool parcel) {
        parcel.writeString(Version.V_1_4, vin);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (VIN = '" + vin + "')";
    }

    /**
     * Used only by CREATOR; the version comes from the wrapped parcel instead of being passed in.
     */
    private Vin(ParcelTool parceltool) {
        super(parceltool.version);
        vin = parceltool.readString(Version.V_1_4);
    }

    public static final Parcelable.Creator<Vin> CREATOR = new Parcelable.Creator<Vin>() {
        @Override
        public Vin createFromParcel(Parcel source) {
            return new Vin(wrap(source));
        }

        @Override
        public Vin[] newArray(int size) {
            return new Vin[size];
        }
    };
}
