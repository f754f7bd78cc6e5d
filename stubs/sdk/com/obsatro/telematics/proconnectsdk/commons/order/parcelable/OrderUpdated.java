// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// event payload: an order whose state or data changed.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.ParcelTool;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.VersionableParcel;

public final class OrderUpdated extends VersionableParcel {
    /** The order as it is after the change. */
    public Order order;

    public OrderUpdated(Version version) {
        super(version);
    }

    @Override
    public void writeToParcel(ParcelTool parcel) {
        parcel.writeLong(Version.V_1_4, order == null ? 0 : 1);
        if (order != null) {
            order.writeToParcel(parcel);
        }
    }

    private OrderUpdated(ParcelTool parcel) {
        super(parcel.version);
        if (parcel.readLong(Version.V_1_4) != 0) {
            order = new Order(parcel);
        }
    }

    public static final Parcelable.Creator<OrderUpdated> CREATOR = new Parcelable.Creator<OrderUpdated>() {
        @Override
        public OrderUpdated createFromParcel(Parcel source) {
            return new OrderUpdated(wrap(source));
        }

        @Override
        public OrderUpdated[] newArray(int size) {
            return new OrderUpdated[size];
        }
    };
}
