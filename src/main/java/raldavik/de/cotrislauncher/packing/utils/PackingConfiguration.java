/*
 * Configures the packing app as a configuration part: it persists one branch-and-packages record
 * in the default shared preferences, builds network operations against the tour management
 * endpoint, and parses their replies into its public fields. The constructor loads the stored
 * record before anything else, so branchAndPackagesStorage is non-null afterwards. Loading
 * branches replaces the in-memory list and re-saves the stored record for each branch received;
 * loading barcode reasons, on request or as an hourly timed operation, fills the three reason
 * arrays. Results reach callers only through an optional done listener called with true or false.
 */
package raldavik.de.cotrislauncher.packing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.packing.MainActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.StorableObject;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.network.TimedNetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackingConfiguration extends ConfigurationPart {

    /**
     * Maps each operation to the name sent to the server, read through getValue.
     */
    public enum Operations {
        GET_BRANCHES_AND_PACKAGES("get-branches-and-packages"),
        SEND_REASONS("send-missing-barcodes"),
        GET_BARCODE_REASONS("get-barcode-reasons");

        private final String name;

        Operations(String name) {
            this.name = name;
        }

        public String getValue() {
            return this.name;
        }
    }

    public final static String APP_PATH_NETWORK = "northwind";

    /**
     * Record persisted under the key branch_and_packages_storage; after a branch load it holds the
     * last branch parsed.
     */
    public BranchAndPackagesStorage branchAndPackagesStorage;
    /**
     * Branches from the latest successful load, kept in memory only and cleared at the start of
     * each result-1 reply.
     */
    public List<BranchAndPackagesStorage> branchAndPackagesStorages = new ArrayList<>();
    /**
     * The three reason arrays stay null until a barcode-reasons reply parses; each is then
     * replaced as a whole by the next one.
     */
    public String[] reasonsService;
    public String[] reasonsPickup;
    public String[] reasonsDelivery;

    private Context mContext;

    private static final String TAG = "PackingConf";
    public static final String APP_NAME = "packing_app";

    private SharedPreferences sharedPreferences;


    public PackingConfiguration(Context context) {
        // Preferences must be set before loadStorages, which reads and may write the stored record
        // through them.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadStorages();
        setContext(context);
    }

    /**
     * Executes a network operation on the tour management endpoint
     */
    public void networkExecute(Operations operation,
                               String[] parameters,
                               boolean needsAccessToken,
                               NetworkOperation.OperationResultListener operationResultListener,
                               boolean reloadTimedOperations)
    {
        // The operation's server name is sent with fixed app identifiers; the reply and any
        // failure are delivered only to operationResultListener.
        Configuration.getInstance().networkApi.execute(operation.getValue(), false, parameters, needsAccessToken, reloadTimedOperations, "tourmanagement-app", "tourmanagement_app",
                operationResultListener);
    }

    /**
     * Builds a network operation on the tour management endpoint without executing it
     */
    public NetworkOperation networkExecuteOp(Operations operation,
                                             String[] parameters, boolean needsAccessToken, NetworkOperation.OperationResultListener operationResultListener, boolean reloadTimedOperations)
    {
        // Same arguments as networkExecute, but the operation is returned so a caller can execute
        // it later or schedule it as a timed operation.
        return Configuration.getInstance().networkApi.generateNetworkOperation(operation.getValue(), false, parameters, needsAccessToken, reloadTimedOperations, "tourmanagement-app", "tourmanagement_app", operationResultListener);
    }

    /**
     * Initialize storages
     */
    private void loadStorages() {
        loadBranchAndPackagesStorage();
    }

    private void setContext(Context mContext) {
        // Keeps the application context rather than the given one, so an activity passed in is not
        // held by this object.
        this.mContext = mContext.getApplicationContext();
    }

    /**
     * Full reset
     *
     * @param context
     */
    @Override
    public void fullReset(Context context) {
        // Only fullReset clears the stored record; reset below leaves it untouched.
        resetStorages();
    }

    /**
     * Reset the branch and packages storage
     */
    private void resetStorages() {
        // Clears branch and packages but leaves checked as it was, then persists the result.
        branchAndPackagesStorage.packagesList = new ArrayList<>();
        branchAndPackagesStorage.branch = "";
        saveBranchAndPackagesStorage();
    }

    /**
     * Save the branch and packages storage
     */
    private void saveBranchAndPackagesStorage() {
        branchAndPackagesStorage.save("branch_and_packages_storage", sharedPreferences);
    }

    /**
     * Load the branch and packages storage
     */
    private void loadBranchAndPackagesStorage () {
        // An IOException from load is ignored, leaving the field as it was, which on construction
        // is still null.
        try {
            branchAndPackagesStorage =
                    (BranchAndPackagesStorage) BranchAndPackagesStorage.load("branch_and_packages_storage", sharedPreferences, BranchAndPackagesStorage.class);
        }catch (IOException e) {
        }

        // Reached both when nothing is stored and when loading failed, so after this step the
        // field is non-null.
        if (branchAndPackagesStorage == null) {
            //create and store an empty storage if no data is found
            branchAndPackagesStorage = new BranchAndPackagesStorage();
            saveBranchAndPackagesStorage();
        }
    }

    ///////////////INTERFACE METHODS//////////////////

    @Override
    public String getAppName() {
        return PackingConfiguration.APP_NAME;
    }

    @Override
    public String getAppNameDisplay(Context context) {
        // The display name comes from string resources, so it follows the device locale.
        return context.getString(R.string.app_packing_title);
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_worktime_app;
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
    public List<Fragment> getTutorialFragments(Context context) {
        return null;
    }

    @Override
    public void onAppStarted(Context context) {
    }

    @Override
    public boolean isInvisible() {
        return true;
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> operations) {
        // Retrieve barcode reasons every hour
        final NetworkOperation getBarcodeReasons = buildBarcodeReasonsPackingCall(null);
        // The interval 60*60 gives 3600; the call is built with a null done listener, so timed
        // runs only update the reason arrays.
        this.addOperationByName(operations, new TimedNetworkOperation("GetBarcodeReasonsPacking", 60*60, getBarcodeReasons));
    }

    /////////////////CONFIGURATION STORAGE///////////////////

    @Override
    public void loadUserStorages() {

    }

    /**
     * reset app
     *
     * @param context
     */
    @Override
    public void reset(Context context) {

    }

    @Override
    public void resetForAutoLogout(Context context) {}

    @Override
    public void  onCreateConfig(AppConfig config){}

    @Override
    public void onBootUpReceiver(Context context) {}

    ////////////////CALLBACKS////////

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
    public void onTomTomDriverChanged(Context context, Driver driver) {

    }

    private NetworkOperation buildBarcodeReasonsPackingCall(final NetworkOperation.OperationDoneListener operationDoneListener) {
        // No parameters, an access token required, and timed operations not reloaded afterwards.
        return this.networkExecuteOp(Operations.GET_BARCODE_REASONS, null, true,
                new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation operation, boolean success, JSONObject data) {
                        // An unsuccessful operation reports false without touching the reason
                        // arrays, so earlier values remain.
                        if (success) {
                            try {
                                //Importing array
                                JSONArray dataArrayService;
                                JSONArray dataArrayPickup;
                                JSONArray dataArrayDelivery;

                                // Reading all three arrays before assigning any means a missing
                                // key, e.g. no pickup array, leaves every reason array unchanged
                                // and reports false.
                                dataArrayService = data.getJSONArray("service");
                                dataArrayPickup = data.getJSONArray("pickup");
                                dataArrayDelivery = data.getJSONArray("delivery");

                                // If building a later array throws, the earlier ones already hold
                                // the new reply's values.
                                reasonsService = Util.buildStringArray(dataArrayService);
                                reasonsPickup = Util.buildStringArray(dataArrayPickup);
                                reasonsDelivery = Util.buildStringArray(dataArrayDelivery);

                                // The listener is optional; a null one, as from the timed
                                // operation, just skips the report.
                                if (operationDoneListener != null) {
                                    operationDoneListener.operationExecuted(true);
                                }
                            } catch (Exception e) {
                                if (operationDoneListener != null) {
                                    operationDoneListener.operationExecuted(false);
                                }
                            }
                        } else {
                            if (operationDoneListener != null) {
                                operationDoneListener.operationExecuted(false);
                            }
                        }
                    }
                }, false);
    }

    //Load Branches and Packages
    public void loadBranchesAndPackages(final NetworkOperation.OperationDoneListener operationDoneListener) {
        // Builds the operation and runs it at once; the outcome arrives later through the done
        // listener.
        NetworkOperation loadBranchesAndPackagesOp = this.loadBranchesAndPackagesOperation(operationDoneListener);
        Configuration.getInstance().networkApi.execute(loadBranchesAndPackagesOp);
    }

    private NetworkOperation loadBranchesAndPackagesOperation(final NetworkOperation.OperationDoneListener operationDoneListener) {
        return this.networkExecuteOp(Operations.GET_BRANCHES_AND_PACKAGES, null, true,
                new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject data) {
                        // A failed request leaves both the list and the stored record as they
                        // were.
                        if (success) {
                            try {
                                // A missing result key throws into the outer catch and reports
                                // false; any value other than 1 changes nothing yet still reports
                                // true.
                                int result = data.getInt("result");
                                switch (result) {
                                    case 1:
                                        // Clearing before reading data means a reply whose data
                                        // key is missing or not an array leaves the list empty and
                                        // reports false.
                                        branchAndPackagesStorages.clear();

                                        //Importing branches
                                        JSONArray dataArray;
                                        dataArray = data.getJSONArray("data");

                                        //Importing packages
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            // A null entry ends the loop, so entries after it are
                                            // dropped: for [A, null, C] only A is kept.
                                            if (dataArray.isNull(i)) {
                                                break;
                                            }
                                            // Only JSONException is caught per entry, so a
                                            // non-object entry is logged and skipped, while other
                                            // exceptions reach the outer catch with the list
                                            // partly filled and report false.
                                            try {
                                                // Each entry is parsed into a fresh record, made the
                                                // stored record and saved, then listed; with three
                                                // branches the list holds three and the persisted
                                                // record is the third.
                                                JSONObject branchWithPackages = dataArray.getJSONObject(i);
                                                BranchAndPackagesStorage branchAndPackagesStorageOnline;
                                                branchAndPackagesStorageOnline = (BranchAndPackagesStorage) StorableObject.fromJson(BranchAndPackagesStorage.class, branchWithPackages.toString());
                                                branchAndPackagesStorage = branchAndPackagesStorageOnline;
                                                saveBranchAndPackagesStorage();
                                                branchAndPackagesStorages.add(branchAndPackagesStorage);
                                            }
                                            catch (JSONException e) {
                                                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                                            }
                                        }
                                        break;
                                }
                                if (operationDoneListener != null) {
                                    operationDoneListener.operationExecuted(true);
                                }
                            } catch (Exception e) {
                                if (operationDoneListener != null) {
                                    operationDoneListener.operationExecuted(false);
                                }
                            }
                        } else {
                            if (operationDoneListener != null) {
                                operationDoneListener.operationExecuted(false);
                            }
                        }
                    }
                }, false);
    }

    //Send reason back to server
    public void sendBarcodeReason(final NetworkOperation.OperationDoneListener operationDoneListener, String barcode, String reason) {
        // Builds and executes immediately; only success or failure reaches the listener.
        NetworkOperation sendBarcodeReasonOp = this.sendBarcodeReasonOperation(operationDoneListener, barcode, reason);
        Configuration.getInstance().networkApi.execute(sendBarcodeReasonOp);
    }

    private NetworkOperation sendBarcodeReasonOperation(final NetworkOperation.OperationDoneListener operationDoneListener, String barcode, String reason) {
        // Values are appended as given, e.g. barcode 4711 and reason damaged give barcode=4711 and
        // reason=damaged, with no encoding done here.
        String[] params = new String[]{"barcode=" + barcode, "reason=" + reason};
        // Unlike the other calls this passes true for reloadTimedOperations, and the reply body is
        // not read, only its success flag.
        return this.networkExecuteOp(Operations.SEND_REASONS, params, true,
                new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation networkOperation, boolean success, JSONObject data) {
                        if (success) {
                            if (operationDoneListener != null) {
                                operationDoneListener.operationExecuted(true);
                            }
                        } else {
                            if (operationDoneListener != null) {
                                operationDoneListener.operationExecuted(false);
                            }
                        }
                    }
                }, true);
    }

    //Load Barcode Reasons
    public void loadBarcodeReasons(final NetworkOperation.OperationDoneListener operationDoneListener) {
        NetworkOperation loadBarcodeReasonsOp = this.loadBarcodeReasonsOperation(operationDoneListener);
        Configuration.getInstance().networkApi.execute(loadBarcodeReasonsOp);
    }

    private NetworkOperation loadBarcodeReasonsOperation(final NetworkOperation.OperationDoneListener operationDoneListener) {
        // Reuses the same builder as the hourly timed operation, but with the caller's listener so
        // it learns the outcome.
        return buildBarcodeReasonsPackingCall(operationDoneListener);
    }
}
