/*
 * Runs a bound service that repeatedly checks loaded text messages for a 15- or 30-minute break
 * notice and shows the result in a notification and a draggable overlay button. A client binds,
 * gets the instance from LocalBinder, calls the setters for context, Configuration, intent and
 * screen size, then calls startMonitoringHandler. Each run has Configuration load status and text
 * messages, and polls a flag that the load callback sets. It then picks breakMonitoringState,
 * shows or removes the button and rebuilds the notification. Tapping the button removes it and
 * opens LogoActivity; onDestroy stops the loop and clears the notification and overlay.
 */
package raldavik.de.cotrislauncher.util.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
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

import raldavik.de.cotrislauncher.LogoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.interfaces.TextMessagesLoadedListener;
import raldavik.de.cotrislauncher.util.interfaces.TextStatusMessagesLoadedListener;

public class BreakMonitoringService extends Service implements View.OnTouchListener, View.OnClickListener, OverlayButtonFocusChangedHandler, TextMessagesLoadedListener, TextStatusMessagesLoadedListener {
    private static final String TAG = "BreakMonitorSrc";
    private Context mContext;
    private Configuration mConfig;
    private Intent mIntent;
    private NotificationManager notificationManager;
    private Button overlayButton;
    private WindowManager wm;
    private Handler monitoringHandler;
    private Runnable monitoringRunnable;
    /**
     * Break level found by the last run: 0, 15 or 30. It picks the notification icon and text and
     * decides whether the button is shown.
     */
    private int breakMonitoringState;
    private int newX;
    private int newY;
    /**
     * Offset from the finger to the button, captured on ACTION_DOWN and added to later raw touch
     * coordinates to get the button's new screen position.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Button's on-screen position at ACTION_DOWN, the reference point for the drag threshold.
     */
    private int originalXPos;
    private int originalYPos;
    /**
     * Set once a move passes the threshold; from then on every move repositions the button, and
     * the up event is not treated as a click.
     */
    private boolean moving;
    /**
     * Minimum movement in pixels on either axis before a touch counts as a drag, so small finger
     * jitter still ends as a click.
     */
    private int movePix = 3;
    private Point screenSize;
    /**
     * Zero-size overlay pinned at the layout origin; its screen location converts raw screen
     * coordinates into overlay layout coordinates.
     */
    private View topLeftView;
    /**
     * Stops a second onClick from removing the button and launching the activity again; it is
     * reset each time the button is shown.
     */
    private boolean alreadyClicked = false;
    /**
     * Shared between the runnable's polling loop and textMessagesLoaded. It is cleared at the
     * start of each run, so each run waits for a fresh load.
     */
    private boolean messagesLoaded = false;
    /**
     * Interval in milliseconds between runs after the first one, which starts 1000 ms after
     * startMonitoringHandler.
     */
    private final int HANDLER_DELAY = 10000; // 10s

    private final IBinder binder = new LocalBinder();

    @Override
    public void textMessagesLoaded(boolean ready) {
        messagesLoaded = true;
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: textMessages loaded");
    }

