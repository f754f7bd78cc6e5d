// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// the broadcasts by which the device announces changes.
package com.obsatro.telematics.proconnectsdk.api;

/**
 * Broadcast actions sent (to the app's own package) when the device's data changes. The payload is
 * the Parcelable extra {@link #EXTRA_PAYLOAD}: an Order, OrderUpdated, Driver or TextMessage (see
 * each action).
 */
public final class ProConnectEvents {
    /** A new order arrived; payload: Order. */
    public static final String ACTION_NEW_ORDER = "com.obsatro.telematics.proconnectsdk.action.NEW_ORDER";
    /** An order's state or data changed; payload: OrderUpdated. */
    public static final String ACTION_ORDER_UPDATED = "com.obsatro.telematics.proconnectsdk.action.ORDER_UPDATED";
    /** Another driver logged in; payload: Driver. */
    public static final String ACTION_DRIVER_CHANGED = "com.obsatro.telematics.proconnectsdk.action.DRIVER_CHANGED";
    /** A text message arrived; payload: TextMessage. */
    public static final String ACTION_TEXT_MESSAGE = "com.obsatro.telematics.proconnectsdk.action.TEXT_MESSAGE";

    public static final String EXTRA_PAYLOAD = "com.obsatro.telematics.proconnectsdk.extra.PAYLOAD";

    private ProConnectEvents() {
    }
}
