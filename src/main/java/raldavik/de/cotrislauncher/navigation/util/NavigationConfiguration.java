/*
 * Configuration part for the navigation app: it owns an AddressStorage kept in the private
 * "navigation" SharedPreferences under the key "navigation_storage" and refreshes it from the
 * network. The constructor loads the stored addresses, creating and saving an empty store when
 * none can be read. loadAddressesOperation builds a GET_ADDRESS request whose listener parses the
 * reply into a new AddressStorage, replaces the field and saves it. loadAddresses runs that
 * request at once, and onTimedOperationsInit registers it as the timed operation "GetAddresses".
 * fullReset, also used on auto logout, empties the list and saves it, while most other lifecycle
 * hooks do nothing.
 */
package raldavik.de.cotrislauncher.navigation.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.navigation.MainActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.StorableObject;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The configuration for the navigation App.
 */
public class NavigationConfiguration extends ConfigurationPart {
    public static final String APP_NAME = "navigation_app";
    public static final String APP_PATH_NETWORK = "apps/navigation_app";
    /**
     * Set by loadStorage in the constructor, replaced wholesale by each successful network load,
     * and emptied by fullReset.
     */
    public AddressStorage storage;
    protected SharedPreferences sharedPreference;

    /* Network operations of the navigation App */
    public enum Operations {
        /**
         * The string is the operation name passed to networkApi; GET_ADDRESS is the only constant.
         */
        GET_ADDRESS("get-address");

        private final String name;

        Operations(final String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    @Override
    public void onAppStarted(Context c) {
    }

    /* Execute network operation */
    public void networkExecute(Operations op,
                               String[] postArgs,
                               boolean onQueue,
                               NetworkOperation.OperationResultListener orr,
                               boolean strong) {
        // The second argument is op == GET_ADDRESS, and since that is the only constant it is
        // currently always true. This runs the request at once, unlike networkExecuteOp, which
        // only builds it.
        Configuration.getInstance().networkApi.execute(op.getValue(), (op == Operations.GET_ADDRESS), postArgs,
                onQueue, strong, APP_PATH_NETWORK, APP_NAME, orr);
    }

    /* Generate new network operation */
    public NetworkOperation networkExecuteOp(Operations op,
                                             String[] postArgs,
                                             boolean onQueue,
                                             NetworkOperation.OperationResultListener orr,
                                             boolean strong){
        // Returns the operation without running it, so it can be run later through
        // networkApi.execute or placed in the timed-operation list.
        return Configuration.getInstance().networkApi.generateNetworkOperation(op.getValue(), (op == Operations.GET_ADDRESS), postArgs,
                onQueue, strong, APP_PATH_NETWORK, APP_NAME, orr);
    }


    /* Initialize shared storage */
    public NavigationConfiguration(Context c){
        // The preferences must be set before loadStorage, which reads from them.
        this.sharedPreference = c.getSharedPreferences("navigation", Context.MODE_PRIVATE);
        loadStorage();
    }

    /* Load shared storage */
    public void loadStorage(){
        try {
            // A read failure is swallowed and treated like a missing entry, leaving storage null
            // for the check below.
            this.storage = (AddressStorage) AddressStorage.load("navigation_storage", sharedPreference, AddressStorage.class);
        }
        catch (IOException ignored){}
        // A missing entry and a failed read both end here: an empty store is created and written
        // back, so the next load finds one.
        if(this.storage == null){
            this.storage = new AddressStorage();
            saveStorage();
        }
    }

    /* Save shared storage */
    public void saveStorage(){
        this.storage.save("navigation_storage", sharedPreference);
    }

    @Override
    public void onCreateConfig(AppConfig c) {
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public List<Fragment> getTutorialFragments(Context c){
        List<Fragment> result = new ArrayList<>();

        String title = c.getResources().getString(R.string.app_navigation_tomtom_title);
        AppIntroFragment fr = AppIntroFragment.newInstance(title,
                c.getString(R.string.navigation_tutorial_1), R.drawable.navigation_icon, c.getResources().getColor(R.color.tutorialBackgroundColor));
        result.add(fr);

        return result;
    }

    @Override
    public void reset(Context c) {
    }

    @Override
    public void resetForAutoLogout(Context c) {
        // Auto logout wipes the stored addresses, whereas reset leaves them untouched.
        fullReset(c);
    }

    @Override
    public void fullReset(Context c) {
        this.storage.addressList = new ArrayList<>();
        saveStorage();
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context c) {
        return c.getString(R.string.app_navigation_tomtom_title);
    }

    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
        // This app has no settings screen.
        return null;
    }

    @Override
    public void onTomTomDriverChanged(Context c, Driver driver) {

    }

    @Override
    public void onTomTomNewOrder(Context c, Order order) {

    }

    @Override
    public void onTomTomTextReceived(Context c, TextMessage tm) {

    }

    @Override
    public int getImageResource() {
        return R.drawable.navigation_icon;
    }

    @Override
    public void onBootUpReceiver(Context c) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context c, OrderUpdated order) {

    }

    /* Load network operation */
    public void loadAddresses(final NetworkOperation.OperationDoneListener done){
        Configuration.getInstance().networkApi.execute(loadAddressesOperation(done));
    }

    /* Load network operation */
    public NetworkOperation loadAddressesOperation(final NetworkOperation.OperationDoneListener done){
        // The request has no post arguments and is not queued; the trailing false is the strong
        // flag.
        NetworkOperation op = networkExecuteOp(NavigationConfiguration.Operations.GET_ADDRESS, null, false,
                new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation executer, boolean success, JSONObject result) {
                        // On failure the stored addresses are kept, and done gets false. done may
                        // be null, as it is for the timed operation.
                        if(!success){
                            if(done!=null) done.operationExecuted(false);
                            return;
                        }

                        AddressStorage storage = null;
                        try {
                            // The whole reply is parsed as an AddressStorage, so the address list
                            // must arrive under the "userdata" key.
                            storage = (AddressStorage) StorableObject.fromJson(AddressStorage.class, result.toString());
                        } catch (IOException e) {
                            if(done != null){
                                done.operationExecuted(false);
                            }
                            return;
                        }

                        /* Store new storage */
                        NavigationConfiguration.this.storage = storage;
                        // The new list is saved so loadStorage restores it on the next start; done
                        // is told true only after saving.
                        saveStorage();
                        if(done!=null) done.operationExecuted(true);
                    }
                }, false);

        return op;
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> tops) {
        // Each timed run uses a listener with a null done, so it only refreshes and saves the
        // storage.
        addOperationByName(tops, new TimedNetworkOperation("GetAddresses", 3600L, loadAddressesOperation(null)));
    }
}
