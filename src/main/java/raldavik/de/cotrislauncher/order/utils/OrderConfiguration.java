/*
 * Plugs the order feature into the launcher's configuration framework by extending
 * ConfigurationPart, supplying its app name, icon, title and start activity. It keeps an
 * AddressStorage in the private "order" preferences under the key "navigation_storage"; the
 * constructor loads it, so storage is set once construction ends. Network calls go through the
 * shared Configuration network API with the fixed path "apps/order" and app name "order_app".
 * sendOrder posts one order, and loadAddressesOperation downloads the address list, replaces the
 * stored one and saves it. fullReset and resetForAutoLogout empty the list; most other framework
 * callbacks do nothing.
 */
package raldavik.de.cotrislauncher.order.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.navigation.util.AddressStorage;
import raldavik.de.cotrislauncher.order.MainActivity;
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

public class OrderConfiguration extends ConfigurationPart {

    //############################################
    // Cloud
    public enum Operations {
        /**
         * Each constant's string is sent as the operation name, and GET_ADDRESS is the only
         * constant for which the second argument of the network API is true.
         */
        SEND_ORDER("send-order"),
        GET_ADDRESS("get-address");

        private final String name;

        Operations(String s) {
            name = s;
        }

        public String getValue() {
            return name;
        }
    }

    public static final String APP_PATH_NETWORK = "apps/order";

    public static final String APP_NAME = "order_app";

    /**
     * Hilfsklasse zum axzessieren der Cloud for Online-Features mit richtigen AppID und Config für die App
     * @param op operation for APP
     * @param params params for post
     * @param userIdExists ist die UserID vorhanden?
     * @param waitForResult warten wir aufs ergenis?
     * @param listener Callback für fertige operation
     */
    public void networkExecute(Operations op, String params[], boolean userIdExists, NetworkOperation.OperationResultListener listener, boolean waitForResult) {
        // Runs the call at once, passing the arguments in the API's own order: op name, the
        // GET_ADDRESS flag, params, userIdExists, waitForResult, this app's path and name, and the
        // listener last.
        Configuration.getInstance().networkApi.execute(op.getValue(), op == Operations.GET_ADDRESS, params, userIdExists, waitForResult, APP_PATH_NETWORK, APP_NAME, listener);
    }

    /**
     * Hilfsklasse zum axzessieren der Cloud for Online-Features mit richtigen AppID und Config für die App
     * @param op operation for APP
     * @param params params for post
     * @param userIdExists ist die UserID vorhanden?
     * @param waitForResult warten wir aufs ergenis?
     * @param listener Callback für fertige operation
     */
    public NetworkOperation networkExecuteOp(Operations op, String params[], boolean userIdExists, NetworkOperation.OperationResultListener listener, boolean waitForResult) {
        // Takes the same arguments as networkExecute but only builds the operation, so the caller
        // decides when to run it, as loadAddresses does.
        return Configuration.getInstance().networkApi.generateNetworkOperation(op.getValue(), op == Operations.GET_ADDRESS, params, userIdExists, waitForResult, APP_PATH_NETWORK, APP_NAME, listener);
    }

    //############################################
    //Config für Order
    protected SharedPreferences sharedPreference;
    /**
     * Replaced whole by loadStorage and by a successful address download; written back with
     * saveStorage.
     */
    public AddressStorage storage;

    public OrderConfiguration(Context con){
        // Must be assigned before loadStorage, which reads from this file.
        sharedPreference = con.getSharedPreferences("order", Context.MODE_PRIVATE);

        loadStorage();
    }


    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void loadUserStorages() {

    }

    @Override
    public int getImageResource() {
        return R.drawable.order_icon;
    }

    public void loadStorage() {
        try {
            // An IOException is swallowed and leaves storage unchanged, which on first
            // construction means null.
            storage = (AddressStorage) AddressStorage.load("navigation_storage", sharedPreference, AddressStorage.class);
        } catch (IOException e) {
            //pass
        }
        // When nothing was read, an empty storage is created and saved at once so the key exists
        // for the next load.
        if(storage == null) {
            storage = new AddressStorage();

            saveStorage();
        }
    }

    public void saveStorage() {
        storage.save("navigation_storage", sharedPreference);
    }

    public void sendOrder(String address, String street, String zip, String city, int type, String order_date, String order_text){
        // Each field is sent as a "key=value" string, with type as decimal text (type 3 becomes
        // "type=3"); no listener is passed, so the caller learns nothing of the result.
        networkExecute(Operations.SEND_ORDER, new String[]{"address_number="+address, "street="+street, "zip="+zip, "city="+city, "type="+type,  "order_date="+order_date, "order_text="+order_text}, true, null, true);
    }

    @Override
    public void fullReset(Context con) {
        // Assigns a new empty list and persists it.
        storage.addressList = new ArrayList<>();
        saveStorage();
    }

    @Override
    public void onTomTomNewOrder(Context con, Order o) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context con, OrderUpdated o) {

    }



    @Override
    public void onTomTomTextReceived(Context con, TextMessage o) {

    }

    @Override
    public void onTomTomDriverChanged(Context con, Driver d) {

    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> list) {

    }

    @Override
    public void onCreateConfig(AppConfig appConfigs) {

    }

    @Override
    public void reset(Context con) {

    }

    @Override
    public void resetForAutoLogout(Context con) {
        // Auto-logout wipes stored addresses the same way as a full reset.
        fullReset(con);
    }

    @Override
    public void onBootUpReceiver(Context con) {

    }

    @Override
    public String getAppNameDisplay(Context con) {
        return con.getString(R.string.app_order_title);
    }

    @Override
    public Class<?> getStartActivity() {
        return MainActivity.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
        return null;
    }

    @Override
    public List<Fragment> getTutorialFragments(Context con) {
        return null;
    }

    @Override
    public void onAppStarted(Context con) {

    }

    public void loadAddresses(NetworkOperation.OperationDoneListener listener){
        // The listener gets true only after the downloaded storage has been saved.
        Configuration.getInstance().networkApi.execute(loadAddressesOperation(listener));
    }

    public NetworkOperation loadAddressesOperation(final NetworkOperation.OperationDoneListener listener){
        return networkExecuteOp(Operations.GET_ADDRESS, null, false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject response) {
                // On failure the current storage stays as it is and the listener, if any, gets
                // false.
                if(!success){
                    if(listener != null)
                        listener.operationExecuted(false);
                    return;
                }
                try {
                    // The whole response is parsed as an AddressStorage; a parse IOException
                    // reports false and keeps the old storage.
                    AddressStorage s = (AddressStorage) StorableObject.fromJson(AddressStorage.class, response.toString());
                    OrderConfiguration.this.storage = s;
                    saveStorage();

                    if(listener != null)
                        listener.operationExecuted(true);
                } catch (IOException e) {
                    if(listener != null)
                        listener.operationExecuted(false);
                }
            }
        }, false);
    }
}
