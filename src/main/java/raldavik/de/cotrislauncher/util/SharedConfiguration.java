/*
 * Mirrors the logged-in user's account data between public fields and a private SharedPreferences
 * file. load copies the stored values into the fields, callers read and change the fields
 * directly, and save writes them all back. Nothing is persisted until save runs, so reset or other
 * field changes on their own affect only this instance. The app visibility flag skips the fields
 * and goes straight to the preferences.
 */
package raldavik.de.cotrislauncher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Account data of the logged in user, kept in the SharedPreferences file "shared_configuration".
 */
public class SharedConfiguration {

    private static final String TAG = "SharedConfiguration";
    private static final String PREFERENCES_NAME = "shared_configuration";

    private static final String KEY_ACCOUNT = "account_account";
    private static final String KEY_USERNAME = "account_username";
    private static final String KEY_PASSWORD = "account_password";
    private static final String KEY_PERMISSIONS = "account_permission_string";
    private static final String KEY_APP_CONFIG = "account_app_config_data";
    private static final String KEY_LAST_LOGIN = "account_last_login_time";
    private static final String KEY_REGISTERED = "account_registered";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_APP_VISIBLE = "app_visible";

    public String accountAccount = "";
    public String accountUsername = "";
    public String accountPassword = "";
    public String accountPermissionString = "";
    public String accountAppConfigData = "";
    public String accountLastLoginTime = "";
    public String deviceId = "";
    public boolean accountRegistered = false;

    private final SharedPreferences preferences;

    public SharedConfiguration(Context context) {
        // The application context is used when there is one, so the preferences are not tied to an
        // activity. Either context opens the same named file.
        preferences = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void load() {
        // Keys that were never saved load as empty strings or false, which matches the field
        // defaults.
        accountAccount = preferences.getString(KEY_ACCOUNT, "");
        accountUsername = preferences.getString(KEY_USERNAME, "");
        accountPassword = preferences.getString(KEY_PASSWORD, "");
        accountPermissionString = preferences.getString(KEY_PERMISSIONS, "");
        accountAppConfigData = preferences.getString(KEY_APP_CONFIG, "");
        accountLastLoginTime = preferences.getString(KEY_LAST_LOGIN, "");
        accountRegistered = preferences.getBoolean(KEY_REGISTERED, false);
        deviceId = preferences.getString(KEY_DEVICE_ID, "");
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loaded, registered: " + accountRegistered);
    }

    public void save() {
        // All values go into one edit, so they are committed together. apply returns at once and
        // writes to disk in the background.
        preferences.edit()
                .putString(KEY_ACCOUNT, nonNull(accountAccount))
                .putString(KEY_USERNAME, nonNull(accountUsername))
                .putString(KEY_PASSWORD, nonNull(accountPassword))
                .putString(KEY_PERMISSIONS, nonNull(accountPermissionString))
                .putString(KEY_APP_CONFIG, nonNull(accountAppConfigData))
                .putString(KEY_LAST_LOGIN, nonNull(accountLastLoginTime))
                .putBoolean(KEY_REGISTERED, accountRegistered)
                .putString(KEY_DEVICE_ID, nonNull(deviceId))
                .apply();
    }

    /**
     * Clears the account data in memory (save() persists it). The device id stays.
     */
    public void reset() {
        accountAccount = "";
        accountUsername = "";
        accountPassword = "";
        accountPermissionString = "";
        accountAppConfigData = "";
        accountLastLoginTime = "";
        accountRegistered = false;
    }

    /**
     * Whether the app is in the foreground; read by services in their own threads.
     */
    public void saveAppVisibility(boolean visible) {
        // apply updates the in-memory preferences at once, so readers in this process see the new
        // flag straight away. The disk write follows later.
        preferences.edit().putBoolean(KEY_APP_VISIBLE, visible).apply();
    }

    public boolean loadAppVisibility() {
        // Defaults to false, so the app counts as hidden until saveAppVisibility has run once.
        return preferences.getBoolean(KEY_APP_VISIBLE, false);
    }

    private static String nonNull(String value) {
        // Fields set to null are stored as empty strings, so load reads back the same empty-string
        // default as for a missing key.
        return value == null ? "" : value;
    }
}
