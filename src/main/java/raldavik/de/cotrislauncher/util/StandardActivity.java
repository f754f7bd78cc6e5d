/*
 * Serves as the shared base for the app's activities. On creation it starts a background
 * HandlerThread, initialises the process-wide Configuration singleton and may hand off to a
 * plugin-supplied replacement activity. Otherwise it builds a custom action bar and wires up its
 * account menu, back, home, Wi-Fi and multibox buttons. Subclasses use its helpers for loading
 * overlays, message screens, signature dialogs, tutorial tours and touch highlights, while back
 * and home presses flow through backAction and doFinish. It also observes the process lifecycle to
 * track app visibility, runs a deferred logout on return to the foreground, and can poll
 * connectivity every two seconds to update the Wi-Fi icon.
 */
package raldavik.de.cotrislauncher.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import raldavik.de.cotrislauncher.LoginActivity;
import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.RegisterActivity;
import raldavik.de.cotrislauncher.SettingsActivity;
import raldavik.de.cotrislauncher.SoftwareUpdate;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.GetVersionRequest;
import raldavik.de.cotrislauncher.util.network.NetworkApi;
import raldavik.de.cotrislauncher.worktime.WorkTimeActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tourguide.tourguide.ChainTourGuide;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;

/**
 * Implements LifecycleObserver so onAppBackgrounded and onAppForegrounded fire on process-level
 * start and stop rather than on this activity's own lifecycle. Each instance adds itself in
 * onCreate and removes itself in onDestroy, so every live instance receives those events.
 */
public class StandardActivity extends AppCompatActivity implements LifecycleObserver {

    /**
     * Minimum time in milliseconds the loading overlay stays visible. toggleLoadingOverlay(false)
     * sleeps off the remainder: hiding 200 ms after showing waits another 300 ms.
     */
    public static final long loadingMinimumVisibleTime = 500;
    protected ActionBar actionBar;
    /**
     * Built lazily on the first toggleLoadingOverlay call and reused afterwards. overlayAdded
     * records that it exists, and toggleLoadingOverlayOutput checks that flag before touching
     * loadingProgressTextView.
     */
    private Dialog loadingDialog;
    private WindowManager.LayoutParams toggleLoadingLayoutParams;
    private boolean overlayAdded = false;
    protected TextView actionBarNewUpdateView;
    protected ImageView actionBarIconImageView;
    protected TextView actionBarLocationTextView;
    protected TextView actionBarTestButton;
    protected ImageButton actionBarBackButton;
    protected Button actionBarMenuButton;
    protected ImageView actionBarMultiboxButton;
    protected ImageView actionBarHomeButton;
    protected ImageView actionBarWiFiButton;
    /**
     * Only one back handler is acted on. backAction checks backRunnable first, so when both are
     * set backIntent is ignored.
     */
    private Runnable backRunnable;
    private Intent backIntent;
    /**
     * Looper of handlerThread, assigned in onCreate by initializeHandlerThread. Subclasses can
     * build Handlers on it to run work off the main thread until onDestroy quits the thread.
     */
    protected Looper handlerLooper;
    private TextView loadingProgressTextView;
    /**
     * Wall-clock time in ms of the last show. It is zero until then, so a hide with no earlier
     * show gets max(500 - now, 0) = 0 and waits nothing.
     */
    private long loadingExecutionTime = 0;
    private PopupWindow changeStatusPopUp;
    /**
     * Ids of popup menu rows to hide, collected by hideMenuId and applied each time
     * showStatusPopup builds the menu. It stays null until the first hideMenuId call.
     */
    private List<Integer> menuHideIds;
    /**
     * When true, a back press with no registered back handler skips both the MainActivity redirect
     * and the default back handling in doFinish.
     */
    public boolean suppressBackPressed = false;
    /**
     * Set when onCreate hands off to a plugin activity and returns early. In that case the action
     * bar view fields stay null.
     */
    public boolean blockOnCreate = false;
    /**
     * When true, doFinish shows a confirmation dialog instead of leaving, and onDialogClose runs
     * only if the user confirms.
     */
    protected boolean confirmClose = false;
    /**
     * Request code checked in onActivityResult, where the returned data URI is stored in
     * sconfig.videoUri.
     */
    public static final int REQUEST_VIDEO_CAPTURE = 7441;
    /**
     * Read from the singleton at construction, before onCreate calls Configuration.start. onCreate
     * reassigns sconfig afterwards, but sharedConfig and networkApi keep the values read at
     * construction time.
     */
    public Configuration sconfig = Configuration.getInstance();
    public SharedConfiguration sharedConfig = sconfig.sharedConfiguration;
    public NetworkApi networkApi = sconfig.networkApi;
    //Constants
    private static final int REQUEST_CODE = 101;
    private final static String TAG = "StandardActivity";
    private Animation mEnterAnimation;
    private Animation mExitAnimation;
    /**
     * The chain currently playing. Every overlay click in generateTourGuide advances it with
     * next().
     */
    private ChainTourGuide mTourGuideHandler;
    /**
     * Set by prepareFinish. The connectivity poll checks it on each tick and stops rescheduling
     * once it is true.
     */
    private boolean isFinished;
    /**
     * Chooses the doFinish branch: set to true by the action bar home button and reset to false by
     * onBackPressed.
     */
    private boolean homeButtonClicked;
    /**
     * Interval between connectivity checks, 2 * 1000 = 2000 ms.
     */
    private static long CONNECTION_HANDLER_DELAY = 2 * 1000;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. The
     * polling runnable and setWifiImage therefore run on the UI thread.
     */
    final Handler connectionHandler = new Handler();
    private Runnable runnableConnectionTimer;
    private PhoneCustomStateListener phoneCustomStateListener = new PhoneCustomStateListener();
    /**
     * Refreshed on every poll tick. It starts true, so code that reads it before the first check
     * assumes a connection.
     */
    protected boolean isConnectedToInternet = true;
    /**
     * True until the first poll tick, which calls handleConnectedState once and clears it. Nothing
     * shown sets it back to true, so later ticks never call the hook again.
     */
    private boolean started = true;
    /**
     * Guards startConnectionHandler against scheduling a second poll chain.
     * finishConnectionHandler clears it.
     */
    private boolean connectionHandlerStarted = false;
    /**
     * Started in onCreate and quit in onDestroy. A Java Thread can be started only once, so each
     * activity instance owns its own.
     */
    protected HandlerThread handlerThread = new HandlerThread("StandardHandlerThread");

