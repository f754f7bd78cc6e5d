/*
 * Runs the login screen and decides where the user goes next. If any required permission is
 * missing, it hands off at once to a notice or permission screen. A registered account logs in by
 * itself when a one-time or break-monitoring start asks for it; otherwise the user types
 * credentials, fills them from a QR code, or taps an NFC tag. Every server reply goes through
 * loginFromResult, which stores the account data and server flags, then onLoggedPrehandler and
 * onLogged open the right start screen. State lives in the shared sconfig object, so reads and
 * writes are ordered to match what later steps read.
 */
package raldavik.de.cotrislauncher;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import raldavik.de.cotrislauncher.departure.SelectActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends StandardActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";

    // views
    protected TextView loginRegister;
    protected TextView loginWithoutAccount;
    protected TextView loginResetPassword;
    protected ImageView loginImage;
    private ImageView loginNfcIcon;
    private ImageView loginQRCodeIcon;
    private ImageView loginSettings;
    protected EditText loginUsername;
    protected EditText loginPassword;
    protected EditText loginAccount;
    protected LinearLayout loginMainContainer;
    protected Button loginStart;
    protected Intent myIntent;
    /**
     * Set in onLogged from getKoestnerLogin; when true, SelectActivity opens instead of any other
     * start screen.
     */
    private boolean isKoestner = false;
    private ScrollView loginMainScrollView;
    private LinearLayout loginRegisterLayout;
    /**
     * Read from the "from_break_monitoring" extra in getExtras. It turns on the automatic login
     * path and picks the break-monitoring start screen.
     */
    private boolean fromBreakMonitoring = false;
    // nfc
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    IntentFilter[] readTagFilters;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideTitleBar();
        super.onCreate(savedInstanceState);

        // Extras must be read before the auto-login check below, because fromBreakMonitoring
        // decides whether that path is taken.
        getExtras();

        if (fromBreakMonitoring) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "fromBreakMonitoring is true");
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "fromBreakMonitoring is false");
        }

        // Without every permission in Configuration.requiredPermissions, the activity hands off
        // and finishes. The device manufacturer string picks the notice screen or the permission
        // screen. The return keeps the rest of onCreate from running on a finishing activity that
        // has no layout.
        if (!hasPermissions(Configuration.requiredPermissions)) {
            if (android.os.Build.MANUFACTURER.equals(getResources().getString(R.string.garmin))) {
                Intent startIntent = new Intent(LoginActivity.this, GarminNoteActivity.class);
                startActivity(startIntent);
            } else {
                Intent startIntent = new Intent(LoginActivity.this, PermissionActivity.class);
                startActivity(startIntent);
            }
            finish();
            return;
        }

        // Reset on each creation so a successful login with auto update runs checkVersion again in
        // loginFromResult.
        sconfig.isUpToDate = false;

        // log in automatically with the registered account
        if (sconfig.oneTime || fromBreakMonitoring) {
            if (sconfig.sharedConfiguration.accountRegistered) {
                sconfig.isLogged = true;

                // Online, the "login" operation runs and a success is processed with
                // skipLoginSession true, which refreshes only the stored data and server flags. A
                // failed request or no network loads the flags from local storage instead.
                if (sconfig.isAnyNetworkAvailable(LoginActivity.this)) {
                    sconfig.networkApi.execute("login", true, null, false, false, null, null, new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                            if (success) {
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate -> networkApi execute result (AutoLogoutService)");
                                loginFromResult(result, true);
                            } else {
                                loadOfflineParameters();
                            }
                        }
                    });
                } else {
                    loadOfflineParameters();
                }

                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate -> loginFromResult without result (AutoLogoutService)");
                // Runs right away, without waiting for the network callback above. With a null
                // result it skips parsing, returns 1 and goes straight to session setup and
                // onLoggedPrehandler using the stored account data.
                loginFromResult(null, false);
                return;
            } else
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate -> loginFromResult: account is not registered");
        }

        setContentView(R.layout.basic_activity_login);

        loginMainContainer = findViewById(R.id.loginMainContainer);
        loginImage = findViewById(R.id.loginImage);
        loginNfcIcon = findViewById(R.id.loginNfcIcon);
        loginUsername = findViewById(R.id.loginUsername);
        loginPassword = findViewById(R.id.loginPassword);
        loginAccount = findViewById(R.id.loginAccount);
        loginStart = findViewById(R.id.loginStart);
        loginRegister = findViewById(R.id.loginRegister);
        loginWithoutAccount = findViewById(R.id.loginWithoutAccount);
        loginResetPassword = findViewById(R.id.loginResetPassword);
        loginRegisterLayout = findViewById(R.id.loginRegisterLayout);
        loginMainScrollView = findViewById(R.id.loginMainScrollView);

        // Masks the password with a transformation method while keeping the default typeface.
        loginPassword.setTypeface(Typeface.DEFAULT);
        loginPassword.setTransformationMethod(new PasswordTransformationMethod());
        loginSettings = findViewById(R.id.loginSettings);
        loginQRCodeIcon = findViewById(R.id.loginQRCodeIcon);
        loginResetPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        loginStart.setOnClickListener(this);
        loginRegister.setOnClickListener(this);
        loginWithoutAccount.setOnClickListener(this);
        // The QR icon is treated as optional in the layout, so its listener is only attached when
        // the view exists.
        if (loginQRCodeIcon != null) {
            loginQRCodeIcon.setOnClickListener(this);
        }

        // if prelogin is set to true -> auto fill fields and start login
        if (sconfig.preLogin) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate -> preLogin set (AutoLogoutService)");
            loginAccount.setText(sconfig.sharedConfiguration.accountAccount);
            loginUsername.setText(sconfig.sharedConfiguration.accountUsername);
            loginPassword.setText(sconfig.sharedConfiguration.accountPassword);

            sconfig.preLogin = false;
            startLogin(loginAccount.getText().toString(), loginUsername.getText().toString(), loginPassword.getText().toString());
        } else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onCreate -> preLogin false (AutoLogoutService)");
        }

        setBackRunnable(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        hideSoftKeyboard();

        loginStart.setOnClickListener(this);

        // Must run before onResume, which enables foreground dispatch only when initNFC found an
        // adapter.
        initNFC();

        // automatically load last account username
        if (!sconfig.sharedConfiguration.accountAccount.equals("")) {
            loginAccount.setText(sconfig.sharedConfiguration.accountAccount);
            loginUsername.setText(sconfig.sharedConfiguration.accountUsername);
            loginPassword.requestFocus();
        }

        // selecting the current value when the user focuses the field
        loginAccount.setSelectAllOnFocus(true);
        loginUsername.setSelectAllOnFocus(true);
        loginPassword.setSelectAllOnFocus(true);

        // The login screen finishes when settings open, so returning from settings does not land
        // back here.
        loginSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SettingsActivity.class));
                finish();
            }
        });
        // Runs last, after loginRegisterLayout and loginMainScrollView have been looked up; it
        // returns early if either lookup gave null.
        hideRegistrationButtons();
    }

    /**
     * Get the extras from the intent
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromBreakMonitoring = extras.getBoolean("from_break_monitoring");
        }
    }

    /**
     * Processes the login response of the server and stores the received data.
     * Returns 1 on success or without a response, 2 when the trial has ended and 0 on failure.
     */
    protected int loginFromResult(JSONObject result, boolean skipLoginSession) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loginFromResult entered");
        int res = 0;
        // Reset on every call, so trialEnded can only be true after a code 2 reply.
        sconfig.trialEnded = false;

        if (result != null) {
            try {
                res = result.getInt("result");

                switch (res) {
                    case 1: // account, username, password verified
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loginFromResult r is 1");
                        sconfig.sharedConfiguration.accountPermissionString = result.getString("permissions");
                        sconfig.sharedConfiguration.accountLastLoginTime = getCurrentDate();

                        // process the config
                        String data = result.getString("config");
                        // The config is saved right after loading and again once accountRegistered
                        // is set, so the stored copy holds both. The flag loaders below run after
                        // these saves, so they read the server values.
                        sconfig.appConfig.load(data);
                        sconfig.appConfig.save(sconfig.sharedConfiguration);

                        sconfig.sharedConfiguration.accountRegistered = true;
                        sconfig.appConfig.save(sconfig.sharedConfiguration);

                        // now flags will be overwritten from server
                        sconfig.loadKioskMode(this);
                        sconfig.loadAutoUpdate(this);
                        sconfig.loadDisableSDK(this);
                        sconfig.loadDisableMap(this);
                        sconfig.loadGPSService(this); // background location service
                        sconfig.loadAllowLowInternetConnection(this);
                        sconfig.loadLoadManuallyOnly(this);
                        sconfig.loadDebugMode(this);
                        sconfig.loadNFCLoginOnly(this);
                        sconfig.loadAutoOpenForm(this);
                        sconfig.loadSaveLogLocal(this);

                        // extract used apps
                        sconfig.reloadApps(getApplicationContext());

                        // save the currently running version for the updater
                        saveVersionForUpdater();

                        // update the apk if necessary
                        if (sconfig.autoUpdate && !sconfig.isUpToDate) {
                            checkVersion();
                        }
                        break;
                    // Returns 2 before session setup and finishes this activity, so no start
                    // screen opens. Callers only treat 0 as failure, so they show no login error
                    // here.
                    case 2: // trial ended
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loginFromResult r is 2");
                        sconfig.sharedConfiguration.accountRegistered = false;
                        sconfig.appConfig.save(sconfig.sharedConfiguration);

                        sconfig.isLogged = false;
                        sconfig.trialEnded = true;

                        startActivity(new Intent(LoginActivity.this, TrialEndedActivity.class));
                        finish();

                        return 2; // not registered
                    // Any other code, such as 0, clears registration and returns 0; startLogin and
                    // the NFC flow then show the login-failed message.
                    default: // false
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loginFromResult r is not 1 or 2");
                        sconfig.sharedConfiguration.accountRegistered = false;
                        sconfig.appConfig.save(sconfig.sharedConfiguration);
                        return 0;
                }
            } catch (JSONException e) {
                return 0; // failed -> do nothing
            }
        }

        // Session setup. It is skipped when the automatic login callback already triggered
        // loginFromResult(null, false). With a null result, the stored permission string is used
        // as it stands.
        if (!skipLoginSession) {
            sconfig.initPermissions(sconfig.sharedConfiguration.accountPermissionString);

            sconfig.sharedConfiguration.save();

            // A one-time login marks the account registered even when no server reply was
            // processed.
            if (sconfig.oneTime) {
                sconfig.sharedConfiguration.accountRegistered = true;
            }
            sconfig.loginUser = sconfig.sharedConfiguration.accountUsername;
            sconfig.isLogged = true;
            sconfig.sharedConfiguration.save();

            sconfig.onLogged();

            onLoggedPrehandler();
        }
        return 1;
    }

    /**
     * Runs the same eleven flag loaders as result code 1, but without loading a server config, so
     * the flags come from what is already stored. Both lists must be changed together.
     */
    private void loadOfflineParameters() {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "loadOfflineParameters entered");
        sconfig.loadKioskMode(this);
        sconfig.loadAutoUpdate(this);
        sconfig.loadDisableSDK(this);
        sconfig.loadDisableMap(this);
        sconfig.loadGPSService(this); // background location service
        sconfig.loadAllowLowInternetConnection(this);
        sconfig.loadLoadManuallyOnly(this);
        sconfig.loadDebugMode(this);
        sconfig.loadNFCLoginOnly(this);
        sconfig.loadAutoOpenForm(this);
        sconfig.loadSaveLogLocal(this);
    }

    /**
     * Formats today with the pattern dd.MM.yyyy in the default time zone. Day and month are
     * zero-padded to two digits and separated by dots.
     */
    protected String getCurrentDate() {
        String dateFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    /**
     * Sets up the logged in user and lets a plugin handle the login before the start screen is opened
     */
    protected void onLoggedPrehandler() {
        sconfig.loginUser = sconfig.sharedConfiguration.accountUsername;
        sconfig.initPermissions(sconfig.sharedConfiguration.accountPermissionString);

        boolean pluginHandled = sconfig.pluginHelper.handleLogin(this, sconfig.sharedConfiguration.accountAccount);
        if (!pluginHandled) {
            onLogged();
        } else
            finish();
    }

    /**
     * Opens the start screen after a successful login
     */
    protected void onLogged() {
        sconfig.isLogged = true;

        // userstorages need to be loaded after the user has been registered
        sconfig.loadUserStorages();

        // clear local photo save folder
        Configuration.clearLocalPhotoDirectory(LoginActivity.this);

        Intent intent = null;
        isKoestner = getKoestnerLogin();
        if (isKoestner) {
            intent = new Intent(getBaseContext(), SelectActivity.class);
        } else if (fromBreakMonitoring) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "fromBreakMonitoring is true -> enter breakmonitoring.MainActivity");
            intent = new Intent(getBaseContext(), raldavik.de.cotrislauncher.breakmonitoring.MainActivity.class);
        } else {
            intent = new Intent(getBaseContext(), MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * NFC init
     */
    protected void initNFC() {
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            return;
        }
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        readTagFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED), new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)};
    }

    /**
     * When NFC-only login is on, typed, prefilled and scanned credentials are all refused with a
     * dialog. Trimmed credentials go into the shared configuration before the request is sent. On
     * success, the timestamp, already-logged-in and app-started flags are set before the reply is
     * parsed, so they are set even when loginFromResult then returns 0.
     */
    public void startLogin(String account, String username, String password) {
        if (sconfig.nfcLoginOnly) {
            showMsgDlgNfcLoginOnly();
            return;
        }

        sconfig.sharedConfiguration.accountAccount = account.trim();
        sconfig.sharedConfiguration.accountUsername = username.trim();
        sconfig.sharedConfiguration.accountPassword = password.trim();

        toggleLoadingOverlay(true);
        sconfig.networkApi.execute("login", true, null, false, false, null, null, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                toggleLoadingOverlay(false);
                if (success) {
                    Date current = Calendar.getInstance().getTime();
                    sconfig.saveLoginTimeStamp(current);

                    // set already logged in here to true
                    sconfig.setAlreadyLoggedIn();

                    // set the handle app started member to true after a successful login
                    sconfig.doHandleAppStarted = true;
                    sconfig.contextHandleAppStarted = getApplicationContext();

                    if (loginFromResult(result, false) == 0) { // = 0 failed
                        showMessage(LoginActivity.this, getString(R.string.login_failed_title), R.drawable.ic_attention);
                    }

                } else {
                    // The no-connectivity dialog is posted to the UI thread from the network
                    // callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoConnectivityDialog(LoginActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == loginStart) {
            startLogin(loginAccount.getText().toString(), loginUsername.getText().toString(), loginPassword.getText().toString());
        } else if (v == loginRegister) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            finish();
        } else if (v == loginWithoutAccount) {
            sconfig.isLogged = false;
            sconfig.loginUser = "";
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        } else if (v == loginQRCodeIcon) {
            try {
                // Any failure to start the scanner is swallowed, so a tap gives no feedback in
                // that case.
                IntentIntegrator integrator = new IntentIntegrator(LoginActivity.this);
                integrator.initiateScan();
            } catch (Exception e) {
                // scanner could not be started
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) { // Handle scan intent and fill fields
                String contents = intent.getStringExtra("SCAN_RESULT");
                loginAccount.setText(getQRString(0, contents));
                loginUsername.setText(getQRString(1, contents));
                loginPassword.setText(getQRString(2, contents));
                setMsgDlgLogin();
            }
        }
    }

    /**
     * Returns line i of the scan. For example, "acct\nuser\npw" with i 1 gives "user". Too few
     * lines or null contents throw inside the try and give "".
     */
    private String getQRString(int i, String contents) {
        try {
            return contents.split("\n")[i];
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        myIntent = intent;

        String nfc;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        byte[] nfcData = tag.getId();
        nfc = "";
        for (int i = 0; i < nfcData.length; i++) {
            nfc += String.format("%02X", nfcData[i]);
            if (i < nfcData.length - 1) {
                nfc += ":";
            }
        }

        toggleLoadingOverlay(true);
        sconfig.networkApi.execute("login-nfc", true, new String[]{"nfc=" + nfc + "&version=" + Configuration.getInstance().currentVersion}, false, false, "", "forms-app", new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                toggleLoadingOverlay(false);
                if (success) {
                    try {
                        // The timestamp and flags below are set for any parsed code, before the
                        // code is checked. With code 1, the credentials and permissions from the
                        // reply replace the stored ones, so later automatic logins use that
                        // account.
                        int r = result.getInt("result");

                        // remember the login time
                        Date current = Calendar.getInstance().getTime();
                        sconfig.saveLoginTimeStamp(current);
                        // set already logged in here to true
                        sconfig.setAlreadyLoggedIn();

                        // set the handle app started member to true after a successful login
                        sconfig.doHandleAppStarted = true;
                        sconfig.contextHandleAppStarted = getApplicationContext();

                        if (r == 1) {
                            // set credentials and login as usual with their credentials
                            String account = result.getString("account");
                            String username = result.getString("username");
                            String password = result.getString("password");
                            String permissions = result.getString("permissions");
                            sconfig.sharedConfiguration.accountAccount = account;
                            sconfig.sharedConfiguration.accountUsername = username;
                            sconfig.sharedConfiguration.accountPassword = password;
                            sconfig.sharedConfiguration.accountPermissionString = permissions;
                        }
                    } catch (JSONException ex) {
                        // invalid response -> display error message
                        showMessage(LoginActivity.this, getString(R.string.login_failed_title), R.drawable.ic_attention);
                        return;
                    }

                    // The same reply is parsed again by loginFromResult. For code 1 this also
                    // needs "config", and a missing key there ends as return 0 and the failure
                    // message.
                    if (loginFromResult(result, false) == 0) { // = 0 failed
                        showMessage(LoginActivity.this, getString(R.string.login_failed_title), R.drawable.ic_attention);
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoConnectivityDialog(LoginActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Foreground dispatch is active only while the activity is in front; onPause switches it off
     * again, and the two calls must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Lowercases the stored account and compares it against eight fixed account names. A match
     * gives true unless the user is an admin. A null sconfig gives false.
     */
    private boolean getKoestnerLogin() {
        boolean isKoestner = false;
        if (sconfig == null) {
            return isKoestner;
        }

        if (sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("fabrikam") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("contoso-one") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("contoso-two") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("contoso-three") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("contoso-four") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("fabrikam-north") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("fabrikam-fleet") ||
                sconfig.sharedConfiguration.accountAccount.toLowerCase().equals("fabrikam-parts")) {
            isKoestner = true;
        }

        if (isKoestner) {
            if (sconfig.isAdmin()) {
                isKoestner = false; // admins keep the default start screen
            }
        }

        return isKoestner;
    }


    /**
     * Tells the user the fields were filled from the QR code; either choice only dismisses the
     * dialog.
     */
    private void setMsgDlgLogin() {

        String title = getString(R.string.qr_code_login_dlg_title);
        String content = getString(R.string.qr_code_login_dlg_content);
        final MaterialDialog dialog = new MaterialDialog(LoginActivity.this, title, content);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean yes) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Hide the registration area when a user has already logged in
     */
    private void hideRegistrationButtons() {
        if (loginRegisterLayout == null) return;

        if (sconfig.getAlreadyLoggedIn()) {
            loginRegisterLayout.setVisibility(View.GONE);

            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                if (loginMainScrollView != null) {
                    loginMainScrollView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
                }
            }
        }
    }

    /**
     * The dialog has no cancel button and cannot be cancelled by touching outside it or pressing
     * Back, so the user must confirm it.
     */
    private void showMsgDlgNfcLoginOnly() {

        String title = getString(R.string.nfc_login_only_title);
        String text = getString(R.string.nfc_login_only_text);
        final MaterialDialog dialog = new MaterialDialog(LoginActivity.this, title, text);
        dialog.removeCancelButton();

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean yes) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }
}
