/*
 * Holds the launcher's process-wide state in one lazily created object: feature flags, login and
 * account data, the registry of sub-app configuration parts, themes, text messages and the three
 * background services it binds. start() runs the one-time setup in a fixed order, guarded by
 * configurationInitialized: local preferences and cached offline flags, helpers, shared account
 * data, the app config, message lists, then the parts and their permission bits. onLogged()
 * rebuilds the app config after a login, and logout() stops the services and resets or disables
 * the parts. Most boolean feature flags follow one pattern: with no network a cached true in the
 * "other" preferences wins, otherwise the app config decides and its value is cached again.
 * Dispatch methods fan events out over configurationParts, some to every part and others only to
 * enabled ones.
 */
package raldavik.de.cotrislauncher.util;

import raldavik.de.cotrislauncher.fileexplorer.utils.FileExplorerConfiguration;
import raldavik.de.cotrislauncher.mapview.MapViewRALDAVIKConfiguration;
import raldavik.de.cotrislauncher.messenger.utils.MessengerConfiguration;
import raldavik.de.cotrislauncher.order.utils.OrderConfiguration;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.splunk.mint.Mint;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.obsatro.telematics.proconnectsdk.commons.Version;
import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.Order;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderType;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderUpdated;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessageDeleted;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessage;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.breakmonitoring.util.BreakMonitoringConfiguration;
import raldavik.de.cotrislauncher.container.util.ContainerConfiguration;
import raldavik.de.cotrislauncher.damage.util.DamageReportConfiguration;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration;
import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportConfiguration;
import raldavik.de.cotrislauncher.kioskmode.utils.KioskModeConfiguration;
import raldavik.de.cotrislauncher.license.utils.LicenseControlConfiguration;
import raldavik.de.cotrislauncher.mdm_extern.utils.MdmExternConfiguration;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.navigation.util.NavigationConfiguration;
import raldavik.de.cotrislauncher.navigation.util.VisualAddress;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementConfiguration;
import raldavik.de.cotrislauncher.packing.utils.PackingConfiguration;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.config.ReloadTiles;
import raldavik.de.cotrislauncher.util.interfaces.TextMessagesLoadedListener;
import raldavik.de.cotrislauncher.util.interfaces.TextStatusMessagesLoadedListener;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.util.plugin.PluginHelper;
import raldavik.de.cotrislauncher.util.services.AutoCleanupService;
import raldavik.de.cotrislauncher.util.services.AutoLogoutService;
import raldavik.de.cotrislauncher.util.services.BreakMonitoringService;
import raldavik.de.cotrislauncher.util.themes.RaldavikTheme;
import raldavik.de.cotrislauncher.util.themes.MainTheme;
import raldavik.de.cotrislauncher.util.themes.SecondTheme;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;
import raldavik.de.cotrislauncher.util.tomtom.tasks.StatusMessageAppIds;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;
import raldavik.de.cotrislauncher.util.widget.HomeScreenAdjustment;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeControlConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Fields are public, so any caller can read or change them directly; the only instance comes from
 * getInstance() because the constructor is private.
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class Configuration {

    /**
     * Android permission names written as raw strings, matching the constants in
     * android.Manifest.permission.
     */
    public static final String[] requiredPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.NFC",
            "android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE"
    };

    /**
     * Sub-folder appended to the public Documents directory; clearLocalPhotoDirectory builds the
     * photo folder path from it.
     */
    public static final String LOCALHOMEFOLDER = "/RALDAVIK";

    /**
     * Log tag passed to Util.writeLog throughout this class.
     */
    private static final String TAG = "sconfig";
    public static final String APP_NAME = "forms-app";


    // region Server discipline
    public boolean debugMode = false;
    // endregion

    // region Network discipline
    public NetworkApi networkApi;

    // endregion Network discipline

    // region Test discipline
    public List<Order> overwriteOrderListDebug;
    /**
     * Filled by debugSimulateOrderNumber with a synthetic delivery order.
     */
    public Order overwriteOrderDebug;
    // endregion

    // region Sub app configurations
    public HashMap<String, ConfigurationPart> configurationParts = new HashMap<>();
    public ConfigurationPart currentConfigurationPart;
    // endregion

    // region Theme discipline
    public List<Theme> themes = new ArrayList<>();
    /**
     * Chosen by setTheme; its position in themes is the index stored in the preferences.
     */
    public Theme currentTheme;
    public String currentLanguage;
    // endregion


    // region Update discipline
    public boolean oneTime = true;
    /**
     * Cleared by logout together with loginUser; isAdmin compares loginUser case-insensitively
     * against fixed names.
     */
    public boolean isLogged = false;
    public String loginUser;
    public String currentVersion;
    public String remoteVersion = "";
    public String updateUrl = "http://updates.example/download/launcher/";
    public String remoteVersionPath = "version.apk";
    public boolean newVersion;
    public boolean isUpToDate;
    /**
     * Set at startup from the offline cache and later by loadAutoUpdate.
     */
    public boolean autoUpdate;
    // endregion

    // region Photo discipline
    public List<VisualPhoto> currentPhotoList;
    public VisualPhoto currentVisualPhoto;
    public boolean cameraStarted;
    public boolean simplePhoto = false;
    public File currentPhotoFile;
    public Uri videoUri;
    // endregion

    // region License discipline
    public boolean isRegistered;
    /**
     * Parsed in onLogged from the trial_date config entry; null when that entry is empty or cannot
     * be parsed.
     */
    public Calendar trialDate;
    public boolean trialEnded;
    public String licenseMessage;
    // endregion

    // region TomTom discipline
    public boolean disableSDK;
    public boolean disableMap;
    public boolean useGoogleGPS;
    public boolean allowLowInternetConnection;
    public boolean loadDataManuallyOnly;
    /**
     * loadAdditionalApps copies this flag into the enabled, shown, always-enabled and additional
     * flags of the navigation and kiosk parts.
     */
    public boolean isKioskMode;
    public boolean nfcLoginOnly;
    /**
     * Holds a form name as a string; the offline loader gives an empty string, not null, when
     * offline and nothing was cached.
     */
    public String autoOpenForm;
    public boolean saveLogLocal;

    /**
     * Created in init(); isTomTom and checkTomTomEnabled read its tomtomSupported and
     * webfleetActivated fields.
     */
    public TomTomSDKHelper sdkHelper;
    public PluginHelper pluginHelper;
    /**
     * Replaced asynchronously by loadTextMessages; null after an SDK error, and after a result
     * that was itself null.
     */
    public List<TextMessage> textMessages;
    /**
     * Replaced asynchronously by loadTextStatusMessages and set to null on error;
     * getTextStatusMessageId searches it.
     */
    public List<TextStatusMessage> textStatusMessages;
    public VisualAddress currentNavigationAddress;
    // endregion

    // region Multibox discipline
    public MultiboxConfiguration startAppConfiguration;
    public boolean appWasActive = false;
    /**
     * Kept until setTransmissionType maps the integer transmission entry of appConfig onto this
     * enum by ordinal.
     */
    public TransmissionType transmissionType = TransmissionType.WEBFLEET_WITH_INTERNET;
    // endregion

    // region Delivery form discipline
    public boolean appIsVisible = false;
    public boolean backgroundLogout = false;
    /**
     * stopService and stopServiceCleanup set this to true and backgroundLogout to false; the
     * service connection callbacks set it back to false once a service is bound.
     */
    public boolean manuallyLogout = false;

    public List<StandardActivity> activeActivities = new ArrayList<>();

    // endregion

    // region Delivery Note discipline
    public boolean showDeliveryNote = false;
    public boolean sendAndFinishOrder = false;
    public DeliveryNoteConfiguration startAppConfigurationDelivery;
    public boolean openDeliveryNote;
    public List<TutorialState> tutorialStates;
    public boolean tutorialEnabled;
    // endregion

    // region Delivery Note Basic discipline
    public DeliveryNoteBasicConfiguration startAppConfigurationDeliveryBasic;
    public boolean openDeliveryNoteBasic;
    // endregion

    // region Delivery Document discipline
    public DigitalDocumentConfiguration startAppConfigurationDocument;
    public boolean pdfViewerFinished;
    public boolean pdfViewerFailed;
    // endregion

    // region MdmExtern discipline
    private String serverUrl;
    // endregion MdmExtern discipline

    // region AppConfig discipline
    public AppConfig appConfig;
    /**
     * Callback set through setReloadTiles; reloadApps asks it to redraw unless the multibox layer
     * plugin is active, and only logs while it is null.
     */
    private ReloadTiles reloadTiles;
    // endregion

    // region SharedAppConfig discipline
    public SharedConfiguration sharedConfiguration;
    // endregion

    // region AccountSetup discipline
    private SharedPreferences otherPreferences;
    /**
     * Read from the first_time preference, default true, in loadOtherSettings; written back only
     * when saveFirstTime is called.
     */
    public boolean firstTime;
    // endregion

    // region Logout discipline
    public boolean preLogin;
    // endregion

    // region break monitoring discipline
    public boolean breakMonitoringButtonShown;
    public int breakMonitoringDrawable = 0;
    public String breakMonitoringText = "";
    /**
     * Called with true after both success and error of loadTextMessages, so the argument only
     * tells that loading ended.
     */
    private TextMessagesLoadedListener textMessagesLoadedListener;
    private TextStatusMessagesLoadedListener textStatusMessagesLoadedListener;
    /**
     * Forced to false by loadKioskMode when the app config turns kiosk mode on.
     */
    public boolean showOverlayButton = false;
    // endregion break monitoring discipline

    // region AutoPermissions discipline
    public boolean configurationInitialized = false;
    // endregion

    // region Logout Service discipline
    private Context serviceContext;
    /**
     * serviceContext, serviceIntent and autoLogoutServiceConnection are stored by
     * startLogoutService; startService and stopService return early unless all three are set.
     */
    private Intent serviceIntent;
    private ServiceConnection autoLogoutServiceConnection;
    /**
     * Loaded from the login_timestamp preference before binding; the connection callback hands it
     * to the service once and then clears it, so a later bind sends the current time instead.
     */
    private Date lastLoginTimeStamp;
    // endregion

    // region Standard Tutorial

    public List<Fragment> customTutorialSlides;

    public Context contextHandleAppStarted;
    /**
     * When set, the next initPermissions call that gets a non-empty permission string runs
     * handleAppStarted with contextHandleAppStarted and clears this flag, so the start hooks see
     * the final enabled state.
     */
    public boolean doHandleAppStarted;

    // endregion

    public Context jobServiceContext;

    // region AutoCleanupService
    private Context cleanupServiceContext;
    /**
     * Stored by startCleanupService; startServiceCleanup and stopServiceCleanup return early
     * unless context, intent and connection are all set.
     */
    private Intent cleanupServiceIntent;
    private ServiceConnection autoCleanupServiceConnection;
    // endregion AutoCleanupService

    // region Kiosk Mode
    public void loadKioskMode(Context context) {
        // With no network and a cached true, kiosk mode stays on without consulting the config;
        // otherwise the app config value is taken and cached. When appConfig is null nothing
        // changes, so the value from loadDataOffline stays. Example: offline with cached true
        // gives true; online with config false gives false and caches false.
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskMode entered");
        if(loadKioskModeOffline(context, false)) {
            isKioskMode = true;
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskMode isKioskMode set to true");
        } else {
            if(appConfig != null) {
                isKioskMode = appConfig.getBoolean("kiosk_mode");
                if(isKioskMode) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskMode isKioskMode set from appConfig (by server) to true");
                    // Kiosk mode turns the overlay button off.
                    showOverlayButton = false;
                } else
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskMode isKioskMode set from appConfig (by server) to false");
                // Both true and false are cached, so the next offline start sees the latest config
                // value.
                saveKioskModeOffline();
            }
        }
    }

    /**
     * Same offline-first pattern for the auto_update key; offline with a cached false it falls
     * through to appConfig, and a null appConfig leaves autoUpdate unchanged.
     */
    public void loadAutoUpdate(Context context) {
        if(loadAutoUpdateOffline(context, false))
            autoUpdate = true;
        else {
            if (appConfig != null) {
                autoUpdate = appConfig.getBoolean("auto_update");
                saveAutoUpdateOffline();
            }
        }
    }

    /**
     * Offline-first for disable_sdk; when the config disables the SDK and the helper exists,
     * webfleetActivated is cleared too, so code that checks only that flag also sees the SDK as
     * off.
     */
    public void loadDisableSDK(Context context) {
        if(loadDisableSDKOffline(context, false))
            disableSDK = true;
        else {
            if (appConfig != null) {
                disableSDK = appConfig.getBoolean("disable_sdk");
                if(sdkHelper != null && disableSDK)
                    getInstance().sdkHelper.webfleetActivated = false;
                saveDisableSDKOffline();
            }
        }
    }

    /**
     * Offline-first for the disable_map key, cached under disable_map_offline.
     */
    public void loadDisableMap(Context context) {
        if(loadDisableMapOffline(context, false))
            disableMap = true;
        else {
            if (appConfig != null) {
                disableMap = appConfig.getBoolean("disable_map");
                saveDisableMapOffline();
            }
        }
    }

    /**
     * Offline-first for the low_internet key; isStrongInternetConnectionAvailable uses the result
     * to accept weak mobile signals.
     */
    public void loadAllowLowInternetConnection(Context context) {
        if(loadAllowLowInternetConnectionOffline(context, false))
            allowLowInternetConnection = true;
        else {
            if (appConfig != null) {
                allowLowInternetConnection = appConfig.getBoolean("low_internet");
                saveAllowLowInternetConnectionOffline();
            }
        }
    }

    /**
     * Offline-first for the use_google_gps key, cached under use_google_gps_offline.
     */
    public void loadGPSService(Context context) {
        if(loadUseGoogleGPSOffline(context, false))
            useGoogleGPS = true;
        else {
            if (appConfig != null) {
                useGoogleGPS = appConfig.getBoolean("use_google_gps");
                saveUseGoogleGPSOffline();
            }
        }
    }

    /**
     * Offline-first for the load_manually_only key, cached under load_manually_only_offline.
     */
    public void loadLoadManuallyOnly(Context context) {
        if(loadLoadManuallyOnlyOffline(context, false))
            loadDataManuallyOnly = true;
        else {
            if (appConfig != null) {
                loadDataManuallyOnly = appConfig.getBoolean("load_manually_only");
                saveLoadManuallyOnlyOffline();
            }
        }
    }

    /**
     * Taken straight from appConfig with no offline cache, so debugMode keeps its previous value
     * while appConfig is null.
     */
    public void loadDebugMode(Context context) {
        if (appConfig != null)
            debugMode = appConfig.getBoolean("debug_mode");
    }

    /**
     * A cached true read while offline wins; otherwise nfc_login_only comes from appConfig and is
     * cached.
     */
    public void loadNFCLoginOnly(Context context) {
        if(loadNFCLoginOnlyOffline(context, false))
            nfcLoginOnly = loadNFCLoginOnlyOffline(context, false);
        else {
            if (appConfig != null) {
                nfcLoginOnly = appConfig.getBoolean("nfc_login_only");
                saveNFCLoginOnlyOffline();
            }
        }
    }

    /**
     * The offline loader returns null when a network is up or the preferences are missing, which
     * sends control to appConfig; offline it returns the cached string, empty when none was
     * stored.
     */
    public void loadAutoOpenForm(Context context) {
        if(loadAutoOpenFormOffline(context, false) != null)
            autoOpenForm = loadAutoOpenFormOffline(context, false);
        else {
            if (appConfig != null) {
                autoOpenForm = appConfig.getString("auto_open_form");
                saveAutoOpenFormOffline();
            }
        }
    }

    /**
     * A cached true read while offline wins; otherwise save_log_local comes from appConfig and is
     * cached.
     */
    public void loadSaveLogLocal(Context context) {
        if(loadSaveLogLocalOffline(context, false))
            saveLogLocal = loadSaveLogLocalOffline(context, false);
        else {
            if (appConfig != null) {
                saveLogLocal = appConfig.getBoolean("save_log_local");
                saveSaveLogLocalOffline();
            }
        }
    }

    public void setReloadTiles(ReloadTiles reloadTiles) {
        this.reloadTiles = reloadTiles;
    }

    /**
     * Returns the cached flag only when neither a Wi-Fi nor a mobile network is connected, or when
     * ignoreConnection is true; with a network it returns false so the caller consults the app
     * config. Missing preferences, before loadOtherSettings has run, also give false.
     */
    private boolean loadKioskModeOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskModeOffline otherPreferences is null");
            return false;
        }
        if(isAnyNetworkAvailable(context) && !ignoreConnection) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskModeOffline result is false");
            return false;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskModeOffline result is set by otherPreferences");

        if(otherPreferences.getBoolean("kiosk_mode_offline", false)) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskModeOffline result is true");
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadKioskModeOffline result is false");
        }

        return otherPreferences.getBoolean("kiosk_mode_offline", false);
    }

    /**
     * Skipped while the preferences are not loaded; apply() writes in the background, so the value
     * is visible to readers of the same preferences object at once.
     */
    private void saveKioskModeOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("kiosk_mode_offline", isKioskMode).apply();
    }

    /**
     * This and each later load/save pair repeat the kiosk-mode rules, each with its own *_offline
     * preference key.
     */
    private boolean loadAutoUpdateOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("auto_update_offline", false);
    }

    private void saveAutoUpdateOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("auto_update_offline", autoUpdate).apply();
    }

    private boolean loadDisableSDKOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("disable_sdk_offline", false);
    }

    private void saveDisableSDKOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("disable_sdk_offline", disableSDK).apply();
    }

    private boolean loadDisableMapOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("disable_map_offline", false);
    }

    private void saveDisableMapOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("disable_map_offline", disableMap).apply();
    }

    private boolean loadUseGoogleGPSOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("use_google_gps_offline", false);
    }

    private void saveUseGoogleGPSOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("use_google_gps_offline", useGoogleGPS).apply();
    }

    private boolean loadAllowLowInternetConnectionOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("allow_low_internet_connection_offline", false);
    }

    private void saveAllowLowInternetConnectionOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("allow_low_internet_connection_offline", allowLowInternetConnection).apply();
    }

    private boolean loadLoadManuallyOnlyOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("load_manually_only_offline", false);
    }

    private void saveLoadManuallyOnlyOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("load_manually_only_offline", loadDataManuallyOnly).apply();
    }

    private boolean loadNFCLoginOnlyOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("nfc_login_only_offline", false);
    }

    private void saveNFCLoginOnlyOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("nfc_login_only_offline", nfcLoginOnly).apply();
    }

    /**
     * Unlike the boolean loaders, null here means "ask the config", while an empty string means
     * offline with nothing cached.
     */
    private String loadAutoOpenFormOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return null;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return null;

        return otherPreferences.getString("auto_open_form_offline", "");
    }

    private void saveAutoOpenFormOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putString("auto_open_form_offline", autoOpenForm).apply();
    }

    private boolean loadSaveLogLocalOffline(Context context, boolean ignoreConnection) {
        if(otherPreferences == null)
            return false;
        if(isAnyNetworkAvailable(context) && !ignoreConnection)
            return false;

        return otherPreferences.getBoolean("save_log_local_offline", false);
    }

    private void saveSaveLogLocalOffline() {
        if(otherPreferences == null)
            return;

        otherPreferences.edit().putBoolean("save_log_local_offline", saveLogLocal).apply();
    }
    // endregion Kiosk Mode

    private static class Holder {
        /**
         * Holder is initialized on the first getInstance call, so the instance is created lazily
         * and only once under the JVM's class-initialization lock.
         */
        private static final Configuration INSTANCE = new Configuration();
    }

    public static Configuration getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The codes 0, 1 and 2 equal the ordinals, which setTransmissionType relies on when it indexes
     * values() with the stored integer.
     */
    public enum TransmissionType {
        NO_WEBFLEET_WITH_INTERNET(0),
        WEBFLEET_WITH_INTERNET(1),
        STATUS_MESSAGES(2);
        private final int name;
        TransmissionType(int name) {
            this.name = name;
        }
        public int getValue() {
            return name;
        }
    };

    /**
     * Setup happens in start() and init(), not here.
     */
    private Configuration() {

    }

    /**
     * Creates a new SharedConfiguration, SDK helper and plugin helper on every call, replacing
     * whatever these fields held; start() and handleBootup both call it.
     */
    public void init(Context context) {
        // region SharedAppConfig discipline
        sharedConfiguration = new SharedConfiguration(context);
        // endregion SharedAppConfig discipline

        // region TomTom discipline
        sdkHelper = new TomTomSDKHelper(context);
        pluginHelper = new PluginHelper();
        // endregion TomTom discipline
    }

    /**
     * Lets each enabled part register its timed operations in networkApi's shared list, so
     * networkApi must be set. logout empties this list through resetTimedOperations and onLogged
     * fills it again here.
     */
    private void loadTimedOperations() {
        for(ConfigurationPart p : configurationParts.values())
            if (p.enabled) {
                p.onTimedOperationsInit(getInstance().networkApi.timedOperations);
            }

        Logger.getInstance().log(getInstance().networkApi.timedOperations.size() + " timed operations loaded", Logger.LogLevel.VERBOSE);
    }

    /**
     * Null-guarded because logout can run before start() has created networkApi.
     */
    public void resetTimedOperations() {
        Logger.getInstance().log("Clearing timed operations", Logger.LogLevel.VERBOSE);

        if (networkApi != null)
            networkApi.timedOperations.clear();
    }

    /**
     * Two modes. A full logout wipes the shared account data, may delete the photo folder,
     * rebuilds appConfig from defaults and re-enables the tutorial. A partial logout stores the
     * current time under login_timestamp and resets the parts. Both modes clear the login, stop
     * the three services, clear configurationInitialized and empty the timed operations.
     */
    public void logout(Context context, boolean fullLogout, boolean clearDirectory) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: logout -> entered (AutoLogoutService)");
        isLogged = false;
        loginUser = "";

        if(fullLogout) {
            if(sharedConfiguration != null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: logout -> config cleared");
                sharedConfiguration.reset();
                sharedConfiguration.save();
            }
        } else {
            Date lastLoginTime = Calendar.getInstance().getTime();
            saveLoginTimeStamp(lastLoginTime);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: logout -> last login timestamp saved: " + getCurrentTimeStamp(lastLoginTime) + " (AutoLogoutService)");
        }

        // Each stop method returns early, with a log line, when its service was not started in
        // this process.
        stopService();
        stopServiceCleanup();
        stopServiceBreakMonitoring();
        // Cleared so that the next start() runs the full setup again.
        configurationInitialized = false;
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: configurationInitialized -> set false (AutoLogoutService)");

        if(!fullLogout) {
            // In the background each part gets the lighter auto-logout reset and keeps its enabled
            // flag; while the app is visible each part is fully reset and disabled until
            // initPermissions enables it again.
            if(!appIsVisible) {
                for(ConfigurationPart part : configurationParts.values()) {
                    part.resetForAutoLogout(context);
                    Logger.getInstance().log(part.getAppName() + " resetForAutoLogout.", Logger.LogLevel.VERBOSE);
                }
            }
            else {
                for(ConfigurationPart part : configurationParts.values()) {
                    part.fullReset(context);
                    part.enabled = false;
                    Logger.getInstance().log(part.getAppName() + " fullReset.", Logger.LogLevel.VERBOSE);
                }
            }
        } else {

            if(clearDirectory) {
                clearLocalPhotoDirectory(context.getApplicationContext());
            }

            // Needs appConfig, which start() creates; reset followed by createAppConfig leaves
            // only the defaults and the entries of enabled parts.
            appConfig.reset();
            createAppConfig();

            // The transmission type is read from the freshly built config before that config is
            // saved into the shared configuration.
            setTransmissionType();
            appConfig.save(sharedConfiguration);

            resetTutorialState();
        }

        resetTimedOperations();
        Logger.getInstance().log("Logout", Logger.LogLevel.NORMAL);
    }

    /**
     * Parts first get the appConfig reference and enabled parts register their entries, then the
     * fixed defaults are registered as strings, for example "1" for show_disabled_icons and code 0
     * (NO_WEBFLEET_WITH_INTERNET) for transmission. Visibility of the packing part is set last,
     * from the registered entries.
     */
    private void createAppConfig() {
        setAppConfigs();

        appConfig.registerConfig("show_disabled_icons", "1");
        appConfig.registerConfig("transmission", String.valueOf(Configuration.TransmissionType.NO_WEBFLEET_WITH_INTERNET.getValue()));
        appConfig.registerConfig("trial_date", "0");
        appConfig.registerConfig("network_logging", "0");
        appConfig.registerConfig("medipolis_app", "0");

        setVisibilityUserAttachedApps();
        Logger.getInstance().log("App appConfig created", Logger.LogLevel.VERVERBOSE_PLACEHOLDER);
    }

    /**
     * Runs after a login in this order: enable parts from the account's permission string, build
     * the config, derive the transmission type, copy login data for the services, register timed
     * operations, tag Mint with the user name, parse the trial date. initPermissions must come
     * first because only enabled parts register config entries. sharedConfiguration must already
     * exist.
     */
    public void onLogged() {
        initPermissions(sharedConfiguration.accountPermissionString);

        // region New App Config
        createAppConfig();
        // endregion New App Config

        // region multibox multiConfig for all other activities and apps
        setTransmissionType();
        saveServiceLoginSettings();
        // endregion multibox multiConfig for all other activities and apps

        loadTimedOperations();

        // Mint gets "-" in place of a null user name.
        Mint.addExtraData("username", sharedConfiguration.accountUsername == null ? "-" : sharedConfiguration.accountUsername);

        // Reset first so that a missing or unparsable trial_date leaves null, not the previous
        // login's value.
        trialDate = null;
        String tempTrialDate = appConfig.getString("trial_date");
        if(tempTrialDate != null && !tempTrialDate.equals("")) {
            // The quoted 'Z' matches only a literal Z character, so the text is read in the
            // device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(format.parse(tempTrialDate));
                trialDate = cal;
                Logger.getInstance().log("Trial Date: " + trialDate.toString(), Logger.LogLevel.VERBOSE);
            } catch (ParseException ignored) {
            }
        }

        Logger.getInstance().log("TransmissionType: " + transmissionType, Logger.LogLevel.VERBOSE);
    }

    /**
     * Can be called repeatedly: networkApi is created whenever it is missing, and the full setup
     * runs only while configurationInitialized is false. Order matters: preferences and themes
     * come first because the offline loaders read otherPreferences, init() then creates the
     * helpers used by pluginHelper and the message loaders, and appConfig is loaded before
     * loadApps so parts and breakMonitoringIsEnabled can read it.
     */
    public void start(Context context) {
        if(networkApi == null) {
            Util.writeLog(Util.LOG_TYPE.INFO, "NetworkOperation", "NetworkApi was null, new created by Configuration (MAIN)");
            networkApi = new NetworkApi(context);
        }

        if(!configurationInitialized) {
            loadOtherSettings(context);
            loadDataOffline(context);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> not yet initialized");
            // Set before the remaining steps, so if one of them throws, later start() calls do not
            // repeat the setup.
            configurationInitialized = true;

            // region SharedAppConfig discipline
            init(context);
            // endregion SharedAppConfig discipline

            // region plugin discipline
            pluginHelper.init(context);
            pluginHelper.handleLaunch(context);
            // endregion plugin discipline

            // region SharedAppConfig discipline
            sharedConfiguration = Configuration.getInstance().sharedConfiguration;
            sharedConfiguration.load();
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> sharedConfiguration accountAccount: " + sharedConfiguration.accountAccount);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> sharedConfiguration accountUsername: " + sharedConfiguration.accountUsername);
            if(sharedConfiguration.accountRegistered) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> sharedConfiguration account is registered");
            }
            // endregion SharedAppConfig discipline

            // region AppConfig saved discipline
            appConfig = new AppConfig();
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> sharedConfiguration.accountAppConfigData: " + sharedConfiguration.accountAppConfigData);
            // Rebuilt from the accountAppConfigData string kept in the shared configuration, so
            // config values are available before any network call.
            appConfig.load(sharedConfiguration.accountAppConfigData);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> appConfig loaded (AutoLogoutService)");
            // endregion AppConfig saved discipline

            // region Mint discipline
            Mint.initAndStartSession((Application) context.getApplicationContext(), "YOUR_MINT_API_KEY");
            // endregion Mint discipline

            // region LoadTextMessages discipline
            loadTextStatusMessages();
            loadTextMessages();
            // endregion LoadTextMessages discipline

            // region Load Apps
            loadApps(context);
            // endregion Load Apps

            // region NetworkApi discipline
            networkApi.initOperationManager();
            Util.writeLog(Util.LOG_TYPE.INFO, "NetworkOperation", "NetworkApi mainThread by Configuration started! (MAIN)");
            // endregion NetworkApi discipline

            nfcLoginOnly = loadNFCLoginOnlyOffline(context, true);

            // region Tutorial discipline
            loadTutorialState();
            // endregion Tutorial discipline

            initPermissions(sharedConfiguration.accountPermissionString);
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: start -> configurationInitialized true (AutoLogoutService)");
        }
    }

    /**
     * Registers every part, then reloadApps adds the kiosk-dependent parts and applies permissions
     * and config. Parts are stored by key, so a second call replaces them with new objects instead
     * of adding duplicates.
     */
    private void loadApps(Context context) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Config loadApps entered");

        loadStandardApps(context);
        loadInternalUseOnlyApps(context);
        loadCustomerIndividualApps(context);

        reloadApps(context);
    }

    /**
     * setRightIndex picks which character of the account permission string initPermissions checks
     * for a part; for example departure reads character 2, so the string "001" enables it.
     * Position and right indexes are set independently: order management has position 2 but reads
     * character 13.
     */
    private void loadStandardApps(Context context) {
        // region loadStandardApps
        // region departure
        DepartureControlConfiguration departureControlConfiguration = new DepartureControlConfiguration(context);
        departureControlConfiguration.setPositionIndex(0);
        departureControlConfiguration.setRightIndex(2);
        configurationParts.put("departure", departureControlConfiguration);
        // endregion departure

        // region license
        LicenseControlConfiguration licenseControlConfiguration = new LicenseControlConfiguration(context);
        licenseControlConfiguration.setPositionIndex(1);
        licenseControlConfiguration.setRightIndex(3);
        configurationParts.put("license", licenseControlConfiguration);
        // endregion license

        // region OrderManagement
        OrderManagementConfiguration orderManagementConfiguration = new OrderManagementConfiguration(context);
        orderManagementConfiguration.setPositionIndex(2);
        orderManagementConfiguration.setRightIndex(13);
        configurationParts.put("ordermanagement", orderManagementConfiguration);
        // endregion OrderManagement

        // region digitaldocument
        DigitalDocumentConfiguration documentConfiguration = new DigitalDocumentConfiguration(context);
        documentConfiguration.setPositionIndex(3);
        documentConfiguration.setRightIndex(5);
        configurationParts.put("digitaldocument", documentConfiguration);
        // endregion digitaldocument

        // region deliverynote
        DeliveryNoteConfiguration deliveryNoteConfiguration = new DeliveryNoteConfiguration(context);
        deliveryNoteConfiguration.setPositionIndex(4);
        deliveryNoteConfiguration.setRightIndex(4);
        configurationParts.put("deliverynote", deliveryNoteConfiguration);
        // endregion deliverynote

        // region deliverynotebasic
        DeliveryNoteBasicConfiguration deliveryNoteBasicConfiguration = new DeliveryNoteBasicConfiguration(context);
        deliveryNoteBasicConfiguration.setPositionIndex(5);
        deliveryNoteBasicConfiguration.setRightIndex(17);
        configurationParts.put("deliverynotebasic", deliveryNoteBasicConfiguration);
        // endregion deliverynotebasic

        // region damage
        DamageReportConfiguration damageReportConfiguration = new DamageReportConfiguration();
        damageReportConfiguration.setPositionIndex(6);
        damageReportConfiguration.setRightIndex(10);
        configurationParts.put("damage", damageReportConfiguration);
        // endregion damage

        // region multibox
        MultiboxConfiguration multiboxConfiguration = new MultiboxConfiguration(context);
        multiboxConfiguration.setPositionIndex(7);
        multiboxConfiguration.setRightIndex(0);
        configurationParts.put("multibox", multiboxConfiguration);
        // endregion multibox

        // region container
        ContainerConfiguration containerConfiguration = new ContainerConfiguration(context);
        containerConfiguration.setPositionIndex(8);
        containerConfiguration.setRightIndex(9);
        configurationParts.put("container", containerConfiguration);
        // endregion container
        // endregion loadStandardApps
    }

    /**
     * The file explorer is keyed by its APP_NAME constant, the others by literal keys; getConfig
     * must be called with the same key.
     */
    private void loadInternalUseOnlyApps(Context context) {
        // region loadInternalUseOnlyApps
        // region navigation
        NavigationConfiguration navigationConfiguration = new NavigationConfiguration(context);
        navigationConfiguration.setPositionIndex(15);
        navigationConfiguration.setRightIndex(7);
        configurationParts.put("navigation", navigationConfiguration);
        // endregion navigation

        // region file explorer, messenger, order, map view
        FileExplorerConfiguration fileExplorerConfiguration = new FileExplorerConfiguration(context);
        fileExplorerConfiguration.setPositionIndex(16);
        fileExplorerConfiguration.setRightIndex(8);
        configurationParts.put(FileExplorerConfiguration.APP_NAME, fileExplorerConfiguration);

        MessengerConfiguration messengerConfiguration = new MessengerConfiguration(context);
        messengerConfiguration.setPositionIndex(17);
        messengerConfiguration.setRightIndex(11);
        configurationParts.put("messenger", messengerConfiguration);

        OrderConfiguration orderConfiguration = new OrderConfiguration(context);
        orderConfiguration.setPositionIndex(18);
        orderConfiguration.setRightIndex(12);
        configurationParts.put("order", orderConfiguration);

        MapViewRALDAVIKConfiguration mapViewConfiguration = new MapViewRALDAVIKConfiguration(context);
        mapViewConfiguration.setPositionIndex(19);
        mapViewConfiguration.setRightIndex(15);
        configurationParts.put("mapview", mapViewConfiguration);
        // endregion file explorer, messenger, order, map view
        // endregion loadInternalUseOnlyApps
    }

    private void loadCustomerIndividualApps(Context context) {
        // region customer custom apps
        // region worktime
        WorkTimeControlConfiguration configuration = new WorkTimeControlConfiguration(context);
        configuration.setPositionIndex(10);
        configuration.setRightIndex(6);
        configurationParts.put("worktime", configuration);
        // endregion worktime

        // region handover
        HandoverReportConfiguration handoverReportConfiguration = new HandoverReportConfiguration(context);
        handoverReportConfiguration.setPositionIndex(11);
        handoverReportConfiguration.setRightIndex(14);
        configurationParts.put("handover_report", handoverReportConfiguration);
        // endregion handover

        // region packing
        PackingConfiguration packingConfiguration = new PackingConfiguration(context);
        // No right index is set here, so how initPermissions treats this part depends on its
        // default rightIndex; setVisibilityUserAttachedApps can still change its enabled and shown
        // flags later.
        packingConfiguration.isAlwaysEnabled = true;
        packingConfiguration.setPositionIndex(12);
        configurationParts.put("packing", packingConfiguration);
        // endregion packing

        // region break_monitoring
        BreakMonitoringConfiguration breakMonitoringConfiguration = new BreakMonitoringConfiguration(context);
        // Always enabled only when break_monitoring is on in appConfig and the SDK is supported;
        // show is false for this part.
        breakMonitoringConfiguration.isAlwaysEnabled = breakMonitoringIsEnabled();
        breakMonitoringConfiguration.show = false;
        configurationParts.put("break_monitoring", breakMonitoringConfiguration);
        // endregion break_monitoring
        // endregion customer custom apps
    }

    /**
     * Both parts copy isKioskMode into all four flags, so they are in the map either way but
     * enabled and shown only in kiosk mode; reloadApps calls this each time, so a changed kiosk
     * flag applies on the next reload.
     */
    private void loadAdditionalApps(Context context) {
        // region additional
        // region webfleet_nav app
        MdmExternConfiguration mdmExternConfiguration = new MdmExternConfiguration(context);
        mdmExternConfiguration.setAppName("webfleet_nav");
        mdmExternConfiguration.setAppDisplayName("Navigation");
        mdmExternConfiguration.setPositionIndex(13);
        mdmExternConfiguration.isAlwaysEnabled = isKioskMode;
        mdmExternConfiguration.enabled = isKioskMode;
        mdmExternConfiguration.show = isKioskMode;
        mdmExternConfiguration.isAdditional = isKioskMode;
        configurationParts.put("webfleet_nav", mdmExternConfiguration);
        // endregion webfleet_nav app

        // region kioskmode app
        KioskModeConfiguration configuration = new KioskModeConfiguration(context);
        configuration.isAlwaysEnabled = isKioskMode;
        configuration.enabled = isKioskMode;
        configuration.show = isKioskMode;
        configuration.isAdditional = isKioskMode;
        configuration.setPositionIndex(14);
        configurationParts.put("kioskmode", configuration);
        // endregion kioskmode app
        // endregion additional
    }

    /**
     * Order: add the kiosk-dependent parts, run their start hooks, notify the plugin helper, apply
     * permissions, attach the config, then redraw tiles. initPermissions comes before
     * setAppConfigs so newly enabled parts register their entries; sharedConfiguration must
     * already be loaded.
     */
    public void reloadApps(Context context) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "reloadApps entered");

        loadAdditionalApps(context);

        handleAppStartedAdditional(context);

        pluginHelper.handleAppsLoaded(context);

        initPermissions(sharedConfiguration.accountPermissionString);

        setAppConfigs();

        // With the multibox layer plugin active, no tile redraw is requested here.
        if(!getInstance().pluginHelper.pluginActive(context, context.getString(R.string.layer_multibox_title))) {
            if(reloadTiles != null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "reloadTiles from Config");
                reloadTiles.reloadTiles();
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "reloadTiles is null");
            }
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Layer Multibox Plugin is active!");
        }
    }

    /**
     * Every part gets the appConfig reference, enabled or not; only enabled parts register their
     * entries.
     */
    private void setAppConfigs() {
        for(ConfigurationPart part : configurationParts.values()) {
            part.appConfig = appConfig;
            if(part.enabled) {
                part.onCreateConfig(appConfig);
            }
        }
    }

    // The packing app is shown and enabled only when the app config switches it on
    private void setVisibilityUserAttachedApps() {
        for(ConfigurationPart part : configurationParts.values()) {
            if("packing_app".contains(part.getAppName())) {
                part.show = appConfig.getBoolean("medipolis_app");
                part.enabled = part.show;
                break;
            }
        }
    }

    /**
     * Boot path: part hooks run with the application context, then the helpers are recreated and
     * the three services are started. startLogoutService and startCleanupService read appConfig
     * without a null check, so it must exist before this runs.
     */
    public void handleBootup(Context context) {
        Context applicationContext = context.getApplicationContext();

        for(ConfigurationPart part : configurationParts.values()) {
            if (part.enabled) {
                part.onBootUpReceiver(applicationContext);
            }
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: handleBootup");

        init(applicationContext);
        startLogoutService(applicationContext);
        startCleanupService(applicationContext);
        startBreakMonitoringService(applicationContext);
    }

    public void handleAppStarted(Context context) {
        for(ConfigurationPart part : configurationParts.values()) {
            if (part.enabled) {
                part.onAppStarted(context);
            }
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: handleAppStarted");
    }

    /**
     * Only parts marked isAdditional and also enabled, such as the two from loadAdditionalApps in
     * kiosk mode, get their start hook here.
     */
    private void handleAppStartedAdditional(Context context) {
        for(ConfigurationPart part : configurationParts.values()) {
            if(part.isAdditional) {
                if(part.enabled)
                    part.onAppStarted(context);
            }
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: handleAppStartedAdditional");
    }

    /**
     * SDK events are dropped while disableSDK is set; otherwise they reach every part, enabled or
     * not, so any filtering is up to the part. The three handlers below follow the same rule.
     */
    public void handleTomTomNewOrder(Context context, Order order) {
        if(disableSDK)
            return;

        if(order != null) {
            Logger.getInstance().log("New Order: " + order.number, Logger.LogLevel.NORMAL);
            for(ConfigurationPart part : configurationParts.values())
                part.onTomTomNewOrder(context, order);
        }
    }

    public void handleTomTomOrderUpdated(Context context, OrderUpdated orderUpdated) {
        if(disableSDK)
            return;

        if(orderUpdated != null) {
            // orderUpdated.order must be non-null because the log line reads its number and state.
            Logger.getInstance().log("Order updated: " + orderUpdated.order.number + " to " + orderUpdated.order.orderState, Logger.LogLevel.NORMAL);
            for(ConfigurationPart part : configurationParts.values())
                part.onTomTomNewOrderUpdated(context, orderUpdated);
        }
    }

    public void handleTomTomNewDriver(Context context, Driver driver) {
        if(disableSDK)
            return;

        if(driver != null) {
            Logger.getInstance().log("New Driver: " + driver.name, Logger.LogLevel.NORMAL);
            for(ConfigurationPart part : configurationParts.values())
                part.onTomTomDriverChanged(context, driver);
        }
    }

    public void handleTomTomNewTextMessage(Context context, TextMessage textMessage) {
        if(disableSDK)
            return;

        if(textMessage != null) {
            Logger.getInstance().log("New Text message: " + textMessage.id, Logger.LogLevel.NORMAL);
            for(ConfigurationPart part : configurationParts.values())
                part.onTomTomTextReceived(context, textMessage);
        }
    }

    /**
     * Looks up by the map key used in loadApps, such as "departure", unlike
     * getCurrentConfigurationPart, which compares each part's getAppName(); null when the key is
     * absent.
     */
    public ConfigurationPart getConfig(String className) {
        if(configurationParts.containsKey(className))
            return configurationParts.get(className);
        return null;
    }

    /**
     * Character i of rightPermissions is the switch for the part whose rightIndex is i: '1'
     * enables it, any other character disables it unless isAlwaysEnabled, and positions past the
     * end count as off. Example with "1010": index 2 is enabled, index 1 disabled, index 7 enabled
     * only if always enabled. A null or empty string leaves every part as it was and also skips
     * the pending handleAppStarted.
     */
    public void initPermissions(String rightPermissions) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: initPermissions");

        Util.writeLog(Util.LOG_TYPE.INFO, "draw_tiles", "init permissions");

        if (rightPermissions == null)
            return;

        if (rightPermissions.length() == 0)
            return;

        for (ConfigurationPart part : configurationParts.values()) {
            // Parts with a negative right index keep their current enabled flag.
            if (part.rightIndex < 0)
                continue;

            if (rightPermissions.length() > part.rightIndex)
                part.enabled = (part.isAlwaysEnabled || rightPermissions.charAt(part.rightIndex) == '1');
            else
                part.enabled = part.isAlwaysEnabled;
        }

        // The flag is cleared after the hooks ran, so they run once per request.
        if(doHandleAppStarted) {
            handleAppStarted(contextHandleAppStarted);
            doHandleAppStarted = false;
        }
    }

    /**
     * The three themes get indexes 0, 1 and 2 in the order added; a saved index of -1 or beyond
     * the list falls back to 0. This also opens the "other" preferences that the offline loaders,
     * tutorial methods and timestamps all use.
     */
    private void loadOtherSettings(Context context) {
        themes.add(new RaldavikTheme());
        themes.add(new MainTheme());
        themes.add(new SecondTheme());

        otherPreferences = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        int themeIndex = Theme.loadCurrentTheme(otherPreferences);
        setTheme(themeIndex < themes.size() && themeIndex != -1 ? themeIndex : 0);

        firstTime = otherPreferences.getBoolean("first_time", true);
    }

    /**
     * Needs the preferences opened by loadOtherSettings.
     */
    public void saveFirstTime() {
        otherPreferences.edit()
                .putBoolean("first_time", firstTime)
                .apply();
    }

    /**
     * Walks the list to the requested position; an index outside the list leaves currentTheme
     * unchanged and saves nothing. Example: index 1 selects the second theme and stores 1.
     */
    public void setTheme(int themeIndex) {
        int index = 0;
        for(Theme t : getInstance().themes) {
            if(index == themeIndex) {
                getInstance().currentTheme = t;
                Theme.saveCurrentTheme(index, otherPreferences);
                break;
            }
            index++;
        }
    }

    public void setWidget(Context context, boolean enabled) {
        HomeScreenAdjustment.toggleWidget(context, enabled);
    }

    /**
     * saveTutorialState then stores the flag again together with the empty list, which Moshi
     * writes as [].
     */
    public void resetTutorialState() {
        tutorialStates = new ArrayList<>();
        tutorialEnabled = true;

        otherPreferences
                .edit()
                .putBoolean("tutorial_enabled", true)
                .apply();

        saveTutorialState();
    }

    /**
     * Disabled when no flag is stored, and then tutorialStates is left untouched. An empty stored
     * string starts an empty list and saves it; JSON whose parsing throws an IOException is logged
     * and also gives an empty list, which is not written back.
     */
    public void loadTutorialState() {
        tutorialEnabled = otherPreferences.getBoolean("tutorial_enabled", false);

        if(!tutorialEnabled)
            return;

        String jsonString = otherPreferences.getString("tutorial_state", "");
        if(jsonString.equals("")) {
            tutorialStates = new ArrayList<>();
            saveTutorialState();
            return;
        }
        ParameterizedType type = Types.newParameterizedType(List.class, TutorialState.class);
        JsonAdapter<List<TutorialState>> jsonAdapter = new Moshi.Builder().build().adapter(type);

        try {
            tutorialStates = jsonAdapter.fromJson(jsonString);
        } catch (IOException e) {
            tutorialStates = new ArrayList<>();
            Logger.getInstance().log(e);
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * The flag is always written, the list only while the tutorial is enabled, so a disabled
     * tutorial keeps its last stored list.
     */
    public void saveTutorialState() {
        otherPreferences
                .edit()
                .putBoolean("tutorial_enabled", tutorialEnabled)
                .apply();

        if(!tutorialEnabled)
            return;

        ParameterizedType type = Types.newParameterizedType(List.class, TutorialState.class);
        JsonAdapter<List<TutorialState>> jsonAdapter = new Moshi.Builder().build().adapter(type);
        String json = jsonAdapter.toJson(tutorialStates);

        otherPreferences
                .edit()
                .putString("tutorial_state", json)
                .apply();
    }

    /**
     * Selects which NetworkInfo type name isNetworkAvailable matches.
     */
    public enum WIFI_TYPE {
        WIFI,
        MOBILE
    }

    /**
     * Builds a delivery order with fixed text, planned arrival 0 and the state accepted / arrived
     * at destination, and stores it as the debug override.
     */
    public void debugSimulateOrderNumber(String orderNumber) {
        Order order = new Order(Version.CURRENT);
        order.number = orderNumber;
        order.description = "test";
        order.destinationDescription = "Musterstraße 1";
        order.type = OrderType.DELIVERY;
        order.plannedArrival = 0L;
        order.orderState = new OrderState(TechnicalOrderState.ACCEPTED, FunctionalOrderState.ARRIVED_AT_DESTINATION);
        getInstance().overwriteOrderDebug = order;
    }

    /**
     * Compares each NetworkInfo type name case-insensitively with "WIFI" or "MOBILE" and returns
     * true on the first connected match; a null context gives false.
     */
    public boolean isNetworkAvailable(Context context, WIFI_TYPE wifi_type) {
        if(context == null)
            return false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String type = "MOBILE";
        switch (wifi_type) {
            case WIFI:
                type = "WIFI";
                break;
            case MOBILE:
                type = "MOBILE";
                break;
        }
        for (NetworkInfo netinfo : connManager.getAllNetworkInfo()){
            if (netinfo.getTypeName().equalsIgnoreCase(type)) {
                if (netinfo.isConnected())
                    return true;
            }
        }
        return false;
    }

    /**
     * Same scan for both types at once; other transports are not counted. The context must be
     * non-null because there is no guard.
     */
    public boolean isAnyNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        for (NetworkInfo netInfo : connManager.getAllNetworkInfo()) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected())
                    wifiConnected = true;
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected())
                    mobileConnected = true;
        }
        return wifiConnected || mobileConnected;
    }

    /**
     * Wi-Fi counts as strong at once. On mobile only, the signal bucket and
     * allowLowInternetConnection decide: weak signals pass only when low connections are allowed,
     * average or good pass when allowed and otherwise when isConnectionFast says so. A signal
     * value not listed keeps the mobile result true. Example: mobile, GOOD, flag false,
     * isConnectionFast false gives false.
     */
    public boolean isStrongInternetConnectionAvailable(Context context) {
        boolean result = false;

        boolean anyConnection = isAnyNetworkAvailable(context);
        if(!anyConnection)
            return false;

        // A new listener is created for each call and its currentSignalStrength is read right
        // away.
        PhoneCustomStateListener phoneListener = new PhoneCustomStateListener();

        result = isNetworkAvailable(context, WIFI_TYPE.WIFI);
        if(!result) {
            result = isNetworkAvailable(context, WIFI_TYPE.MOBILE);
            if(result) {
                switch (phoneListener.currentSignalStrength) {
                    case VERY_WEAK:
                    case WEAK:
                        if (allowLowInternetConnection) {
                            result = true;
                            if (debugMode)
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "isStrongInternetConnectionAvailable WEAK allowLowInternetConnection is true connected is true");
                            break;
                        }
                        if (debugMode)
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "isStrongInternetConnectionAvailable allowLowInternetConnection is false connected is true");
                        result = false;
                        break;
                    case AVERAGE:
                    case GOOD:
                        if (allowLowInternetConnection) {
                            result = true;
                            if (debugMode)
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "isStrongInternetConnectionAvailable GOOD allowLowInternetConnection is true connected is true");
                            break;
                        }

                        result = PhoneCustomStateListener.isConnectionFast(context);
                        if (result) {
                            if (debugMode)
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "isStrongInternetConnectionAvailable GOOD allowLowInternetConnection is false connected was set by PhoneState to true");
                            break;
                        }
                        if (debugMode)
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "isStrongInternetConnectionAvailable GOOD allowLowInternetConnection is false connected was set by PhoneState to false");
                        break;
                }
            }
        }

        return result;
    }

    // region Logout discipline
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean getAlreadyLoggedIn() {
        // Needs the preferences opened by loadOtherSettings.
        return otherPreferences.getBoolean("already_logged_in", false);
    }

    /**
     * Nothing in this class sets already_logged_in back to false.
     */
    public void setAlreadyLoggedIn() {
        otherPreferences.edit().putBoolean("already_logged_in", true).apply();
    }
    // endregion Logout discipline

    // region screen discipline
    public Point getScreenSize(Activity context) {
        // Size of the activity's default display; the overload below reads the system resource
        // metrics and needs no activity, which the break monitoring binding uses.
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public Point getScreenSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
    // endregion screen discipline

    public void saveGPSVehicle(String vehicleId) {
        // Null ids and missing preferences are ignored; the id is stored under gps_vehicle_id.
        if(vehicleId == null)
            return;
        if(otherPreferences == null)
            return;

        try {
            otherPreferences.edit().putString("gps_vehicle_id", vehicleId).apply();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Every part is asked, enabled or not.
     */
    public void loadUserStorages() {
        for(ConfigurationPart part : configurationParts.values())
            part.loadUserStorages();
    }

    /**
     * The stored integer is used as an ordinal: 0, 1, 2 map to NO_WEBFLEET_WITH_INTERNET,
     * WEBFLEET_WITH_INTERNET and STATUS_MESSAGES. An out-of-range value or a failing getInt is
     * caught and gives WEBFLEET_WITH_INTERNET; a null appConfig keeps the current type.
     */
    private void setTransmissionType() {
        if(appConfig == null)
            return;

        try {
            int transmission = appConfig.getInt("transmission");
            transmissionType = TransmissionType.values()[transmission];
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            transmissionType = TransmissionType.WEBFLEET_WITH_INTERNET;
        }
    }

    /**
     * Linear search by getAppName(); null when no part matches.
     */
    public ConfigurationPart getCurrentConfigurationPart(String appName) {
        for(ConfigurationPart part : configurationParts.values()) {
            if(part.getAppName().equals(appName))
                return part;
        }
        return null;
    }

    public void setTextMessagesLoadedListener(TextMessagesLoadedListener listener) {
        textMessagesLoadedListener = listener;
    }

    public void setTextStatusMessagesLoadedListener(TextStatusMessagesLoadedListener listener) {
        textStatusMessagesLoadedListener = listener;
    }

    /**
     * Registers timed operations again for the enabled part named documents_app, without clearing
     * the list first.
     */
    public void loadDigitalDocumentsFromOrderManagement() {
        for(ConfigurationPart p : configurationParts.values()) {
            if(p.getAppName().equals("documents_app")) {
                if(p.enabled) {
                    p.onTimedOperationsInit(getInstance().networkApi.timedOperations);
                }
            }
        }
    }

    // region SharedAppConfig discipline
    public boolean isAdmin() {
        // Case-insensitive match of loginUser against three fixed names; a null user gives false.
        return loginUser != null && (loginUser.toLowerCase(Locale.ROOT).equals("admin") || loginUser.toLowerCase(Locale.ROOT).equals("raldavik-admin") || loginUser.toLowerCase(Locale.ROOT).equals("unismart-admin"));
    }

    public boolean isAccount(String compareAccount) {
        // Only the stored account is lower-cased before comparing, so compareAccount must already
        // be lower case to match.
        return sharedConfiguration.accountAccount.toLowerCase().equals(compareAccount);
    }

    /**
     * Returns the stored deviceId when set; otherwise derives one from the wlan0 MAC address or,
     * when that is empty, from getDeviceUuid, and assigns it to the shared configuration object. A
     * null context or configuration, or any exception, gives an empty string.
     */
    public String getDeviceId(Context context) {
        if(context == null) return "";

        try {
            SharedConfiguration sc = Configuration.getInstance().sharedConfiguration;
            if(sc == null)
                return "";
            if (sc.deviceId.equals("")) {
                String deviceIdByRest = getMacAddress();
                sc.deviceId = deviceIdByRest.equals("") ? getDeviceUuid(context) : deviceIdByRest;
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "getDeviceId: id not saved yet");
                return sc.deviceId;
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "getDeviceId: saved id loaded");
                return sc.deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Only the interface named wlan0 is used; no such interface, a null hardware address or an
     * exception gives an empty string.
     */
    private static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {

                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";

                StringBuilder buf = new StringBuilder();
                // %02X prints each byte as two upper-case hex digits, negative bytes as their
                // unsigned value, so bytes 0x0A and 0xFF become "0A:FF:".
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                // Drops the trailing colon.
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }

    /**
     * Returns an empty string without READ_PHONE_STATE. The "" + prefixes turn null values into
     * the text "null" before hashing. The UUID takes its high 64 bits from the Android ID hash and
     * its low 64 bits from the device-id hash shifted left 32 and OR'd with the SIM serial hash.
     */
    private String getDeviceUuid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (((ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED))
            return "";

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    /**
     * Every cached value is read with ignoreConnection true, so the last cached values apply at
     * startup whether or not a network is up; the load methods that consult appConfig can replace
     * them later.
     */
    private void loadDataOffline(Context context) {
        isKioskMode = loadKioskModeOffline(context, true);
        autoUpdate = loadAutoUpdateOffline(context, true);
        disableSDK = loadDisableSDKOffline(context, true);
        disableMap = loadDisableMapOffline(context, true);
        useGoogleGPS = loadUseGoogleGPSOffline(context, true);
        allowLowInternetConnection = loadAllowLowInternetConnectionOffline(context, true);
        loadDataManuallyOnly = loadLoadManuallyOnlyOffline(context, true);
        nfcLoginOnly = loadNFCLoginOnlyOffline(context, true);
        autoOpenForm = loadAutoOpenFormOffline(context, true);
        saveLogLocal = loadSaveLogLocalOffline(context, true);
    }

    // region save Service Login Settings discipline
    private void saveServiceLoginSettings() {
        // Copies account, user name and password from the shared configuration into the service_*
        // preference keys, each in its own apply call.
        otherPreferences.edit().putString("service_account", sharedConfiguration.accountAccount).apply();
        otherPreferences.edit().putString("service_user", sharedConfiguration.accountUsername).apply();
        otherPreferences.edit().putString("service_password", sharedConfiguration.accountPassword).apply();
    }
    // endregion save Service Login Settings discipline

    // region save departure control time
    public void saveLastDepartureControl() {
        // Stored with minute precision in the same pattern that openDepartureControl parses.
        if(otherPreferences == null) return;

        Date lastDepartureControlTime = Calendar.getInstance().getTime();
        String timeString = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(lastDepartureControlTime);
        otherPreferences.edit().putString("last_dep_date", timeString).apply();
    }

    /**
     * True when no time is stored or more than 20 whole hours have passed; parse failures also
     * give true. Both branches truncate to whole hours, so 20 h 59 min counts as 20 and gives
     * false.
     */
    public boolean openDepartureControl() {
        boolean openControl = true;
        if(otherPreferences != null) {
            String tempTimeString = otherPreferences.getString("last_dep_date", "");
            if(tempTimeString != null && !tempTimeString.isEmpty()) {
                // java.time exists from API 26; older devices parse with SimpleDateFormat using
                // the same pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
                    try {
                        LocalDateTime start = LocalDateTime.parse(tempTimeString, formatter);
                        LocalDateTime end = LocalDateTime.now();

                        Duration duration = Duration.between(start, end);
                        if (duration.toHours() <= 20)
                            openControl = false;
                    } catch (Exception ex) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                    }
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                    try {
                        Date lastDepartureControlTime = format.parse(tempTimeString);

                        Date currentDateAndTime = Calendar.getInstance().getTime();

                        long duration = 0;
                        if (lastDepartureControlTime != null) {
                            duration = currentDateAndTime.getTime() - lastDepartureControlTime.getTime();

                            if (TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS) <= 20)
                                openControl = false;
                        }

                    } catch (ParseException ex) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
                    }
                }
            }
        }

        return openControl;
    }
    // endregion save departure control time

    // region logService discipline
    public void startLogoutService(Context context) {
        // Does nothing unless auto_logout is on, and needs a non-null appConfig. An existing
        // connection object is reused, so its callback keeps the context and intent captured when
        // it was created; the fields read by startService are refreshed on every call.
        if(!appConfig.getBoolean("auto_logout")) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startLogoutService -> auto_logout not active");
            return;
        }

        // Loads lastLoginTimeStamp before binding so the connection callback can pass it on.
        getLastLoginTimeStamp();
        Intent i=new Intent(context, AutoLogoutService.class);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startLogoutService -> entered");

        if(autoLogoutServiceConnection == null) {
            autoLogoutServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    AutoLogoutService myService = ((AutoLogoutService.LocalBinder) service).getService();
                    myService.setConfiguration(Configuration.getInstance());
                    myService.setContext(context);

                    // Without a saved time the service gets the current time; a saved time is
                    // passed once and then cleared.
                    if (lastLoginTimeStamp == null)
                        myService.setDateTime(Calendar.getInstance().getTime());
                    else {
                        myService.setDateTime(lastLoginTimeStamp);
                        lastLoginTimeStamp = null;
                    }

                    myService.setIntent(i);
                    myService.buildNotification();
                    manuallyLogout = false;
                    myService.startLogoutHandler();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
        }

        serviceContext = context;
        serviceIntent = i;
        startService();
    }

    /**
     * Binds with BIND_AUTO_CREATE and also starts the service, as a foreground service from API
     * 26; exceptions are logged, not rethrown.
     */
    private void startService() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startService -> entered");

        if(serviceContext == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startService -> service Context null");
            return;
        }
        if(serviceIntent == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startService -> serviceIntent null");
            return;
        }
        if(autoLogoutServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startService -> autoLogoutServiceConnection null");
            return;
        }

        try {
            serviceContext.bindService(serviceIntent, autoLogoutServiceConnection, Context.BIND_AUTO_CREATE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceContext.startForegroundService(serviceIntent);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startService -> ForegroundService started");
            } else {
                serviceContext.startService(serviceIntent);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService startService -> Service started");
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: AutoLogoutService startService -> error: " + ex.getMessage());
        }
    }

    /**
     * Unbinds and stops the service, then drops the connection so the next startLogoutService
     * builds a new callback with the new context and intent; login_timestamp is removed as well.
     */
    void stopService() {
        if(serviceContext == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService stopService -> service Context null");
            return;
        }
        if(serviceIntent == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService stopService -> serviceIntent null");
            return;
        }
        if(autoLogoutServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService stopService -> autoLogoutServiceConnection null");
            return;
        }

        try {
            serviceContext.unbindService(autoLogoutServiceConnection);
            serviceContext.stopService(serviceIntent);
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: AutoLogoutService stopService -> error: " + ex.getMessage());
        }

        backgroundLogout = false;
        manuallyLogout = true;
        autoLogoutServiceConnection = null;

        deleteLoginTimeStamp();
    }

    /**
     * Stored as epoch milliseconds; getLastLoginTimeStamp treats 0 or a missing key as no
     * timestamp.
     */
    public void saveLoginTimeStamp(Date loginTimeStamp) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService saveLoginTimeStamp -> lastLoginTimeStamp: " + loginTimeStamp);
        otherPreferences.edit().putLong("login_timestamp", loginTimeStamp.getTime()).apply();
    }

    private void deleteLoginTimeStamp() {
        otherPreferences.edit().remove("login_timestamp").apply();
    }

    /**
     * Only a positive stored value sets lastLoginTimeStamp; otherwise the field keeps its previous
     * value.
     */
    private void getLastLoginTimeStamp() {
        if(otherPreferences.getLong("login_timestamp", 0) > 0) {
            lastLoginTimeStamp = new Date(otherPreferences.getLong("login_timestamp", 0));
            try {
                final String timeString = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(lastLoginTimeStamp);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService getLastLoginTimeStamp -> lastLoginTimeStamp: " + timeString);
            } catch (Exception ex) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: AutoLogoutService getLastLoginTimeStamp -> error: " + ex.getMessage());
            }
        } else
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoLogoutService getLastLoginTimeStamp -> last login is 0");
    }
    // endregion logService discipline

    // region AutoCleanupService
    public void startCleanupService(final Context context) {
        // Same binding pattern as the logout service, gated by auto_cleanup and also needing a
        // non-null appConfig; the cleanup service sets its own date through setDateTime().
        if(!appConfig.getBoolean("auto_cleanup")) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startCleanupService -> auto_cleanup not active");
            return;
        }

        getLastLoginTimeStamp();
        final Intent i=new Intent(context, AutoCleanupService.class);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startCleanupService -> entered");

        if(autoCleanupServiceConnection == null) {
            autoCleanupServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    AutoCleanupService myService = ((AutoCleanupService.LocalBinder) service).getService();
                    myService.setConfiguration(Configuration.getInstance());
                    myService.setContext(context);
                    myService.setDateTime();
                    myService.setIntent(i);
                    myService.buildNotification();
                    manuallyLogout = false;
                    myService.startCleanupHandler();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
        }

        cleanupServiceContext = context;
        cleanupServiceIntent = i;
        startServiceCleanup();
    }

    private void startServiceCleanup() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startServiceCleanup -> entered");

        if(cleanupServiceContext == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startServiceCleanup -> service Context null");
            return;
        }
        if(cleanupServiceIntent == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startServiceCleanup -> serviceIntent null");
            return;
        }
        if(autoCleanupServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startServiceCleanup -> autoCleanupServiceConnection null");
            return;
        }

        try {
            cleanupServiceContext.bindService(cleanupServiceIntent, autoCleanupServiceConnection, Context.BIND_AUTO_CREATE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cleanupServiceContext.startForegroundService(cleanupServiceIntent);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startServiceCleanup -> ForegroundService started");
            } else {
                cleanupServiceContext.startService(cleanupServiceIntent);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService startServiceCleanup -> Service started");
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: AutoCleanupService startServiceCleanup -> error: " + ex.getMessage());
        }
    }

    /**
     * Shares the manuallyLogout, backgroundLogout and login_timestamp side effects with
     * stopService.
     */
    void stopServiceCleanup() {
        if(cleanupServiceContext == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService stopServiceCleanup -> service Context null");
            return;
        }
        if(cleanupServiceIntent == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService stopServiceCleanup -> serviceIntent null");
            return;
        }
        if(autoCleanupServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: AutoCleanupService stopServiceCleanup -> autoCleanupServiceConnection null");
            return;
        }

        try {
            cleanupServiceContext.unbindService(autoCleanupServiceConnection);
            cleanupServiceContext.stopService(cleanupServiceIntent);
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: AutoCleanupService stopServiceCleanup -> error: " + ex.getMessage());
        }

        backgroundLogout = false;
        manuallyLogout = true;
        autoCleanupServiceConnection = null;

        deleteLoginTimeStamp();
    }
    // endregion AutoCleanupService

    // region first work time event discipline
    public boolean openWorkTime() {
        // Finds the part named worktime_app and returns true unless its workState is WORK_END;
        // false when no such part is registered. The cast expects that name to belong to a
        // WorkTimeControlConfiguration.
        for (ConfigurationPart cp : configurationParts.values()) {
            if (cp.getAppName().equals("worktime_app")) {
                WorkTimeControlConfiguration workTimeControlConfiguration = (WorkTimeControlConfiguration) cp;
                return workTimeControlConfiguration != null && workTimeControlConfiguration.workState != WorkTimeControlConfiguration.WorkState.WORK_END;
            }
        }

        return false;
    }
    // endregion first work time event discipline

    // region break monitoring
    private ServiceConnection breakMonitoringServiceConnection;
    private Context breakMonitoringServiceContext;
    private Intent breakMonitoringServiceIntent;
    /**
     * Set by the connection callback once bound; package-private, so classes in this package can
     * reach the running service.
     */
    BreakMonitoringService breakMonitoringService;

    /**
     * Starts only when break_monitoring is on and the SDK is supported, activated and not
     * disabled; the service gets the screen size from system metrics because no activity is
     * available here.
     */
    public void startBreakMonitoringService(final Context context) {
        if(breakMonitoringIsEnabled() && checkTomTomEnabled()) {
            final Intent i = new Intent(context, BreakMonitoringService.class);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startBreakMonitoringService -> entered");

            if(breakMonitoringServiceConnection == null) {
                breakMonitoringServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        BreakMonitoringService.LocalBinder binder = (BreakMonitoringService.LocalBinder) service;
                        breakMonitoringService = binder.getService();
                        breakMonitoringService.setConfiguration(Configuration.getInstance());
                        breakMonitoringService.setContext(context);
                        breakMonitoringService.setIntent(i);
                        breakMonitoringService.setScreenSize(getScreenSize());
                        breakMonitoringService.buildNotification();
                        breakMonitoringService.startMonitoringHandler();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
            }

            breakMonitoringServiceContext = context;
            breakMonitoringServiceIntent = i;
            startServiceBreakMonitoring();
        }
    }

    private void startServiceBreakMonitoring() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> entered");

        if(breakMonitoringServiceContext == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> service Context null");
            return;
        }
        if(breakMonitoringServiceIntent == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> serviceIntent null");
            return;
        }
        if(breakMonitoringServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> breakMonitoringServiceConnection null");
            return;
        }

        try {
            breakMonitoringServiceContext.bindService(breakMonitoringServiceIntent, breakMonitoringServiceConnection, Context.BIND_AUTO_CREATE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                breakMonitoringServiceContext.startForegroundService(breakMonitoringServiceIntent);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> ForegroundService started");
            } else {
                breakMonitoringServiceContext.startService(breakMonitoringServiceIntent);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> Service started");
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: BreakMonitoringService startServiceBreakMonitoring -> error: " + ex.getMessage());
        }
    }

    /**
     * Unlike the other two stop methods, this one leaves the logout flags and login_timestamp
     * untouched.
     */
    void stopServiceBreakMonitoring() {
        if(breakMonitoringServiceContext == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService stopServiceBreakMonitoring -> service Context null");
            return;
        }
        if(breakMonitoringServiceIntent == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService stopServiceBreakMonitoring -> serviceIntent null");
            return;
        }
        if(breakMonitoringServiceConnection == null) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService stopServiceBreakMonitoring -> autoCleanupServiceConnection null");
            return;
        }

        try {
            breakMonitoringServiceContext.unbindService(breakMonitoringServiceConnection);
            breakMonitoringServiceContext.stopService(breakMonitoringServiceIntent);
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: BreakMonitoringService stopServiceBreakMonitoring -> error: " + ex.getMessage());
        }

        breakMonitoringServiceConnection = null;
    }

    /**
     * Fetches the list through the SDK helper when the SDK is supported; the listener gets true
     * after both success and error. On an unsupported device webfleetActivated is cleared instead.
     * disableSDK is not checked here, unlike in loadTextStatusMessages.
     */
    public void loadTextMessages() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextMessages -> entered");

        if(isTomTom()) {
            sdkHelper.getTextMessageList(new TomTomSDKHelper.TextMessageListTaskResultListener() {
                @Override
                public void onResult(List<TextMessage> textMessageList) {
                    textMessages = textMessageList;
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextMessages -> textMessages loaded");
                    if(textMessages == null)
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextMessages -> textMessages is null");
                    if(textMessagesLoadedListener != null)
                        textMessagesLoadedListener.textMessagesLoaded(true);
                }
            }, new TomTomSDKHelper.TextMessageListTaskErrorListener() {
                @Override
                public void onError(String string) {
                    // An error text of "[18] NOT_ACTIVATED" turns webfleetActivated off before the
                    // list is cleared.
                    handleSDKError(string);
                    textMessages = null;
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextMessages -> error: " + string);
                    if(textMessagesLoadedListener != null)
                        textMessagesLoadedListener.textMessagesLoaded(true);
                }
            });
        } else {
            if(sdkHelper != null)
                sdkHelper.webfleetActivated = false;
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextMessages -> is not TomTom");
        }
    }

    public void loadTextStatusMessages() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextStatusMessages -> entered");

        if(isTomTom() && !disableSDK) {
            getInstance().sdkHelper.getTextStatusMessageList(new TomTomSDKHelper.TextStatusMessageListTaskResultListener() {
                @Override
                public void onResult(List<TextStatusMessage> textStatusMessageList) {
                    textStatusMessages = textStatusMessageList;
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextStatusMessages -> textStatusMessages loaded");
                    if(textStatusMessages == null) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextStatusMessages -> textStatusMessages is null");
                    }
                    if(textStatusMessagesLoadedListener != null)
                        textStatusMessagesLoadedListener.textStatusMessagesLoaded(true);
                }
            }, new TomTomSDKHelper.TextStatusMessageListTaskErrorListener() {
                @Override
                public void onError(String string) {
                    // Status-message errors only clear the list; they are not passed to
                    // handleSDKError.
                    textStatusMessages = null;
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextStatusMessages -> error: " + string);
                    if(textStatusMessagesLoadedListener != null)
                        textStatusMessagesLoadedListener.textStatusMessagesLoaded(true);
                }
            });
        }
    }

    /**
     * Exact, case-sensitive match of compareText against each loaded message text; a null or empty
     * list gives false, and any exception, for example from a message with null text, is logged
     * and gives false.
     */
    public boolean getTextMessageText(String compareText) {
        try {
            if (textMessages == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: getTextMessageText BreakMonitoringService -> textMessages is null");
                return false;
            }

            if (textMessages.size() == 0) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: getTextMessageText BreakMonitoringService -> textMessage.size = 0");
                return false;
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: getTextMessageText BreakMonitoringService -> compareText: " + compareText);

            for (TextMessage message : textMessages) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: getTextMessageText BreakMonitoringService -> message text: " + message.textMessage);
                if (message.textMessage.equals(compareText))
                    return true;
            }

            return false;
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Configuration: getTextMessageText BreakMonitoringService -> message text: " + ex.getMessage());
            return false;
        }
    }

    public boolean getTextMessageText(String compareText, TextMessage textMessage) {
        // A null message gives false; a non-null message must have non-null text.
        return textMessage != null && textMessage.textMessage.equals(compareText);
    }

    /**
     * appId must be a valid ordinal of StatusMessageAppIds; the first status message whose text
     * equals that constant's value gives its id, otherwise -1, including when the list is null or
     * empty.
     */
    public long getTextStatusMessageId(int appId) {
        if(textStatusMessages == null || textStatusMessages.size() == 0)
            return -1;

        for(TextStatusMessage message : getInstance().textStatusMessages) {
            if(message.text.equals(StatusMessageAppIds.values()[appId].getValue()))
                return message.id;
        }

        return -1;
    }

    public boolean breakMonitoringIsEnabled() {
        // False without appConfig or without the break_monitoring entry; otherwise it depends on
        // SDK support.
        if(appConfig == null)
            return false;

        if(!appConfig.getBoolean("break_monitoring")) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService startBreakMonitoringService -> break_monitoring not active");
            return false;
        }

        return isTomTom();
    }

    /**
     * Any exception, such as sdkHelper still being null before init(), gives false.
     */
    public boolean isTomTom() {
        try {
            return Configuration.getInstance().sdkHelper.tomtomSupported;
        } catch (Exception ex) {
            return false;
        }
    }
    // endregion break monitoring

    // region local data and network discipline

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void clearLocalPhotoDirectory(final Context context) {
        // Recursively deletes the Multibox/Bilder folder under the public Documents directory and
        // logs errors instead of throwing; the context is only null-checked and passed to
        // deleteDir.
        if (context == null) return;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + LOCALHOMEFOLDER + "/Multibox/Bilder");
            Configuration.deleteDir(context, dir);
            Util.writeLog(Util.LOG_TYPE.INFO, "cache", "cache cleared");
        } catch(Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean deleteDir(Context context, File dir) {
        // Depth-first: children are deleted before their directory, and the first child that fails
        // stops the walk and leaves the rest in place. A null or missing path returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(context, new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            Util.writeLog(Util.LOG_TYPE.INFO, "cache", dir.getName() + " deleted");
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            Util.writeLog(Util.LOG_TYPE.INFO, "cache", dir.getName() + " deleted");
            return dir.delete();
        } else {
            return false;
        }
    }
    // endregion local data and network discipline

    private void handleSDKError(String errorDescription) {
        // Null or empty descriptions are ignored; only the exact text "[18] NOT_ACTIVATED" has an
        // effect.
        if(errorDescription == null || errorDescription.equals(""))
            return;

        if(errorDescription.equals("[18] NOT_ACTIVATED")) {
            if(sdkHelper != null) {
                sdkHelper.webfleetActivated = false;
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: BreakMonitoringService loadTextMessages -> WEBFLEET NOT ACTIVATED");
            }
        }
    }

    public boolean checkTomTomEnabled() {
        // The && short-circuit reads sdkHelper only after isTomTom returned true, which cannot
        // happen while sdkHelper is null.
        return isTomTom() && sdkHelper.webfleetActivated && !disableSDK;
    }

    /**
     * Seconds precision in dd.MM.yyyy HH:mm:ss; the private overload at the end formats a given
     * date the same way.
     */
    public String getCurrentTimeStamp() {
        Date date = Calendar.getInstance().getTime();
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(date.getTime());
    }

    /**
     * Sends one SDK delete request for each loaded message whose text equals compareMessage; the
     * local list is not changed, and each successful result clears breakMonitoringButtonShown.
     */
    public void deleteTextMessages(String compareMessage) {
        if(textMessages != null && textMessages.size() > 0) {
            for(TextMessage m : textMessages) {
                if (m.textMessage.equals(compareMessage)) {
                    sdkHelper.deleteTextMessage(new TomTomSDKHelper.TextMessageDeletedTaskResultListener() {
                        @Override
                        public void onResult(TextMessageDeleted textMessageDeleted) {
                            breakMonitoringButtonShown = false;
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "Configuration: deleteTextMessages BreakMonitoring -> MainActivity -> onResult entered");
                        }
                    }, m);
                }
            }
        }
    }

    private String getCurrentTimeStamp(Date datum) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(datum.getTime());
    }
}
