// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// access to the device's orders.
package com.obsatro.telematics.proconnectsdk.api;

import android.content.Context;

import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.SetFunctionalOrderStateRequest;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.SetOrderReadRequest;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.SetTechnicalOrderStateRequest;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes the orders. Every change is announced with
 * {@link ProConnectEvents#ACTION_ORDER_UPDATED}; an unknown order id throws an
 * IllegalArgumentException.
 */
public final class OrderClient {
    private final Context context;

    OrderClient(Context context) {
        this.context = context;
    }

    public List<Order> getOrderList() {
        synchronized (DeviceState.class) {
            List<Order> result = new ArrayList<>();
            for (Order o : DeviceState.orders) {
                result.add(DeviceState.copyOf(o));
            }
            return result;
        }
    }

    /** The order being driven (technical state ACTIVE or RESUMED), or null. */
    public Order getActiveOrder() {
        return first(TechnicalOrderState.ACTIVE, TechnicalOrderState.RESUMED);
    }

    /** The first order not yet started (RECEIVED, READ or ACCEPTED), or null. */
    public Order getNextOrder() {
        return first(TechnicalOrderState.RECEIVED, TechnicalOrderState.READ, TechnicalOrderState.ACCEPTED);
    }

    private Order first(TechnicalOrderState... states) {
        synchronized (DeviceState.class) {
            for (Order o : DeviceState.orders) {
                TechnicalOrderState s = o.orderState == null ? null : o.orderState.technicalOrderState;
                for (TechnicalOrderState wanted : states) {
                    if (s == wanted) {
                        return DeviceState.copyOf(o);
                    }
                }
            }
            return null;
        }
    }

    /** A RECEIVED order becomes READ; other states stay as they are. */
    public void setOrderRead(SetOrderReadRequest request) {
        Order current = get(request.orderId);
        if (current.orderState == null || current.orderState.technicalOrderState == TechnicalOrderState.RECEIVED) {
            setState(request.orderId, TechnicalOrderState.READ, null);
        }
    }

    public void setTechnicalOrderState(SetTechnicalOrderStateRequest request) {
        if (request.technicalOrderState == null) {
            throw new IllegalArgumentException("technicalOrderState is null");
        }
        setState(request.orderId, request.technicalOrderState, null);
    }

    public void setFunctionalOrderState(SetFunctionalOrderStateRequest request) {
        if (request.functionalOrderState == null) {
            throw new IllegalArgumentException("functionalOrderState is null");
        }
        setState(request.orderId, null, request.functionalOrderState);
    }

    private Order get(long id) {
        synchronized (DeviceState.class) {
            int i = DeviceState.indexOfOrder(id);
            if (i < 0) {
                throw new IllegalArgumentException("Unknown order id " + id);
            }
            return DeviceState.orders.get(i);
        }
    }

    /** Stores a changed copy (null keeps that part of the state) and announces it. */
    private void setState(long id, TechnicalOrderState technical, FunctionalOrderState functional) {
        Order changed;
        synchronized (DeviceState.class) {
            int i = DeviceState.indexOfOrder(id);
            if (i < 0) {
                throw new IllegalArgumentException("Unknown order id " + id);
            }
            Order old = DeviceState.orders.get(i);
            changed = DeviceState.copyOf(old);
            TechnicalOrderState t = technical != null ? technical : (old.orderState == null ? TechnicalOrderState.RECEIVED : old.orderState.technicalOrderState);
            FunctionalOrderState f = functional != null ? functional : (old.orderState == null ? FunctionalOrderState.NONE : old.orderState.functionalOrderState);
            changed.orderState = new OrderState(t, f);
            DeviceState.orders.set(i, changed);
        }
        DeviceState.orderUpdated(context, changed);
    }
}
