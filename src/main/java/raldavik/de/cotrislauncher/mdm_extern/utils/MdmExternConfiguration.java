/*
 * Describes an externally managed app as a launcher entry whose internal name and display name are
 * set at run time through setters instead of fixed constants. It opens a private preference file
 * in the constructor and keeps the most recent Context handed to the constructor or to several
 * callbacks. The entry starts the license MainActivity with the license icon, and its resets and
 * order and text callbacks do nothing.
 */
package raldavik.de.cotrislauncher.mdm_extern.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.MainActivity;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.util.ArrayList;
import java.util.List;

public class MdmExternConfiguration extends ConfigurationPart {
    private static final String TAG = "KioskModeConf";

    /**
     * Config constants for resources
     */
    public final static String APP_NAME_PATH = "mdm-extern/";
    public final static String APP_PATH_NETWORK = "apps/mdm-extern";

    /**
     * The file is opened with mode 0, which is Context.MODE_PRIVATE.
     */
    protected SharedPreferences sharedPreference;
    /**
     * Overwritten by the constructor, onBootUpReceiver, onAppStarted and onTomTomDriverChanged, so
     * it always holds the last context given to one of them.
     */
    private Context mContext;

    /**
     * A per-instance field rather than a constant. It starts as "chrome", is changed by setAppName
     * and is returned by getAppName.
     */
    public String APP_NAME = "chrome";
    /**
     * Starts empty, so getAppNameDisplay returns "" until setAppDisplayName is called.
     */
    public String AppDisplayName = "";

    public MdmExternConfiguration(Context context) {
        sharedPreference = context.getSharedPreferences("mdm-extern", 0);
        this.mContext = context;
    }
    public void setAppName(String appName){
        this.APP_NAME = appName;
    }
    public void setAppDisplayName(String appDisplayName){
        this.AppDisplayName = appDisplayName;
    }

    @Override
    public void fullReset(Context context) {

    }

    @Override
    public void resetForAutoLogout(Context context) {
        // Delegates to fullReset, so both resets behave the same.
        fullReset(context);
    }



    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return AppDisplayName;
    }

    @Override
    public int getImageResource() {
        return R.drawable.license_icon;
    }

    @Override
    public Class<?> getStartActivity() {
        // The license package's MainActivity is started, not the one in mdm_extern.
        return MainActivity.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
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
        this.mContext = context;

    }

    @Override
    public void onAppStarted(Context context) {
        this.mContext = context;
    }

    @Override
    public void onTomTomDriverChanged( Context context, Driver driver) {
        this.mContext = context;

    }

    @Override
    public void onTomTomNewOrder( Context context, Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated( Context context, OrderUpdated order) {

    }

    @Override
    public void onTomTomTextReceived( Context context, TextMessage textMessage) {

    }

    @Override
    public List<Fragment> getTutorialFragments( Context context) {
        // A new empty list is returned on each call, never null.
        return new ArrayList<>();
    }

    @Override
    public void onTimedOperationsInit( List<TimedNetworkOperation> timedNetworkOperationList) {

    }

    @Override
    public void reset(Context context) {

    }
}
