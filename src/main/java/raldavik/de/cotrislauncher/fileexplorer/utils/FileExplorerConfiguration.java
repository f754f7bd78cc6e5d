/*
 * Connects the file explorer to the app's configuration framework and manages its link to
 * FTPDownloadService. Construction reads the saved login and the last synchronization time.
 * Boot-up or config creation reloads the saved directory list, then binds and starts the service.
 * Once connected, the service receives this object and its context and loads its login. A network
 * round trip fetches the FTP login, saves it and hands it to the service, then fetches the rights
 * array, which becomes the stored directory list and is pushed to the service. broadcastResult and
 * broadcastCurrentFile forward results to the registered FTPResultListener.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.MainActivity;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FTPLogin;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFolder;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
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

public class FileExplorerConfiguration extends ConfigurationPart {
    private static final String TAG = "FileExplorerConfiguration";

    /**
     * The path segment sent with every network request of this part. APP_NAME is both the
     * SharedPreferences file name and the key under which this configuration is looked up.
     */
    public static final String APP_PATH_NETWORK = "file-explorer";
    public static final String APP_NAME = "file_explorer";

    final boolean SFTP = true;

    FTPReader ftpReader;
    /**
     * Holds the directory names from the last non-empty rights array. loadDirectories clears and
     * refills this list.
     */
    public List<String> directories = new ArrayList<>();

    private Context mContext;
    private FTPLogin ftpLogin;

    public SharedPreferences sharedPreference;

    private FTPDownloadService ftpDownloadService;
    private ServiceConnection ftpDownloadServiceConnection;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or in stopFTPDownloadService.
     * startFTPService does nothing while it is true.
     */
    private boolean bound;
    /**
     * Remembers the context that bound the service, so the same context later unbinds and stops
     * it.
     */
    private Context ftpContext;

    /**
     * Holds the last non-empty folder list passed to broadcastResult. A null or empty result
     * leaves it unchanged.
     */
    public List<FileExplorerFolder> fileExplorerFolders;
    public FTPResultListener ftpResultListener;

    public boolean showErrors;

    public String lastSynchronization;

    /**
     * Each constant's string is the operation name passed to networkApi.
     */
    public enum Operations {
        GET_FTP_LOGIN("get-ftp-login"),
        GET_FTP_DIRECTORIES("get-ftp-directories");

        private final String name;

        Operations(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * The preferences file is opened first because loadFTPLogin and loadLastSynchronization both
     * read from it.
     */
    public FileExplorerConfiguration(Context context) {
        this.sharedPreference = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        setContext(context);
        loadFTPLogin();

        loadLastSynchronization();
    }

    /**
     * Runs the operation at once through networkApi, passing args, the JSON flag and the listener
     * through unchanged.
     */
    public void networkExecute(Operations op, String[] args, boolean isJSONResult, NetworkOperation.OperationResultListener l, boolean async){
        Configuration.getInstance().networkApi.execute(op.getValue(), false, args, isJSONResult, async, APP_PATH_NETWORK, APP_NAME, l);
    }

    /**
     * Builds the NetworkOperation without running it, so the caller passes it to
     * networkApi.execute itself.
     */
    private NetworkOperation networkExecuteOp(Operations op, String[] args, boolean isJSONResult, NetworkOperation.OperationResultListener l, boolean async){
        return Configuration.getInstance().networkApi.generateNetworkOperation(op.getValue(), false, args, isJSONResult, async, APP_PATH_NETWORK, APP_NAME, l);
    }

    /**
     * Only the application context is kept, so an Activity passed in is not retained.
     */
    private void setContext(Context mContext){
        this.mContext = mContext.getApplicationContext();
    }

    /**
     * The login is cleared first, so a failed parse leaves it null. An IOException while parsing
     * the stored JSON is only logged.
     */
    private void loadFTPLogin(){
        this.ftpLogin = null;
        if (this.sharedPreference == null) {
            return;
        }

        try {
            this.ftpLogin = ((FTPLogin) FTPLogin.fromJson(FTPLogin.class, this.sharedPreference.getString("ftp_login", "")));
        } catch (IOException e) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "no ftp login set yet");
        }
    }

    /**
     * Writes under the ftp_login key, which loadFTPLogin reads and fullReset removes.
     */
    private void saveFTPLogin(){
        if (this.ftpLogin != null)
        {
            this.ftpLogin.save("ftp_login", this.sharedPreference);
        }
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_drive;
    }

    @Override
    public void resetForAutoLogout(Context context) {
        fullReset(context);
    }

    /**
     * Only the view choice and the login are removed from preferences. ftp_dirs and
     * last_synchronization stay stored.
     */
    @Override
    public void fullReset(Context context) {
        this.sharedPreference.edit().remove("selected_view").apply();
        this.sharedPreference.edit().remove("ftp_login").apply();

        stopFTPDownloadService();
    }

    @Override
    public void reset(Context context) {

    }

    @Override
    public String getAppNameDisplay(Context context) {
        return context.getString(R.string.app_file_explorer_title);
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

    /**
     * Does nothing when the part is disabled. Otherwise it switches to the boot context's
     * application context and binds the service.
     */
    @Override
    public void onBootUpReceiver(Context context) {

        if (this.enabled) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "FileExplorerConfiguration is enabled");
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "FileExplorerConfiguration is not enabled");
            return;
        }
        this.setContext(context);
        this.establishServiceConnection();
        Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "onBootUpReceiver entered");
    }

    /**
     * Skipped while no context is set, since binding needs one.
     */
    @Override
    public void onCreateConfig(AppConfig config) {
        if (this.mContext == null) {
            return;
        }
        establishServiceConnection();
    }

    @Override
    public void onTimedOperationsInit(List<TimedNetworkOperation> list) {

    }

    @Override
    public void onAppStarted(Context context) {

    }

    @Override
    public void onTomTomNewOrder(Context context, Order order) {

    }

    @Override
    public void onTomTomNewOrderUpdated(Context context, OrderUpdated orderUpdated) {

    }

    @Override
    public void onTomTomTextReceived(Context context, TextMessage textMessage) {

    }

    @Override
    public void onTomTomDriverChanged(Context context, Driver driver) {

    }

    @Override
    public void loadUserStorages() {

    }

    /**
     * Fetches the login and then the directory list. doneListener reports only on the login step.
     */
    void loadFTPLogin(final NetworkOperation.OperationDoneListener doneListener)
    {
        Configuration.getInstance().networkApi.execute(loadFTPLoginOperation(doneListener));
    }

    private NetworkOperation loadFTPLoginOperation(final NetworkOperation.OperationDoneListener doneListener)
    {
        // The step succeeds only when the request succeeded and result equals 1. The whole
        // response object is parsed as the FTPLogin, which is then set in memory, pushed to the
        // service and saved.
        return networkExecuteOp(Operations.GET_FTP_LOGIN, null,false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject data) {
                try {
                    if (success && data.getInt("result") == 1) {
                        try {
                            FTPLogin ftpLogin = (FTPLogin) FTPLogin.fromJson(FTPLogin.class, data.toString());
                            setFTPLogin(ftpLogin);
                            saveFTPLogin();

                            if (doneListener != null) {
                                doneListener.operationExecuted(true);
                            }
                        } catch (IOException ex) {
                            if (doneListener != null) {
                                doneListener.operationExecuted(false);
                            }
                            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                        }
                    }
                    else {
                        if (doneListener != null) {
                            doneListener.operationExecuted(false);
                        }
                    }

                    // Directories are fetched whether the login step succeeded or failed. They are
                    // not fetched when reading result throws, which jumps to the catch below.
                    loadFTPLoginDirectories(null);
                }
                catch (JSONException e) {
                    if (doneListener != null) {
                        doneListener.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
    }

    //
    // Ftp Directories
    //

    private void loadFTPLoginDirectories(final NetworkOperation.OperationDoneListener doneListener)
    {
        Configuration.getInstance().networkApi.execute(loadFTPLoginDirectoriesOperation(doneListener));
    }

    private NetworkOperation loadFTPLoginDirectoriesOperation(final NetworkOperation.OperationDoneListener doneListener)
    {
        // Uses the same result check as the login fetch. The rights array replaces and saves the
        // directory list before the list goes to a connected service.
        return networkExecuteOp(Operations.GET_FTP_DIRECTORIES, null,false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject data) {
                try {
                    if (success && data.getInt("result") == 1) {
                        try {
                            JSONArray rights = data.getJSONArray("rights");
                            FileExplorerConfiguration.this.loadDirectories(rights);

                            if (ftpDownloadService != null) {
                                ftpDownloadService.setDirectories(FileExplorerConfiguration.this.directories);
                            }

                            if (doneListener != null) {
                                doneListener.operationExecuted(true);
                            }
                        }
                        catch (Exception e) {
                            if (doneListener != null) {
                                doneListener.operationExecuted(false);
                            }
                            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                        }
                    }
                    else {
                        if (doneListener != null) {
                            doneListener.operationExecuted(false);
                        }
                    }
                } catch (JSONException e) {
                    if (doneListener != null) {
                        doneListener.operationExecuted(false);
                    }
                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                }
            }
        }, false);
    }

    /**
     * Stored under selected_view. loadCurrentView returns 0 when nothing is saved, for example
     * after a full reset.
     */
    public void saveCurrentView(int viewId) {
        this.sharedPreference.edit().putInt("selected_view", viewId).apply();
    }

    public int loadCurrentView() {
        return sharedPreference.getInt("selected_view", 0);
    }

    //
    // Service Connection
    //

    private void establishServiceConnection(){
        // Without a context nothing happens. Otherwise the saved directory list is loaded first,
        // and a single ServiceConnection is created once and reused by later calls.
        if (this.mContext == null) {
            return;
        }

        loadDirectoryArray();

        Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "establishServiceConnection entered");
        if (this.ftpDownloadServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "establishServiceConnection ftpDownloadServiceConnection is null");
            // On connect, the service gets this configuration and the application context before
            // it is asked to load its login. On disconnect, the reference is dropped and bound is
            // cleared.
            this.ftpDownloadServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    FTPDownloadService.LocalBinder binder2 = (FTPDownloadService.LocalBinder) service;
                    FileExplorerConfiguration.this.ftpDownloadService = binder2.getService();
                    FileExplorerConfiguration.this.bound = true;
                    FileExplorerConfiguration.this.ftpDownloadService.setConfiguration(FileExplorerConfiguration.this);
                    FileExplorerConfiguration.this.ftpDownloadService.setContext(FileExplorerConfiguration.this.mContext);
                    FileExplorerConfiguration.this.ftpDownloadService.loadFTPLogin();
                }

                public void onServiceDisconnected(ComponentName arg0) {
                    FileExplorerConfiguration.this.ftpDownloadService = null;
                    FileExplorerConfiguration.this.bound = false;
                }
            };
        }

        startFTPService(this.mContext);
    }

    private void startFTPService(Context context) {
        // bound only turns true after onServiceConnected runs, so calls made before that point
        // still reach bindService.
        if (this.bound) {
            return;
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "startService entered");

        if (this.ftpDownloadServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "startService ftpDownloadServiceConnection is null");
            return;
        }

        try {
            this.ftpContext = context;
            Intent intent = new Intent(ftpContext, FTPDownloadService.class);
            // BIND_AUTO_CREATE creates the service when needed. The start call below also keeps it
            // running apart from the binding.
            this.ftpContext.bindService(intent, this.ftpDownloadServiceConnection, Context.BIND_AUTO_CREATE);

            Util.writeLog(Util.LOG_TYPE.DEBUG, "FileExplorerConfiguration", "startService");

            // From Android O onward, a service started from the background goes through
            // startForegroundService, which expects the service to call startForeground soon
            // after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.ftpContext.startForegroundService(intent);
            }
            else {
                this.ftpContext.startService(intent);
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "FileExplorerConfiguration", "start Service: " + ex.getMessage());
        }
    }

    /**
     * Acts only while a service reference is held.
     */
    private void stopFTPDownloadService() {
        if (this.ftpDownloadService == null) {
            return;
        }

        bound = false;
        try {
            if (this.ftpContext != null) {
                // unbindService does not trigger onServiceDisconnected, so the reference is
                // cleared at the end of this method instead.
                this.ftpContext.unbindService(this.ftpDownloadServiceConnection);
                this.ftpContext.stopService(new Intent(this.ftpContext, FTPDownloadService.class));
            }
        }
        catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "FileExplorerConfiguration", "start Service: " + ex.getMessage());
        }

        // The service's onDestroy is called directly, in addition to stopService above.
        ftpDownloadService.onDestroy();
        ftpDownloadService = null;
    }

    /**
     * A null array is not saved. Otherwise the array's JSON text is stored under ftp_dirs.
     */
    private void saveDirectories(JSONArray rights) {
        if (rights == null) {
            return;
        }
        this.sharedPreference.edit().putString("ftp_dirs", rights.toString()).apply();
    }

    /**
     * Reads ftp_dirs back. A parse failure is logged and leaves directories as it was.
     */
    private void loadDirectoryArray() {
        String stringDirs = this.sharedPreference.getString("ftp_dirs", "");
        try {
            JSONArray arrayDirs = new JSONArray(stringDirs);
            this.loadDirectories(arrayDirs);
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    private void loadDirectories(JSONArray array) {
        // A null or empty array returns early, which keeps both the current list and the saved
        // value. For example, a rights array ["a","b"] is saved and then directories becomes [a,
        // b].
        if (array == null || array.length() <= 0) {
            return;
        }

        saveDirectories(array);

        this.directories.clear();
        for(int i = 0; i < array.length(); i++) {

            try {
                // Each element is stored as its toString text, so a numeric entry becomes its
                // digits. An entry that throws is logged and skipped.
                this.directories.add(array.get(i).toString());
            } catch(JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     * The in-memory login always updates. The service receives it, together with the current
     * showErrors value, only when connected.
     */
    private void setFTPLogin(FTPLogin ftpLogin) {
        this.ftpLogin = ftpLogin;

        if (this.ftpDownloadService == null) {
            return;
        }

        this.ftpDownloadService.setFTPLogin(ftpLogin);
        this.ftpDownloadService.setShowErrors(this.showErrors);
    }

    /**
     * Each call replaces the previous FTPReader.
     */
    void initializeFTPReader(String scheme, String host, int port, String userName, String password, String initialDirectory, List<String> folderPath) {
        this.ftpReader = new FTPReader(scheme, host, port, userName, password, initialDirectory, folderPath);
    }

    /**
     * Returns false while no service is connected, otherwise the service's own result.
     */
    public boolean ftpDownloadManually() {
        if (this.ftpDownloadService == null) {
            return false;
        }

        return this.ftpDownloadService.downloadManually();
    }

    /**
     * Updates memory and persists under last_synchronization, which the constructor reads back
     * with an empty default.
     */
    void setLastSynchronization(String lastSync) {
        this.lastSynchronization = lastSync;
        this.sharedPreference.edit().putString("last_synchronization", this.lastSynchronization).apply();
    }

    private void loadLastSynchronization() {
        this.lastSynchronization = this.sharedPreference.getString("last_synchronization", "");
    }

    public void setFTPResultListener(FTPResultListener ftpResultListener) {
        try {
            this.ftpResultListener = ftpResultListener;
        }
        catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * The listener is notified even when the list was null or empty and the stored folders were
     * kept.
     */
    void broadcastResult(List<FileExplorerFolder> fileExplorerFolders) {
        if (fileExplorerFolders != null && fileExplorerFolders.size() > 0) {
            this.fileExplorerFolders = fileExplorerFolders;
        }

        if (this.ftpResultListener != null) {
            this.ftpResultListener.broadcastFTPResult();
        }
    }
    /**
     * Forwarded only when a listener is registered, otherwise dropped.
     */
    void broadcastCurrentFile (String description, boolean isFolder) {
        if (this.ftpResultListener != null) {
            this.ftpResultListener.broadcastFTPCurrentFile(description, isFolder);
        }
    }

    /**
     * Has no effect while no service is connected.
     */
    public void showNoInternetConnectionService() {
        if (this.ftpDownloadService != null) {
            this.ftpDownloadService.showNoInternetConnection();
        }
    }
}
