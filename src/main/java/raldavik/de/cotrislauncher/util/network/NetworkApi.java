/*
 * Queues HTTP requests to the backend and runs them one at a time on a single worker thread
 * started by initOperationManager, which must be called before execute because it creates the
 * operation lists. Request URLs are assembled by buildUrl from a base URL, a path, URL-encoded
 * account data, the app version, the device id and a random caller value, and are wrapped into
 * NetworkOperation objects. The worker executes the head operation synchronously, removes it on
 * success, and on failure either drops it or keeps it for retry, depending on its persistent flag.
 * When the queue is empty, due timed operations are pushed back into it. Account data comes from
 * setAccountData, the shared configuration or the "network_preferences" store, and is written back
 * to that store.
 */
package raldavik.de.cotrislauncher.util.network;

import android.content.Context;
import android.content.SharedPreferences;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NetworkApi {
    private static final String TAG = "NetworkApi";
    /**
     * Path segment that buildUrl puts in place of the template segment when its isApp argument is
     * true.
     */
    public static String appExtension = "apps/";
    /**
     * Alphabet of 62 characters used by getRandomString, so a 16-character caller value has 62^16
     * possible values.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Default base URL, replaced in the constructor when the "server_url" preference is set.
     */
    private String serverUrl = "https://launcher.raldavik.com/api/";
    public static String newServerUrl = "https://my.raldavik.com/api/";
    public static String geocodeUrl = "https://maps.googleapis.com/";


    /**
     * Created in initOperationManager; until then execute(op) hits a NullPointerException, catches
     * and logs it, and the operation is not queued.
     */
    public OperationList operations;
    /**
     * Operations that the worker re-queues on a schedule, and only while the main queue is empty.
     */
    public List<TimedNetworkOperation> timedOperations;

    private String account;
    private String user;
    private String password;
    private Thread mainThread;
    private Context mContext;

    private String deviceId;
    private SharedPreferences networkApiPreferences;

    /**
     * Milliseconds counted since the last timed-operation sweep: it grows by 200 per loop pass and
     * by 5000 per failure, and a sweep needs more than 30000, so starting at 20000 the first idle
     * sweep happens after about 51 passes.
     */
    protected int timedOperationsSleepTime = 20000;

    /**
     * With a null context no preferences are opened, so the default URLs stay and local account
     * loading and saving are skipped; newServerUrl and geocodeUrl are static, so a stored value
     * changes them for every instance.
     */
    public NetworkApi(Context gameContext) {
        mContext = gameContext;
        if (mContext != null) {
            networkApiPreferences = gameContext.getSharedPreferences("network_preferences", Context.MODE_PRIVATE);
            // these settings point the app at another backend (e.g. one on this machine)
            serverUrl = networkApiPreferences.getString("server_url", serverUrl);
            newServerUrl = networkApiPreferences.getString("new_server_url", newServerUrl);
            geocodeUrl = networkApiPreferences.getString("geocode_url", geocodeUrl);
            Configuration.getInstance().updateUrl = networkApiPreferences.getString("update_url", Configuration.getInstance().updateUrl);
        }
    }

    /**
     * With a null context deviceId stays null, and the built URL then carries "device_id=null".
     */
    private void setDeviceId() {
        if (mContext == null) return;
        deviceId = Configuration.getInstance().getDeviceId(mContext);
    }

    /**
     * A second call only logs, because an existing mainThread blocks the creation of new lists and
     * a second worker.
     */
    public void initOperationManager() {
        if (mainThread == null) {
            Logger.getInstance().log("NetworkOperation: Starting Operation Manager", Logger.LogLevel.NORMAL);
            operations = new OperationList();
            timedOperations = new ArrayList<>();
            operations.init(mContext);

            // The logged count shows the operations the list already holds right after init.
            Logger.getInstance().log("NetworkOperation: Remaining Network Operations read from system: " + operations.count(), Logger.LogLevel.NORMAL);

            mainThread = new Thread() {
                @Override
                public void run() {
                    Logger.getInstance().log("NetworkOperation: Connection Thread initialized", Logger.LogLevel.VERBOSE);
                    while (mainThread != null && !mainThread.isInterrupted()) {
                        // Queued operations always come first; timed operations are looked at only
                        // when the queue is empty.
                        if (operations.count() > 0) {

                            final NetworkOperation currentOperation = operations.get();
                            Logger.getInstance().log("NetworkOperation: get currentOperation", Logger.LogLevel.NORMAL);
                            if (currentOperation != null) {

                                long time = System.currentTimeMillis();
                                Logger.getInstance().log("NetworkOperation: step 1", Logger.LogLevel.NORMAL);
                                // Blocks this worker for up to the 60 second hard timeout in
                                // NetworkOperation.execute, so nothing else in the queue runs
                                // meanwhile.
                                final NetworkOperationResult result = currentOperation.execute();
                                Logger.getInstance().log("NetworkOperation: step 3", Logger.LogLevel.NORMAL);

                                // A null result counts as a failure.
                                if (result != null && result.worked) {
                                    long millisecondsSpend = System.currentTimeMillis() - time;
                                    // The operation is removed from the list only here on success,
                                    // or below for a non-persistent failure.
                                    operations.remove(currentOperation);
                                    Logger.getInstance().log("NetworkOperation: Operation" + (currentOperation.fromLocalStorage ? "(storage)" : " (normal)") + " executed in " + (millisecondsSpend) + "ms - " + NetworkOperation.maskPassword(currentOperation.networkUrl) + " - Operations Remaining: " + operations.count()
                                            + " - FailedAttemps: " + currentOperation.failedAttempts + " - Overall Time: " + (System.currentTimeMillis() - currentOperation.addedAt) + "ms", Logger.LogLevel.NORMAL);

                                    // Resetting the counter lets a timed operation that is queued
                                    // again start from zero failures.
                                    currentOperation.failedAttempts = 0;
                                    // The listener runs on this worker thread, so its work delays
                                    // the next queued operation.
                                    notifyListener(currentOperation, result);

                                } else {
                                    // A non-persistent operation is removed and its listener gets
                                    // (false, null); a persistent one stays in the list with
                                    // failedAttempts raised and its listener is not called, so it
                                    // is retried after the pause without limit.
                                    if (!currentOperation.persistent) {
                                        operations.remove(currentOperation);
                                        final NetworkOperationResult tempParam = new NetworkOperationResult(false, null);
                                        notifyListener(currentOperation,tempParam);
                                    } else {
                                        currentOperation.failedAttempts++;
                                        Logger.getInstance().log("Is Persistent operation, Retrying", Logger.LogLevel.NORMAL);
                                    }
                                    Logger.getInstance().log("NetworkOperation: Operation " + (currentOperation.fromLocalStorage ? " (storage)" : " (normal)") + " not executed - " + NetworkOperation.maskPassword(currentOperation.networkUrl) + " - Operations Remaining: " + operations.count(), Logger.LogLevel.NORMAL);
                                    try {
                                        // The 5 second failure pause also counts toward the 30000
                                        // ms threshold of the timed-operation sweep.
                                        timedOperationsSleepTime += 5000;
                                        sleep(5000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        } else if (timedOperationsSleepTime > 30000 && timedOperations.size() > 0) {
                            // Resetting to 0 spaces sweeps at least 30 seconds of loop time apart.
                            timedOperationsSleepTime = 0;

                            for (TimedNetworkOperation timedNetworkOperation : timedOperations) {
                                // Seconds, unlike addedAt, which is in milliseconds.
                                long time = System.currentTimeMillis() / 1000;

                                if (timedNetworkOperation.timeExecution(time)) {
                                    // The executed flag is set by NetworkOperation.cleanup after a
                                    // run and cleared here before the push, so the same object is
                                    // not pushed again while it is still waiting in the queue.
                                    if (timedNetworkOperation.operation.executed) {
                                        timedNetworkOperation.operation.executed = false;
                                        Logger.getInstance().log("NetworkOperation: Execute timed task '" + timedNetworkOperation.alias + "'", Logger.LogLevel.NORMAL);
                                        timedNetworkOperation.operation.failedAttempts = 0;
                                        timedNetworkOperation.operation.addedAt = System.currentTimeMillis();
                                        operations.push(timedNetworkOperation.operation);
                                        // Recorded in seconds, the same unit passed to
                                        // timeExecution.
                                        timedNetworkOperation.lastExecutionTime = time;
                                    }
                                }
                            }
                        }

                        try {
                            // The 200 ms pause paces the loop, and the counter grows only when the
                            // sleep was not interrupted.
                            sleep(200);
                            timedOperationsSleepTime += 200;
                        } catch (InterruptedException e) {
                            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                        }
                    }
                }
            };
            mainThread.start();
        } else {
            Logger.getInstance().log("NetworkOperation: mainThread already running", Logger.LogLevel.NORMAL);
        }
    }

    /**
     * The Runnable is run directly, so the listener is called on the caller's thread, the worker,
     * before the worker's next step.
     */
    private void notifyListener(final NetworkOperation operation, final NetworkOperationResult result) {
        if (operation.listener != null) {
            Logger.getInstance().log("NetworkOperation: Notifying listener", Logger.LogLevel.VERBOSE);
            Runnable notifyListenerRunnable = new Runnable() {
                @Override
                public void run() {

                    operation.listener.operationExecuted(operation, result.worked, result.result);

                }
            };
            notifyListenerRunnable.run();
        }
    }

    /**
     * The URL is typa + isTemplate + page + query; for example with isTemplate "shop/" and page
     * "list" the path is "<base>shop/list?account=..." and ends with "&caller=" plus 16 random
     * characters; any exception yields "", which becomes the operation's networkUrl.
     */
    private String buildUrl(String page, boolean isApp, String appName, String isTemplate, String typa) {
        if (isApp) isTemplate = appExtension;
        try {

            if (this.deviceId == null || this.deviceId.equals("")) {
                setDeviceId();
            }
            // accountDataLoaded always returns false, so every URL build reloads the account data
            // from the shared configuration or preferences.
            if (!accountDataLoaded()) {
                loadAccountData();
            }
            // Account, user and password are already URL-encoded by loadAccountData or
            // setAccountData; appName is inserted as given, and the "&app_name=" part appears only
            // when appName is not null.
            String url = typa + isTemplate + page + "?" + "account=" + account + "&"
                    + "username=" + user + "&"
                    + "password=" + password + "&"
                    + "version=" + Configuration.getInstance().currentVersion + "&"
                    + "device_id=" + deviceId + (appName == null ? "" : "&app_name=" + appName) + "&"
                    + "caller=" + NetworkApi.getRandomString(16);
            return url;
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return "";
        }
    }


    /**
     * A new Random is created on each call; every character is picked independently from
     * ALLOWED_CHARACTERS.
     */
    private static String getRandomString(int length) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(rnd.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Builds the param object from a string array
     *
     * @param params a string array of parameters. Example: new String[] { "Hello=World", "key=value" ...}
     * @return RequestParams
     */
    private CustomRequestParams buildParam(String[] params) {

        CustomRequestParams result = new CustomRequestParams();
        if (params != null)
            for (String p : params) {
                // Entries without "=" are skipped, and a null array gives an empty parameter set.
                if (p.contains("=")) {
                    // Only the first "=" separates key from value: "a=b=c" gives key "a" and value
                    // "b=c", "a=" gives value "", and "=v" gives key "".
                    String key = p.split("=")[0];
                    String value = p.substring(p.indexOf("=") + 1);
                    result.add(key, value);
                }
            }
        return result;
    }

    /**
     * Executes a NetworkOperation in operation Queue
     */
    public void execute(NetworkOperation op) {
        try {
            // addedAt feeds the "Overall Time" value logged when the operation succeeds.
            op.addedAt = System.currentTimeMillis();
            operations.push(op);

            // The position logged is the list size right after the push.
            Logger.getInstance().log("NetworkOperation: Operation added - " + NetworkOperation.maskPassword(op.networkUrl) + "(Position " + operations.count() + ")", Logger.LogLevel.NORMAL);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Create network Operation and execute it in operation queue
     */
    public void execute(String page, boolean noNetwork, String[] params, boolean asPost, boolean persistent, String isTemplate, String appName, NetworkOperation.OperationResultListener listener) {
        NetworkOperation newOp = generateNetworkOperation(page, noNetwork, params, asPost, persistent, isTemplate, appName, listener);
        execute(newOp);
    }

    public NetworkOperation generateNetworkOperation(String page, boolean noNetwork, String[] params, boolean asPost, boolean persistent, String isTemplate, String appName, NetworkOperation.OperationResultListener listener) {
        NetworkOperation newOp = new NetworkOperation();
        // The noNetwork argument is passed as buildUrl's isApp flag, so true swaps the template
        // segment for appExtension; otherwise "/" is appended to isTemplate, so "shop" becomes
        // "shop/".
        newOp.networkUrl = buildUrl(page, noNetwork, appName, isTemplate + "/", serverUrl);
        // 1 makes execute send a POST with postData as the body; 0 makes it a GET with postData
        // appended to the URL.
        newOp.type = asPost ? 1 : 0;
        newOp.postData = buildParam(params);
        newOp.listener = listener;
        newOp.persistent = persistent;
        return newOp;
    }

    /**
     * Same as generateNetworkOperation, but with the static newServerUrl as the base.
     */
    public NetworkOperation generateNetworkOperationNewServerUrl(String page, boolean noNetwork, String[] params, boolean asPost, boolean persistent, String isTemplate, String appName, NetworkOperation.OperationResultListener listener) {
        NetworkOperation newOp = new NetworkOperation();
        newOp.networkUrl = buildUrl(page, noNetwork, appName, isTemplate + "/", newServerUrl);
        newOp.type = asPost ? 1 : 0;
        newOp.postData = buildParam(params);
        newOp.listener = listener;
        newOp.persistent = persistent;
        return newOp;
    }

    /**
     * Loads accountData from the shared configuration and if not available from local storage
     *
     * @see #loadAccountDataLocal()
     */
    private void loadAccountData() {
        try {

            // When the shared configuration is missing, the fields keep their current values and
            // only the fallback below can fill them.
            if (Configuration.getInstance().sharedConfiguration == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration.getInstance().sharedConfiguration is null");
            } else {
                account = URLEncoder.encode(Configuration.getInstance().sharedConfiguration.accountAccount, "UTF-8");
                user = URLEncoder.encode(Configuration.getInstance().sharedConfiguration.accountUsername, "UTF-8");
                password = URLEncoder.encode(Configuration.getInstance().sharedConfiguration.accountPassword, "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

        // Falls back to the stored preferences only when account or user is still empty; otherwise
        // the values just read are saved there.
        if (!accountDataInitialized()) {
            loadAccountDataLocal();
        } else {
            saveAccountDataLocal();
        }
    }

    /**
     * Sets the account data for requests to server
     *
     * @param account  the account
     * @param user     the username
     * @param password the password of account
     */
    public void setAccountData(String account, String user, String password) {
        // Null arguments stay null; checkAccountData then either saves the values or, if account
        // or user is empty, replaces them from the configuration or preferences.
        this.account = encodeValue(account);
        this.user = encodeValue(user);
        this.password = encodeValue(password);
        checkAccountData();
    }

    /**
     * Returns null for null; if UTF-8 encoding fails, the unencoded value is returned.
     */
    private static String encodeValue(String value) {
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return value;
        }
    }

    /**
     * Checks if account and user are set
     *
     * @return false if account data was not initialized, otherwise true
     */
    public boolean accountDataInitialized() {
        // The password is not checked, so an empty password still counts as initialized.
        return account != null && !account.equals("") && user != null && !user.equals("");
    }

    /**
     * Checks if account data was already initialized
     *
     * @see #accountDataInitialized()
     * @see #loadAccountData()
     * @see #saveAccountDataLocal()
     */
    private void checkAccountData() {
        if (!accountDataInitialized()) {
            loadAccountData();
        } else {
            saveAccountDataLocal();
        }
    }

    /**
     * Loads account data from {@link #networkApiPreferences} as fallback option
     */
    private void loadAccountDataLocal() {
        if (networkApiPreferences != null) {
            // Missing keys give "", which leaves accountDataInitialized false; the stored values
            // are the already-encoded strings, so they are not encoded again.
            account = networkApiPreferences.getString("account", "");
            user = networkApiPreferences.getString("user", "");
            password = networkApiPreferences.getString("password", "");
        }
    }

    /**
     * Saves current account data to shared preferences to load login data after restart.
     */
    private void saveAccountDataLocal() {
        if (networkApiPreferences != null) {
            // Each value is written in its own editor and applied asynchronously.
            networkApiPreferences.edit().putString("account", account).apply();
            networkApiPreferences.edit().putString("user", user).apply();
            networkApiPreferences.edit().putString("password", password).apply();
        }
    }

    private boolean accountDataLoaded() {
        return false;
    }
}
