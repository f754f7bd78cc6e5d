package raldavik.de.cotrislauncher.util.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationCompat;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;

import java.util.Objects;

/**
 * Shows a draggable button above other apps. A tap launches callingIntent, and the overlay removes
 * itself once the app reports it is visible again.
 */
public class OverlayButtonService extends Service implements View.OnTouchListener, View.OnClickListener, OverlayButtonFocusChangedHandler {
    /** window manager to show views on top layer */
    private WindowManager windowManager;

    /** button on top level (over other apps) */
    private Button overlayButton;

    /** top left location for button movement */
    private View topLeftView;

    /** class tag */
    private static final String TAG = "OverlayBtnSrc";

    /** x offset between button and touch location */
    private float offsetX;

    /** y offset between button and touch location */
    private float offsetY;

    /** original x position of button */
    private int originalXPos;

    /** original y position of button */
    private int originalYPos;

    /** define how much movement is needed to move the button */
    private int movePix = 3;

    /** did the user already clicked for starting the app*/
    private boolean alreadyClicked = false;

    /** was the button already moved*/
    private boolean moving;

    /** new x coordinate when moving */
    private int newX;
    /** new y coordinate when moving */
    private int newY;

    /** intent used to start the original application (by clicking the button) */
    private Intent callingIntent;

    /** screen options */
    private Point screenSize;

    /** local handler to check for visibility of the navigation app */
    private Handler visibilityHandler;

    /** runnable to check for visibility of the navigation app */
    private Runnable visibilityRunnable;

    /**
     * context of the service
     */
    Context mContext;

    /**
     * service override functions
     * @param intent
     * @return binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The local binder only gives the instance to clients in the same process.
        return this.binder;
    }

    /**
     * service creation
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // services must run in foreground on android 8 (Oreo) or higher
        this.buildNotification();
    }

    /**
     * start service
     *
     * @param intent intent
     * @param flags flags
     * @param startId start
     * @return start result
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // buildNotification also resets alreadyClicked, so every start allows one more launch.
        super.onStartCommand(intent, flags, startId);

        // services must run in foreground on android 8 (Oreo) or higher
        this.buildNotification();

        return START_STICKY;
    }

    /**
     * destroy bound service
     */
    @Override
    public void onDestroy() {
        // stop the visibility handler
        finishVisibilityHandler();

        // if button is set remove from window manager and set button to null
        if(this.overlayButton != null) {
            // The fields are nulled after removal, so a repeated onDestroy call skips this block.
            // onFocusChanged, onClick and the visibility check all call it.
            this.windowManager.removeView(this.overlayButton);
            this.windowManager.removeView(this.topLeftView);
            this.overlayButton = null;
            this.topLeftView = null;
        }

        super.onDestroy();
    }

    /**
     * event based functions
     */

    /**
     * if focus changed shut down self
     */
    @Override
    public void onFocusChanged() {
        // This runs the teardown only. It does not ask the system to stop the service.
        this.onDestroy();
    }

    /**
     * called if the user touches the button -> if move is enabled this overlays click
     * @param v the button
     * @param event the touch event
     * @return whether the event was consumed
     */
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // if the start of the movement is reached
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // set moving to false (used to prevent moving action)
                this.moving = false;

                //remember the initial touch location and setup X and Y offsets
                float x = event.getRawX();
                float y = event.getRawY();

                // init x of original position of view
                int[] location = new int[2];
                // Records absolute screen positions. Example: button at (100,200) and touch at
                // (130,220) give an offset of (-30,-20).
                this.overlayButton.getLocationOnScreen(location);
                this.originalXPos = location[0];
                this.originalYPos = location[1];

                this.offsetX = this.originalXPos - x;
                this.offsetY = this.originalYPos - y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // move top left x|y to new position
                if(this.topLeftView == null)
                    return false;

                // get the location of the top left view
                int[] location = new int[2];
                // topLeftView is a 0x0 view placed at x=y=0 with TOP|START gravity. Its screen
                // location is therefore the origin of the layout coordinates, and subtracting it
                // turns screen positions into LayoutParams x/y.
                this.topLeftView.getLocationOnScreen(location);
                System.out.println("topLeftX=" + location[0]);
                System.out.println("originalX=" + this.originalXPos);
                System.out.println("topLeftY=" + location[1]);
                System.out.println("originalY=" + this.originalYPos);

                // get the x/y from the current raw touch location
                float x = event.getRawX();
                float y = event.getRawY();

                // load button position data
                WindowManager.LayoutParams orignalParams = (WindowManager.LayoutParams) this.overlayButton.getLayoutParams();

                // calculate new position of button
                this.newX = (int)(x + this.offsetX);
                // Continuing the example: a touch at (150,260) gives newX/newY = (120,240). With
                // the origin at (0,63), params become (120,177).
                this.newY = (int)(y + this.offsetY);

