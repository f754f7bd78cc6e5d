// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// identity of the app calling an SDK service.
package com.obsatro.telematics.proconnectsdk.commons.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/** The calling app's package name, sent with each service call. */
public final class CallerIdentity implements Parcelable {
    public final String packageName;

    public CallerIdentity(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CallerIdentity> CREATOR = new Parcelable.Creator<CallerIdentity>() {
        @Override
        public CallerIdentity createFromParcel(Parcel source) {
            return new CallerIdentity(source.readString());
        }

        @Override
        public CallerIdentity[] newArray(int size) {
            return new CallerIdentity[size];
        }
    };
}
