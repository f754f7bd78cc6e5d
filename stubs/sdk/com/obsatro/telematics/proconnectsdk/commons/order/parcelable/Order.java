// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// an order (tour stop) held by the device.
package com.obsatro.telematics.proconnectsdk.commons.order.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.ParcelTool;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.VersionableParcel;

public final class Order extends VersionableParcel {
    public long id;
    public String number;
    public String description;
    public String destinationDescription;
    public OrderType type;
    /** Planned arrival in milliseconds since the epoch, 0 if none. */
    public long plannedArrival;
    public OrderState orderState;

    public Order(Version version) {
        super(version);
    }

    @Override
    public void writeToParcel(ParcelTool parcel) {
        parcel.writeLong(Version.V_1_4, id);
        parcel.writeString(Version.V_1_4, number);
        parcel.writeString(Version.V_1_4, description);
        parcel.writeString(Version.V_1_4, destinationDescription);
        parcel.writeString(Version.V_1_4, type == null ? null : type.name());
        parcel.writeLong(Version.V_1_4, plannedArrival);
        parcel.writeString(Version.V_1_4, orderState == null || orderState.technicalOrderState == null ? null : orderState.technicalOrderState.name());
        parcel.writeString(Version.V_1_4, orderState == null || orderState.functionalOrderState == null ? null : orderState.functionalOrderState.name());
    }

    Order(ParcelTool parcel) {
        super(parcel.version);
        id = parcel.readLong(Version.V_1_4);
        number = parcel.readString(Version.V_1_4);
        description = parcel.readString(Version.V_1_4);
        destinationDescription = parcel.readString(Version.V_1_4);
        String t = parcel.readString(Version.V_1_4);
        type = t == null ? null : OrderType.valueOf(t);
        plannedArrival = parcel.readLong(Version.V_1_4);
        String technical = parcel.readString(Version.V_1_4);
        String functional = parcel.readString(Version.V_1_4);
        if (technical != null || functional != null) {
            orderState = new OrderState(technical == null ? null : TechnicalOrderState.valueOf(technical),
                    functional == null ? null : FunctionalOrderState.valueOf(functional));
        }
    }

    static Order read(Parcel source) {
        return new Order(wrap(source));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (id = " + id + ", number = '" + number + "', state = " + orderState + ")";
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return read(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