    @Override
    public void textStatusMessagesLoaded(boolean completed)
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: textStatusMessages loaded");
        mConfig.loadTextMessages();
    }

    public class LocalBinder extends Binder
    {
        public BreakMonitoringService getService()
        {
            return BreakMonitoringService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: onBind");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // instance has no context or configuration until the setters are called again.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: onDestroy");
        // stopForeground(false) leaves the notification in place, so it is cancelled explicitly by
        // id 1779, the same id buildNotification posts under.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(false);

        if (notificationManager != null)
            notificationManager.cancel(1779);

        // Removes pending runs before dropping the references, so no queued runnable fires after
        // teardown.
        finishMonitoringHandler();
        monitoringHandler = null;
        monitoringRunnable = null;

        removeButton();

        super.onDestroy();
    }

    private void removeButton()
    {
        if (overlayButton != null && wm != null)
        {
            // After a failed showButton a view may not be attached; removing it would throw.
            if (overlayButton.getParent() != null) wm.removeView(overlayButton);
            if (topLeftView != null && topLeftView.getParent() != null) wm.removeView(topLeftView);
            overlayButton = null;
            topLeftView = null;
            mConfig.breakMonitoringButtonShown = false;
        }
    }

    /**
     * Creates the Handler on the calling thread's looper and creates the runnable once, then
     * schedules a run after 1000 ms; each completed run re-posts itself every HANDLER_DELAY.
     * Calling this again while a run is pending queues another run.
     */
    public void startMonitoringHandler() {
        if (monitoringHandler == null)
            monitoringHandler = new Handler();

        if (monitoringRunnable == null)
        {
            monitoringRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Reset first so the wait below only ends after this run's load completes.
                    messagesLoaded = false;
                    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: startHandler: enter run");

                    // Returning here skips the postDelayed at the end, so the loop stops until
                    // startMonitoringHandler is called again.
                    if (mConfig == null || mContext == null)
                    {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: config or context is null");
                        return;
                    } // if

                    // When checkTomTomEnabled is false the service tears itself down: onDestroy
                    // removes callbacks, button and notification, and nothing is re-posted.
                    if (!mConfig.checkTomTomEnabled())
                    {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: no tomtom -> destroy");
                        onDestroy();
                        return;
                    }

                    try {
                        mConfig.setTextMessagesLoadedListener(BreakMonitoringService.this);
                        mConfig.setTextStatusMessagesLoadedListener(BreakMonitoringService.this);

                        // Statuses are loaded only when missing or empty; otherwise the load goes
                        // straight to text messages. Both paths end in textMessagesLoaded.
                        if (mConfig.textStatusMessages == null || mConfig.textStatusMessages.size() == 0)
                        {
                            // Load statuses first, text messages follow once they are loaded
                            mConfig.loadTextStatusMessages();
                        } // if
                        else
                        {
                            // Load normal texts
                            mConfig.loadTextMessages();
                        }

                        // Blocks this thread in 100 ms waits until messagesLoaded turns true; the
                        // runnable object is both the lock and the wait target.
                        synchronized (monitoringRunnable)
                        {
                            while (!messagesLoaded)
                                wait(100L);
                        }

                        // The 15-minute notice is checked before the 30-minute one, so if both
                        // match, state 15 wins.
                        if (mConfig.getTextMessageText(getString(R.string.break_monitoring_15)))
                        {
                            breakMonitoringState = 15;
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: startHandler: 15 minutes");
                            showButton();
                        } // if
                        else if (mConfig.getTextMessageText(getString(R.string.break_monitoring_30)))
                        {
                            breakMonitoringState = 30;
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: startHandler: 30 minutes");
                            showButton();
                        } // if
                        else
                        {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: startHandler: 0");
                            breakMonitoringState = 0;
                            // No notice, so the button is taken down; removeButton does nothing if
                            // it was never shown.
                            removeButton();
                        } // else

                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: buildNotification");
                        buildNotification();

                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: postDelayed");
                        // Only a run that reaches here schedules the next one, so an exception
                        // caught below ends the loop.
                        monitoringHandler.postDelayed(monitoringRunnable, HANDLER_DELAY);
                    } // try
                    catch (Exception ex)
                    {
                        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "BreakMonitoringService: " + ex.getMessage());
                    }
                } //run
            };
        } // if

        monitoringHandler.postDelayed(monitoringRunnable, 1000L);

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: startHandler");
    } // startMonitoringHandler

    public void setContext(Context context)
    {
        mContext = context;
    }

    public void setConfiguration(Configuration config)
    {
        mConfig = config;
    }

    public void setIntent(Intent intent)
    {
        mIntent = intent;
    }

    public void buildNotification()
    {
        try
        {
            int iconResource = R.drawable.ic_info;

            // State 15 or 30 gives the ic_push icon and anything else gives ic_info. The chosen
            // icon is also stored in Configuration along with the status text.
            switch (breakMonitoringState)
            {
                case 0:
                default:
                    iconResource = R.drawable.ic_info;
                    break;
                case 15:
                case 30:
                    if (mConfig != null)
                        mConfig.breakMonitoringDrawable = R.drawable.ic_attention_large;

                    iconResource = R.drawable.ic_push;
                    break;
            } // switch

            if (mConfig != null)
            {
                mConfig.breakMonitoringDrawable = iconResource;
                mConfig.breakMonitoringText = getStatusMessage();
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: buildNotification");

            // From Android O the service runs in the foreground under a low-importance channel
            // with notification id 1779. Older versions post a plain notification under the same
            // id; tapping it launches mIntent and dismisses it.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                final String CHANNEL_ID = "BreakMonitoringService";

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID + " title", NotificationManager.IMPORTANCE_LOW);

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                startForeground(1779, new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(getString(R.string.break_monitoring)).setContentText(getStatusMessage()).setSmallIcon(iconResource).build());
            }
            else
            {
                // This branch uses mContext and mIntent, so both setters must have been called
                // first; any failure is only logged.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(mIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(iconResource);
                builder.setContentTitle(getString(R.string.break_monitoring));
                builder.setContentText(getStatusMessage());
                builder.setAutoCancel(true);
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.notify(1779, builder.build());
            } // else
        } // try
        catch (Exception ex)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "BreakMonitoringService: buildNotification error: " + ex.getMessage());
        } // catch
    } // buildNotification

    private void finishMonitoringHandler()
    {
        if (monitoringHandler != null)
        {
            monitoringHandler.removeCallbacks(monitoringRunnable);
        } // monitoringHandler != null
    } // finishMonitoringHandler

    private String getStatusMessage()
    {
        // Maps breakMonitoringState to its string resource; unknown values fall back to the
        // generic text.
        switch (breakMonitoringState)
        {
            case 0:
            default:
                return getString(R.string.break_monitoring_text);

            case 15:
                return getString(R.string.break_monitoring_15);

            case 30:
                return getString(R.string.break_monitoring_30);
        } // switch
    } // getStatusMessage

    public void setScreenSize(Point point)
    {
        // A null point is ignored and the previous size is kept. showButton uses x and y as the
        // button's initial position and ends in its catch block if no size was ever set.
        if (point != null)
            screenSize = point;
    } // setScreenSize

    private void showButton()
    {
        // The shown flag lives in Configuration, so a button that is already added is not added
        // again on later runs.
        if (mConfig.breakMonitoringButtonShown)
        {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoringService: showButton: button already visible");
            return;
        } // if

        alreadyClicked = false;

        try
        {
            mConfig.breakMonitoringButtonShown = true;

            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayButton = new Button(this);
            overlayButton.setOnTouchListener(this);
            overlayButton.setBackground(getResources().getDrawable(R.drawable.overlay_button_break_monitoring));
            overlayButton.setOnClickListener(this);

            // The overlay takes no focus and lets touches outside it reach the windows below.
            int layoutBehaviorFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            int overlayParam;
            int layoutHeightWidth = WindowManager.LayoutParams.WRAP_CONTENT;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                overlayParam = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                overlayParam = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            // Create button
            WindowManager.LayoutParams buttonParams = new WindowManager.LayoutParams(layoutHeightWidth, layoutHeightWidth, overlayParam, layoutBehaviorFlags, PixelFormat.TRANSLUCENT);
            buttonParams.gravity = Gravity.TOP | Gravity.START;
            // The screen size is used directly as the starting offset from the top-left corner.
            buttonParams.x = screenSize.x;
            buttonParams.y = screenSize.y;
            wm.addView(overlayButton, buttonParams);

            // Create view for calculating drop coords
            topLeftView = new View(this);
            // Zero-size view at layout position (0,0); its screen location gives the screen
            // position of the overlay's layout origin.
            WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(layoutHeightWidth, layoutHeightWidth, overlayParam, layoutBehaviorFlags, PixelFormat.TRANSLUCENT);
            topLeftParams.gravity = Gravity.TOP | Gravity.START;
            topLeftParams.x = 0;
            topLeftParams.y = 0;
            topLeftParams.width = 0;
            topLeftParams.height = 0;
            wm.addView(topLeftView, topLeftParams);
        } // try
        catch (Exception ex)
        {
            // Clears the flag and detaches whatever was added, so the next run can retry.
            mConfig.breakMonitoringButtonShown = false;
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "BreakMonitoringService: showButton error: " + ex.getMessage());
            removeButton();
        } // catch
    } // showButton

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        try
        {
            // Example: a button at screen (100,200) with the finger down at (110,215) gives an
            // offset of (-10,-15).
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                float x = event.getRawX();
                float y = event.getRawY();
                moving = false;
                int[] location = new int[2];
                overlayButton.getLocationOnScreen(location);
                originalXPos = location[0];
                originalYPos = location[1];
                offsetX = originalXPos - x;
                offsetY = originalYPos - y;
            } // if
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (topLeftView == null)
                    return false;

                int[] topLocation = new int[2];
                topLeftView.getLocationOnScreen(topLocation);
                System.out.println("topLeftX=" + topLocation[0]);
                System.out.println("originalX=" + originalXPos);
                System.out.println("topLeftY=" + topLocation[1]);
                System.out.println("originalY=" + originalYPos);

                float x = event.getRawX();
                float y = event.getRawY();

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayButton.getLayoutParams();
                // Continuing the example, a finger at (150,215) gives newX 140 and newY 200, which
                // is 40 px from the original and past the 3 px threshold.
                newX = (int) (offsetX + x);
                newY = (int) (offsetY + y);

                // Moves under movePix on both axes are ignored until a drag has started.
                if (Math.abs(newX - originalXPos) < movePix && Math.abs(newY - originalYPos) < movePix && !moving)
                    return false;

                // Converts screen coordinates to layout coordinates: with the origin view at
                // (0,24), params become (140,176).
                params.x = newX - (topLocation[0]);
                params.y = newY - (topLocation[1]);

                wm.updateViewLayout(overlayButton, params);
                moving = true;
            } // else if
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // After a drag the up event returns true from this branch, so no click is
                // performed.
                if (moving)
                {
                    if (Math.abs(newX - originalXPos) < movePix && Math.abs(newY - originalYPos) < movePix && !moving)
                    {
                        if (v.performClick())
                            onClick(v);

                        return false;
                    }
                    else
                        return true;
                }
                else
                {
                    // For a tap, performClick runs the click listener and onClick is then called
                    // directly; alreadyClicked makes the second call return early.
                    if (v.performClick())
                    {
                        onClick(v);
                        return true;
                    }

                    return false;
                }
            } // else if
        } // try
        catch (Exception ex)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "BreakMonitoringService: onTouch error: " + ex.getMessage());
            return false;
        } // catch

        return false;
    } // onTouch

    @Override
    public void onClick(View v)
    {
        if (alreadyClicked)
            return;

        removeButton();

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; the extra
        // marks the launch as coming from break monitoring.
        Intent tomtomIntent = new Intent(mContext.getApplicationContext(), LogoActivity.class);
        tomtomIntent.putExtra("from_break_monitoring", true);
        tomtomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(tomtomIntent);

        alreadyClicked = true;
    } // onClick

    @Override
    public void onFocusChanged()
    {

    }
}
