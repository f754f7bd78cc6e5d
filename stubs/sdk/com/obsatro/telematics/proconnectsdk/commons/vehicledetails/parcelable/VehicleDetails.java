// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// details of the vehicle the device is built into.
package com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.ParcelTool;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.VersionableParcel;

public final class VehicleDetails extends VersionableParcel {
    public String licensePlateNumber;

    public VehicleDetails(Version version) {
        super(version);
    }

    @Override
    public void writeToParcel(ParcelTool parcel) {
        parcel.writeString(Version.V_1_4, licensePlateNumber);
    }

    private VehicleDetails(ParcelTool parcel) {
        super(parcel.version);
        licensePlateNumber = parcel.readString(Version.V_1_4);
    }

    public static final Parcelable.Creator<VehicleDetails> CREATOR = new Parcelable.Creator<VehicleDetails>() {
        @Override
        public VehicleDetails createFromParcel(Parcel source) {
            return new VehicleDetails(wrap(source));
        }

        @Override
        public VehicleDetails[] newArray(int size) {
            return new VehicleDetails[size];
        }
    };
}
