package raldavik.de.cotrislauncher.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

/**
 * Short message shown over the current screen (started by showMessage and for confirmations).
 * Extras: "icon" drawable (0 = none), "message", "duration" in ms (0 = stays until closed),
 * "width" in percent of the screen (-10 = fit the content), "theme" (true = panel and colours of
 * the current app theme), "size" text size in sp (0 = default) and "button" (1 = confirm button,
 * which answers with result code 2).
 */
public class NotificationActivity extends StandardDialog {

    private final static String TAG = "NotificationActivity";
    /**
     * Result code of the confirm button.
     */
    public static final int RESULT_CONFIRMED = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; no title or action bar, even under an app theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification);

        int icon = getIntent().getIntExtra("icon", 0);
        String message = getIntent().getStringExtra("message");
        int duration = getIntent().getIntExtra("duration", 0);
        int width = getIntent().getIntExtra("width", -10);
        boolean themed = getIntent().getBooleanExtra("theme", false);
        int size = getIntent().getIntExtra("size", 0);
        boolean showButton = getIntent().getIntExtra("button", 0) == 1;

        LinearLayout layout = findViewById(R.id.notificationLayout);
        ImageView iconView = findViewById(R.id.notificationIcon);
        TextView messageView = findViewById(R.id.notificationMessage);
        Button button = findViewById(R.id.notificationButton);

        messageView.setText(message != null ? message : "");
        if (size > 0) {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        if (icon != 0) {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        }

        if (themed) {
            layout.setBackground(Theme.getThemedDrawable(this, R.attr.Panel7));
            messageView.setTextColor(Theme.getThemedResource(this, R.attr.ColorText2));
            button.setBackground(Theme.getThemedDrawable(this, R.attr.Button2));
            button.setTextColor(Theme.getThemedResource(this, R.attr.ColorButton2));
        } else {
            layout.setBackgroundColor(Color.parseColor("#DD333333"));
            messageView.setTextColor(Color.WHITE);
        }

        if (showButton) {
            button.setText(R.string.confirm_title);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CONFIRMED);
                    finish();
                }
            });
        } else {
            // Without a button a tap on the message closes it.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        if (width > 0) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            window.setLayout(screenWidth * Math.min(width, 100) / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (duration > 0) {
            handler.postDelayed(finishRunnable, duration);
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "showing message: " + message);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }
}
