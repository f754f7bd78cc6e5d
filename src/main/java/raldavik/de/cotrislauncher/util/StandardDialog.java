package raldavik.de.cotrislauncher.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import raldavik.de.cotrislauncher.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

/**
 * Base of the activities shown as a dialog over the current screen. Unlike StandardActivity it has
 * no action bar (dialog themes have none); the message and loading helpers work the same way.
 */
public class StandardDialog extends AppCompatActivity {

    private final static String TAG = "StandardDialog";

    public Configuration config = Configuration.getInstance();
    private Dialog loadingDialog;
    private WindowManager.LayoutParams toggleLoadingLayoutParams;
    private long loadingExecutionTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration.getInstance().start(getApplicationContext());
        config = Configuration.getInstance();

        // The app theme only fills in what the dialog theme leaves open (the custom attributes
        // used by layouts and Theme), so the window stays a floating dialog.
        if (config.currentTheme != null) {
            getTheme().applyStyle(config.currentTheme.getStyle(), false);
        }
        overridePendingTransition(0, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        if (!isFinishing())
            hideSoftKeyboard();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onPause();
    }

    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Sets the dialog width to the screen width less the given percentage, e.g. 20 on a 1000 px
     * wide screen gives 800 px. The height follows the content.
     */
    public void adjustToScreen(int percent) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth * (100 - Math.max(0, Math.min(percent, 100))) / 100;
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showMessage(Context context, String message) {
        showMessage(context, message, 0);
    }

    public void showMessage(Context context, String message, int icon) {
        showMessage(context, message, icon, 2000);
    }

    /**
     * Same as StandardActivity.showMessage: the message appears in NotificationActivity.
     */
    public void showMessage(Context context, String message, int icon, int duration) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("icon", icon);
        intent.putExtra("message", message);
        intent.putExtra("duration", duration);
        intent.putExtra("width", -10);
        startActivity(intent);
    }

    /**
     * Shows or hides the full-screen loading overlay, as in StandardActivity; hiding keeps it at
     * least StandardActivity.loadingMinimumVisibleTime on screen. May be called off the UI thread.
     */
    public void toggleLoadingOverlay(boolean state) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(StandardDialog.this);
                        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        loadingDialog.setContentView(R.layout.standard_overlay_loading);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setCancelable(false);

                        toggleLoadingLayoutParams = new WindowManager.LayoutParams();
                        toggleLoadingLayoutParams.copyFrom(loadingDialog.getWindow().getAttributes());
                        toggleLoadingLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        toggleLoadingLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        loadingDialog.getWindow().setAttributes(toggleLoadingLayoutParams);
                    }
                }
            });

            if (state) {
                loadingExecutionTime = System.currentTimeMillis();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed())
                            return;
                        loadingDialog.show();
                        loadingDialog.getWindow().setAttributes(toggleLoadingLayoutParams);
                    }
                });
            } else {
                SystemClock.sleep(Math.max(StandardActivity.loadingMinimumVisibleTime - (System.currentTimeMillis() - loadingExecutionTime), 0));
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
}
