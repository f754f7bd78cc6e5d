/*
 * Follows the device position through LocationManager as a bound Android service and reports it to
 * a server with NetworkApi, plus a standstill report when no changed position was sent for a set
 * time. A client binds, takes the instance from LocalBinder, calls setContext and then
 * setAppConfigs. setAppConfigs runs initializeData, which loads the settings, gives NetworkApi the
 * stored login data, registers location updates and posts three delayed Handler tasks.
 * onLocationChanged keeps each valid fix in currentLocation; the GPS task sends it only when it
 * differs from lastLocation, and each such send restarts the standstill timer. onDestroy
 * unregisters the listener, removes the notification and cancels the tasks.
 */
package raldavik.de.cotrislauncher.util.services;

import static raldavik.de.cotrislauncher.util.Util.LOG_TYPE.DEBUG;
import static raldavik.de.cotrislauncher.util.Util.LOG_TYPE.ERROR;
import static raldavik.de.cotrislauncher.util.Util.LOG_TYPE.INFO;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkApi;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class GPSServiceTTT extends GlobalService implements LocationListener {
    protected static final String TAG = "GPSServiceTTT";
    /**
     * Shared by the foreground notification, the pre-Android-O notify call and cancelNotification,
     * so all of them address the same notification.
     */
    private static final int NOTIFICATION_ID = 1667;
    /**
     * Milliseconds: the minimum time between location updates, the first delay of the GPS task and
     * the period of the provider check task.
     */
    protected static final int LOCATION_INTERVAL = 1000;

    private Notification notification;
    protected Location currentLocation;
    /**
     * Gates every toast; it keeps its false default until loadSettings reads
     * gps_service_show_messages from the app config.
     */
    private boolean _showToast = false;
    private String vehicle;
    /**
     * Minimum movement in metres passed to requestLocationUpdates; initializeData runs
     * loadSettings, which can overwrite it, before updates are requested.
     */
    private float locationDistance = 150;
    /**
     * Milliseconds between GPS task runs after the first; 60 * 1000 is one minute.
     */
    protected int handlerDelay = 60 * 1000;
    /**
     * Copy of the last position handled by checkAndSendPosition; while it is null, the first valid
     * fix always counts as a new position.
     */
    private Location lastLocation = null;
    /**
     * 5 * 1 * 60 * 1000 = 300000 ms, five minutes; it is the standstill delay and is also
     * subtracted from the standstill timestamp.
     */
    private long standstillDuration = 5 * 1 * 60 * 1000;
    private GPSServiceCallBackHandler serviceCallBacks;
    private SharedPreferences sharedPreferences;
    private AppConfig appConfig;

    /**
     * When true, both send methods return at once while the Handler tasks keep running.
     */
    private boolean doNotSendPositions = false;

    /******* standstill handler ********/
    final Handler standstillHandler = new Handler();
    /**
     * Each Runnable is created once and kept, so removeCallbacks can cancel the same instance that
     * was posted.
     */
    private Runnable standstillRunnable;

    /******* gps handler ********/
    final Handler gpsHandler = new Handler();
    private Runnable gpsRunnable;

    /******* locationManager handler *******/
    final Handler locationManagerHandler = new Handler();
    private Runnable locationManagerRunnable;
    /**
     * Limits the provider-off message to once per outage; it goes back to true when a provider is
     * enabled again or a fix arrives.
     */
    private boolean showLocationManagerMessage = true;
    private LocationManager mLocationManager = null;


    /**
     * Called by LocationManager and directly by getLastKnownLocation; a rejected fix leaves
     * currentLocation at its previous value, and an accepted one is also handed to the callback
     * handler when one is set.
     */
    @Override
    public void onLocationChanged(Location location) {
        showLocationManagerMessage = true;
        if(!checkLocation(location)) {
            showToast("Keine Position gefunden");
            return;
        }

        currentLocation = location;
        showToast("Neue Position ermittelt: " + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
        if(serviceCallBacks != null) {
            serviceCallBacks.getCurrentPosition(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Lets a client bound in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public GPSServiceTTT getService() {
            return GPSServiceTTT.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * May stay null; onLocationChanged checks it before each call.
     */
    public void setCallBackHandler(GPSServiceCallBackHandler serviceCallBacks) {
        this.serviceCallBacks = serviceCallBacks;
    }

    /**
     * Settings are read before updates are requested and before the standstill task is posted, so
     * locationDistance and standstillDuration already hold their configured values; setNetworkApi
     * needs the preferences loaded first.
     */
    private void initializeData() {
        initializePreferences();
        loadSettings();
        setNetworkApi();
        initializeLocationManager();
        getLastKnownLocation();
        startGPSHandler();
        startStandstillHandler();
    }

    /**
     * Reuses the NetworkApi held by the Configuration singleton, or creates one when that is null;
     * both paths apply the login data, but only a new instance gets initOperationManager. Does
     * nothing while the preferences are not loaded.
     */
    public void setNetworkApi() {
        if(sharedPreferences == null) return;
        networkApi = Configuration.getInstance().networkApi;
        if(networkApi == null) {
            Util.writeLog(INFO, "NetworkOperation", "NetworkApi was null, new created by GPSServiceTTT (Service)");
            networkApi = new NetworkApi(mContext);
            setLoginData();
            if(mContext == null) {
                mContext = getApplicationContext();
            }
            networkApi.initOperationManager();
            Util.writeLog(INFO, "NetworkOperation", "NetworkApi mainThread by GPSServiceTTT started! (Service)");
            return;
        }
        setLoginData();
    }

    /**
     * Falls back to the application context when no context was set; mode 0 is
     * Context.MODE_PRIVATE.
     */
    private void initializePreferences() {
        if(mContext == null) {
            mContext = getApplicationContext();
        }

        sharedPreferences = mContext.getSharedPreferences(
                "other",
                0);
    }

    /**
     * Missing values default to empty strings; they are only logged and are still passed to
     * setAccountData. Requires sharedPreferences and networkApi to be set, as setNetworkApi
     * ensures.
     */
    private void setLoginData() {
        String account = sharedPreferences.getString(SERVICE_ACCOUNT, "");
        String user = sharedPreferences.getString(SERVICE_USER, "");
        String password = sharedPreferences.getString(SERVICE_PASSWORD, "");

        if(account == null || account.equals("") || user == null || user.equals("") || password == null || password.equals("")) {
            Util.writeLog(DEBUG, TAG, "login data not found");
        }

        networkApi.setAccountData(account, user, password);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Util.writeLog(DEBUG, TAG, "onCreate");
        super.onCreate();
        // No settings are loaded yet, so _showToast still holds false and this toast does not
        // appear on a new instance.
        showToast("GPS Erfassung gestartet!");
    }

    @Override
    public void onDestroy() {
        Util.writeLog(DEBUG, TAG, "onDestroy");
        // Unregistering before the reference is dropped stops further onLocationChanged calls to
        // the destroyed service.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mLocationManager = null;
        removeNotification();
        // Removes all pending Handler tasks; without this they would keep running after
        // destruction.
        finishHandlers();
        showToast("GPS Erfassung beendet!");
        super.onDestroy();
    }

    /**
     * The provider check task is posted only when the manager is first obtained, so repeated calls
     * do not start it again.
     */
    private void initializeLocationManager() {
        Util.writeLog(DEBUG, TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            startLocationManagerHandler();
        }
    }

    /**
     * Baut die Notification zusammen
     */
    public void buildNotification() {
        try {
            String notificationText = getString(R.string.get_gps_data_ttt);
            // Switches to the work-time text when neither the GPS nor the network provider is
            // enabled.
            if(!isLocationEnabled()) {
                notificationText = getString(R.string.gps_work_time);
            }
            Util.writeLog(DEBUG, TAG, "buildNotification");
            // From Android O the channel is created and the service moves to the foreground; only
            // this branch sets the notification field that removeNotification checks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // ANDROID O
                String chanelId = "GPSServiceTTT"; // channelId
                String channelTitle = "GPSServiceTTT title"; // channelTitle

                // create android channel
                NotificationChannel androidChannel = new NotificationChannel(chanelId, channelTitle, NotificationManager.IMPORTANCE_LOW);

                // Create Android Notification Manager
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Objects.requireNonNull(notificationManager).createNotificationChannel(androidChannel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, chanelId);
                notification = builder.setContentTitle(this.getString(R.string.raldavik_theme_title))
                        .setContentText(notificationText)
                        .setSmallIcon(R.drawable.ic_action_location_on).build();
                startForeground(NOTIFICATION_ID, notification);
            } else { // PRE ANDROID O
                // The pre-O branch needs mContext and posts a normal notification whose tap intent
                // targets this service class.
                if(mContext == null) return;
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
                Intent resultIntent = new Intent(mContext, GPSServiceTTT.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_action_location_on);
                mBuilder.setContentTitle(this.getString(R.string.raldavik_theme_title));
                mBuilder.setContentText(notificationText);
                mBuilder.setAutoCancel(true);

                NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                if (mNotifyMgr != null) {
                    mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
                }
            }
        } catch (Exception ex) {
            // Any failure while building is only logged.
            Util.writeLog(ERROR, "GPSServiceTTT", "GPSServiceTTT: buildNotification error: " + ex.getMessage());
        }
    }

    /**
     * A non-null notification means the service went to the foreground, so stopForeground(true)
     * ends that and removes the notification; otherwise the notification is cancelled by its id.
     */
    public void removeNotification() {
        if(notification != null) {
            stopForeground(true);
            return;
        }

        cancelNotification();
    }

    private void cancelNotification() {
        if(mContext == null) return;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Uses the network provider rather than GPS when both are enabled. Returns early when a
     * provider is enabled but neither location permission is granted; with no provider enabled it
     * goes on to the GPS branch, and any exception is logged. The last known fix goes through
     * onLocationChanged so it is checked like a live one; a null fix shows the no-position toast.
     */
    @SuppressWarnings({"MissingPermission"})
    protected void getLastKnownLocation() {
        try {
            if(mLocationManager == null) {
                initializeLocationManager();
            }

            if(mLocationManager == null) return;
            boolean hasGpsProvider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean hasNetworkProvider = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


            if((hasGpsProvider || hasNetworkProvider) && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Location location;
            if(hasNetworkProvider) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, locationDistance,
                        this);
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, locationDistance,
                        this);
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            onLocationChanged(location);
        } catch (Exception exception) {
            Util.writeLog(ERROR, TAG, exception.getMessage());
        }
    }

    /**
     * Must be called before setAppConfigs for the preferences to use this context; otherwise the
     * application context is taken.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Each call runs initializeData, and with it the whole setup, again.
     */
    public void setAppConfigs(AppConfig appConfigs) {
        this.appConfig = appConfigs;
        initializeData();
    }

    /**
     * The first run comes after LOCATION_INTERVAL (1 s) and later runs every handlerDelay; while
     * no position is known, each run requests updates and the last fix again.
     */
    protected void startGPSHandler() {
        if(gpsRunnable == null) {
            gpsRunnable = new Runnable() {
                public void run() {
                    Util.writeLog(DEBUG, TAG, "startHandler gps global ttt");
                    if(currentLocation == null) {
                        getLastKnownLocation();
                    }

                    checkAndSendPosition();
                    gpsHandler.postDelayed(this, handlerDelay);
                }
            };
        }

        gpsHandler.postDelayed(gpsRunnable, LOCATION_INTERVAL);
    }

    /**
     * Obtains the manager on demand and returns false when it cannot be obtained.
     */
    private boolean isLocationEnabled() {
        if(mLocationManager == null) {
            initializeLocationManager();
        }

        if(mLocationManager == null) return false;
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Reads the settings again on each call, then takes the vehicle id from the preferences; an
     * empty id returns false with a toast.
     */
    private boolean loadVehicle() {
        loadSettings();
        vehicle = sharedPreferences.getString("gps_vehicle_id", "");
        if(vehicle != null && !vehicle.equals("")) {
            Util.writeLog(DEBUG, TAG, "vehicle " + vehicle + " loaded");
            return true;
        }

        Util.writeLog(DEBUG, TAG, "vehicle not set");
        showToast("Kein Fahrzeug für die Positionsermittlung hinterlegt!");
        return false;
    }

    /**
     * Compares exact coordinate values, so any change counts: last (50.0, 8.0) against current
     * (50.0, 8.00001) returns true. A null current gives false and a null last gives true.
     */
    private boolean differentPositions(Location currentLocation, Location lastLocation) {
        if(currentLocation == null) return false;
        if(lastLocation == null) return true;
        Double currentLocationLong = currentLocation.getLongitude();
        Double lastLocationLong = lastLocation.getLongitude();
        Double currentLocationLa = currentLocation.getLatitude();
        Double lastLocationLa = lastLocation.getLatitude();

        return !(currentLocationLong.equals(lastLocationLong) && currentLocationLa.equals(lastLocationLa));
    }

    /**
     * Stores a copy, so the saved position stays independent of the currentLocation object.
     */
    private void setPosition() {
        if(currentLocation == null) return;
        lastLocation = new Location(currentLocation);
    }

    /**
     * Zero keeps the previous duration; any other value, including a negative one, is taken.
     */
    public void setStandstillDuration(long standstillDuration) {
        if(standstillDuration == 0) return;
        this.standstillDuration = standstillDuration;
    }

    /**
     * The task runs once after standstillDuration and does not post itself again, so another
     * standstill report needs restartStandstillHandler, which checkAndSendPosition calls on each
     * changed position.
     */
    private void startStandstillHandler() {
        if(standstillRunnable == null) {
            standstillRunnable = new Runnable() {
                public void run() {
                    sendStandstill();
                }
            };
        }

        standstillHandler.postDelayed(standstillRunnable, standstillDuration);
    }

    private void finishStandstillHandler() {
        standstillHandler.removeCallbacks(standstillRunnable);
    }

    /**
     * Cancels the pending task first so that only one standstill timer is pending.
     */
    private void restartStandstillHandler() {
        finishStandstillHandler();
        startStandstillHandler();
    }

    /**
     * Reports the standstill with the current fix, or "0" coordinates when none is known. The
     * timestamp marks the start of the standstill: with now at 1000000000 ms and a duration of
     * 300000 ms it is 999700000.
     */
    private void sendStandstill() {
        try {
            if(doNotSendPositions) {
                return;
            }

            if(!loadVehicle()) {
                showToast("Fahrzeug nicht gesetzt!");
                return;
            }

            String longTime, latTime;
            if (currentLocation == null) {
                longTime = "0";
                latTime = "0";
            } else {
                longTime = Double.toString(currentLocation.getLongitude());
                latTime = Double.toString(currentLocation.getLatitude());
            }

            Date currentTime = Calendar.getInstance().getTime();
            long finalTime = currentTime.getTime() - (standstillDuration);

            String[] params = {
                    "objectno=" + vehicle,
                    "longitude=" + longTime,
                    "latitude=" + latTime,
                    "timestamp=" + finalTime};

            Util.writeLog(DEBUG, TAG, "standstill: objectno=" + vehicle + ",longitude=" + longTime + ",latitude=" + latTime + ",timestamp=" + finalTime);
            networkApi.execute(
                    "send-worktime-standstill", false, params, true,
                    true,  "worktime-app", "worktime_app", null);
            showToast("Stillstand für Fahrzeug " + vehicle + " gespeichert");
        } catch (Exception exception) {
            Util.writeLog(ERROR, TAG, exception.getMessage());
        }
    }

    /**
     * Sends the current fix with the current time in milliseconds; the vehicle goes under the key
     * vehicle here, while the standstill report uses objectno.
     */
    private void sendDataByService() {
        try {
            if(doNotSendPositions) {
                return;
            }

            if(!loadVehicle()) {
                showToast("Fahrzeug nicht gesetzt!");
                return;
            }

            if(currentLocation == null) {
                showToast("Aktuelle Position nicht gefunden!");
                return;
            }

            Date currentTime = Calendar.getInstance().getTime();
            String[] params = {
                    "vehicle=" + vehicle,
                    "longitude=" + currentLocation.getLongitude(),
                    "latitude=" + currentLocation.getLatitude(),
                    "timestamp=" + currentTime.getTime()};

            Util.writeLog(DEBUG, TAG, "position: vehicle=" + vehicle + ",longitude=" + currentLocation.getLongitude() + ",latitude=" + currentLocation.getLatitude() + ",timestamp=" + currentTime.getTime());
            networkApi.execute(
                    "send-tv-position", false, params, true,
                    true, "tourmanagement-app", "tourmanagement_app", null);
            showToast("Position für Fahrzeug " + vehicle + " versendet [" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "]");
        } catch (Exception exception) {
            Util.writeLog(ERROR, TAG, exception.getMessage());
        }
    }

    /**
     * Needs both _showToast and a context; the text is prefixed, and it is logged only when shown.
     */
    private void showToast(String text) {
        if(!_showToast) return;
        if(mContext == null) return;
        if(text != null && !text.equals("")) {
            Toast.makeText(mContext.getApplicationContext(), "GPS (WEBFLEET): " + text, Toast.LENGTH_LONG).show();
            Util.writeLog(DEBUG, TAG, text);
        }
    }

    /**
     * Without an app config the field defaults stay. Intervals and durations are read in
     * milliseconds and the distance in metres; a stand_still_duration of 0 is ignored by
     * setStandstillDuration.
     */
    private void loadSettings() {
        if(appConfig == null) {
            Util.writeLog(DEBUG, TAG, "gpsService: no global preferences set!");
            return;
        }

        _showToast = appConfig.getBoolean("gps_service_show_messages");
        locationDistance = appConfig.getInt("gps_service_distance", 150);
        handlerDelay = appConfig.getInt("gps_service_position_interval", 60 * 1000);
        setStandstillDuration(appConfig.getInt("stand_still_duration", 5 * 60 * 1000));

        getSettingsToast();
    }

    /**
     * Integer division truncates: a handlerDelay of 90000 ms shows as 1 minute.
     */
    private void getSettingsToast() {
        showToast("Gesetzte Einstellungen: Distanz: " + locationDistance + "m" +
                " | Übermittlungsintervall für Positionen: " + handlerDelay / 1000 / 60 + " Minuten" +
                " | Stillstandserkennung ab " + (standstillDuration / 1000 / 60) + " Minuten" +
                "Übermittlung der Positionen: " + Util.getTextForBool(!doNotSendPositions, "an", "aus"));
    }

    private void finishHandlers() {
        finishStandstillHandler();
        finishLocationManagerHandler();
        finishGPSHandler();
    }

    /**
     * Sends whenever a fix is known, changed or not; it neither updates lastLocation nor restarts
     * the standstill timer.
     */
    public void sendLastPosition() {
        if(currentLocation != null) {
            sendDataByService();
        }
    }

    private boolean checkLocation(Location location) {
        // Locations with a longitude or latitude of exactly zero are treated as no position.
        return location != null && location.getLongitude() != 0 && location.getLatitude() != 0;
    }

    /**
     * Restarts the standstill timer before sending, then saves the position; setPosition runs even
     * when sendDataByService returned early, so that fix is not offered again.
     */
    private void checkAndSendPosition() {
        if(!differentPositions(currentLocation, lastLocation) || currentLocation == null) return;
        restartStandstillHandler();
        sendDataByService();
        setPosition();
    }

    private void sendAcceptedMessage() {
    }

    /**
     * Checks the providers every LOCATION_INTERVAL; while they are off, the message shows on the
     * first run only and showLocationManagerMessage holds it back afterwards.
     */
    private void startLocationManagerHandler() {
        if(locationManagerRunnable == null) {
            locationManagerRunnable = new Runnable() {
                public void run() {
                    if(!isLocationEnabled()) {
                        if(showLocationManagerMessage) {
                            showMessageDialog();
                            showLocationManagerMessage = false;
                        }
                    } else {
                        showLocationManagerMessage = true;
                    }

                    locationManagerHandler.postDelayed(this, LOCATION_INTERVAL);
                }
            };
        }

        locationManagerHandler.postDelayed(locationManagerRunnable, LOCATION_INTERVAL);
    }

    private void finishLocationManagerHandler() {
        locationManagerHandler.removeCallbacks(locationManagerRunnable);
    }

    /**
     * Shown as a toast, so it appears only while _showToast is on.
     */
    private void showMessageDialog() {
        showToast(getString(R.string.gps_work_time));
    }

    private void finishGPSHandler() {
        gpsHandler.removeCallbacks(gpsRunnable);
    }

    /***************** Settings ***********************/
    public void cancelPositionSending(boolean doNotSendPositions) {
        // True stops both kinds of report until it is called again with false; the Handler tasks
        // keep running.
        this.doNotSendPositions = doNotSendPositions;
    }
}
