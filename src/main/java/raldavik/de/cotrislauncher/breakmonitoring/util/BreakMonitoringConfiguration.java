/*
 * Connects the break-monitoring module to the launcher's configuration mechanism by implementing
 * ConfigurationPart. It names MainActivity as the start screen, and the other hooks do nothing or
 * return 0, empty strings or null. The only event it acts on is an incoming text message:
 * onTomTomTextReceived forwards it to whichever TextMessageReceivedListener was last passed to
 * setTextMessageReceivedListener. A message that arrives before any listener is set goes nowhere.
 */
package raldavik.de.cotrislauncher.breakmonitoring.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.breakmonitoring.MainActivity;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.util.List;

public class BreakMonitoringConfiguration extends ConfigurationPart {
    private static final String TAG = "BreakMonitorConf";

    /**
     * Holds one listener at a time. Setting a new one replaces the previous one, and setting null
     * stops forwarding.
     */
    private TextMessageReceivedListener textMessageReceivedListener;

    public void setTextMessageReceivedListener(TextMessageReceivedListener textMessageReceivedListener) {
        try {
            this.textMessageReceivedListener = textMessageReceivedListener;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    public BreakMonitoringConfiguration(Context context) {

    }

    /**
     * The activity the launcher opens when this module is started.
     */
    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }

    /**
     * No image resource is supplied, so callers receive 0 here and empty strings from both name
     * getters.
     */
    @Override
    public int getImageResource() {
        return 0;
    }

    @Override
    public String getAppName() {
        return "";
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return "";
    }

    /**
     * Callers receive null, not an empty list, so they must handle a missing tutorial.
     */
    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    @Override
    public void onCreateConfig(AppConfig config) {
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operationList) {

    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public void reset(Context context) {

    }

    @Override
    public void fullReset(Context context) {

    }

    @Override
    public void resetForAutoLogout(Context context) {

    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {

    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {

    }

    /**
     * The null check means a message arriving with no registered listener is ignored. Otherwise
     * the same TextMessage object is handed to the listener.
     */
    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {
        if (this.textMessageReceivedListener != null) {
            this.textMessageReceivedListener.broadCastTextMessageReceived(textMessage);
        }
    }

    @Override
    public void onBootUpReceiver(Context context) {

    }

    @Override
    public void onAppStarted(Context context) {

    }
}
