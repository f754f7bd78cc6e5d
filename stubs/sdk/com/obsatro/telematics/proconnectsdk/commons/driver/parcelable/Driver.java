// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// the driver logged in on the device.
package com.obsatro.telematics.proconnectsdk.commons.driver.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.ParcelTool;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.VersionableParcel;

public final class Driver extends VersionableParcel {
    public long id;
    public String name;

    public Driver(Version version) {
        super(version);
    }

    @Override
    public void writeToParcel(ParcelTool parcel) {
        parcel.writeLong(Version.V_1_4, id);
        parcel.writeString(Version.V_1_4, name);
    }

    private Driver(ParcelTool parcel) {
        super(parcel.version);
        id = parcel.readLong(Version.V_1_4);
        name = parcel.readString(Version.V_1_4);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (id = " + id + ", name = '" + name + "')";
    }

    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel source) {
            return new Driver(wrap(source));
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };
}
