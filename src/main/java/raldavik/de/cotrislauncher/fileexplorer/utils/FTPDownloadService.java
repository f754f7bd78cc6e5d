/*
 * Runs as a bound, sticky Android service that keeps a local copy of remote files in sync on a
 * timer. A client reaches the instance through LocalBinder and supplies context, configuration,
 * login and directory filter. startDownloadHandler then posts a self-repeating runnable on a
 * main-thread handler. Each run checks connectivity, fetches the login through the configuration
 * when none is set, and executes the configuration's FTPReader with this service as result
 * handler. The reader's callbacks update the notification text and forward the folder tree and
 * per-file progress to the configuration's broadcast methods. A second handler retries
 * config.loadFTPLogin every five minutes until it succeeds, then starts the download loop;
 * mContext must be set before either loop runs, because the connectivity check dereferences it.
 */
package raldavik.de.cotrislauncher.fileexplorer.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FTPLogin;
import raldavik.de.cotrislauncher.fileexplorer.utils.model.FileExplorerFolder;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FTPDownloadService extends Service implements FTPResultHandler {

    private final static String TAG = "FTPService";

    /**
     * Stays null until setFTPLogin or a login fetched inside the download runnable fills it; while
     * null, each tick requests a login instead of syncing.
     */
    private FTPLogin threadFTPLogin;
    /**
     * Top-level remote folder names handed to the reader; an empty list lets every top-level
     * folder through.
     */
    public List<String> directories = new ArrayList<>();
    /**
     * Milliseconds between sync ticks: 60000 by default, replaced by the login's interval in
     * minutes through setHandlerDelay.
     */
    private int downloadHandlerDelay = 60 * 1000; // 1 minute

    private final IBinder binder = new LocalBinder();
    /**
     * The no-argument Handler binds to the looper of the thread creating the service, the main
     * thread, so both runnables and their network checks run there.
     */
    final Handler ftpDownloadHandler = new Handler();
    final Handler ftpLoginHandler = new Handler();
    private String currentFileName;
    private Notification notification;
    private Context mContext;
    private FileExplorerConfiguration config;
    private boolean showErrors;
    /**
     * Five minutes in milliseconds, used for every login retry including the first attempt of
     * startLoginHandler.
     */
    private static final int LOGIN_DELAY = 5 * 60 * 1000;
    /**
     * Null until the first finished sync, which makes getDate return an empty string.
     */
    private Date lastSynchronization;
    /**
     * True from the moment a reader is executed until its result arrives; downloadManually refuses
     * to start while it is set.
     */
    private boolean isDownloading;

    /**
     * Hands out LocalBinder so an in-process client can call the setters and start methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onBind");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Puts up the finished notification at once, on Android O and later through
        // startForeground; START_STICKY asks the system to recreate the service after it is
        // killed.
        buildNotification(NOTIFICATION_STATE.FINISHED);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate");
        super.onCreate();
    }

    /**
     * Drops the notification and the pending runs of both loops so no tick fires against a
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onDestroy");
        removeNotification();
        finishFTPHandler();
        ftpLoginHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    private void finishFTPHandler() {
        ftpDownloadHandler.removeCallbacks(ftpDownloadRunnable);
    }

    /**
     * Does nothing unless both login and configuration are set, and then isDownloading also stays
     * false.
     */
    private void loadFilesFromFTP() {
        if (threadFTPLogin != null && config != null) {
            // Re-initializes the configuration's reader on every call with "/" as root, the
            // login's ftp_files value as local cleanup mode and the current directory filter; an
            // AsyncTask instance can be executed only once.
            config.initializeFTPReader(threadFTPLogin.login.user, threadFTPLogin.login.password, threadFTPLogin.login.port,
                    "/", threadFTPLogin.login.host, threadFTPLogin.login.ftp_files, directories);
            // The handler must be attached before execute, because the reader reports the download
            // start from its background work.
            config.ftpReader.setFTPResultHandler(this);
            isDownloading = true;
            config.ftpReader.execute(FTPReader.FTPMode.SFTP);
        }
    }

    /**
     * Invoked on the UI thread from the reader's onPostExecute, also after failed connections, so
     * the list may be empty or null.
     */
    @Override
    public void getFTPResultHandler(List<FileExplorerFolder> fileExplorerFolders) {
        isDownloading = false;
        // Stored before changeNotification because the finished text reads it through getDate.
        lastSynchronization = Calendar.getInstance().getTime();
        changeNotification(NOTIFICATION_STATE.FINISHED);
        if (config != null) {
            config.broadcastResult(fileExplorerFolders);
        }
    }

    /**
     * downloading is false when a file is checked and true right before its transfer, so each
     * transferred file is reported twice.
     */
    @Override
    public void getCurrentDownloadFile(String fileName, boolean downloading) {
        this.currentFileName = fileName;

        if (config != null) {
            config.broadcastCurrentFile(fileName, downloading);
        }
    }

    @Override
    public void getDownloadStarted() {
        changeNotification(NOTIFICATION_STATE.DOWNLOADING);
    }

    /**
     * Toasts appear only after setContext and setShowErrors(true); otherwise the message is
     * dropped.
     */
    @Override
    public void getErrorMessage(String errorMessage) {
        if (mContext != null && showErrors) {
            Toast.makeText(mContext.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    public class LocalBinder extends Binder
    {
        public FTPDownloadService getService()
        {
            return FTPDownloadService.this;
        }
    }

    /*
    Notification
     */
    private void removeNotification() {
        // stopForeground(true) also removes the notification; before Android O the field is never
        // assigned, so this does nothing there and the older notification is replaced in place by
        // its id instead.
        if (notification != null) {
            stopForeground(true);
        }
    }

    private enum NOTIFICATION_STATE {
        NO_CONNECTION, DOWNLOADING, FINISHED
    }

    /**
     * Required before either login method does anything, and before the download loop runs without
     * a login.
     */
    public void setConfiguration(FileExplorerConfiguration config) {
        this.config = config;
    }

    public void setFTPLogin(FTPLogin threadFTPLogin) {
        this.threadFTPLogin = threadFTPLogin;
        setHandlerDelay();
    }

    public void setDirectories(List<String> directories) {
        this.directories = directories;
    }

    private void setHandlerDelay() {
        if (threadFTPLogin != null && threadFTPLogin.login.interval > 0) {
            // Example: interval 15 gives 15 * 60 * 1000 = 900000 ms; zero or negative intervals
            // keep the previous delay, and intervals above 35791 minutes overflow int.
            this.downloadHandlerDelay = threadFTPLogin.login.interval * 60 * 1000;
        }
    }

    /**
     * Created once and reused so that removeCallbacks in finishFTPHandler finds the pending post.
     */
    private Runnable ftpDownloadRunnable;

    /**
     * Each call posts one more run; calling it while a run is pending starts a second repeating
     * chain, which is why restartDownloadHandler removes pending posts first.
     */
    public void startDownloadHandler() {
        if (ftpDownloadRunnable == null) {
            ftpDownloadRunnable = new Runnable() {
                public void run() {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startHandler: enter run");
                    // Without a wifi or mobile connection the tick only shows the no-connection
                    // notification and tries again after the full delay.
                    if (!isAnyNetworkAvailable(mContext)) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startHandler: no connection: handler postDelayed");
                        showNoInternetConnection();
                        ftpDownloadHandler.postDelayed(this, downloadHandlerDelay);
                        return;
                    }

                    if (threadFTPLogin == null) {
                        // Needs config to be set; the request is asynchronous, so this tick
                        // reposts itself before the login arrives and the sync starts from the
                        // callback.
                        config.networkExecute(FileExplorerConfiguration.Operations.GET_FTP_LOGIN, null, false,
                                new NetworkOperation.OperationResultListener() {
                                    @Override
                                    public void operationExecuted(NetworkOperation networkOperation, boolean finished,
                                                                  JSONObject result) {
                                        try {
                                            // A "result" of 1 marks success and the whole response
                                            // JSON is parsed as the login; any other value leaves
                                            // the login null so the next tick asks again.
                                            if (finished && result.getInt("result") == 1) {
                                                try {
                                                    threadFTPLogin = FTPLogin.fromJson(FTPLogin.class, result.toString());
                                                    loadFilesFromFTP();
                                                } catch (IOException e) {
                                                    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "GET_FTP_LOGIN error: " + e.getMessage());
                                        }
                                    }
                                }, false);
                    } else {
                        loadFilesFromFTP();
                    }
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG,"startHandler: handler postDelayed");
                    // Every path that gets here reposts, so the loop stops only through
                    // finishFTPHandler.
                    ftpDownloadHandler.postDelayed(this, downloadHandlerDelay);
                }
            };
        }
        // The first run comes after one second, not after the full delay.
        ftpDownloadHandler.postDelayed(ftpDownloadRunnable, 1000);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startHandler");
    }

    /**
     * Removing first keeps a single notification; on Android O and later startForeground reuses
     * the same id 1557.
     */
    private void changeNotification(NOTIFICATION_STATE state) {
        removeNotification();
        buildNotification(state);
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Formats with the pattern dd.MM.yyyy HH:mm in the default locale and, as a side effect,
     * stores that text in the configuration each time a finished notification is built.
     */
    private String getDate() {
        if (lastSynchronization == null) {
            return "";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String timeStampAsString = dateFormat.format(lastSynchronization);
        if (config != null) {
            config.setLastSynchronization(timeStampAsString);
        }
        return timeStampAsString;
    }

    private void buildNotification(NOTIFICATION_STATE state) {
        try {
            String text = "";
            switch (state) {
                case FINISHED:
                    // The literal "%1" in the string resource becomes the last sync time, or
                    // nothing before the first sync.
                    text = getString(R.string.ftp_data_loaded).replace("%1", getDate());
                    break;
                case DOWNLOADING:
                    text = getString(R.string.loading_ftp_data);
                    break;
                case NO_CONNECTION:
                    text = getString(R.string.load_ftp_data_title);
                    break;
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"buildNotification");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "FTPDownloadService";
                // Creating a channel whose id already exists does not add a second one, so
                // rebuilding on every state change keeps one channel.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID + " title", NotificationManager.IMPORTANCE_LOW);
                NotificationManager manager = (NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE));
                manager.createNotificationChannel(channel);
                notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_file_explorer_title))
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_outline_folder)
                        .build();
                startForeground(1557, notification);
            } else if (mContext != null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                Intent resultIntent = new Intent(mContext, FTPDownloadService.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

                stackBuilder.addNextIntent(resultIntent);

                // The content intent targets this service class; FLAG_UPDATE_CURRENT updates an
                // existing pending intent with request code 0 instead of making a new one.
                PendingIntent pendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.ic_outline_folder);
                builder.setContentTitle(getString(R.string.app_file_explorer_title));
                builder.setContentText(text);
                builder.setAutoCancel(true);
                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.notify(1557, builder.build());
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing system service, is logged and swallowed so a tick
            // never aborts because of its notification.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "buildNotification error: " + e.getMessage());
        }
    }

    /**
     * Only networks whose type name is WIFI or MOBILE count; any other connected type, such as
     * ETHERNET, yields false. A null context throws.
     */
    private boolean isAnyNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = manager.getAllNetworkInfo();
        boolean wifiNetwork = false;
        boolean mobileNetwork = false;
        for (NetworkInfo networkInfo : info) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) {
                    wifiNetwork = true;
                }
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) {
                    mobileNetwork = true;
                }
            }
        }
        return wifiNetwork || mobileNetwork;
    }

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    private Runnable ftpLoginRunnable;

    /**
     * The first attempt comes after five minutes; success starts the download loop, failure or no
     * network retries after another five minutes, and with no configuration the chain ends.
     */
    public void startLoginHandler() {
        if (ftpLoginRunnable == null) {
            ftpLoginRunnable = new Runnable() {
                public void run()
                {
                    if (!isAnyNetworkAvailable(mContext)) {
                        ftpLoginHandler.postDelayed(ftpLoginRunnable, LOGIN_DELAY);
                        return;
                    }

                    if (config != null) {
                        config.loadFTPLogin(new NetworkOperation.OperationDoneListener() {
                            @Override
                            public void operationExecuted(boolean finished) {
                                if (finished) {
                                    startDownloadHandler();
                                } else {
                                    ftpLoginHandler.postDelayed(ftpLoginRunnable, LOGIN_DELAY);
                                }
                            }
                        });
                    }
                }
            };
        }
        ftpLoginHandler.postDelayed(ftpLoginRunnable, LOGIN_DELAY);
    }

    /**
     * Tries the login at once and falls back to the delayed retry loop on failure.
     */
    public void loadFTPLogin() {
        if (config != null) {
            config.loadFTPLogin(new NetworkOperation.OperationDoneListener()  {
                @Override
                public void operationExecuted(boolean finished) {
                    if (finished) {
                        startDownloadHandler();
                    } else {
                        startLoginHandler();
                    }
                }
            });
        }
    }

    /**
     * Returns false while a reader is running; otherwise cancels the pending tick and schedules a
     * sync one second later, which also restarts the interval timing.
     */
    public boolean downloadManually() {
        if (isDownloading) {
            return false;
        }
        restartDownloadHandler();
        return true;
    }

    private void restartDownloadHandler() {
        finishFTPHandler();
        startDownloadHandler();
    }

    public void showNoInternetConnection() {
        changeNotification(NOTIFICATION_STATE.NO_CONNECTION);
    }
}