    /**
     * The order matters here: the handler thread and Configuration come first, then the possible
     * plugin hand-off, then the theme, and only then the action bar views that the rest of the
     * method configures.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the process lifecycle, not this activity's own, so the ON_START and
        // ON_STOP callbacks report the whole app entering the foreground or background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity onCreate -> entered (AutoLogoutService)");

        // Runs before any early return, so handlerLooper is set and onDestroy's
        // handlerThread.quit() is valid even when the plugin hand-off below ends onCreate.
        initializeHandlerThread();
        // start receives the application context. sconfig is read again afterwards so it refers to
        // whatever getInstance returns once start has run.
        Configuration.getInstance().start(getApplicationContext());
        sconfig = Configuration.getInstance();
        setAdditionalConfig();

        // When a plugin maps this activity's class to a replacement, the replacement starts with
        // NEW_TASK | CLEAR_TASK, which drops the current task's back stack. This activity then
        // finishes without building its action bar.
        Class pluginActivity = Configuration.getInstance().pluginHelper.getOverwrittenActivity(getClass());
        if (pluginActivity != null) {
            Logger.getInstance().log("Class '" + getLocalClassName() + "' overwritten by Plugin, closing", Logger.LogLevel.VERBOSE);
            Intent intent = new Intent(this, pluginActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            blockOnCreate = true;
            return;
        }

        // Applied before initActionBarItems inflates the custom bar layout, so those views are
        // inflated under the selected theme.
        if (sconfig.currentTheme != null) {
            setTheme(sconfig.currentTheme.getStyle());
        }
        // Passing 0, 0 turns off the window transition animation for entering this activity.
        overridePendingTransition(0, 0);
        // Fills every action bar view field. All of the setup below dereferences them, so this
        // call has to come first.
        initActionBarItems();

        //Button config
        if (sconfig.isLogged) {
            // A logged-in user keeps the account menu button and loses the test button. Otherwise
            // the menu button is hidden, and the test button opens RegisterActivity and finishes
            // this screen.
            actionBarTestButton.setVisibility(View.GONE);
        } else {
            actionBarMenuButton.setVisibility(View.GONE);
            actionBarTestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Back to Registration page
                    Intent intent = new Intent(StandardActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        // Only a temporary state; the orientation check further down sets the back button's final
        // visibility.
        actionBarBackButton.setVisibility(View.INVISIBLE);
        actionBarNewUpdateView.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_system_update), null, null, null);
        actionBarIconImageView.setVisibility(View.GONE);

        // Reflects sconfig.newVersion as read during onCreate; hideSoftwareUpdate can hide it
        // later. Tapping it opens SoftwareUpdate and finishes this activity.
        actionBarNewUpdateView.setVisibility(sconfig.newVersion ? View.VISIBLE : View.GONE);
        actionBarNewUpdateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(StandardActivity.this, SoftwareUpdate.class);
                startActivity(intent);
                finish();
            }
        });

        // Labels the menu button with the stored login user, or with the unknown_title string when
        // none is stored.
        if (sconfig.loginUser != null) {
            actionBarMenuButton.setText(sconfig.loginUser);
        } else {
            actionBarMenuButton.setText(getBaseContext().getResources().getString(R.string.unknown_title));
        }
        // Anchors the popup at the button's bottom-left corner in screen coordinates. For example,
        // a button at (40, 10) that is 56 px tall gives a popup origin of (40, 66).
        actionBarMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int[] loc_int = new int[2];
                v.getLocationOnScreen(loc_int);
                Point location = new Point();
                location.x = loc_int[0];
                location.y = loc_int[1] + v.getHeight();
                showStatusPopup(StandardActivity.this, location);
            }
        });
        actionBarMenuButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_account_circle), null, null, null);
        actionBarMenuButton.setCompoundDrawablePadding(5);

        // The About row is always hidden.
        hideMenuId(R.id.mainMenuAboutTextView);

        // Exactly one of the version and update rows is hidden. The version row goes when
        // Build.MANUFACTURER equals the hard-coded name or appConfig's show_update is true;
        // otherwise the update row goes.
        if (Build.MANUFACTURER.equals("Garmin") || showSoftwareUpdate()) {
            hideMenuId(R.id.mainMenuSoftwareVersionTextView);
        } else {
            hideMenuId(R.id.mainMenuSoftwareUpdateTextView);
        }

        // The back button shows only in landscape and only when no back handler was stored before
        // this point; its listener here does nothing. A later setBackRunnable or setBackAction
        // replaces the listener and makes the button visible.
        if (backRunnable == null && backIntent == null && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            actionBarBackButton.setVisibility(View.VISIBLE);
            actionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intentionally left without action
                }
            });
        } else {
            actionBarBackButton.setVisibility(View.GONE);
        }

        // Home routes through doFinish with homeButtonClicked set. Wi-Fi opens an info dialog.
        // Multibox calls the overridable openMultiboxGlobal with a null order.
        actionBarHomeButton.setOnClickListener(v -> doHomeButtonClick());
        actionBarWiFiButton.setOnClickListener(v -> showMsgDlgWifi());
        actionBarMultiboxButton.setOnClickListener(v -> openMultiboxGlobal(null));

        // Paints the content root with the theme's Background1 drawable, so every subclass screen
        // shares the same backdrop.
        View root = findViewById(android.R.id.content);
        root.setBackgroundDrawable(Theme.getThemedDrawable2(this, R.attr.Background1));

        // Has to run after initActionBarItems because it reads the bar's custom view and buttons
        // to install press highlights.
        setOnTouchListener();
    }

    /**
     * Sets standard_menu_bar_group as the support action bar's custom view and caches its child
     * views. getSupportActionBar must return non-null, so the activity's theme has to provide an
     * action bar, or the next line throws NullPointerException.
     */
    protected void initActionBarItems() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.standard_menu_bar_group);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

        LinearLayout home_layout = (LinearLayout) actionBar.getCustomView();
        actionBarNewUpdateView = home_layout.findViewById(R.id.actionBarNewUpdate);
        actionBarIconImageView = home_layout.findViewById(R.id.actionBarIconImageView);
        actionBarLocationTextView = home_layout.findViewById(R.id.actionBarLocationTextView);
        actionBarMenuButton = home_layout.findViewById(R.id.actionBarMenuButton);
        actionBarBackButton = home_layout.findViewById(R.id.actionBarBackButton);
        actionBarTestButton = home_layout.findViewById(R.id.actionBarTestButton);
        actionBarHomeButton = home_layout.findViewById(R.id.actionBarHomeButton);
        actionBarWiFiButton = home_layout.findViewById(R.id.actionBarWiFiButton);
        actionBarMultiboxButton = home_layout.findViewById(R.id.actionBarMultiboxButton);
    }

    /**
     * Wraps the base context with ViewPump, so view inflation in this activity passes through
     * ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Stops the connectivity poll and quits the handler thread so neither outlives the activity.
     * quit discards any messages still pending on handlerLooper.
     */
    @Override
    protected void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        finishConnectionHandler();
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Membership in activeActivities tracks the resumed state: added here and removed in
        // onPause.
        sconfig.activeActivities.add(this);
    }

    @Override
    protected void onPause() {
        // Skipped while the activity is finishing, so the soft input mode changes only for
        // activities that stay alive.
        if (!isFinishing())
            hideSoftKeyboard();

        // Dismisses a visible loading overlay and the status popup so neither window stays
        // attached to a paused activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
        }
        if (changeStatusPopUp != null && changeStatusPopUp.isShowing()) {
            changeStatusPopUp.dismiss();
        }

        sconfig.activeActivities.remove(this);
        super.onPause();
    }

    /**
     * A registered back handler takes precedence. Otherwise doFinish runs as a back press with
     * homeButtonClicked cleared, honouring suppressBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (!backAction()) {
            homeButtonClicked = false;
            doFinish(suppressBackPressed);
        }
    }

    /**
     * Null-checked because it can be called before initActionBarItems has run, or after the plugin
     * hand-off left the views unset.
     */
    protected void hideSoftwareUpdate() {
        if (actionBarNewUpdateView != null) {
            actionBarNewUpdateView.setVisibility(View.GONE);
        }
    }

    /**
     * Duplicate ids are ignored. Ids take effect only the next time showStatusPopup builds the
     * popup, so a menu that is already open does not change.
     */
    protected void hideMenuId(int menuId) {
        if (menuHideIds == null)
            menuHideIds = new ArrayList<>();

        if (!menuHideIds.contains(menuId))
            menuHideIds.add(menuId);
    }

    /**
     * Replaces the listener that onCreate installed; the button then calls backAction, which runs
     * this runnable. If the action bar is not built yet, only the field is stored, and onCreate
     * then hides the back button.
     */
    public void setBackRunnable(Runnable backRunnable) {
        this.backRunnable = backRunnable;
        if (actionBarBackButton != null) {
            actionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });
            actionBarBackButton.setVisibility(View.VISIBLE);
            actionBarBackButton.setImageResource(R.drawable.ic_arrow_back);
        }
    }

    /**
     * Works like setBackRunnable but stores an intent. backAction starts it and finishes this
     * activity, unless a back runnable is also set, since the runnable wins.
     */
    public void setBackAction(Intent backIntent) {
        this.backIntent = backIntent;
        if (actionBarBackButton != null) {
            actionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });
            actionBarBackButton.setVisibility(View.VISIBLE);
            actionBarBackButton.setImageResource(R.drawable.ic_arrow_back);
        }
    }

    /**
     * Returns true when a handler consumed the back action, which lets onBackPressed skip
     * doFinish. It returns false when neither handler is set.
     */
    protected boolean backAction() {
        if (backRunnable != null) {
            backRunnable.run();
            return true;
        } else if (backIntent != null) {
            startActivity(backIntent);
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inflates a fresh standard_main_menu popup on every call and replaces changeStatusPopUp,
     * which onPause dismisses.
     */
    private void showStatusPopup(final Activity context, Point p) {
        LinearLayout viewGroup = (LinearLayout) ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.standard_main_menu, null);
        changeStatusPopUp = new PopupWindow(context);
        changeStatusPopUp.setContentView(viewGroup);
        //get screen width:
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width is half the screen in portrait and a third otherwise. A 1080 px wide portrait
        // screen gives 540 px; a 1920 px landscape screen gives 633 px, since 633.6 is truncated
        // by the int cast.
        changeStatusPopUp.setWidth((int) ((getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) ? width * 0.5 : width * 0.33));
        changeStatusPopUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup with a non-null background is closed by touches outside it.
        changeStatusPopUp.setFocusable(true);
        changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());
        changeStatusPopUp.showAtLocation(viewGroup, Gravity.NO_GRAVITY, p.x, p.y);

        TextView textView1 = (TextView) viewGroup.findViewById(R.id.mainMenuSettingsTextView);
        TextView textView3 = (TextView) viewGroup.findViewById(R.id.mainMenuSoftwareUpdateTextView);
        TextView textView2 = (TextView) viewGroup.findViewById(R.id.mainMenuLogoutTextView);
        final TextView textView4 = (TextView) viewGroup.findViewById(R.id.mainMenuSoftwareVersionTextView);

        // Both the update row and the version row call openSoftwareUpdate, which passes
        // show_update along and finishes this activity.
        textView3.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_cached), null, null, null);
        textView3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSoftwareUpdate();
            }
        });
        textView4.setCompoundDrawablesRelativeWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_feedback), null, null, null);
        textView4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSoftwareUpdate();
            }
        });
        textView2.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_arrow_back), null, null, null);
        textView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If an open work time is found, doLogout only opens WorkTimeActivity and returns
                // without finishing, so the two service stops below are skipped.
                doLogout(true, false);
                if (isFinishing()) {
                    sconfig.stopService();
                    sconfig.stopServiceCleanup();
                }
            }
        });
        textView1.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_settings_small), null, null, null);
        textView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(StandardActivity.this, SettingsActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Hides only direct children of the popup's root layout whose id is listed. Rows nested
        // deeper are not matched.
        if (menuHideIds != null & viewGroup.getChildCount() > 0) {
            for (Integer menuId : menuHideIds) {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View viewItem = viewGroup.getChildAt(i);
                    if (viewItem.getId() == menuId)
                        viewItem.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * If Configuration reports an open work time, WorkTimeActivity opens with
     * from_standard_activity and nothing is cleared. Otherwise the stored vehicle and tour ids and
     * the offline request store are cleared, the deferred-logout flag is reset, and
     * Configuration.logout runs. LoginActivity then opens in a new task, but only when the app is
     * visible and no plugin handled the logout. The activity then finishes.
     */
    public void doLogout(boolean message, boolean isStopService) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity: doLogout entered");
        boolean trackCheckin = Configuration.getInstance().openWorkTime();
        if (trackCheckin) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity: doLogout open worktime found");
            Intent checkintent = new Intent(this, WorkTimeActivity.class)
                    .putExtra("from_standard_activity", true);
            startActivity(checkintent);
            return;
        } else {
            // These branches and the visibility check below only write log lines; they do not
            // change the flow.
            if (sconfig.backgroundLogout) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity: doLogout backgroundLogout true");
            }else{
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity: doLogout backgroundLogout false");
            }

        }

        if (sconfig.appIsVisible) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity: doLogout appIsVisible true");

        }else{
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "StandardActivity: doLogout appIsVisible false");
        }

        // putString with a null value removes the key from SharedPreferences, so vehicleID and
        // tourID read back as absent after logout.
        final SharedPreferences prefs = getSharedPreferences("vehicleLogPreferences", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vehicleID", null);
        editor.putString("tourID", null);
        editor.apply();

        //clear all offline pending requests on logout
        SharedPreferences storageOfflinePref = getSharedPreferences("offlineStorageSharedPrefs", 0);
        // Clears every key in that preference file, not only specific entries.
        storageOfflinePref.edit().clear().apply();

        // Cleared before logout so a later onAppForegrounded does not run the same deferred logout
        // a second time.
        sconfig.backgroundLogout = false;
        Configuration.getInstance().logout(this, message, isStopService);
        // handleLogout is called only when the app is visible, because && short-circuits. A plugin
        // that returns true suppresses the LoginActivity launch.
        if (sconfig.appIsVisible && !sconfig.pluginHelper.handleLogout(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Hides both the account button and the register button. The action bar views must already be
     * initialised.
     */
    public void hideMenuContainer() {
        actionBarMenuButton.setVisibility(View.GONE);
        actionBarTestButton.setVisibility(View.GONE);
    }

    /**
     * Mirrors the title into the custom action bar label. If that label is still null, the
     * NullPointerException is logged and super.setTitle is skipped as well.
     */
    @Override
    public void setTitle(CharSequence title) {
        try {
            actionBarLocationTextView.setText(title);
            super.setTitle(title);
        } catch (NullPointerException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
	    }

    }

    /**
     * Every launch made through this activity is logged, with the target class name or as an other
     * intent when the intent names no component. ActivityNotFoundException is logged and
     * swallowed, so a caller that calls finish() afterwards still finishes even when nothing was
     * launched.
     */
    @Override
    public void startActivity(Intent intent) {
	    try {
            if (intent.getComponent() != null)
                Logger.getInstance().log("  ->    Starting activity " + intent.getComponent().getClassName(), Logger.LogLevel.VERBOSE);
            else
                Logger.getInstance().log("  ->    Starting other intent", Logger.LogLevel.VERBOSE);
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
		    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
	    }

    }

    /**
     * Toggle Loading Window
     */
    public void toggleLoadingOverlay(boolean state) {
        // The dialog is built once as a transparent, untitled, non-cancelable full-screen window.
        // Showing records the start time. Hiding sleeps on the calling thread until
        // loadingMinimumVisibleTime has passed since then (hiding 120 ms after showing sleeps 380
        // ms) and then dismisses on the UI thread. A BadTokenException is logged instead of
        // propagating.
        try {
	        // INIT
	        if (!overlayAdded) {
		        loadingDialog = new Dialog(this);
		        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        loadingDialog.setContentView(R.layout.standard_overlay_loading);
		        loadingDialog.setCanceledOnTouchOutside(false);
		        loadingDialog.setCancelable(false);

		        // Copies the dialog window's current attributes and widens them to FILL_PARENT in
		        // both directions. The same object is applied again after every show.
		        toggleLoadingLayoutParams = new WindowManager.LayoutParams();
		        toggleLoadingLayoutParams.copyFrom(loadingDialog.getWindow().getAttributes());
		        toggleLoadingLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		        toggleLoadingLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
		        loadingDialog.getWindow().setAttributes(toggleLoadingLayoutParams);

		        overlayAdded = true;

		        loadingProgressTextView = loadingDialog.findViewById(R.id.overlayProgressTextView);
	        }

	        // ADD OR REMOVE
	        if (state) {
		        loadingExecutionTime = System.currentTimeMillis();
		        runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
				        loadingDialog.show();
				        // Reapplied after every show so the overlay keeps its full-screen size.
				        loadingDialog.getWindow().setAttributes(toggleLoadingLayoutParams);
			        }
		        });
	        } else {
		        // keep the overlay visible for at least loadingMinimumVisibleTime milliseconds
		        SystemClock.sleep(Math.max(loadingMinimumVisibleTime - (System.currentTimeMillis() - loadingExecutionTime), 0));
		        // The dismiss checks isShowing and isDestroyed again on the UI thread, because the
		        // activity may have been destroyed during the sleep.
		        runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
				        if (loadingDialog != null && loadingDialog.isShowing() && !isDestroyed()) {
					        loadingDialog.dismiss();
				        }
			        }
		        });
	        }
        } catch (WindowManager.BadTokenException e) {
		    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

    }

    /**
     * Lets the user dismiss the overlay with back or an outside touch, and it stays that way for
     * later shows. Before the first toggleLoadingOverlay call the dialog does not exist, so the
     * call has no effect.
     */
    public void setToggleLoadingOverlayCancelable() {
        if (loadingDialog != null) {
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Updates the overlay's progress text, and does nothing until the overlay has been built or
     * when the message is null. It sets the text directly, so it needs to be called on the UI
     * thread.
     */
    public void toggleLoadingOverlayOutput(String paramMessage) {
        if (overlayAdded && paramMessage != null) {
            loadingProgressTextView.setText(paramMessage);
        }
    }

    /**
     * Forces landscape orientation when the portrait_only resource flag is set
     */
    public void forceHorizontalOnMobileDevice() {
        boolean tabletSize = getResources().getBoolean(R.bool.portrait_only);
        if (tabletSize) {
            // Landscape only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Returns early for a finishing context. Otherwise it shows the no-internet message for 2000
     * ms through NotificationActivity.
     */
    public void showNoConnectivityDialog(Activity context) {
        if (context.isFinishing())
            return;
        showMessage(context, getResources().getString(R.string.no_internet_title), R.drawable.standard_no_connection, 2000);
    }

    /**
     * Sets the window's soft input mode so the keyboard stays hidden; it does not dismiss the
     * keyboard through the input method service.
     */
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * requestWindowFeature has to be called before the caller sets its content view, or the
     * platform throws. Any exception from hiding the support action bar is only logged.
     */
    public void hideTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        } catch (Exception e) {
		    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
	    }

    }


    /**
     * Signature
     */
    public interface SignatureDialogResult {
        /**
         * Receives the bitmap from Signature.getBitmap(false) when OK is pressed.
         */
        void onResult(Bitmap signature);

        /**
         * Called after the abort button cancels the dialog. Dismissing it by back or an outside
         * tap calls neither method.
         */
        void onAborted();
    }

    /**
     * Hosts a Signature view in a full-screen AlertDialog. styleDialog runs after show() because
     * the dialog's buttons exist only once it has been shown.
     */
    public void showSignatureDialog(final String message, final SignatureDialogResult result) {
        final Signature signature = new Signature(this, null);
        signature.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.standardDialogStyle);
        builder.setTitle(message);
        builder.setView(signature);
        builder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.onResult(signature.getBitmap(false));
            }
        });
        builder.setNegativeButton(R.string.abort_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                result.onAborted();
            }
        });
        AlertDialog customAlertDialog = builder.create();
        customAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customAlertDialog.show();
        customAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        StandardActivity.styleDialog(this, customAlertDialog, true);
    }

    /**
     * Identical to showSignatureDialog except that the pen stroke width is set before the view is
     * added.
     */
    public void showSignatureDialogWidth(final String message, final SignatureDialogResult result, float width) {
        final Signature signature = new Signature(this, null);
        signature.setStrokeWidth(width);
        signature.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.standardDialogStyle);
        builder.setTitle(message);
        builder.setView(signature);
        builder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.onResult(signature.getBitmap(false));
            }
        });
        builder.setNegativeButton(R.string.abort_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                result.onAborted();
            }
        });
        AlertDialog customAlertDialog = builder.create();
        customAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customAlertDialog.show();
        customAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        StandardActivity.styleDialog(this, customAlertDialog, true);
    }

    /**
     * Returns false at the first permission that is not granted and true when every one is
     * granted. An empty argument list returns true. checkSelfPermission needs API 23 or later.
     */
    public boolean hasPermissions(String... permissions) {
        for (String share_picturesPermission : permissions) {
            if (checkSelfPermission(share_picturesPermission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the two-second default duration; showLoadingDataFailedMessage below uses 4000 ms
     * instead.
     */
    public void showConnectivityMessage(Context context) {
        showMessage(context, getString(R.string.no_connection_load_local), R.drawable.ic_attention);
    }

    public void showLoadingDataFailedMessage(Context context) {
        showMessage(context, getString(R.string.no_local_data_found), R.drawable.failed_icon, 4000);
    }

    public void showConnectivityMessageLow(Context context) {
        showMessage(context, getString(R.string.internet_connection_low), R.drawable.ic_attention);
    }

    /**
     * Defaults to icon 0 and a duration of 2000 ms.
     */
    public void showMessage(Context context, String message) {
        showMessage(context, message, 0);
    }

    public void showMessage(Context context, String message, int icon) {
        showMessage(context, message, icon, 2000);
    }

    /**
     * All showMessage overloads end here. It starts NotificationActivity through this activity's
     * startActivity, passing icon, message, duration and width extras; the shorter overloads pass
     * a width of -10.
     */
    public void showMessage(Context context, String message, int icon, int duration, int width) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("icon", icon);
        intent.putExtra("message", message);
        intent.putExtra("duration", duration);
        intent.putExtra("width", width);
        startActivity(intent);
    }

    public void showMessage(Context context, String message, int icon, int duration) {
        showMessage(context, message, icon, duration, -10);
    }

    /**
     * Request code 77 with RESULT_OK runs onDialogClose, and a video capture result stores the
     * returned URI in the shared configuration. super is called last for every code.
     */
    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (code == 77) {
            if (result == Activity.RESULT_OK) {
                onDialogClose();
            }
        } else if (code == REQUEST_VIDEO_CAPTURE) {
            if (data != null) {
                Uri resultUri = data.getData();
                if (sconfig != null) {
                    sconfig.videoUri = resultUri;
                }
            }
        }

        super.onActivityResult(code, result, data);
    }

    /**
     * Returns a builder rather than a dialog, so callers can add buttons before create(). The
     * first child of standard_dialog has to be a TextView; it gets the message plus a trailing
     * newline. A bold, 20 sp, left-aligned TextView replaces the standard title.
     */
    public static AlertDialog.Builder createDialog(Activity context, String message, String title) {
        LinearLayout dialogView = (LinearLayout) context.getLayoutInflater().inflate(R.layout.standard_dialog, null);
        TextView messageTextView = (TextView) dialogView.getChildAt(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.standardDialogStyle);
        builder.setView(dialogView);

        TextView titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.setPadding(20, 10, 10, 10);
        titleTextView.setText(title);
        titleTextView.setGravity(Gravity.LEFT);

        builder.setCustomTitle(titleTextView);
        messageTextView.setText(message + "\n");
        return builder;
    }

    /**
     * Call only after alert.show(), because getButton returns null before then. The third argument
     * selects the Panel8 background when true and Panel7 otherwise. Both buttons end up with the
     * Button2 background and ColorButton2 text, and the positive button also gets a dimen_smaller
     * left margin.
     */
    public static void styleDialog(Activity context, AlertDialog alert, boolean brembo) {
        int padding5 = context.getResources().getDimensionPixelSize(R.dimen.dimen_button);
        int padding10 = context.getResources().getDimensionPixelSize(R.dimen.dimen_smaller);
        alert.getWindow().setBackgroundDrawable(Theme.getThemedDrawable(context, brembo ? R.attr.Panel8 : R.attr.Panel7));

        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondParams.setMargins(0, 0, 0, 0);

        Button secondButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        ((LinearLayout) secondButton.getParent()).setPadding(5, 5, 5, 5);
        secondButton.setBackgroundDrawable(Theme.getThemedDrawable(context, R.attr.Button1));
        secondButton.setPadding(padding5, 0, padding5, 0);
        secondButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_normal));
        secondButton.setTextColor(Theme.getThemedResource(context, R.attr.ColorButton2));
        secondButton.setBackgroundDrawable(Theme.getThemedDrawable(context, R.attr.Button2));
        secondButton.setLayoutParams(secondParams);

        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        firstParams.setMargins(padding10, 0, 0, 0);

        Button firstButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        firstButton.setBackgroundDrawable(Theme.getThemedDrawable(context, R.attr.Button2));
        firstButton.setTextColor(Theme.getThemedResource(context, R.attr.ColorButton2));
        firstButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_normal));
        firstButton.setPadding(padding5, 0, padding5, 0);
        firstButton.setLayoutParams(firstParams);
    }


    /**
     * Returns true whenever tutorials are disabled, so callers treat them as already watched.
     * Otherwise it looks up the state stored under this class's local name and returns false when
     * none exists.
     */
    public boolean tutorialWatched() {
        if(!sconfig.tutorialEnabled)
            return true;
        final String tag = getLocalClassName();
        TutorialState preference = findTutorialState(tag);
        if (preference == null)
            return false;
        return preference.value;
    }

    /**
     * Does nothing when tutorials are disabled. It replaces any entry for this class with a new
     * one, so each tag has at most one entry, and then persists all states.
     */
    public void setTutorialWatched(boolean show) {
        if(!sconfig.tutorialEnabled)
            return;
        final String tag = getLocalClassName();
        TutorialState preference = findTutorialState(tag);
        if (preference == null) {
            preference = new TutorialState(tag, show);
            sconfig.tutorialStates.add(preference);
        } else {
            sconfig.tutorialStates.remove(preference);
            preference = new TutorialState(tag, show);
            sconfig.tutorialStates.add(preference);
        }
        sconfig.saveTutorialState();
    }

    /**
     * Linear search by key that returns the first match, or null when none matches.
     */
    private TutorialState findTutorialState(String tag) {
        for (TutorialState p : sconfig.tutorialStates) {
            if (p.key.equals(tag))
                return p;
        }
        return null;
    }

    /**
     * Builds one ChainTourGuide per element, each pointing its tooltip at element.element, and
     * plays them as one sequence advanced by overlay clicks. If the first element has a scroll
     * container, that container scrolls first and playback starts 300 ms later. Each click reports
     * the step index to the listener. When the next element has a scroll container, the click
     * scrolls it and advances after 300 ms.
     */
    protected void generateTourGuide(final TutorialProgressListener listener, TutorialElement... elements) {
        // Zero-duration fades with fillAfter make the overlay appear and disappear at once while
        // keeping the final alpha.
        mEnterAnimation = new AlphaAnimation(0f, 1f);
        mEnterAnimation.setDuration(0);
        mEnterAnimation.setFillAfter(true);
        mExitAnimation = new AlphaAnimation(1f, 0f);
        mExitAnimation.setDuration(0);
        mExitAnimation.setFillAfter(true);
        boolean scrolled = false;

        final ChainTourGuide[] tourGuides = new ChainTourGuide[elements.length];
        for (int i = 0; i < elements.length; i++) {
            final TutorialElement element = elements[i];
            if (i == 0 && element.scrollElement != null) {
                scrollToView(element.scrollElement, element.element);
                scrolled = true;
            }

            TutorialElement nextElement = null;
            if (i + 1 < elements.length)
                nextElement = elements[i + 1];

            // Copied into final locals so each click listener captures its own step index and the
            // following element.
            final int index = i;
            final TutorialElement nextElementToScroll = nextElement;

            ChainTourGuide tourGuide = ChainTourGuide.init(this)
                    .setToolTip(new ToolTip()
                            .setTitle(element.title)
                            .setDescription(element.message)
                            .setBackgroundColor(Color.parseColor("#777777"))
                            .setGravity(element.gravitiy)
                    )
                    .setOverlay(new Overlay()
                            .setEnterAnimation(mEnterAnimation)
                            .setExitAnimation(mExitAnimation)
                            .disableClick(true)
                            .setBackgroundColor(Color.parseColor("#AA2c3e50"))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null)
                                        listener.onProgress(index);
                                    if (nextElementToScroll != null && nextElementToScroll.scrollElement != null) {
                                        scrollToView(nextElementToScroll.scrollElement, nextElementToScroll.element);
                                        nextElementToScroll.scrollElement.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mTourGuideHandler.next();
                                            }
                                        }, 300);
                                    } else {
                                        mTourGuideHandler.next();
                                    }
                                }
                            }));
            // playLater only binds the guide to its target view; nothing appears until the
            // sequence plays.
            tourGuide.playLater(element.element);
            tourGuides[i] = tourGuide;
        }

        // With the OverlayListener continue method, the sequence advances only through the overlay
        // click listeners above, which call next().
        final Sequence sequence = new Sequence.SequenceBuilder()
                .add(tourGuides)
                .setDefaultPointer(null)
                .setContinueMethod(Sequence.ContinueMethod.OverlayListener)
                .build();
        // When the first step scrolled, playback waits 300 ms on that scroll view, so the smooth
        // scroll has time to move before the first tooltip is placed.
        if (scrolled) {
            final Sequence finalSequence = sequence;
            elements[0].scrollElement.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTourGuideHandler = ChainTourGuide.init(StandardActivity.this).playInSequence(finalSequence);
                }
            }, 300);
        } else {
            mTourGuideHandler = ChainTourGuide.init(this).playInSequence(sequence);
        }
    }



    /**
     * Scrolls vertically to the view's top offset summed across every layout between it and the
     * ScrollView.
     */
    private void scrollToView(ScrollView scrollViewParent, View view) {
        Point p = new Point();
        getDeepChildOffset(scrollViewParent, view.getParent(), view, p);

        scrollViewParent.smoothScrollTo(0, p.y);
    }

    /**
     * Walks up from child to mainParent, adding each level's left and top. For example, a view at
     * top 30 inside a layout at top 200 inside the ScrollView gives y = 230. Every ancestor up to
     * mainParent has to be a ViewGroup, and mainParent has to be an ancestor of the view.
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Marks the press as a home press so doFinish finishes and opens MainActivity. confirmClose
     * still takes precedence.
     */
    protected void doHomeButtonClick() {
        this.homeButtonClicked = true;
        doFinish(false);
    }

    /**
     * The first call polls every 2 s after a 500 ms start delay; later calls only run
     * handleConnectedState. finishConnectionHandler clears the flag, so a later call here resumes
     * polling.
     */
    protected void startConnectionHandler() {
        if (connectionHandlerStarted) {
            handleConnectedState();
            return;
        }
        // Removes any queued tick before scheduling, so only one chain of polls is pending.
        finishConnectionHandler();
        connectionHandlerStarted = true;
        // The runnable is created once per activity and reused on every restart. It reschedules
        // itself every 2000 ms until isFinished is set or finishConnectionHandler removes it.
        if (runnableConnectionTimer == null) {
            runnableConnectionTimer = new Runnable() {
                public void run() {
                    if (isFinished) {
                        connectionHandler.removeCallbacks(runnableConnectionTimer);
                    } else {
                        // The connectivity check runs on the main thread on every tick, and its
                        // result feeds both isConnectedToInternet and the Wi-Fi icon.
                        boolean isConnected = Configuration.getInstance().isStrongInternetConnectionAvailable(StandardActivity.this);
                        isConnectedToInternet = isConnected;
                        connectionHandler.postDelayed(this, CONNECTION_HANDLER_DELAY);
                        setWifiImage(isConnected);
                        if (started) {
                            started = false;
                            handleConnectedState();
                        }
                    }
                }
            };
        }
        connectionHandler.postDelayed(runnableConnectionTimer, 500);
    }

    /**
     * Shows the green Wi-Fi icon when connected and the Wi-Fi-off icon otherwise.
     */
    private void setWifiImage(boolean isConnected) {
        if(isConnected){
            actionBarWiFiButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_signal_wifi_on_green));
        }else{
            actionBarWiFiButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_signal_wifi_off));
        }

    }

    /**
     * Called from onDestroy, handleBackgrounded and prepareFinish. Clearing the flag lets the next
     * startConnectionHandler call schedule polling again.
     */
    private void finishConnectionHandler() {
        connectionHandlerStarted = false;
        try {
            connectionHandler.removeCallbacks(runnableConnectionTimer);
        } catch(Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

    }

    /**
     * Sets isFinished so a tick that is already queued stops, hides the Wi-Fi and multibox
     * buttons, and cancels polling before the activity finishes.
     */
    private void prepareFinish() {
        isFinished = true;
        actionBarWiFiButton.setVisibility(View.INVISIBLE);
        actionBarMultiboxButton.setVisibility(View.INVISIBLE);
        finishConnectionHandler();
    }

    /**
     * Info dialog with only a confirm button; either choice just dismisses it.
     */
    private void showMsgDlgWifi() {
        String title = getString(R.string.wifi_info_title);
        String text = getString(R.string.wifi_info_text);

        MaterialDialog dialog = new MaterialDialog(this, title, text, R.drawable.ic_info_outline_black_24dp);
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean choice) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Subclass hook, empty here. It is called once after the first poll tick and again on every
     * repeated startConnectionHandler call.
     */
    protected void handleConnectedState() {

    }

    /**
     * Applies setOnTouchListenerImageView to each view; a null or empty list does nothing.
     */
    protected void setOnTouchListenerImageViews(List<ImageView> ivs, int colorTouched, int colorUntouched) {
        if(ivs == null || ivs.size() == 0)
            return;
        for(ImageView iv : ivs) {
            setOnTouchListenerImageView(iv, colorTouched, colorUntouched);
        }
    }

    /**
     * Sets the touched color on ACTION_DOWN and restores the other color on ACTION_UP or
     * ACTION_CANCEL. Returning false lets the event continue to the view's own click handling. Any
     * earlier touch listener on the view is replaced.
     */
    protected void setOnTouchListenerImageView(ImageView iv, int colorTouched, int colorUntouched) {
        if(iv == null)
            return;
        iv.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ImageView innerView = (ImageView) view;
                    innerView.setBackgroundColor(colorTouched);
                    innerView.invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    ImageView innerView = (ImageView) view;
                    innerView.setBackgroundColor(colorUntouched);
                    innerView.invalidate();
                    break;
                }
            }
            return false;
        });
    }

    /**
     * Same as the color variant, but applies background tint lists, so a view keeps its background
     * drawable and only its tint changes.
     */
    protected void setOnTouchListenerViewsTints(List<View> ivs, int tintColorTouched, int tintColorUntouched) {
        if(ivs == null || ivs.size() == 0)
            return;
        for(View iv : ivs) {
            setOnTouchListenerViewTints(iv, tintColorTouched, tintColorUntouched);
        }
    }

    protected void setOnTouchListenerViewTints(View iv, int tintColorTouched, int tintColorUntouched) {
        if(iv == null)
            return;
        iv.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.setBackgroundTintList(ColorStateList.valueOf(tintColorTouched));
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    view.setBackgroundTintList(ColorStateList.valueOf(tintColorUntouched));
                    view.invalidate();
                    break;
                }
            }
            return false;
        });

    }

    /**
     * Each Drawable instance passed in is set as the background of every view in the list.
     */
    protected void setOnTouchListenerImageViews(List<ImageView> ivs, Drawable backgroundTouched, Drawable backgroundUntouched) {
        if(ivs == null || ivs.size() == 0)
            return;
        for(ImageView iv : ivs) {
            setOnTouchListenerImageView(iv, backgroundTouched, backgroundUntouched);
        }
    }

    /**
     * Swaps whole background drawables on press and release instead of colors; it returns false,
     * like the other variants.
     */
    protected void setOnTouchListenerImageView(ImageView iv, Drawable backgroundTouched, Drawable backgroundUntouched) {
        if(iv == null)
            return;
        iv.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ImageView innerView = (ImageView) view;
                    innerView.setBackground(backgroundTouched);
                    innerView.invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    ImageView innerView = (ImageView) view;
                    innerView.setBackground(backgroundUntouched);
                    innerView.invalidate();
                    break;
                }
            }
            return false;
        });
    }

    /**
     * Gives the home, Wi-Fi and multibox buttons a light highlight while pressed and restores the
     * bar's own color afterwards. It is skipped when the bar or its background is missing. The
     * cast requires the custom view's background to be a ColorDrawable.
     */
    private void setOnTouchListener(){
        if (actionBarHomeButton == null)
            return;
        LinearLayout home_layout = (LinearLayout) actionBar.getCustomView();
        if (home_layout == null)
            return;
        ColorDrawable background = (ColorDrawable) home_layout.getBackground();
        if (background == null)
            return;

        setOnTouchListenerImageView(actionBarHomeButton, getResources().getColor(R.color.raldavik_om_background_color_light), background.getColor());
        setOnTouchListenerImageView(actionBarWiFiButton, getResources().getColor(R.color.raldavik_om_background_color_light), background.getColor());
        setOnTouchListenerImageView(actionBarMultiboxButton, getResources().getColor(R.color.raldavik_om_background_color_light), background.getColor());
    }

    /**
     * With confirmClose, a dialog asks first and calls onDialogClose on yes, and the activity
     * stays open in either case. After a home press it finishes and opens MainActivity. For a back
     * press with suppression off, MainActivity opens if this activity is a configured part's start
     * activity, then default back handling runs unless kiosk mode is on.
     */
    private void doFinish(boolean supressBackPressed) {
	    try {

            if (confirmClose) {
                MaterialDialog dialog = new MaterialDialog(this, getString(R.string.data_not_send), getString(R.string.form_close_validation), R.drawable.ic_attention);
                dialog.setDialogInterface(new MaterialDialogInterface() {
                    @Override
                    public void onChoiceMade(boolean choice) {
                        if (choice)
                            onDialogClose();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
            if (homeButtonClicked) {
                finish();
                final Intent startIntent = new Intent(this, MainActivity.class);
                startActivity(startIntent);
            } else {
                if (!supressBackPressed) {
                    // Stops at the first part whose start activity class matches this instance.
                    for (ConfigurationPart part : sconfig.configurationParts.values()) {
                        if (!part.getStartActivity().isInstance(this))
                            continue;
                        final Intent startIntent = new Intent(this, MainActivity.class);
                        startActivity(startIntent);
                        prepareFinish();
                        finish();
                        break;
                    }
                    // Runs whether or not a part matched above; kiosk mode alone skips it.
                    if (!sconfig.isKioskMode)
                        super.onBackPressed();
                }
            }
		} catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

    }

    /**
     * Hook that runs when the close confirmation is accepted or when request 77 returns RESULT_OK;
     * empty here.
     */
    protected void onDialogClose() {

    }

    /**
     * Reads the show_update flag from the app configuration; the menu setup in onCreate and
     * openSoftwareUpdate both use it.
     */
    private boolean showSoftwareUpdate() {
        return sconfig.appConfig.getBoolean("show_update");
    }

    /**
     * Finishes after launching, so pressing back in SoftwareUpdate does not return to this
     * activity.
     */
    protected void openSoftwareUpdate() {
        Intent intent = new Intent(this, SoftwareUpdate.class);
        intent.putExtra("show_update", showSoftwareUpdate());
        this.startActivity(intent);
        finish();
    }

    /**
     * Runs when the whole app moves to the background. It records the visibility in memory and in
     * the shared configuration, then calls handleBackgrounded, which by default stops connectivity
     * polling.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        sconfig.appIsVisible = false;
        if (sconfig.sharedConfiguration != null)
            sconfig.sharedConfiguration.saveAppVisibility(false);
        handleBackgrounded();
    }

    /**
     * Runs when the app returns to the foreground. It marks the app visible and, if a logout was
     * deferred while in the background, performs it now with a message before handleForegrounded
     * runs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        sconfig.appIsVisible = true;
        if (sconfig.sharedConfiguration != null)
            sconfig.sharedConfiguration.saveAppVisibility(true);
        if (sconfig.backgroundLogout)
            doLogout(true, false);
        handleForegrounded();
    }

    protected void handleForegrounded() {

    }

    /**
     * Sends the whole task to the back without finishing any activity.
     */
    protected void leaveLauncher() {
        moveTaskToBack(true);
    }

    protected void handleBackgrounded() {
        finishConnectionHandler();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Fetches version.txt from updateUrl through GetVersionRequest. A version different from
     * currentVersion opens SoftwareUpdate on the UI thread, an equal version shows an up-to-date
     * toast, and a failed request shows nothing.
     */
    protected void checkVersion() {
        try {
            GetVersionRequest getVersionRequest = new GetVersionRequest();
            getVersionRequest.resultListener = new GetVersionRequest.GetVersionResult() {
                @Override
                public void onResult(boolean success, String version) {
                    if (success) {
                        final String currentVersion = Configuration.getInstance().currentVersion;
                        // Plain string comparison, so for example 1.2 and 1.2.0 count as different
                        // versions.
                        if (!currentVersion.equals(version))
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openSoftwareUpdate();
                                }
                            });
                        else
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), R.string.up_to_date_title, Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                }
            };
            String url = Configuration.getInstance().updateUrl + "version.txt";
            getVersionRequest.execute(url);
        } catch (RuntimeException e) {
		    Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
	    }

    }

    /**
     * In kiosk mode only, writes currentVersion to version.dat through
     * FileReader.writeToFilePublic.
     */
    protected void saveVersionForUpdater() {
        if (sconfig.isKioskMode) {
            FileReader fr = new FileReader(this);
            fr.writeToFilePublic(sconfig.currentVersion, "version.dat");
        }
    }

    /**
     * Outside kiosk mode, requests the draw-over-other-apps permission when it is missing, and
     * starts the polling check before the settings screen opens. When the permission is already
     * granted, it sets the showOverlayButton flag.
     */
    protected void checkOverlayPermission() {
        if (sconfig.isKioskMode)
            return;

        if (!isAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startSettingsPermissionCheck();
            startActivity(intent);
        } else {
            Configuration.getInstance().showOverlayButton = true;
        }
    }

    /**
     * Settings.canDrawOverlays requires API 23 or later.
     */
    private boolean isAccessGranted() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Polls every 200 ms on the main thread and stops once the permission is granted, which then
     * restarts MainActivity in a new task, or once this activity is destroyed.
     */
    private void startSettingsPermissionCheck() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the permission is granted, MainActivity starts with NEW_TASK | CLEAR_TASK,
                // which replaces the whole task including this activity.
                if (isAccessGranted()) {
                    Intent checkintent = new Intent(StandardActivity.this, MainActivity.class);
                    checkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(checkintent);
                    handler.removeCallbacks(this);
                } else if (!isDestroyed()) {
                    handler.postDelayed(this, 200);
                }
            }
        }, 1);
    }

    /**
     * Reads the current resource configuration, so the result follows the orientation at the time
     * of the call.
     */
    protected boolean isLandscape() {
        return (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Has to run before handlerLooper is used. getLooper blocks until the new thread's looper is
     * ready.
     */
    private void initializeHandlerThread() {
        handlerThread.start();
        handlerLooper = handlerThread.getLooper();
    }

    /**
     * In kiosk mode, both volume keys are consumed and a toast shows the
     * kiosk_mode_volume_mdm_settings message. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Configuration.getInstance().isKioskMode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Toast.makeText(this, getString(R.string.kiosk_mode_volume_mdm_settings), Toast.LENGTH_LONG).show();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hook for the action bar multibox button, which calls it with a null order; empty here.
     */
    protected void openMultiboxGlobal(Order paramOrder) {

    }

    /**
     * Hook called from onCreate right after Configuration has started and before the plugin check;
     * empty here.
     */
    private void setAdditionalConfig() {

    }
}
