// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// the SDK's entry point.
package com.obsatro.telematics.proconnectsdk.api;

import android.content.Context;
import android.util.Log;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.SendTextStatusMessageRequest;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the device SDK.
 * <p>
 * Device mode: like the real SDK on a phone without the device service, the constructor throws a
 * RuntimeException unless the boolean {@link #KEY_DEVICE_MODE} ("device_mode") in the
 * SharedPreferences file {@link #PREFS_NAME} ("proconnect_stub") is true
 * ({@link #setDeviceMode(Context, boolean)}).
 * <p>
 * In device mode the orders, the driver, the vehicle details and the text and status messages are
 * kept in memory for the whole process. Each task runs on a new thread without a Looper. Changes
 * are announced by broadcasts to the app's own package (actions and payload extra in
 * {@link ProConnectEvents}): a new order, an updated order (also after the app's own state
 * changes), a changed driver and a new text message. The static put/set methods are the device's
 * side: a test or host puts data in through them.
 */
public class ProConnectSdk {
    private static final String TAG = "ProConnectSdk";

    public static final String PREFS_NAME = "proconnect_stub";
    public static final String KEY_DEVICE_MODE = "device_mode";

    private final Context context;

    public ProConnectSdk(Context context) {
        if (!isDeviceMode(context)) {
            throw new IllegalStateException("ProConnect service not available on this device");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isDeviceMode(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DEVICE_MODE, false);
    }

    public static void setDeviceMode(Context context, boolean on) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEVICE_MODE, on).commit();
    }

    /** Runs the task on a new thread; an exception it lets through is logged. */
    public void executeTask(final ProConnectTask<?> task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.doInProConnectSdk(ProConnectSdk.this);
                } catch (RuntimeException e) {
                    Log.e(TAG, task.getClass().getSimpleName() + " failed", e);
                }
            }
        }, "ProConnectTask").start();
    }

    public OrderClient getOrderClient() {
        return new OrderClient(context);
    }

    public DriverClient getDriverClient() {
        return new DriverClient();
    }

    public TextMessageClient getTextMessageClient() {
        return new TextMessageClient();
    }

    public VehicleDetailsClient getVehicleDetailsClient() {
        return new VehicleDetailsClient();
    }

    // ----- the device's side (test or host) -----

    /**
     * Puts an order into the device. An order with a new id is announced as a new order, one
     * replacing a stored id as an updated order.
     */
    public static void putOrder(Context context, Order order) {
        boolean isNew;
        synchronized (DeviceState.class) {
            int i = DeviceState.indexOfOrder(order.id);
            isNew = i < 0;
            if (isNew) {
                DeviceState.orders.add(DeviceState.copyOf(order));
            } else {
                DeviceState.orders.set(i, DeviceState.copyOf(order));
            }
        }
        if (isNew) {
            DeviceState.broadcast(context, ProConnectEvents.ACTION_NEW_ORDER, DeviceState.copyOf(order));
        } else {
            DeviceState.orderUpdated(context, order);
        }
    }

    /** Logs a driver in (null logs out) and announces it. */
    public static void putDriver(Context context, Driver driver) {
        synchronized (DeviceState.class) {
            DeviceState.driver = driver;
        }
        if (driver != null) {
            DeviceState.broadcast(context, ProConnectEvents.ACTION_DRIVER_CHANGED, driver);
        }
    }

    /** A text message arrives on the device and is announced. */
    public static void putTextMessage(Context context, TextMessage message) {
        synchronized (DeviceState.class) {
            DeviceState.textMessages.add(message);
        }
        DeviceState.broadcast(context, ProConnectEvents.ACTION_TEXT_MESSAGE, message);
    }

    /** Adds a status message the driver can send (no announcement). */
    public static void putTextStatusMessage(TextStatusMessage message) {
        synchronized (DeviceState.class) {
            DeviceState.textStatusMessages.add(message);
        }
    }

    public static void setVehicleDetails(VehicleDetails details) {
        synchronized (DeviceState.class) {
            DeviceState.vehicleDetails = details;
        }
    }

    /** The status messages sent so far, oldest first. */
    public static List<SendTextStatusMessageRequest> getSentTextStatusMessages() {
        synchronized (DeviceState.class) {
            return new ArrayList<>(DeviceState.sentStatusMessages);
        }
    }

    /** Empties the device. */
    public static void reset() {
        synchronized (DeviceState.class) {
            DeviceState.orders.clear();
            DeviceState.textMessages.clear();
            DeviceState.textStatusMessages.clear();
            DeviceState.sentStatusMessages.clear();
            DeviceState.driver = null;
            DeviceState.vehicleDetails = null;
        }
    }
}
