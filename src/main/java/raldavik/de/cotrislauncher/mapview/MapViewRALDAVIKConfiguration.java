/*
 * Registers the map screen as an app entry in the launcher by implementing ConfigurationPart. It
 * gives the internal name, a title taken from a string resource, and MapViewRALDAVIK as the
 * activity to start.
 */
package raldavik.de.cotrislauncher.mapview;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.util.List;

/**
 * Configuration entry for the map app. It opens MapViewRALDAVIK and keeps no state, so all resets
 * and callbacks do nothing.
 */
public class MapViewRALDAVIKConfiguration extends ConfigurationPart {


    /**
     * Config constants for resources
     */
    public final static String APP_NAME = "map_view_raldavik";
    public final static String APP_PATH_NETWORK = "apps/mapview";

    /**
     * The context is not used, because the class holds no fields to set up.
     */
    public MapViewRALDAVIKConfiguration(Context context) {

    }

    @Override
    public void fullReset(Context context) {

    }

    @Override
    public void resetForAutoLogout(Context context) {
        // Delegates to fullReset, so an auto-logout reset does exactly what a full reset does.
        fullReset(context);
    }



    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        // The title is resolved through the given context, so it follows the device locale. It
        // reuses the main menu title rather than a string of its own.
        return context.getString(R.string.main_menu_title);
    }

    @Override
    public int getImageResource() {
        // 0 is never a valid Android resource id, so this entry supplies no icon drawable.
        return 0;
    }

    @Override
    public Class<?> getStartActivity() {
        return MapViewRALDAVIK.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
        // null means the entry has no settings screen.
        return null;
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public void onCreateConfig(AppConfig config) {

    }

    @Override
    public void onBootUpReceiver(Context context) {

    }

    @Override
    public void onAppStarted(Context context) {

    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {

    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated order) {

    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {

    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        // Returns null rather than an empty list, unlike MdmExternConfiguration, which returns an
        // empty ArrayList.
        return null;
    }



    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> list) {

    }

    @Override
    public void reset(Context context) {

    }
}
