/*
 * Runs a kiosk home screen with quick toggles for Wi-Fi, Bluetooth, screen rotation, GPS,
 * flashlight and ringer mode, a brightness slider, a volume panel with per-stream sliders and
 * sound previews, and a grid of allowed apps. Each toggle's state lives in a boolean or mode field
 * and reaches gridViewObjectsList through a load*Icon method. That method updates the entry with
 * the same name or appends a new one, then refreshes the adapter. onCreate fills that list before
 * initAdapter wraps it, and a repeating handler re-reads the GPS state every few seconds. Back,
 * backgrounding, home and destroy all stop the GPS polling, the flashlight and any preview sound.
 */
package raldavik.de.cotrislauncher.kioskmode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.kioskmode.utils.AllowedAppsAdapter;
import raldavik.de.cotrislauncher.kioskmode.utils.AppLoader;
import raldavik.de.cotrislauncher.kioskmode.utils.FlashLightProvider;
import raldavik.de.cotrislauncher.kioskmode.utils.GridViewAdapter;
import raldavik.de.cotrislauncher.kioskmode.utils.KioskModeStandardActivity;
import raldavik.de.cotrislauncher.kioskmode.utils.model.DeviceApp;
import raldavik.de.cotrislauncher.kioskmode.utils.model.GridViewObject;
import raldavik.de.cotrislauncher.kioskmode.utils.model.GridViewObjectVolume;
import raldavik.de.cotrislauncher.util.OnSwipeTouchListener;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Also takes the Google API client callbacks for the location-settings check that createGPSWatcher
 * starts; all three callbacks are empty, so only the settings result callback acts.
 */
