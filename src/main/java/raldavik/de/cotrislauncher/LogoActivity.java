/*
 * Shows a splash screen and then hands control to LoginActivity. On a normal start it rotates the
 * logo view and posts a Runnable that opens the login screen after 1.5 seconds. When started with
 * the "from_break_monitoring" extra, it skips the animation, passes that flag on to LoginActivity
 * and opens it at once. onStop removes the pending Runnable and onRestart posts it again, so
 * leaving the splash pauses the hand-over and coming back restarts the full delay. Before any
 * navigation it stores the installed version name in the shared configuration.
 */
package raldavik.de.cotrislauncher;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.widget.WidgetProvider;

public class LogoActivity extends StandardActivity {
    private static final String TAG = "LogoActivity";
    /**
     * Filled by getExtras from the launching intent and read by both branches in onCreate.
     */
    private boolean fromBreakMonitoring = false;
    private final Handler handler = new Handler();
    /**
     * Stays null on the break-monitoring path, so onStop and onRestart do nothing there.
     */
    private Runnable startLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideTitleBar();
        // Cleared before super.onCreate runs, so the flag is already false while
        // StandardActivity's onCreate executes.
        Configuration.getInstance().configurationInitialized = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // Must run before the branches below, because they read fromBreakMonitoring.
        getExtras();
        setVersion();

        if(fromBreakMonitoring) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "fromBreakMonitoring is true");
        } else {
            View view = findViewById(R.id.alIntroOuter);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
            view.startAnimation(anim);
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "LogoActivity: fromBreakMonitoring is false");
        }

        final Intent intent = new Intent(this, LoginActivity.class);
        if(fromBreakMonitoring) {
            intent.putExtra("from_break_monitoring", true);
        }

        if(fromBreakMonitoring==true) {
            //Wenn wir die LoginActivity für Pausen-Monitoring Infos starten, dann starten wir diesmal
            //sofort ohne Verzögerung.
            startActivity(intent);
            finish();
        } else {
            //Wenn das Programm normal gestartet wird, dann öffnen wir nach 1,5 Sekunden die LoginActivity.
            startLogin = new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    finish();
                }
            };
            // The Runnable is kept in a field so onStop can cancel this delayed start while the
            // splash is not visible.
            handler.postDelayed(startLogin, 1500L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(startLogin != null) {
            handler.removeCallbacks(startLogin);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(startLogin != null) {
            // Posts the Runnable again with the full 1500 ms, not the time that was left when the
            // activity stopped.
            handler.postDelayed(startLogin, 1500L);
        }
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // getBoolean returns false when the key is missing, so an intent without the extra
            // takes the normal animated path.
            fromBreakMonitoring = extras.getBoolean("from_break_monitoring");
        }
    }

    private void setVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            sconfig.currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, currentVersion keeps its previous value and the error
            // is only logged.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Works only on API 26+ and only when the launcher supports pin requests; otherwise it does
     * nothing. The callback PendingIntent fires only when the user accepts the pin.
     */
    private void requestToPinWidget() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager mAppWidgetManager = getSystemService(AppWidgetManager.class);

            ComponentName myProvider = new ComponentName(this, WidgetProvider.class);

            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                // Callback sent when the user allowed the widget to be pinned. If the pinning
                // operation fails, the app isn't notified.
                Intent pinnedWidgetCallbackIntent = new Intent(this, MainActivity.class);

                PendingIntent successCallback = PendingIntent.getBroadcast(this, 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            }
        }
    }
}