                // if button was moved
                if (Math.abs(this.newX - this.originalXPos) >= this.movePix || Math.abs(this.newY - this.originalYPos) >= this.movePix || this.moving) {
                    // calculate new position relative to the top left view
                    orignalParams.x = this.newX - location[0];
                    orignalParams.y = this.newY - location[1];

                    // move view to new position
                    this.windowManager.updateViewLayout(this.overlayButton, orignalParams);
                    this.moving = true;
                } else {
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // if button was moved
                if(this.moving) {
                    // not moved enough?
                    if (Math.abs(this.newX - this.originalXPos) < this.movePix && Math.abs(this.newY - this.originalYPos) < this.movePix && !this.moving) {
                        // performClick already calls onClick through the registered listener. The
                        // direct call that follows returns early once alreadyClicked is set.
                        if (v.performClick()) {
                            this.onClick(v);
                        }
                    } else { // moved
                        return true;
                    }
                } else { // not moved
                    // Not dragged: treated as a tap. performClick returns true only when a click
                    // listener ran.
                    if(v.performClick()) {
                        this.onClick(v);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        return false;
    }

    /**
     * on button click -> shut down service and start calling intent (main activity)
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Prevents a second launch. It is set only when an intent was started, and reset only by
        // buildNotification.
        if(this.alreadyClicked)
            return;

        this.onDestroy();

        // start calling intent
        if(this.callingIntent != null) {
            // A service has no activity task, so NEW_TASK is needed for startActivity. setFlags
            // replaces any flags already on the intent.
            this.callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the launch so the started activity can tell it came from the overlay.
            this.callingIntent.putExtra("from_overlay_button", true);
            this.startActivity(this.callingIntent);
            this.alreadyClicked = true;
        }
    }

    /**
     * getter/setter
     */

    /**
     * set context
     * @param context context
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * set calling intent (intent to start the original activity
     * @param callingIntent calling intent
     */
    public void setCallingIntent(Intent callingIntent) {
        this.callingIntent = callingIntent;
    }

    /**
     * set screen size
     *
     * @param size size of the screen
     */
    public void setScreenSize(Point size) {
        // A null size is ignored and the previous value kept. If no size was ever set, showButton
        // throws before adding any view and only logs the error.
        if(size != null)
            this.screenSize = size;
    }

    /**
     * class functions
     */

    /**
     * binder inner class
     */
    public class LocalBinder extends Binder {
        public OverlayButtonService getService() {
            // Return this instance so clients can call public methods
            return OverlayButtonService.this;
        }
    }

    /**
     * Binder given to clients
     */
    private final IBinder binder = new LocalBinder();

    /**
     * show the button on top layer
     */
    public void showButton() {
        try {
            // start handler to check for visibility of the original activity (navigation map)
            this.startVisibilityHandler();

            // init window manager
            this.windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

            // create button on top layer
            this.overlayButton = new Button(this);
            this.overlayButton.setOnTouchListener(this);
            this.overlayButton.setBackground(this.getResources().getDrawable(R.drawable.overlay_button_circle));
            this.overlayButton.setOnClickListener(this);

            // define top layer depending on android version
            int topLayer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            // create layout params for view
            WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    topLayer,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            myParams.gravity = Gravity.TOP | Gravity.START;
            // With TOP|START gravity, x/y are offsets from the top-left corner, and screenSize is
            // used as the starting offset.
            myParams.x = this.screenSize.x;
            myParams.y = this.screenSize.y;

            // add view
            this.windowManager.addView(this.overlayButton, myParams);

            // add top left corner (screen)
            this.topLeftView = new View(this);

            // Zero-size anchor at the origin, used only as the reference point in onTouch.
            WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    topLayer,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            topLeftParams.gravity = Gravity.TOP | Gravity.START;
            topLeftParams.x = 0;
            topLeftParams.y = 0;
            topLeftParams.width = 0;
            topLeftParams.height = 0;
            this.windowManager.addView(this.topLeftView, topLeftParams);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * services must run in foreground on android 8 (Oreo) or higher
     */
    private void buildNotification() {
        try {
            // Reset here so each create or start re-enables one launch by tap.
            this.alreadyClicked = false;
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "OverlayButtonService: buildNotification");

            // if android version is 26 or higher build different notification
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "OverlayButtonService";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelId + " title",
                        NotificationManager.IMPORTANCE_LOW
                );

                // If the service is missing, requireNonNull throws, and the catch below logs it
                // without starting the foreground.
                NotificationManager manager = (NotificationManager) Objects.requireNonNull(this.getSystemService(Context.NOTIFICATION_SERVICE));
                manager.createNotificationChannel(channel);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getString(R.string.app_navigation_title))
                        .setContentText(getString(R.string.app_navigation_title))
                        .setSmallIcon(R.drawable.ic_action_location_on)
                        .build();

                // This service uses notification id 1558, separate from LicenseService's 1337.
                this.startForeground(
                        1558,
                        notification
                );
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "OverlayButtonService: buildNotification error: " + e.getMessage());
        }
    }

    /**
     * start handler to get visibility of the original activity (navigation webview)
     */
    public void startVisibilityHandler() {
        // finishVisibilityHandler nulls both the handler and the runnable, so each start creates
        // fresh ones.
        this.finishVisibilityHandler();

        if(this.visibilityHandler == null)
            this.visibilityHandler = new Handler();

        // set runnable for checking if the app is visible again
        if(this.visibilityRunnable == null) {
            this.visibilityRunnable = new Runnable() {
                @Override
                public void run() {
                    // Polls every 500 ms after a first delay of 4000 ms. Polling stops only when
                    // visibility is reported; onDestroy then also clears the handler.
                    if( (Configuration.getInstance().sharedConfiguration != null) &&
                            (Configuration.getInstance().sharedConfiguration.loadAppVisibility())) {
                        OverlayButtonService.this.onDestroy();
                    } else {
                        // continue handler
                        visibilityHandler.postDelayed(this, 500);
                    }
                }
            };
        }

        // continue to next handler
        this.visibilityHandler.postDelayed(this.visibilityRunnable, 4000);
    }

    /**
     * finish handler if condition is ok
     */
    private void finishVisibilityHandler() {
        if(this.visibilityHandler == null)
            return;
        // try to remove all handlers
        try {
            // Nulling both fields means a chain cannot be resumed. Only startVisibilityHandler
            // creates a new one.
            this.visibilityHandler.removeCallbacks(this.visibilityRunnable);
            this.visibilityRunnable = null;
            this.visibilityHandler = null;
        } catch (Exception e) {
            // ignored
        }
    }
}
