/*
 * Routes each broadcast by its action to one handler on the shared Configuration singleton,
 * passing the application context and the EXTRA_PAYLOAD parcelable cast to the type that action
 * carries. An intent with no action is dropped before logging. An unknown action is logged and
 * then ignored.
 */
package raldavik.de.cotrislauncher.util.tomtom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsatro.telematics.proconnectsdk.api.ProConnectEvents;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;

/** Hands the device SDK's events (new order, order update, driver change, text message) on to the parts. */
public class ProConnectEventReceiver extends BroadcastReceiver {
    private static final String TAG = "ProConnectEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without an action there is nothing to switch on, so the intent is discarded here.
        if (action == null) {
            return;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "ProConnectEventReceiver: onReceive -> " + action);

        // The receiver's context is only valid during onReceive, so the parts get the application context.
        Context con = context.getApplicationContext();
        Configuration config = Configuration.getInstance();
        switch (action) {
            case ProConnectEvents.ACTION_NEW_ORDER:
                // getParcelableExtra returns null when the intent has no EXTRA_PAYLOAD, so each
                // handler can be handed null.
                config.handleTomTomNewOrder(con, (Order) intent.getParcelableExtra(ProConnectEvents.EXTRA_PAYLOAD));
                break;
            case ProConnectEvents.ACTION_ORDER_UPDATED:
                config.handleTomTomOrderUpdated(con, (OrderUpdated) intent.getParcelableExtra(ProConnectEvents.EXTRA_PAYLOAD));
                break;
            case ProConnectEvents.ACTION_DRIVER_CHANGED:
                config.handleTomTomNewDriver(con, (Driver) intent.getParcelableExtra(ProConnectEvents.EXTRA_PAYLOAD));
                break;
            case ProConnectEvents.ACTION_TEXT_MESSAGE:
                config.handleTomTomNewTextMessage(con, (TextMessage) intent.getParcelableExtra(ProConnectEvents.EXTRA_PAYLOAD));
                break;
            // Actions other than these four reach only the debug log above.
            default:
                break;
        }
    }
}
