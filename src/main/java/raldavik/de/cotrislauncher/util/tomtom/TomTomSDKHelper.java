/*
 * Wraps a ProConnectSdk and a NavAppClient created in the constructor, and records in
 * tomtomSupported and navSupported whether each could be built. Each order, driver, vehicle and
 * message method checks webfleetActivated first. When it is false, the getters answer their result
 * listener at once with null or a debug value from Configuration, and the update and delete
 * methods return silently. Otherwise the method wraps its arguments and listeners in a task object
 * and hands it to sdk.executeTask, so results arrive through the listener interfaces declared here
 * rather than as return values. sendTrip uses the NavAppClient instead, which the error callback
 * clears on any navigation error.
 */
package raldavik.de.cotrislauncher.util.tomtom;

import android.content.Context;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navapp.Trip;
import com.obsatro.telematics.proconnectsdk.api.ProConnectSdk;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessageDeleted;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.tomtom.tasks.DeleteTextMessageTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetActiveDriverTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetActiveOrderTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetNextOrderTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetOrderListTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetTextMessageListTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetTextStatusMessageListTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.GetVehicleDetailsTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.OrderReadTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.SendStatusMessageTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.UpdateFunctionalOrderStateTask;
import raldavik.de.cotrislauncher.util.tomtom.tasks.UpdateTechnicalOrderStateTask;

import java.util.List;

/**
 * Helper to initialize the ProConnectSDK and the TomTom navigation client
 * and to perform some actions, i.e. getting the current order, driver
 * and vehicle details
 */
public class TomTomSDKHelper {

    private Context mContext;
    /**
     * Every task-based method below hands its task object to this instance once webfleetActivated
     * is true.
     */
    private ProConnectSdk sdk;

    // true if tomtom hardware is present
    public boolean tomtomSupported = true;

    // true if tomtom navigation sdk is availble
    public boolean navSupported = true;

    // true if webfleets backport is activated (currently hard coded on)
    public boolean webfleetActivated = true;

    // NavApp client for sending trips to the tomtom navigation UI manually
    public NavAppClient mNavappClient;

    /**
     * Builds both clients independently, so a failure of one leaves the other usable; each failure
     * is logged and only flips its support flag instead of propagating.
     */
    public TomTomSDKHelper(Context context) {
        mContext = context;

        Util.writeLog(Util.LOG_TYPE.INFO, "sdk helper", "create");
        // Only RuntimeException is caught; when the constructor throws, sdk keeps its default null
        // and tomtomSupported becomes false.
        try {
            this.sdk = new ProConnectSdk(context);
            tomtomSupported = true;
            Util.writeLog(Util.LOG_TYPE.INFO, "sdk helper", "tomtomSupported true");
        } catch (RuntimeException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "sdk helper", "tomtomSupported false, exception: " + ex.getMessage());
            tomtomSupported = false;
        }