public class MainActivity extends KioskModeStandardActivity implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = "KioskModeMain";
  /**
   * Request codes for onActivityResult. 4711 re-runs the all-files check; 4713 gets no follow-up
   * there, nor as the code of the Bluetooth permission request.
   */
  public static int CODE_WRITE_SETTINGS_PERMISSION = 4712;
  public static int PERMISSIONS_RESULT_NEXT = 4711, PERMISSIONS_RESULT_DONE = 4713;

  private SeekBar brightnessSeekBar, seekBarVolumeCall, seekBarVolumeRing, seekBarVolumeAlarm,
      seekBarVolumeMedia;
  private ImageView imageViewSwipe, imageViewVolume, imageViewBrightness, imageViewVolumeMedia,
      imageViewVolumeRing;
  private LinearLayout linearLayoutBrightness, linearLayoutBrightnessPercent,
      linearLayoutBrightnessNumbers, layoutAllowedApps;
  private FrameLayout frameLayoutSwipe;
  private ScrollView scrollViewVolume;
  private ContentResolver contentResolver;
  private Window window;
  /**
   * Kept between 20 and 255 by the seek bar listener; 20 is also the fallback when the system
   * setting can't be read.
   */
  private int brightness;
  /**
   * showLayout tells what the next showLayouts call does: true shows the brightness numbers and
   * toggle grid, false hides them. showVolume is true while the volume panel replaces the allowed
   * apps.
   */
  private boolean showLayout, showVolume;
  private GridViewAdapter gridViewAdapter;
  private AllowedAppsAdapter allowedAppsAdapter;
  private GridView gridViewObjects, gridViewAllowedApps;
  /**
   * Shared with gridViewAdapter after initAdapter. It holds at most one entry per name, because
   * getGridViewObject and getGridViewObjectVolume update an existing entry instead of adding
   * another. Entries keep the order in which each name was first loaded, and processClick reads
   * them by that position.
   */
  private List<GridViewObject> gridViewObjectsList = new ArrayList<>();
  /**
   * Filled in place by showDeviceApps and never reassigned, so allowedAppsAdapter keeps seeing the
   * same list.
   */
  private List<DeviceApp> allowedApps = new ArrayList<>();
  private boolean wifiEnabled = false, bluetoothEnabled = false, rotateScreenEnabled = false,
      gpsEnabled = false, flashLightEnabled = false;
  /**
   * soundMode holds one of the AudioManager ringer-mode constants. The four volumes are stream
   * levels read in setVolumes and updated as their seek bars move.
   */
  private int soundMode = 0, volumeCall, volumeMedia, volumeRing, volumeAlarm;
  private BluetoothAdapter bluetoothAdapter;
  private FlashLightProvider flashLightProvider;
  private Handler gpsHandler;
  private Runnable runnableGPSTimer;
  /**
   * Milliseconds between GPS state checks.
   */
  private static final long GPS_HANDLER_DELAY = 3000;
  private SwitchCompat switchVibrate, switchDoNotDisturb;
  AudioManager audioManager;
  /**
   * At most one preview sound plays at a time, because playVolumeSound stops the previous player
   * before it creates a new one.
   */
  private MediaPlayer volumePlayer = null;
  /**
   * Set while the GPS runnable is queued, so startGPSHandler doesn't queue a second copy.
   */
  private boolean handlerGPSStarted;

  /**
   * Tracks the system Wi-Fi state: enabling counts as on, while disabling and unknown count as
   * off, and each change refreshes the Wi-Fi toggle. processClick only asks for a new state, so
   * wifiEnabled changes here once the system reports it.
   */
  private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
      switch (extraWifiState) {
        case WifiManager.WIFI_STATE_DISABLED:
        case WifiManager.WIFI_STATE_DISABLING:
          wifiEnabled = false;
          break;
        case WifiManager.WIFI_STATE_ENABLED:
        case WifiManager.WIFI_STATE_ENABLING:
          wifiEnabled = true;
          break;
        case WifiManager.WIFI_STATE_UNKNOWN:
          wifiEnabled = false;
          break;
      }
      loadWifiIcon();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.kiosk_mode_activity_main);
    // Each of the three checks may open its own settings screen for a missing grant; none of them
    // stops the rest of onCreate from running.
    checkForGrantedPermission(this);
    checkForGrantedPermissionFileReader();
    checkForGrantedPermissionDoNotDisturb();
    // Views must be found first, since every later step touches them.
    findViews();
    setTouchListener();
    // showLayout starts false, so this first call hides the numbers and toggle grid and sets the
    // flag to true for the next tap.
    showLayouts();
    initializeBrightnessParams();
    setBrightnessSeekBar();
    registerBroadcastReceivers();
    // audioManager is assigned here, and initializeSoundMode returns early without it, so this
    // call must stay before it.
    setVolumeParams();
    initializeSoundMode();
    // These icons load while gridViewAdapter is still null, which only fills the list; initAdapter
    // then wraps the filled list.
    loadWifiIcon();
    setBluetoothAdapter();
    setRotateScreenState();
    loadFlashLightIcon();
    initializeFlashLight();
    loadDeviceApps();
    // The GPS entry is added later, from the first handler run, once the adapter exists.
    initializeHandler();
    initAdapter();
    setViewListener();
    setClickListener();
  }

  private void findViews() {
    brightnessSeekBar = findViewById(R.id.kmamSeekBarBrightness);
    gridViewObjects = findViewById(R.id.kmamGridViewObjects);
    gridViewAllowedApps = findViewById(R.id.kmamGridViewAllowedApps);
    linearLayoutBrightness = findViewById(R.id.kmamLinearLayoutBrightness);
    linearLayoutBrightnessPercent = findViewById(R.id.kmamLinearLayoutBrightnessPercent);
    linearLayoutBrightnessNumbers = findViewById(R.id.kmamLinearLayoutBrightnessNumbers);
    frameLayoutSwipe = findViewById(R.id.kmamLayoutSwipe);
    imageViewSwipe = findViewById(R.id.kmamImageViewSwipe);
    imageViewVolume = findViewById(R.id.kmamImageViewVolume);
    scrollViewVolume = findViewById(R.id.kmamScrollViewVolume);
    layoutAllowedApps = findViewById(R.id.kmamLayoutAllowedApps);
    imageViewBrightness = findViewById(R.id.kmamImageViewBrightness);
    imageViewVolumeMedia = findViewById(R.id.kmamImageViewVolumeMedia);
    seekBarVolumeMedia = findViewById(R.id.kmamSeekBarVolumeMedia);
    seekBarVolumeCall = findViewById(R.id.kmamSeekBarVolumeCall);
    seekBarVolumeRing = findViewById(R.id.kmamSeekBarVolumeRing);
    seekBarVolumeAlarm = findViewById(R.id.kmamSeekBarVolumeAlarm);
    switchVibrate = findViewById(R.id.kmamSwitchVibrate);
    switchDoNotDisturb = findViewById(R.id.kmamSwitchDoNotDisturb);
    imageViewVolumeRing = findViewById(R.id.kmamImageViewVolumeRing);
  }

  private void setClickListener() {
    // The swipe icon toggles the quick-settings panel, the same one the vertical swipes toggle,
    // and the volume icon toggles the volume panel.
    imageViewSwipe.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showLayouts();
      }
    });
    imageViewVolume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       showVolumePanel();
      }
    });
  }

  private void setSwitches() {
    // Without an AudioManager neither switch gets a listener.
    if (audioManager == null) return;
    try {
      // Listeners are attached before setSwitchState, so any switch that its setChecked calls
      // change also writes the matching ringer mode back. Unchecking either switch returns to
      // normal mode.
      switchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
          if (checked) audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
          else audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
      });
      switchDoNotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
          if (checked) audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
          else audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
      });
      setSwitchState();
    } catch (SecurityException e) {
        Toast.makeText(MainActivity.this, getString(R.string.kiosk_mode_security_exception), Toast.LENGTH_LONG).show();
        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void setSwitchState() {
    // The three checks are independent. In normal mode both switches are cleared; in vibrate or
    // silent mode only the matching switch is checked and the other is left as it is.
    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
      switchDoNotDisturb.setChecked(false);
      switchVibrate.setChecked(false);
    }
    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
      switchVibrate.setChecked(true);
    }
    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
      switchDoNotDisturb.setChecked(true);
    }
  }

  private void showVolumePanel() {
    try {
      // The volume panel and the allowed-apps grid take turns in the same place, and the icon
      // shows a back arrow while the panel is open.
      showVolume = !showVolume;
      if (showVolume) {
        layoutAllowedApps.setVisibility(View.GONE);
        scrollViewVolume.setVisibility(View.VISIBLE);
        imageViewVolume.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_arrow_back_24));
      } else {
        layoutAllowedApps.setVisibility(View.VISIBLE);
        scrollViewVolume.setVisibility(View.GONE);
        imageViewVolume.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_volume_media_24));
        // Stops a preview that may still be playing from the last slider release, so no sound
        // outlasts the panel.
        stopVolumePlayer();
      }
    } catch (Exception e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  /**
   * Only vertical swipes act. On either view they toggle the same panel as the swipe icon; left
   * and right swipes do nothing.
   */
  private void setTouchListener(){
    linearLayoutBrightness.setOnTouchListener(new OnSwipeTouchListener(this){
      @Override
      protected void onSwipeTop(){
        showLayouts();
      }

      @Override
      protected void onSwipeBottom(){
        showLayouts();
      }

      @Override
      protected void onSwipeLeft(){
      }

      @Override
      protected void onSwipeRight(){
      }
    });
    frameLayoutSwipe.setOnTouchListener(new OnSwipeTouchListener(this){
      @Override
      protected void onSwipeTop(){
        showLayouts();
      }

      @Override
      protected void onSwipeBottom(){
        showLayouts();
      }

      @Override
      protected void onSwipeLeft(){
      }

      @Override
      protected void onSwipeRight(){
      }
    });
  }

  private void showLayouts(){
    try {
      // Shows or hides the brightness numbers and toggle grid, then flips showLayout so the next
      // call does the opposite. The open-menu image is shown while the panel is visible.
      if (showLayout){
        linearLayoutBrightnessNumbers.setVisibility(View.VISIBLE);
        gridViewObjects.setVisibility(View.VISIBLE);
        imageViewSwipe.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_menu_open_24));
      }
      else {
        linearLayoutBrightnessNumbers.setVisibility(View.GONE);
        gridViewObjects.setVisibility(View.GONE);
        imageViewSwipe.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_menu_24));
      }
      showLayout = !showLayout;
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void initAdapter(){
    // Both adapters wrap the lists held in fields, so later changes to those lists appear after
    // notifyDataSetChanged.
    gridViewAdapter = new GridViewAdapter(this, gridViewObjectsList);
    gridViewObjects.setAdapter(gridViewAdapter);
    allowedAppsAdapter = new AllowedAppsAdapter(this, allowedApps);
    gridViewAllowedApps.setAdapter(allowedAppsAdapter);
  }

  private void setViewListener(){
    gridViewObjects.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes gridViewObjectsList directly, so the grid must show that list in its
        // stored order.
        processClick(position);
      }
    });
    gridViewAllowedApps.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getAllowedApp reads allowedApps at the grid position.
        openAllowedApp(getAllowedApp(position));
      }
    });
  }

  @SuppressLint("MissingPermission")
  private void processClick(int position){
    // Dispatches on the entry name. Each branch either changes a system state and refreshes its
    // entry, or opens a prompt and returns.
    GridViewObject gridViewObject = gridViewObjectsList.get(position);
    if (gridViewObject != null){
      switch (gridViewObject.name){
        case "wifi_mode":
          // Asks for the opposite of the cached state; wifiEnabled and the icon are updated later
          // by wifiStateChangedReceiver, not here.
          WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          if (wifiEnabled) // is On
            wifiManager.setWifiEnabled(false);
          else
            wifiManager.setWifiEnabled(true);
          break;
        case "bluetooth_mode":
          // With no adapter the device has no Bluetooth, so a toast is shown and nothing changes.
          if (bluetoothAdapter == null){
            Toast.makeText(getApplicationContext(),getString(R.string.bluetooth_not_available), Toast.LENGTH_SHORT).show();
            break;
          } else if(bluetoothAdapter.isEnabled()) {
            // From Android 12 on, switching the adapter needs the connect permission. Without it
            // the request is made and the tap ends, so the user has to tap again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSIONS_RESULT_DONE);
              return;
            }
            bluetoothAdapter.disable();
            // The flag is set right away from the requested state rather than read back from the
            // adapter.
            bluetoothEnabled = false;
          } else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSIONS_RESULT_DONE);
              return;
            }
            bluetoothAdapter.enable();
            bluetoothEnabled = true;
          }
          loadBluetoothIcon();
          break;
        case "rotate_screen":
          // When auto-rotation is on, the current rotation is stored as USER_ROTATION before the
          // accelerometer is turned off. This locks the screen in its present orientation. Both
          // writes need write-settings access; without it the write-settings screen opens instead.
          if (!checkForGrantedPermission(this)) break;
          if (rotateScreenEnabled){
            WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Settings.System.putInt(getBaseContext().getContentResolver(), Settings.System.USER_ROTATION, display.getRotation());
            Settings.System.putInt(getBaseContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,0);
          }
          else {
            Settings.System.putInt(getBaseContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,1);
          }
          setRotateScreenState();
          break;
        case "gps_mode":
          // Location can only be turned on here; when it is already on, a dialog is shown instead.
          // Otherwise createGPSWatcher asks the system to enable it, and its result refreshes the
          // state through onActivityResult.
          if (gpsEnabled) {
            showMsgDlgGPS();
            return;
          }
          createGPSWatcher();
          break;
        case "flash_light":
          try {
            // flashLightEnabled flips only after the provider call returns, so a failing call
            // leaves the flag and icon unchanged.
            if (flashLightEnabled)
              flashLightProvider.turnFlashlightOff();
            else
              flashLightProvider.turnFlashlightOn();
            flashLightEnabled = !flashLightEnabled;
            loadFlashLightIcon();
          }catch (Exception e){
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
          }
          break;
        case "volume_mode":
          // Cycles normal to vibrate to silent to normal. Example: from RINGER_MODE_NORMAL a tap
          // sets RINGER_MODE_VIBRATE, and setSoundMode applies it and refreshes the icon. Any
          // other value leaves soundMode as it is.
          switch (soundMode){
            case AudioManager.RINGER_MODE_SILENT:
              soundMode = AudioManager.RINGER_MODE_NORMAL;
              break;
            case AudioManager.RINGER_MODE_VIBRATE:
              soundMode = AudioManager.RINGER_MODE_SILENT;
              break;
            case AudioManager.RINGER_MODE_NORMAL:
              soundMode = AudioManager.RINGER_MODE_VIBRATE;
              break;
          }
          setSoundMode();
          break;
      }
    }
  }

  private void initializeBrightnessParams(){
    contentResolver = getContentResolver();
    window = getWindow();
    // The system brightness setting ranges from 0 to 255, so one bar step is one unit.
    brightnessSeekBar.setMax(255);
    brightnessSeekBar.setKeyProgressIncrement(1);
  }

  private void registerBroadcastReceivers() {
    // Wi-Fi changes reach the toggle only through this receiver.
    registerReceiver(wifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
  }

  private void setBrightnessSeekBar() {
    try {
      // The first icon comes from the current system brightness. When the setting can't be read,
      // brightness falls back to 20 and no icon is set here.
      brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
      float percent = (brightness / (float) 255) * 100;
      setBrightnessIcon(percent);
    } catch (Settings.SettingNotFoundException e) {
      Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, Objects.requireNonNull(e.getMessage()));
      brightness = 20;
    }
    // The listener is attached after this line, so setting the starting progress doesn't trigger
    // it.
    brightnessSeekBar.setProgress(brightness);

    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Values at or below 20 are raised to 20, so no brightness under 20 is ever stored, while
        // the bar itself still shows the lower position. Example: progress 10 gives brightness 20,
        // about 7.8 percent.
        if (progress <= 20)
          brightness = 20;
        else
          brightness = progress;
        float percent = (brightness / (float) 255) * 100;
        setBrightnessIcon(percent);
      }

      // Written only when the drag ends, not on every step. The system setting takes 0..255, while
      // the window attribute takes 0..1. Example: 20 / 255 ≈ 0.078. Without write-settings access
      // the write-settings screen opens instead of the system write; the window still changes.
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (checkForGrantedPermission(MainActivity.this)) Settings.System.putInt(contentResolver,
            Settings.System.SCREEN_BRIGHTNESS, brightness);
        WindowManager.LayoutParams layoutpars = window.getAttributes();
        layoutpars.screenBrightness = brightness / (float) 255;
        window.setAttributes(layoutpars);
      }
    });

  }

  private void setBrightnessIcon(float percent){
    // Thresholds on the percent: up to 35 is low, up to 75 is medium, and above that is high.
    // Example: 89 gives 34.9 percent, low; 90 gives 35.3 percent, medium; 192 gives 75.3 percent,
    // high.
    if (percent <= 35){
      imageViewBrightness.setBackground(ContextCompat.getDrawable(MainActivity.this,
          R.drawable.ic_kioskmode_brightness_low_24));
    }else if (percent <= 75){
      imageViewBrightness.setBackground(ContextCompat.getDrawable(MainActivity.this,
          R.drawable.ic_kioskmode_brightness_medium_24));
    }else {
      imageViewBrightness.setBackground(ContextCompat.getDrawable(MainActivity.this,
          R.drawable.ic_kioskmode_brightness_high_24));
    }
  }

  /**
   * Returns whether system settings can be written right now. When they can't, it opens the
   * write-settings screen for this package with code 4712 and still returns false, so the caller
   * skips its write this time and the user repeats the action after granting.
   */
  private static boolean checkForGrantedPermission(Activity activity) {
    boolean retVal = Settings.System.canWrite(activity);
    if (!retVal) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      intent.setData(Uri.parse("package:" + activity.getPackageName()));
      activity.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
    }
    return retVal;
  }

  private void checkForGrantedPermissionFileReader() {
    try {
      // All-files access only exists from Android 11 on, so nothing is asked on older versions.
      // Any exception while opening the screen is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (!Environment.isExternalStorageManager()) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
          startActivityForResult(intent, PERMISSIONS_RESULT_DONE);
        }
      }
    } catch (Exception ex) {
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
    }
  }

  private void checkForGrantedPermissionDoNotDisturb(){
    // Opens the notification policy access screen when access isn't granted. It is started without
    // a request code, so no result comes back.
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (!notificationManager.isNotificationPolicyAccessGranted()) {
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
      startActivity(intent);
    }
  }

  private void setBluetoothAdapter() {
    // getDefaultAdapter returns null on devices without Bluetooth; bluetoothEnabled then stays
    // false and the toggle shows as off.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    checkBluetoothState();
    loadBluetoothIcon();
  }

  private void checkBluetoothState(){
    if (bluetoothAdapter != null) bluetoothEnabled = bluetoothAdapter.isEnabled();
  }

  private void setRotateScreenState(){
    try {
      // Auto-rotation counts as on only when ACCELEROMETER_ROTATION is 1. If the setting is
      // missing, the previous value is kept and the icon is still refreshed.
      rotateScreenEnabled = Settings.System.getInt(getBaseContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
    } catch (Settings.SettingNotFoundException e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
    loadRotateScreenIcon();
  }

  private void loadRotateScreenIcon(){
    // Same pattern as the other load*Icon methods: an existing entry of this name is updated in
    // place; otherwise a new one is returned and appended.
    GridViewObject gridViewObject = getGridViewObject("rotate_screen",
        ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_kioskmode_screen_rotation_24), rotateScreenEnabled);
    if (gridViewObject != null) gridViewObjectsList.add(gridViewObject);
    if (gridViewAdapter != null) gridViewAdapter.notifyDataSetChanged();
  }

  private void loadBluetoothIcon(){
    GridViewObject gridViewObject = getGridViewObject("bluetooth_mode",
        ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_kioskmode_bluetooth_active_24), bluetoothEnabled);
    if (gridViewObject != null) gridViewObjectsList.add(gridViewObject);
    if (gridViewAdapter != null) gridViewAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only two codes act here. The write-settings case just logs, since the next action that needs
    // the permission checks again. Code 1000 comes from createGPSWatcher and re-reads the GPS
    // state, so the toggle shows the user's choice at once instead of at the next poll.
    if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Settings.System.canWrite(this)) {
      Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
    } else if (requestCode == PERMISSIONS_RESULT_NEXT) {
      checkForGrantedPermissionFileReader();
    } else if (requestCode == 1000) {
      setGPSState();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
      boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
  }

  private void initializeSoundMode(){
    // Reads the current ringer mode so the first tap in processClick cycles from the real state.
    if (audioManager == null) return;
    soundMode = audioManager.getRingerMode();
    loadSoundIcon();
  }

  private void setSoundMode(){
    if (audioManager == null) return;
    // Applies soundMode. A value outside the three ringer modes changes nothing, but the icon
    // refresh still runs.
    switch (soundMode) {
      case AudioManager.RINGER_MODE_NORMAL:
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        break;
      case AudioManager.RINGER_MODE_VIBRATE:
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        break;
      case AudioManager.RINGER_MODE_SILENT:
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        break;
    }
    loadSoundIcon();
  }

  private void loadSoundIcon(){
    // The volume entry is active in every mode; its mode field tells the grid which ringer mode to
    // show.
    GridViewObjectVolume gridViewObject = getGridViewObjectVolume("volume_mode",
        ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_kioskmode_volume_muted_24), soundMode);
    if (gridViewObject != null) gridViewObjectsList.add(gridViewObject);
    if (gridViewAdapter != null) gridViewAdapter.notifyDataSetChanged();
  }

  private void loadWifiIcon(){
    GridViewObject gridViewObject = getGridViewObject("wifi_mode",
        ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_kioskmode_wifi_active_24), wifiEnabled);
    if (gridViewObject != null) gridViewObjectsList.add(gridViewObject);
    if (gridViewAdapter != null) gridViewAdapter.notifyDataSetChanged();
  }

  private GridViewObject getGridViewObject(String objectName, Drawable drawable, boolean enabled){
    // Returns a new entry only when no entry with this name exists. Otherwise it sets active on
    // the existing entry and returns null, which callers treat as nothing to add. The drawable is
    // only used for a new entry, and the empty-list branch gives the same result as a loop that
    // finds nothing.
    if (gridViewObjectsList.size() == 0){
      return buildGridViewObject(objectName, drawable, enabled);
    }else {
      for (GridViewObject gridViewObject : gridViewObjectsList){
        if (gridViewObject.name.equals(objectName)){
          gridViewObject.active = enabled;
          return null;
        }
      }
      return buildGridViewObject(objectName, drawable, enabled);
    }
  }

  private GridViewObject buildGridViewObject(String objectName, Drawable drawable, boolean enabled){
    GridViewObject gridViewObject = new GridViewObject(objectName, drawable, enabled);
    return gridViewObject;
  }

  private GridViewObjectVolume getGridViewObjectVolume(String objectName, Drawable drawable, int mode){
    if (gridViewObjectsList.size() == 0){
      return buildGridViewObjectVolume(objectName, drawable, true, mode);
    }else {
      for (GridViewObject gridViewObject : gridViewObjectsList){
        if (gridViewObject.name.equals(objectName)){
          ((GridViewObjectVolume)gridViewObject).mode = soundMode;
          gridViewObject.active = true;
          return null;
        }
      }
      return buildGridViewObjectVolume(objectName, drawable, true, mode);
    }
  }

  private GridViewObjectVolume buildGridViewObjectVolume(String objectName, Drawable drawable, boolean enabled, int mode){
    GridViewObjectVolume gridViewObjectVolume = new GridViewObjectVolume(objectName, drawable, enabled, mode);
    return gridViewObjectVolume;
  }

  private void loadFlashLightIcon(){
    GridViewObject gridViewObject = getGridViewObject("flash_light",
        ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_kioskmode_flashlight_active_24), flashLightEnabled);
    if (gridViewObject != null) gridViewObjectsList.add(gridViewObject);
    if (gridViewAdapter != null) gridViewAdapter.notifyDataSetChanged();
  }

  private void initializeFlashLight(){
    flashLightProvider = new FlashLightProvider(this);
  }

  @Override
  public void onBackPressed() {
    // Back first closes the volume panel. Only with the panel closed does it turn off the
    // flashlight, stop the preview and the polling, and go on to the default handling.
    if (showVolume){
      showVolumePanel();
    } else {
      try {
        flashLightProvider.turnFlashlightOff();
      } catch (Exception e) {
        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
      }
      stopVolumePlayer();
      finishGPSHandler();
      super.onBackPressed();
    }
  }

  private void initializeHandler(){
    // The UI update inside the runnable is wrapped in runOnUiThread, so the runnable doesn't
    // depend on which thread handlerLooper runs on.
    gpsHandler = new Handler(handlerLooper);
    startGPSHandler();
  }

  private void startGPSHandler() {
    // Returns if polling is already running. Otherwise pending posts are cleared first, so exactly
    // one copy stays queued.
    if (handlerGPSStarted) return;
    finishGPSHandler();
    // The runnable is created once and reused, so removeCallbacks in finishGPSHandler matches the
    // queued instance.
    if (runnableGPSTimer == null) {
      runnableGPSTimer = new Runnable() {
        @Override
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setGPSState();
            }
          });
          // Reposts itself every GPS_HANDLER_DELAY milliseconds, giving a check about every 3
          // seconds until finishGPSHandler removes it.
          if (gpsHandler != null) gpsHandler.postDelayed(this, GPS_HANDLER_DELAY);
          else finishGPSHandler();
        }
      };
    }
    Util.writeLog(Util.LOG_TYPE.DEBUG, TAG,"startGPSHandler MDM");
    if (sconfig.debugMode)
      Toast.makeText(MainActivity.this, "startGPSHandler MDM", Toast.LENGTH_LONG).show();
    try {
      if (gpsHandler != null) {
        // The first check runs after 1 ms; the runnable's own repost takes over after that.
        gpsHandler.postDelayed(runnableGPSTimer, 1);
        handlerGPSStarted = true;
      } else finishGPSHandler();
    } catch (IllegalStateException e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void finishGPSHandler(){
    // The flag is cleared even when there is no handler, so a later startGPSHandler can post
    // again.
    handlerGPSStarted = false;
    if (gpsHandler == null) return;
    try {
      Util.writeLog(Util.LOG_TYPE.INFO, "handler","finishGPSHandler MDM");
      if (sconfig.debugMode) Toast.makeText(MainActivity.this, "finishGPSHandler MDM", Toast.LENGTH_LONG).show();
      gpsHandler.removeCallbacks(runnableGPSTimer);
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  @Override
  protected void onDestroy() {
    // Polling stops, the flashlight is switched off and any preview player is released before the
    // activity goes away.
    finishGPSHandler();
    try {
      flashLightProvider.turnFlashlightOff();
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
    stopVolumePlayer();
    super.onDestroy();
  }

  @Override
  protected void handleBackgrounded() {
    // Backgrounding stops polling, the preview and the flashlight; foregrounding restarts only the
    // polling.
    super.handleBackgrounded();
    finishGPSHandler();
    stopVolumePlayer();
    try {
      flashLightProvider.turnFlashlightOff();
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  @Override
  protected void handleForegrounded() {
    super.handleForegrounded();
    // Resumes the GPS checks; startGPSHandler ignores the call if they are already running.
    startGPSHandler();
  }

  @Override
  protected void doHomeButtonClick() {
    // Home does the same cleanup as back and destroy before the base class handles the button.
    finishGPSHandler();
    try {
      flashLightProvider.turnFlashlightOff();
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
    stopVolumePlayer();
    super.doHomeButtonClick();
  }

  private void setGPSState(){
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // A missing LocationManager counts as GPS off. The entry is refreshed on every poll, even when
    // the state hasn't changed.
    gpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    loadGPSIcon();
  }

  private void loadGPSIcon(){
    GridViewObject gridViewObject = getGridViewObject("gps_mode",
        ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_kioskmode_location_active_24), gpsEnabled);
    if (gridViewObject != null) gridViewObjectsList.add(gridViewObject);
    if (gridViewAdapter != null) gridViewAdapter.notifyDataSetChanged();
  }

  private void createGPSWatcher(){
    // A new client is built and connected on each tap. Its connection callbacks are empty, and the
    // settings check runs against it.
    GoogleApiClient googleApiClient = new GoogleApiClient.Builder(MainActivity.this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(MainActivity.this)
        .addOnConnectionFailedListener(MainActivity.this).build();
    googleApiClient.connect();

    // The settings are checked against a high-accuracy request with a 30-second interval and a
    // 5-second fastest interval.
    LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setInterval(30 * 1000);
    locationRequest.setFastestInterval(5 * 1000);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(locationRequest);

    // always show the location settings dialog
    builder.setAlwaysShow(true);

    // RESOLUTION_REQUIRED opens the system dialog with code 1000, which onActivityResult handles;
    // every other status code is ignored.
    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
        .checkLocationSettings(googleApiClient, builder.build());
    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
      @Override
      public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            try {
              // Show the dialog by calling startResolutionForResult(),
              // and check the result in onActivityResult().
              status.startResolutionForResult(MainActivity.this, 1000);
            } catch (IntentSender.SendIntentException e) {
            }
            break;
        }
      }
    });
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
  }

  private void showMsgDlgGPS(){
    // Tells the user that location can't be turned off here. Only the OK button remains, and any
    // choice just closes the dialog.
    String title = getString(R.string.attention);
    String msg = getString(R.string.kiosk_mode_gps_warning);
    String no_title = "";
    String yes_title = getString(R.string.ok_title);

    final MaterialDialog dialog = new MaterialDialog(MainActivity.this, title,
        msg, no_title, yes_title);
    dialog.removeCancelButton();
    dialog.setDialogInterface(new MaterialDialogInterface() {

      @Override
      public void onChoiceMade(boolean choice) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void loadDeviceApps(){
    try {
      // A new AppLoader is created when none exists or its list is empty.
      if (config.appLoader == null || config.appLoader.appList == null || config.appLoader.appList.size() == 0){
        config.appLoader = new AppLoader(MainActivity.this);
      }
      // Online, the overlay shows while the device's kiosk apps are fetched, and the callback
      // moves to the UI thread to show the apps and hide the overlay, whether or not the fetch
      // succeeded. Offline, a message appears when enableApps is false; otherwise the locally
      // loaded list is shown.
      if (isConnectedToInternet){
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.data_loading));
        config.getKioskModeApps(new NetworkOperation.OperationDoneListener() {
          @Override
          public void operationExecuted(boolean successful) {
            runOnUiThread(new Runnable() {
              public void run() {
                showDeviceApps();
                toggleLoadingOverlay(false);
              }
            });
          }
        }, config.getDeviceId());
      }else if (!config.enableApps()){
        showMessage(MainActivity.this, getString(R.string.no_internet_loading_data), R.drawable.ic_attention, 2000);
      }else
        showDeviceApps();
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void showDeviceApps(){
    // Clears and refills in place so the adapter keeps its reference; only apps marked allowed are
    // listed.
    allowedApps.clear();
    for (DeviceApp app : config.appLoader.appList){
      if (app.allowed) allowedApps.add(app);
    }
    allowedAppsAdapter.notifyDataSetChanged();
  }

  private DeviceApp getAllowedApp(int position){
    return allowedApps.get(position);
  }

  private void openAllowedApp(DeviceApp deviceApp){
    // A null app is ignored; any exception while launching is logged and nothing is started.
    if (deviceApp == null) return;
    try {
      String packageName = deviceApp.getPackageName().toString();
      Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "openAllowedApp packageName: " + packageName);
      startActivity(config.appLoader.packageManager.getLaunchIntentForPackage(packageName));
    }catch (Exception ex){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getLocalizedMessage());
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys are consumed and only show a dialog that points to the on-screen sliders;
    // returning true skips the system volume change. Every other key gets the default handling.
    if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      showMsgDlgVolume();
      return true;
    }else
      return super.onKeyDown(keyCode, event);
  }

  private void showMsgDlgVolume(){
    String title = getString(R.string.kiosk_mode_volume);
    String msg = getString(R.string.kiosk_mode_use_volume_button);
    String no_title = "";
    String yes_title = getString(R.string.ok_title);

    final MaterialDialog dialog = new MaterialDialog(MainActivity.this, title,
        msg, no_title, yes_title);
    dialog.removeCancelButton();
    dialog.setDialogInterface(new MaterialDialogInterface() {

      @Override
      public void onChoiceMade(boolean choice) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void setVolumeParams(){
    // The AudioManager is stored here for every later sound call. The switches get their listeners
    // before the seek bars are filled.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    setSwitches();
    setVolumes();
  }

  private void setVolumes(){
    // Reads the four stream levels that the seek bars then use as their starting progress.
    volumeMedia = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    volumeCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    volumeRing =  audioManager.getStreamVolume(AudioManager.STREAM_RING);
    volumeAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    setVolumesSeekBars();
  }

  private void setVolumesSeekBars(){
    if (audioManager == null) return;
    setMediaVolume();
    setCallVolume();
    setRingVolume();
    setAlarmVolume();
  }

  private void setMediaVolume(){
    // The bar's range is the stream's own range. Example: a stream with a maximum of 15 gives a
    // bar from 0 to 15, and releasing it at 7 sets the music stream to 7.
    seekBarVolumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    seekBarVolumeMedia.setKeyProgressIncrement(1);
    seekBarVolumeMedia.setProgress(volumeMedia);
    setVolumeMediaIcon();
    seekBarVolumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        volumeMedia = progress;
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        setVolumeMediaIcon();
        // Flags 0 change the volume without showing the system volume UI. The preview then plays
        // the notification sound with media usage, so it sounds at the new media level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia, 0);
        playVolumeSound(RingtoneManager.TYPE_NOTIFICATION, volumeMedia, AudioAttributes.USAGE_MEDIA);
      }
    });
  }

  private void setCallVolume(){
    seekBarVolumeCall.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
    seekBarVolumeCall.setKeyProgressIncrement(1);
    seekBarVolumeCall.setProgress(volumeCall);
    seekBarVolumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        volumeCall = progress;
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        // The call volume plays no preview.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volumeCall, 0);
      }
    });
  }

  private void setRingVolume(){
    seekBarVolumeRing.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
    seekBarVolumeRing.setKeyProgressIncrement(1);
    seekBarVolumeRing.setProgress(volumeRing);
    setVolumeRingIcon();
    seekBarVolumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        volumeRing = progress;
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeRing, 0);
        // The ringtone preview uses ringtone usage, so it plays at the ring level just set.
        playVolumeSound(RingtoneManager.TYPE_RINGTONE, volumeMedia, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        setVolumeRingIcon();
        // Checking the vibrate switch fires its listener, so a ring level of 0 also sets vibrate
        // mode. Raising the level above 0 unchecks the switch, which returns to normal mode if it
        // was checked.
        switchVibrate.setChecked(volumeRing == 0);
      }
    });
  }

  private void setAlarmVolume(){
    seekBarVolumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
    seekBarVolumeAlarm.setKeyProgressIncrement(1);
    seekBarVolumeAlarm.setProgress(volumeAlarm);
    seekBarVolumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        volumeAlarm = progress;
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeAlarm, 0);
        // The alarm preview uses alarm usage, so it plays at the alarm level just set.
        playVolumeSound(RingtoneManager.TYPE_ALARM, volumeAlarm, AudioAttributes.USAGE_ALARM);
      }
    });
  }

  private void setVolumeMediaIcon(){
    try {
      // Level 0 shows the muted image; any higher level shows the media image.
      if (volumeMedia == 0)
        imageViewVolumeMedia.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_volume_muted_24));
      else
        imageViewVolumeMedia.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_volume_media_24));
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void setVolumeRingIcon(){
    try {
      // Ring level 0 shows the vibrate image, matching the switch change in the ring listener.
      if (volumeRing == 0)
        imageViewVolumeRing.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_volume_vibrate_24));
      else
        imageViewVolumeRing.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
            R.drawable.ic_kioskmode_volume_ring_24));
    }catch (Exception e){
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void playVolumeSound(int volumeType, int volumeSeekBar, int streamType){
    // Stops any previous preview first. The default sound for the type is used, with the default
    // ringtone as fallback, and nothing plays when neither is set.
    stopVolumePlayer();
    Uri uri = RingtoneManager.getDefaultUri(volumeType);
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    if (uri == null) return;

    volumePlayer = new MediaPlayer();
    AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
    // The usage decides which stream's volume the preview plays at.
    audioAttributes.setUsage(streamType);
    volumePlayer.setAudioAttributes(audioAttributes.build());

    try {
      volumePlayer.setDataSource(getApplicationContext(), uri);
      // prepare runs synchronously, so start can follow at once; a failure to load the sound is
      // logged and nothing plays.
      volumePlayer.prepare();
      volumePlayer.start();
    } catch (IOException e) {
      Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
    }
  }

  private void stopVolumePlayer(){
    if (volumePlayer != null){
      // stop, reset and release free the player, and clearing the field makes later calls do
      // nothing.
      volumePlayer.stop();
      volumePlayer.reset();
      volumePlayer.release();
      volumePlayer = null;
    }
  }

}
