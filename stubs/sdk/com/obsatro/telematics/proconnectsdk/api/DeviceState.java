// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// the data the device holds, kept in memory for the whole process.
package com.obsatro.telematics.proconnectsdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import java.util.ArrayList;
import java.util.List;

/** Process-wide device data; every access holds the class lock. */
final class DeviceState {
    static final List<Order> orders = new ArrayList<>();
    static final List<TextMessage> textMessages = new ArrayList<>();
    static final List<TextStatusMessage> textStatusMessages = new ArrayList<>();
    static final List<SendTextStatusMessageRequest> sentStatusMessages = new ArrayList<>();
    static Driver driver;
    static VehicleDetails vehicleDetails;

    private DeviceState() {
    }

    static int indexOfOrder(long id) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** A detached copy, as a caller in another process would get it. */
    static Order copyOf(Order o) {
        Order c = new Order(o.version);
        c.id = o.id;
        c.number = o.number;
        c.description = o.description;
        c.destinationDescription = o.destinationDescription;
        c.type = o.type;
        c.plannedArrival = o.plannedArrival;
        c.orderState = o.orderState;
        return c;
    }

    static void orderUpdated(Context context, Order order) {
        OrderUpdated updated = new OrderUpdated(order.version);
        updated.order = copyOf(order);
        broadcast(context, ProConnectEvents.ACTION_ORDER_UPDATED, updated);
    }

    static void broadcast(Context context, String action, Parcelable payload) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ProConnectEvents.EXTRA_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }
}