        try {
            // mErrorCallback is declared further down, but as a field initializer it has already
            // run before this constructor body, so a non-null callback is passed here.
            mNavappClient = NavAppClient.Factory.make(context, mErrorCallback);
            navSupported = true;
            Util.writeLog(Util.LOG_TYPE.INFO, "sdk helper", "navSupported true");
        } catch (RuntimeException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "sdk helper", "navSupported false, exception: " + ex.getMessage());
            navSupported = false;
        }
    }

    public interface VehicleDetailsTaskResultListener {
        void onResult(VehicleDetails vehicleDetails);

    }

    public interface VehicleDetailsTaskErrorListener {
        void onError(String errorMessage);
    }

    public void getVehicleDetails(
            final VehicleDetailsTaskResultListener resultListener,
            final VehicleDetailsTaskErrorListener errorListener) {

        // With the integration off, the result listener is called synchronously with null and the
        // error listener is never invoked.
        if (!webfleetActivated) {
            resultListener.onResult(null);
            return;
        }


        // Both listeners go to the task, so the answer comes back later through them, not through
        // this method.
        GetVehicleDetailsTask getVehicleDetailsTask
                = new GetVehicleDetailsTask(resultListener, errorListener);
        sdk.executeTask(getVehicleDetailsTask);
    }

    /*
    Get a list of all orders/tours from the device
     */
    public interface OrderListTaskResultListener {
        void onResult(List<Order> orders);
    }

    /**
     * With the integration off, the listener receives whatever Configuration holds in
     * overwriteOrderListDebug, passed through as is, null included, so an order list can be
     * supplied without the device SDK.
     */
    public void getCurrentOrderList(final OrderListTaskResultListener resultListener) {
        if(!webfleetActivated) {
            resultListener.onResult(Configuration.getInstance().overwriteOrderListDebug);
            return;
        }
        GetOrderListTask getOrderTask = new GetOrderListTask(resultListener);
        sdk.executeTask(getOrderTask);
    }

    /*
    Get the next order from the device
     */
    public void getNextOrder(final OrderTaskResultListener resultListener) {
        // Shares OrderTaskResultListener with getCurrentOrder; the disabled path delivers null
        // straight to the listener.
        if (!webfleetActivated) {
            resultListener.onResult(null);
            return;
        }

        // Only a result listener is passed, so from this call GetNextOrderTask has no error
        // listener to report to.
        GetNextOrderTask getOrderTask = new GetNextOrderTask(resultListener);
        sdk.executeTask(getOrderTask);
    }

    /*
    Get the current order from the device
     */
    public interface OrderTaskResultListener {
        void onResult(Order order);
    }

    public void getCurrentOrder(final OrderTaskResultListener resultListener) {

        if(!webfleetActivated) {
            // Unlike getNextOrder, the disabled path returns the overwriteOrderDebug order from
            // Configuration instead of null.
            resultListener.onResult(Configuration.getInstance().overwriteOrderDebug);
            return;
        }

        GetActiveOrderTask getOrderTask = new GetActiveOrderTask(resultListener);
        sdk.executeTask(getOrderTask);
    }

    /*
    Get the active driver from the device
    */
    public interface DriverTaskResultListener {
        void onResult(Driver activeDriver);

    }

    public interface DriverTaskErrorListener {
        void onError(String errorMessage);
    }

    public void getCurrentDriver(
            final DriverTaskResultListener resultListener,
            final DriverTaskErrorListener errorListener) {

        if (!webfleetActivated) {
            resultListener.onResult(null);
            return;
        }

        GetActiveDriverTask getActiveDriverTask
                = new GetActiveDriverTask(resultListener, errorListener);
        sdk.executeTask(getActiveDriverTask);
    }

    /*
        Send a status message
    */
    public interface SendMessageTextResultListener {
        void onResult(TextStatusMessageSendStatus status);
    }

    public interface SendMessageTextErrorListener {
        void onError(String errorMessage);
    }

    /**
     * status and message reach SendStatusMessageTask unchanged; with the integration off the
     * listener receives a null send status, so callers must handle null.
     */
    public void sendStatusMessage(long status, String message,
            final SendMessageTextResultListener resultListener,
            final SendMessageTextErrorListener errorListener) {

        if (!webfleetActivated) {
            resultListener.onResult(null);
            return;
        }

        SendStatusMessageTask sendMessageTask
                = new SendStatusMessageTask(status, message, resultListener, errorListener);
        sdk.executeTask(sendMessageTask);
    }

    public interface UpdateOrderTaskResultListener {
        void onResult(Boolean success);
    }

    /**
     * Takes no listener, so the caller cannot learn whether the technical state update for this
     * order id succeeded.
     */
    public void setTechnicalOrderStateFromApp(long orderId, TechnicalOrderState orderState) {

        if (!webfleetActivated) {
            return;
        }

        UpdateTechnicalOrderStateTask task = new UpdateTechnicalOrderStateTask(orderId, orderState);
        sdk.executeTask(task);
    }

    /**
     * Follows the same pattern as setTechnicalOrderStateFromApp, for the functional state of the
     * order with the given id.
     */
    public void setFunctionalOrderStateFromApp(long orderId, FunctionalOrderState orderState) {

        if (!webfleetActivated) {
            return;
        }

        UpdateFunctionalOrderStateTask task = new UpdateFunctionalOrderStateTask(orderId, orderState);
        sdk.executeTask(task);
    }

    /**
     * Marks the order with this id as read through OrderReadTask; nothing is reported back, and
     * nothing happens when webfleetActivated is false.
     */
    public void setOrderReadState(long orderId) {

        if (!webfleetActivated) {
            return;
        }

        OrderReadTask task = new OrderReadTask(orderId);
        sdk.executeTask(task);
    }

    /////////////////// TextStatusMessageList //////////////

    public interface TextStatusMessageListTaskResultListener {
        void onResult(List<TextStatusMessage> messages);

    }

    public interface TextStatusMessageListTaskErrorListener {
        void onError(String errorMessage);
    }

    /**
     * Follows the listener pattern of getTextMessageList and delivers null to the result listener
     * when the integration is off.
     */
    public void getTextStatusMessageList(
            final TextStatusMessageListTaskResultListener resultListener,
            final TextStatusMessageListTaskErrorListener errorListener) {

        if (!webfleetActivated) {
            resultListener.onResult(null);
            return;
        }

        GetTextStatusMessageListTask task
                = new GetTextStatusMessageListTask(resultListener, errorListener);
        sdk.executeTask(task);
    }

    /////////////////// TextMessageList //////////////

    public interface TextMessageListTaskResultListener {
        void onResult(List<TextMessage> messages);

    }

    public interface TextMessageListTaskErrorListener {
        void onError(String errorMessage);
    }

    public void getTextMessageList(
            final TextMessageListTaskResultListener resultListener,
            final TextMessageListTaskErrorListener errorListener) {

        if (!webfleetActivated) {
            resultListener.onResult(null);
            return;
        }


        GetTextMessageListTask task
                = new GetTextMessageListTask(resultListener, errorListener);
        sdk.executeTask(task);
    }

    // DeleteTextMessageTask

    public interface TextMessageDeletedTaskResultListener {
        void onResult(TextMessageDeleted deleted);
    }

    /**
     * Unlike the getters, the disabled path returns without calling resultListener, so a caller
     * waiting on it gets no answer.
     */
    public void deleteTextMessage(
            final TextMessageDeletedTaskResultListener resultListener,
            TextMessage message) {

        if (!webfleetActivated) {
            return;
        }

        // message.id is read only past the guard, so message must be non-null when
        // webfleetActivated is true.
        DeleteTextMessageTask task
                = new DeleteTextMessageTask(resultListener, message.id);
        sdk.executeTask(task);
    }

    // Send a trip to the navigation app
    public boolean sendTrip(float lat, float lng) {

        // Returns true as soon as the plan request is submitted, not when planning succeeds; it
        // returns false if the navigation client never started or was cleared by mErrorCallback.
        if (navSupported && (mNavappClient != null)) {
            // makeRouteable receives longitude before latitude, the reverse of this method's
            // parameter order; the empty listener ignores the plan result.
            mNavappClient.getTripManager().planTrip(mNavappClient.makeRouteable(lng, lat), new Trip.PlanListener() {
                @Override
                public void onTripPlanResult(Trip trip, Trip.PlanResult planResult) {
                }
            });
            return true;
        } else {
            return false;
        }
    }

    //------------------------NAV APP NAVAPPCLIENT --------------------------------------
    private final ErrorCallback mErrorCallback = new ErrorCallback() {
        @Override
        public void onError(final NavAppError error) {
            // Dropping the client makes later sendTrip calls return false, while navSupported
            // stays true.
            mNavappClient = null;
        }
    };


}
