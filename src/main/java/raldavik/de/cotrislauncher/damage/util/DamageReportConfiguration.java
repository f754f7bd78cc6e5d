/*
 * Plugs the damage report module into the launcher's configuration framework. It supplies the
 * module's internal and display names, start activity, icon and four tutorial slides, and it holds
 * per-session report state that reset clears. Most lifecycle, order, driver and text callbacks are
 * empty here. Network requests go through networkExecute, which tags each call with this module's
 * network path and name on the shared network API of the Configuration singleton.
 */
package raldavik.de.cotrislauncher.damage.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.DamageReportActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.util.ArrayList;
import java.util.List;

public class DamageReportConfiguration extends ConfigurationPart {
    /**
     * Internal module name returned by getAppName; networkExecute passes it with APP_PATH_NETWORK
     * on each call.
     */
    public static final String APP_NAME = "damage_report_app";
    public static final String APP_PATH_NETWORK = "damage-report-app";
    /**
     * Session state of an open report. reset puts all of these back to their initial values and
     * drops the container.
     */
    public String radius = "";
    public int driverNr = 0;
    public String cityName = "";
    public CheckValue currentEdited = null;

    public DamageContainer damageContainer;

    @Override
    public void onCreateConfig(AppConfig appList) {}

    @Override
    public String getAppName() {
        return DamageReportConfiguration.APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_name_damage_report);
    }

    @Override
    public Class<?> getStartActivity() {
        return DamageReportActivity.class;
    }

    @Override
    public List<Fragment> getTutorialFragments(Context context) {
        // Builds four intro slides in a fixed order, each with a title, text, image and the same
        // tutorial background color. The first slide uses the module name as its title and the
        // first tutorial title string as its text.
        List<Fragment> rval = new ArrayList<Fragment>();
        rval.add(AppIntroFragment.newInstance(context.getString(R.string.app_name_damage_report), context.getString(R.string.damage_tutorial_1_title),
                R.drawable.damage_icon, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        rval.add(AppIntroFragment.newInstance(context.getString(R.string.damage_tutorial_2_title), context.getString(R.string.damage_tutorial_2),
                R.drawable.damage_tutorial1, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        rval.add(AppIntroFragment.newInstance(context.getString(R.string.damage_tutorial_3_title), context.getString(R.string.damage_tutorial_3),
                R.drawable.damage_tutorial2, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        rval.add(AppIntroFragment.newInstance(context.getString(R.string.damage_tutorial_4_title), context.getString(R.string.damage_tutorial_4),
                R.drawable.damage_tutorial3, context.getResources().getColor(R.color.tutorialBackgroundColor)));
        return rval;
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> ops) {}

    @Override
    public int getImageResource() {
        return R.drawable.damage_icon;
    }

    @Override
    public void loadUserStorages() {}

    @Override
    public void onAppStarted(Context context) {}

    @Override
    public void reset(Context context) {
        radius = "";
        driverNr = 0;
        cityName = "";
        currentEdited = null;

        if(damageContainer != null)
            damageContainer = null;
    }

    /**
     * Delegates to fullReset, which is empty here, so an automatic logout leaves the session
     * fields set; only reset clears them.
     */
    @Override
    public void resetForAutoLogout(Context context) {
        fullReset(context);
    }

    @Override
    public void fullReset(Context context) {}

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {}

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {}

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {}

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {}

    @Override
    public void onBootUpReceiver(Context context) {}

    /**
     * Network operations of this module. getValue gives the operation string sent to the API; for
     * example, SEND_DATA_REPORT gives "send-data-report".
     */
    public enum Operations {
        SEND_DATA_REPORT("send-data-report");

        private final String name;
        Operations(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * Forwards to the shared network API in this order: the operation string, a fixed false flag,
     * the parameters, the error-check and async options, this module's network path and name, and
     * the listener.
     */
    public void networkExecute(Operations network, String[] parms, boolean checkErrors, NetworkOperation.OperationResultListener listener, boolean createAsync) {
        Configuration.getInstance().networkApi.execute(network.getValue(), false,
                parms, checkErrors, createAsync, DamageReportConfiguration.APP_PATH_NETWORK,
                DamageReportConfiguration.APP_NAME,
                listener);
    }
}
