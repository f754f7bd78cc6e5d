/*
 * Tracks the device position for a vehicle and reports it to a server as a long-running service. A
 * client binds through LocalBinder, should call setActivity, then calls setContext, which runs
 * initializeData; setAppConfigs loads the tuning values. Accepted fused-location fixes go through
 * onLocationChanged into currentLocation. A periodic runnable compares currentLocation with
 * lastLocation, and on a change it sends the position, copies it into lastLocation and rearms a
 * one-shot standstill timer; if that timer fires, a standstill record is sent. A one-second
 * watcher polls whether location providers are on, swaps the notification text, prompts for
 * location settings and retries starting location updates until they have been requested.
 */
package raldavik.de.cotrislauncher.util.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.config.AppConfig;
import raldavik.de.cotrislauncher.util.network.NetworkApi;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Registered as connection callback and failure listener for both the field client and the
 * temporary client in createGPSWatcher; onLocationChanged is also the common entry point for fixes
 * from the fused callback and from the last-known-location lookup.
 */
public class GPSService extends GlobalService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Serves as log tag and also as the notification channel id, with the channel name derived
     * from it.
     */
    protected static final String TAG = "GPSService";
    /**
     * Gates showToast unless its caller passes alwaysShow; loadSettings sets it from config.
     */
    private boolean _showToast = false;
    /**
     * Gates sendLogData; loadSettings sets it from config.
     */
    private boolean _sendLogData = false;
    /**
     * Smallest displacement in metres for fused updates. It is read only when startLocationUpdates
     * builds the request, so a later loadSettings changes only requests built afterwards.
     */
    private float locationDistance= 150.0f;
    /**
     * Milliseconds; used both as the fused update interval and as the delay before the first run
     * of the periodic position runnable.
     */
    protected final static int LOCATION_INTERVAL = 1000;
    /**
     * Milliseconds between runs of the periodic position runnable; the default of 60000 is one
     * minute.
     */
    protected int handlerDelay = 60000;
    /**
     * Copy of the position last handled by the periodic runnable; differentPositions compares
     * currentLocation against it.
     */
    private Location lastLocation = null;
    /**
     * Milliseconds without a position change before a standstill is sent; 300000 is five minutes.
     * It is also subtracted from the current time to date the standstill record.
     */
    private long standstillDuration = 300000;
    /**
     * One-shot runnable that calls sendStandstill; created lazily on the first start and reused
     * after that.
     */
    private Runnable standstillRunnable;
    /**
     * These handlers use the no-argument constructor, so they post to the looper of the thread
     * that constructs the service.
     */
    final Handler standstillHandler = new Handler();
    final Handler gpsHandler = new Handler();
    /**
     * Self-reposting periodic runnable, created once by startGPSHandler.
     */
    private Runnable gpsRunnable;
    private AppConfig appConfig = null;
    private String vehicle;
    /**
     * Host activity for the location settings resolution dialog in createGPSWatcher.
     */
    private Activity mActivity;
    /**
     * Receives every fix that passes checkLocation.
     */
    private GPSServiceCallBackHandler callBackHandler;
    /**
     * Preferences file "other"; the login data and the vehicle id are read from it.
     */
    private SharedPreferences sharedPreferences;
    private LocationManager mLocationManager = null;
    private Notification notification;
    /**
     * Limits createGPSWatcher to one settings prompt; the watcher clears it once location is back
     * on, and setGpsMessageAlreadyShown can change it from outside.
     */
    private boolean gpsMessageAlreadyShown = false;
    final Handler locationManagerHandler = new Handler();
    private Runnable locationManagerRunnable;
    private GoogleApiClient mGoogleApiClient;
    /**
     * locationEnabled is the latest provider state; lastLocationEnabledState is the previous one,
     * and a difference between them triggers changeNotification.
     */
    private boolean locationEnabled = true;
    private boolean lastLocationEnabledState = true;
    /**
     * When true, both position and standstill sends return early; set through
     * cancelPositionSending.
     */
    private boolean doNotSendPositions = false;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * Only startLocationUpdates sets this, to true, once fused updates have been requested;
     * nothing in this class sets it back. It keeps startLocationProcesses from requesting twice
     * and stops the watcher's retries.
     */
    private boolean locationUpdatesRequested = false;
    /**
     * Latest fix accepted by checkLocation; read by the periodic runnable and the send methods.
     */
    protected Location currentLocation;
    FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Handed to every binding client so it can reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public void onConnected(Bundle bundle)
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"Connection established.");
    }

    /**
     * Reconnects only the client held in the field; the temporary client from createGPSWatcher is
     * not reconnected here.
     */
    @Override
    public void onConnectionSuspended(int i)
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"Connection Suspended");
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Util.writeLog(Util.LOG_TYPE.ERROR,TAG,"Connection failed. Error: " +
                connectionResult.getErrorCode());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The client exists
     * only after setContext ran initializeData, hence the null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.connect();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onCreate()
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"onCreate");
        super.onCreate();
        showToast("GPS Erfassung gestartet!", false);
    }

    /**
     * Gives bound clients the running service instance, so they can call setContext, setAppConfigs
     * and the other public methods.
     */
    public class LocalBinder extends Binder
    {
        public GPSService getService()
        {
            // Return this instance so clients can call public methods
            return GPSService.this;
        }
    }

    public void setCallBackHandler(GPSServiceCallBackHandler callBackHandler)
    {
        this.callBackHandler = callBackHandler;
    }

    /**
     * Order matters: preferences must be loaded before setNetworkApi, which returns at once
     * without them. The location manager is created and its watcher started before the fused
     * client, and getLastKnownLocation comes last because it needs the fused client.
     * createGPSWatcher runs first so the settings check starts right away.
     */
    private void initializeData()
    {
        createGPSWatcher();
        initializePreferences();
        setNetworkApi();
        createGoogleApiClient();
        initializeLocationManager();
        initializeFusedLocationProviderClient();
        getLastKnownLocation();
    }

    /**
     * Reuses the shared network instance from Configuration when there is one, otherwise creates
     * and starts a new one; in both cases the account data from preferences is applied. Any
     * exception is only logged.
     */
    public void setNetworkApi()
    {
        if (sharedPreferences == null)
        {
            return;
        }

        try
        {
            networkApi =  Configuration.getInstance().networkApi;

            if (networkApi == null)
            {
                Util.writeLog(Util.LOG_TYPE.INFO,"NetworkOperation",
                        "NetworkApi was null, new created by GPSService (Service)");

                // Built with mContext as it is at this point; the application-context fallback
                // just below only affects later code.
                networkApi = new NetworkApi(mContext);
                setLoginData();

                if(mContext == null)
                {
                    mContext = getApplicationContext();
                }
                // Starts the operation manager only for an instance created here; a shared one is
                // assumed to be running already.
                networkApi.initOperationManager();

                Util.writeLog(Util.LOG_TYPE.INFO,"NetworkOperation",
                        "NetworkApi mainThread by GPSService started! (Service)");
            }
            else
            {
                setLoginData();
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Falls back to the application context when no context was supplied, so preferences can still
     * be read.
     */
    private void initializePreferences()
    {
        try
        {
            if(mContext == null)
            {
                mContext = getApplicationContext();
            }
            sharedPreferences =
                    mContext.getSharedPreferences("other",Context.MODE_PRIVATE);

        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Missing credentials are only logged. The values, possibly empty, are still passed to
     * setAccountData, and a null sharedPreferences ends in the catch block.
     */
    private void setLoginData()
    {
        try
        {
            String account = sharedPreferences.getString("service_account", "");
            String user = sharedPreferences.getString("service_user", "");
            String password = sharedPreferences.getString("service_password", "");

            if ((account == null || account.equals("")) ||
                (user == null || user.equals("")) ||
                (password == null || password.equals("")))
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"login data not found");
            }

            networkApi.setAccountData(account,user,password);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Idempotent once updates have been requested. The periodic runnable starts only if the
     * request went through, so when location is off or permission is missing the flag stays false
     * and the watcher keeps retrying through getLastKnownLocation.
     */
    private void startLocationProcesses()
    {
        try
        {
            if (locationUpdatesRequested)
            {
                return;
            }
            startLocationUpdates();
            if (locationUpdatesRequested)
            {
                startGPSHandler();
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /*
    * destroy all things
    * */
    @Override
    public void onDestroy()
    {
        try
        {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "onDestroy");
            showToast("GPS Erfassung beendet!", false);

            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            {
                mGoogleApiClient.disconnect();
            }

            if (mFusedLocationProviderClient != null && mLocationCallback != null)
            {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }

            removeNotification();
            finishHandlers();
            showToast("GPS Erfassung beendet!", false);

            super.onDestroy();
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /*
    * create default google api object
    * */
    private void createGoogleApiClient()
    {
        try
        {
            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"createGoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /*
    * create default location manager object
    * */
    private void initializeLocationManager()
    {
        try
        {
            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"initializeLocationManager");

            if (mLocationManager == null)
            {
                mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                startLocationManagerHandler();
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /*
    * create fused location provider client for moder api
    * */
    private void initializeFusedLocationProviderClient()
    {
        try
        {
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /*
     * create notification (needed, because this service will "run" in foreground)
     * */
    public void buildNotification()
    {
        try
        {
            int id = 1667;
            String message = getString(R.string.get_gps_data);

            if (locationEnabled == false)
            {
                message = getString(R.string.gps_work_time);
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"buildNotification");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = TAG;
                CharSequence channelName = TAG + " title";
                int importance = android.app.NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                ((NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE))).createNotificationChannel(notificationChannel);

                notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getString(R.string.raldavik_theme_title))
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_action_location_on)
                        .build();

                // From Android O on, a started location service must run in the foreground with a
                // notification.
                startForeground(id, notification);
            }
            else
            {
                // On older versions the notification is built from mContext, so nothing is shown
                // without one.
                if (mContext == null)
                {
                    return;
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

                Intent notificationIntent = new Intent(mContext, GPSService.class);

                TaskStackBuilder     stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addNextIntent(notificationIntent);
                // Tapping the notification sends an intent to this service class through a task
                // stack; FLAG_UPDATE_CURRENT refreshes an existing pending intent rather than
                // creating another.
                PendingIntent intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(intent);

                builder.setSmallIcon(R.drawable.ic_action_location_on);
                builder.setContentTitle(getString(R.string.raldavik_theme_title));
                builder.setContentText(message);

                builder.setAutoCancel(true);

                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                if (mNotificationManager != null)
                {
                    mNotificationManager.notify(id, builder.build());
                }
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,"buildNotification error: " + e.getMessage());
        }
    }

    /**
     * The notification field is set only on the Android O and later path, so on older versions
     * nothing is removed here; stopForeground(true) also takes down the notification.
     */
    private void removeNotification()
    {
        try
        {
            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"notification removed");

            if (notification != null)
            {
                stopForeground(true);
            }
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Rejected fixes leave currentLocation as it was. Nothing is sent here; the periodic runnable
     * picks up currentLocation on its next run.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            boolean locationOk = checkLocation(location);
            if(locationOk == false)
            {
                return;
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"on location changed");

            currentLocation = location;

            if(callBackHandler != null)
            {
                callBackHandler.getCurrentPosition(location);
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Returns without setting locationUpdatesRequested when location is off or neither location
     * permission is granted. Updates arrive at most every LOCATION_INTERVAL ms and only after a
     * movement of at least locationDistance metres; with the default, a move of 150 m or more.
     */
    protected void startLocationUpdates()
    {
        try
        {
            if(isLocationEnabled() == false)
            {
                showToast("Kein GPS Signal!", false);
                return;
            }

            mLocationRequest =  LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(LOCATION_INTERVAL)
                    .setFastestInterval(LOCATION_INTERVAL)
                    .setSmallestDisplacement(locationDistance);

            // A new callback is stored on every successful build so onDestroy can remove the one
            // that was registered.
            mLocationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    if (locationResult == null)
                    {
                        Util.writeLog(Util.LOG_TYPE.ERROR,TAG,"location callback returned result null");
                        return;
                    }
                    // Only the newest fix of a batch is passed on.
                    onLocationChanged(locationResult.getLastLocation());
                }
            };

            // Either fine or coarse permission is enough to continue.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)
            {
                Util.writeLog(Util.LOG_TYPE.ERROR,TAG,"check self permission access fine location failed");
                return;
            }
            else
            {
                // Callbacks are delivered on the looper of the calling thread.
                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        Looper.myLooper()
                );
                locationUpdatesRequested = true;
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Only fixes with both longitude and latitude other than zero pass. A null fix, a zero value
     * on either axis, or any exception returns false.
     */
    private boolean checkLocation(Location location)
    {
        try
        {
            boolean result = false;

            if(location == null)
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"location in checkLocation is null");
            }
            else if(location.getLongitude() == 0 || location.getLatitude() == 0)
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"location in checkLocation has no lat or no lng");
            }


            // For example, a fix with latitude 0.0 and longitude 8.4 is rejected, just as a null
            // one is.
            if (location != null &&
                location.getLongitude() != 0 &&
                location.getLatitude() != 0)
            {
                result = true;
            }

            return result;
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
            return false;
        }
    }

    /**
     * Asynchronous: returns at once and does the work in the success listener. It returns without
     * doing anything while location is off or permission is missing, and the watcher calls it
     * again each second until updates have been requested.
     */
    protected void getLastKnownLocation()
    {
        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"getLastKnownLocation");
        try
        {
            if(isLocationEnabled() == false)
            {
                return;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            mFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            try
                            {
                                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,
                                        "fused location provider returned success");
                                // The cached fix may be null; checkLocation rejects it without
                                // throwing.
                                boolean ok = checkLocation(location);

                                if(ok)
                                {
                                    onLocationChanged(location);
                                }
                                else
                                {
                                    Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,
                                            "fused location provider check location false");
                                }
                                // Runs whether or not a cached fix was accepted, so continuous
                                // updates start even on a device with no last location.
                                startLocationProcesses();
                            }
                            catch (Exception e)
                            {
                                Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * True when either the GPS or the network provider is enabled. When the state differs from the
     * previous call, the notification is rebuilt; for example, going from true to false shows the
     * work-time text and forces a toast.
     */
    private boolean isLocationEnabled()
    {
        try
        {
            if (mLocationManager == null)
            {
                initializeLocationManager();
            }

            if(mLocationManager == null)
            {
                return false;
            }

            // Must be assigned before changeNotification, because buildNotification reads
            // locationEnabled to pick the text.
            locationEnabled = (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

            if(lastLocationEnabledState != locationEnabled)
            {
                changeNotification();
            }

            lastLocationEnabledState = locationEnabled;

            return lastLocationEnabledState;
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
            return false;
        }
    }

    /**
     * The toast passes alwaysShow, so the user sees when location is off even with toasts turned
     * off in config.
     */
    private void changeNotification()
    {
        try
        {
            removeNotification();

            if (locationEnabled == false)
            {
                showToast(getString(R.string.gps_work_time), true);
            }

            buildNotification();
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Should be set before setContext, because initializeData starts the settings check that may
     * need this activity to show its dialog.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Each call runs the full initializeData sequence again.
     */
    public void setContext(Context context)
    {
        mContext = context;
        initializeData();
    }

    /**
     * Settings are applied immediately; the distance affects only location requests built
     * afterwards.
     */
    public void setAppConfigs(AppConfig appConfig)
    {
        this.appConfig = appConfig;
        loadSettings();
    }

    /**
     * The runnable is built once and each call posts it, first after LOCATION_INTERVAL ms, after
     * which it reposts itself every handlerDelay ms. On the first run with a fix, lastLocation is
     * still null, so differentPositions returns true and the first position is sent at once.
     */
    protected void startGPSHandler()
    {
        if(gpsRunnable == null)
        {
            gpsRunnable = new Runnable()
            {
                public void run()
                {
                    try
                    {

                        Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"startHandler gps global");

                        if(currentLocation == null)
                        {
                            // The lookup is asynchronous, so currentLocation is still null in this
                            // run and only the no-change branch below is taken.
                            getLastKnownLocation();
                        }

                        boolean differentLatLng = differentPositions(currentLocation, lastLocation);

                        if (differentLatLng && currentLocation != null)
                        {
                            // The standstill timer is rearmed only on a position change; with no
                            // change for standstillDuration, one standstill record is sent.
                            restartStandstillHandler();
                            sendDataByService();
                            // lastLocation is updated even when sendDataByService returned without
                            // sending, for example with no vehicle set or sending cancelled.
                            setPosition();
                        }

                        if(differentLatLng)
                        {
                            sendLogData("New position detected");
                            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"New position detected");
                        }
                        else
                        {
                            sendLogData("No position change detected");
                            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"No position change detected");
                        }
                    }
                    catch (Exception e)
                    {
                        Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
                    }

                    // Reposted outside the try block, so the cycle continues after an exception.
                    gpsHandler.postDelayed(this,handlerDelay);
                }
            };
        }

        gpsHandler.postDelayed(gpsRunnable,LOCATION_INTERVAL);
    }

    private void finishGPSHandler()
    {
        try
        {
            gpsHandler.removeCallbacks(gpsRunnable);
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Reloads settings on every call so config changes take effect, which also repeats the
     * settings toast. The vehicle id comes from preferences; an empty value or any exception, such
     * as missing preferences, returns false.
     */
    private boolean loadVehicle()
    {
        try
        {
            loadSettings();

            vehicle = sharedPreferences.getString("gps_vehicle_id","");

            if (vehicle == null || vehicle.equals(""))
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"vehicle not set");
                showToast("Kein Fahrzeug für die Positionsermittlung hinterlegt!",false);
                return false;
            }
            else
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"vehicle " + vehicle +" loaded");
            }
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
            return false;
        }
        return true;
    }



    /**
     * A null new fix never counts as a change; a null previous fix always does. Coordinates are
     * compared for exact equality, so (8.4, 49.0) against (8.4, 49.0) gives false, while any
     * difference in the last digit gives true.
     */
    private boolean differentPositions(Location newLocation, Location previousLocation)
    {
        if (newLocation == null)
        {
            return false;
        }

        if (previousLocation == null)
        {
            return true;
        }

        try
        {
            Double lng_current = newLocation.getLongitude();
            Double lng_last = previousLocation.getLongitude();
            Double lat_current = newLocation.getLatitude();
            Double lat_last = previousLocation.getLatitude();

            if (lng_current.equals(lng_last) && lat_current.equals(lat_last))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
            return false;
        }

        return true;

    }

    /**
     * Stores a separate copy through Location's copy constructor, so lastLocation keeps its values
     * when currentLocation is reassigned.
     */
    private void setPosition()
    {
        if (currentLocation == null)
        {
            return;
        }
        lastLocation = new Location(currentLocation);
    }

    /**
     * Zero is ignored and the previous duration is kept; any other value, negative ones included,
     * is accepted.
     */
    public void setStandstillDuration(long duration)
    {
        if (duration != 0)
            standstillDuration = duration;
    }

    /**
     * Posts the standstill runnable once; it does not repost itself.
     */
    private void startStandstillHandler()
    {
        try
        {
            if(standstillRunnable == null)
            {
                standstillRunnable = new Runnable()
                {
                    public void run()
                    {
                        sendStandstill();
                    }
                };
            }
            standstillHandler.postDelayed(standstillRunnable, standstillDuration);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    private void finishStandstillHandler()
    {
        try
        {
            standstillHandler.removeCallbacks(standstillRunnable);
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Removing any pending run before posting keeps at most one standstill timer pending.
     */
    private void restartStandstillHandler()
    {

        try
        {
            finishStandstillHandler();
            startStandstillHandler();
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }

    }

    /**
     * Skipped when sending is cancelled or no vehicle is set. Without a fix the coordinates are
     * sent as "0".
     */
    private void sendStandstill()
    {
        try
        {
            if (doNotSendPositions == true)
            {
                return;
            }

            boolean vehicleSet = loadVehicle();

            if (vehicleSet == false)
            {
                showToast("Fahrzeug nicht gesetzt!",false);
                return;
            }

            String longitude;
            String latitude;

            if (currentLocation == null)
            {
                longitude = "0";
                latitude = "0";
            }
            else
            {
                longitude = Double.toString(currentLocation.getLongitude());
                latitude = Double.toString(currentLocation.getLatitude());
            }

            Date now = Calendar.getInstance().getTime();
            long dateTs = now.getTime();
            // The record is dated back to when the standstill began; for example, now =
            // 1,000,000,000 ms and duration 300000 give 999,700,000.
            long timestamp = dateTs - standstillDuration;

            String[] dataList = {"objectno="+vehicle ,"longitude="+longitude,"latitude="+latitude,"timestamp="+timestamp};

            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,
                    "standstill: " +
                            "objectno="+vehicle +
                            ",longitude="+longitude +
                            ",latitude="+latitude +
                            ",timestamp="+timestamp);

            networkApi.execute("send-worktime-standstill", false, dataList, true, true, "worktime-app", "worktime_app",null);

            showToast("Stillstand für Fahrzeug "+ vehicle + " gespeichert",false);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Sends currentLocation stamped with the current time; it returns silently when cancelled or
     * without a fix, and when no vehicle is set loadVehicle has already logged it. The key here is
     * "vehicle=", while the standstill record uses "objectno=".
     */
    private void sendDataByService()
    {
        try
        {
            if (doNotSendPositions == true)
            {
                return;
            }

            boolean vehicleSet = loadVehicle();

            if (vehicleSet == false)
            {
                return;
            }

            if (currentLocation == null)
            {
                return;
            }

            Date now = Calendar.getInstance().getTime();
            String[] dataList = {"vehicle=" + vehicle,
                    "longitude=" + currentLocation.getLongitude(),
                    "latitude=" + currentLocation.getLatitude(),
                    "timestamp=" + now.getTime()};

            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,
                    "position: " +
                            "vehicle="+vehicle +
                            ",longitude="+currentLocation.getLongitude() +
                            ",latitude="+currentLocation.getLatitude() +
                            ",timestamp="+now.getTime());

            networkApi.execute("send-tv-position", false, dataList, true, true, "tourmanagement-app", "tourmanagement_app", null);

            showToast("Position für Fahrzeug "+ vehicle + " versendet ["+currentLocation.getLatitude()+"," +currentLocation.getLongitude()+"]",false);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * alwaysShow overrides the config switch. A toast also needs a context and a non-empty
     * message, and is always shown long with a fixed prefix.
     */
    private void showToast(String message, boolean alwaysShow)
    {
        try
        {
            if (_showToast || alwaysShow)
            {
                if(mContext != null && message != null && !message.equals(""))
                {
                    Toast.makeText(mContext.getApplicationContext(), "GPS (Google): " + message, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Does nothing until setAppConfigs supplies a config. Fallbacks are 150 m, 60000 ms and 300000
     * ms; a configured standstill duration of 0 is dropped by setStandstillDuration.
     */
    private void loadSettings()
    {
        try
        {
            if ( this.appConfig == null )
            {
                Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"gpsService: no global preferences set!");
                return;
            }
            _showToast = this.appConfig.getBoolean("gps_service_show_messages");
            _sendLogData = this.appConfig.getBoolean("gps_send_logs");

            locationDistance =
                this.appConfig.getInt("gps_service_distance", 150);

            handlerDelay =
                this.appConfig.getInt("gps_service_position_interval", 60000);

            int duration = this.appConfig.getInt("stand_still_duration", 300000);
            setStandstillDuration(duration);
            getSettingsToast();
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Minutes use integer division: 60000 ms gives 1, 90000 ms also gives 1, and 30000 ms gives 0.
     */
    private void getSettingsToast()
    {

        try
        {
            showToast("Gesetzte Einstellungen: Distanz: " + locationDistance +"m" + " | " +
                    "Übermittlungsintervall für Positionen: " + handlerDelay / 1000 / 60 + " Minuten | " +
                    "Stillstandserkennung ab " + standstillDuration / 1000 / 60 + " Minuten " +
                    "Übermittlung der Positionen: " + Util.getTextForBool(!doNotSendPositions, "an", "aus")
                        ,false);
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Cancels the standstill, watcher and position runnables; each helper logs its own failure, so
     * one error does not skip the others.
     */
    private void finishHandlers()
    {
        try
        {
            finishStandstillHandler();
            finishLocationManagerHandler();
            finishGPSHandler();
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Sends immediately, outside the periodic cycle, without updating lastLocation or the
     * standstill timer.
     */
    public void sendLastPosition()
    {
        if(currentLocation != null)
        {
            sendDataByService();
        }
    }

    /**
     * Every second: while location is off, the settings prompt is started once; once it is back
     * on, the flag is cleared so a later outage prompts again, and the lookup that starts updates
     * is retried until they have been requested.
     */
    private void startLocationManagerHandler()
    {
        try
        {
            if(locationManagerRunnable == null)
            {
                locationManagerRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(isLocationEnabled() == false)
                        {
                            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"gps location manager disabled");
                            if(gpsMessageAlreadyShown == false)
                            {
                                // createGPSWatcher does nothing while gpsMessageAlreadyShown is
                                // true; only the watcher's own reset lets it run again.
                                createGPSWatcher();
                                gpsMessageAlreadyShown = true;
                            }
                        }
                        else
                        {
                            gpsMessageAlreadyShown = false;
                            if (!locationUpdatesRequested)
                            {
                                getLastKnownLocation();
                            }
                        }

                        locationManagerHandler.postDelayed(this,1000);
                    }
                };
            }

            locationManagerHandler.postDelayed(locationManagerRunnable,1000);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    private void finishLocationManagerHandler()
    {
        try
        {
            locationManagerHandler.removeCallbacks(locationManagerRunnable);
        } catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    /**
     * Checks the device settings against a high-accuracy request using a separate, temporary
     * client that is disconnected when the result arrives. Only RESOLUTION_REQUIRED is acted on,
     * by showing the system dialog from mActivity; other status codes fall through.
     */
    private void createGPSWatcher()
    {
        try
        {
            if(gpsMessageAlreadyShown == true)
            {
                return;
            }

            gpsMessageAlreadyShown = true;

            final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // These intervals apply only to this settings check; actual updates use the request
            // built in startLocationUpdates.
            locationRequest.setInterval(30000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Asks for the settings dialog to be shown whenever a resolution is needed.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>()
            {
                @Override
                public void onResult(LocationSettingsResult result)
                {
                    mGoogleApiClient.disconnect();
                    try
                    {
                        final Status status = result.getStatus();
                        switch (status.getStatusCode())
                        {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try
                                {
                                    status.startResolutionForResult(mActivity, 1000);
                                } catch (IntentSender.SendIntentException e)
                                {
                                    //Ignore the error.
                                }
                                break;
                        }
                    }
                    catch (NullPointerException e)
                    {
                        Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
                    }
                }
            });
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }

    public void setGpsMessageAlreadyShown(boolean shown)
    {
        gpsMessageAlreadyShown = shown;
    }

    /**
     * True stops both position and standstill sends; the periodic runnable keeps running and
     * lastLocation still advances.
     */
    public void cancelPositionSending(boolean cancel)
    {
        doNotSendPositions = cancel;
    }

    /**
     * Adds the vehicle from the last loadVehicle call and the current time, then wraps the text in
     * a JSON object under "messages". For example, "New position detected" with vehicle 12 becomes
     * {"messages":"New position detected for vehicle 12 at <time>"}. Returns an empty string on an
     * exception.
     */
    private String buildLogMessage(String message)
    {
        try
        {
            if(vehicle != null && !vehicle.equals(""))
            {
                message += " for vehicle "+vehicle;
            }

            Date now = Calendar.getInstance().getTime();
            long timestamp = now.getTime();
            message += " at "+Util.getDateTimeString(timestamp,"dd.MM.yyyy HH:mm:ss");

            message = "{\"messages\":\""+message+"\"}";

            return message;
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }

        return "";
    }

    /**
     * Requires both the log switch and a network instance; otherwise it returns without sending.
     */
    private void sendLogData(String message)
    {
        try
        {
            if(_sendLogData == false || networkApi == null)
            {
                return;
            }
            String logMessage = buildLogMessage(message);
            String[] dataList = {"data=" + logMessage};
            networkApi.execute("send-log", true, dataList, true, true, "", "forms_app", null);

            Util.writeLog(Util.LOG_TYPE.DEBUG,TAG,"send-log executed with "+message);
        }
        catch (Exception e)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR,TAG,e.getMessage());
        }
    }
}
