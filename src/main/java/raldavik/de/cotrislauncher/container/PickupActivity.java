/*
 * Lists the containers a vehicle can pick up or put down, lets the driver select one, and records
 * the move both locally and remotely. onCreate chooses the list from config by isPickup, refreshes
 * it from the server unless status messages are the transmission type, sorts it by the stored
 * filter mode and renders one row per container. A GPS timer on handlerLooper checks every 10
 * seconds whether the GPS provider is on; if it is, it starts the location service and a distance
 * timer that recomputes distances and re-sorts, and otherwise it asks the user to enable location.
 * A row click sets lastSelected, which sendContainer, the route button and openNavigation all
 * read, while new containers come from a text dialog that OCR capture can prefill. Leaving the
 * screen stops both timers and returns to StartActivity.
 */
package raldavik.de.cotrislauncher.container;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.ContainerConfiguration;
import raldavik.de.cotrislauncher.container.util.ContainerStandardActivity;
import raldavik.de.cotrislauncher.container.util.model.Container;
import raldavik.de.cotrislauncher.container.util.model.DataContainer;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.ocr.CaptureActivity;
import raldavik.de.cotrislauncher.util.services.OverlayButtonFocusChangedHandler;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PickupActivity extends ContainerStandardActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Re-post interval of the distance timer in milliseconds; its first run after each start is
     * after 1000 ms instead.
     */
    private final static long DISTANCE_HANDLER_DELAY = 5000;
    /**
     * Interval in milliseconds between GPS checks; the first check also waits this long after
     * startGPSHandler.
     */
    private final static long GPS_HANDLER_DELAY = 10000;

    private final static String TAG = "PickupActivity";

    /**
     * Coordinates in degrees, copied from config.currentLocation by setLngLat. They start at 0,
     * and the new-container and distance code treat a 0 in either one as having no fix.
     */
    private double currentLatitude, currentLongitude;

    /**
     * gpsHandler and distanceHandler post to handlerLooper, so their runnables do not run on the
     * UI thread. mHandler is bound to the thread that ran onCreate and only carries the delayed
     * finish.
     */
    private Handler gpsHandler, distanceHandler, mHandler;
    private Runnable runnableGPSTimer, runnableDistanceTimer;
    /**
     * Set by leaveForm; each timer tick checks it and stops its own chain, so a tick already
     * queued on handlerLooper does nothing further.
     */
    private boolean isFinished;

    public boolean isPickup;
    /**
     * References one of the lists in config.container rather than a copy, so sorting and adding
     * here change config's data. loadContainers repoints it after replacing config.container.
     */
    public List<Container> containerList;
    /**
     * Row layouts in the same order as containerList, rebuilt by actualizeVisual. The row click
     * handler and calculateDistance index this list by list position, so the two lists must stay
     * aligned.
     */
    public List<LinearLayout> visualContainers = new ArrayList<>();

    private LinearLayout capMainContentLinearLayout;
    private Button capPlaceButton, capNewContainerButton, capListDistanceButton, capListNameButton, capRouteButton;
    private TextView capTextViewPlate;
    private boolean gpsMessageAlreadyShown;

    /**
     * Selection that survives re-rendering: actualizeVisual and calculateDistance mark as selected
     * the row whose number equals this container's number.
     */
    protected Container lastSelected;
    protected LinearLayout lastSelectedLayout;
    /**
     * 0 sorts by distance ascending, 1 by distance descending, 2 by number A to Z ignoring case, 3
     * by number Z to A. Any other value makes the comparator return 0, so the stable sort keeps
     * the current order.
     */
    protected int currentFilterMode = 0;

    /**
     * Loaded by setColors; enableNavigationButton switches the route button between this colour
     * when disabled and the drawable when enabled.
     */
    private int buttonColor;
    private Drawable buttonDrawable;

    // tomtom related
    private OverlayButtonService overlayButtonService;
    private ServiceConnection serviceConnection;
    private OverlayButtonFocusChangedHandler overlayButtonFocusChangedHandler;

    /**
     * Set only when sconfig.isTomTom() is false, by comparing Build.MANUFACTURER with a string
     * resource.
     */
    private boolean isGarmin = false;

    /**
     * Read from the "container_use_ocr" app setting. It decides whether the new-container button
     * opens CaptureActivity and whether the dialog is prefilled.
     */
    private boolean useOCR = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_activity_pickup);
        // Must run before startGPSHandler below, which returns at once while gpsHandler is null.
        initializeHandler();
        mHandler = new Handler();

        useOCR = sconfig.appConfig.getBoolean("container_use_ocr");

        isPickup = config.isPickup;
        // Picking up draws from droppedContainers and placing draws from pickedContainers;
        // setPickedUp later moves the chosen one to the other list.
        containerList = isPickup ? config.container.droppedContainers : config.container.pickedContainers;

        startGPSHandler();
        // The order matters: setDevice sets isGarmin before setButtons reads it, and setColors
        // loads buttonColor before enableNavigationButton(false) uses it.
        setDevice();
        setActivity();
        setColors();

        capMainContentLinearLayout = (LinearLayout) findViewById(R.id.capMainContentLinearLayout);
        capPlaceButton = (Button) findViewById(R.id.capPlaceButton);
        capNewContainerButton = (Button) findViewById(R.id.capNewContainerButton);
        capRouteButton = (Button) findViewById(R.id.capRouteButton);

        showNavigationButton();
        enableNavigationButton(false);

        // In placing mode the distance button is hidden by setButtons, so a stored distance mode
        // (0 or 1) is raised to 2, name ascending. For example, a stored 1 becomes 2, while a
        // stored 3 stays 3.
        if (!isPickup) {
            capPlaceButton.setText(R.string.place_item_title);
            this.currentFilterMode = this.config.filterMode;  // use dropped

            if (this.currentFilterMode < 2) {
                this.currentFilterMode = 2;  // default -> name
            }
        } else {
            capPlaceButton.setText(R.string.take_up_title);
            this.currentFilterMode = this.config.filterModePickup;  // use pickup
        }

        capListNameButton = (Button) findViewById(R.id.capListNameButton);
        capListDistanceButton = (Button) findViewById(R.id.capListDistanceButton);

        capTextViewPlate = (TextView) findViewById(R.id.capTextViewPlate);
        capTextViewPlate.setText(this.getString(R.string.container_vehicle_2).replace("%1", config.licensePlate));

        capListDistanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles 0 and 1; from a name mode the first tap gives 0. For example, 3 becomes
                // 0 and then 1.
                currentFilterMode = currentFilterMode == 0 ? 1 : 0;
                saveFilterMode();
            }
        });

        capListNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles 2 and 3; from a distance mode the first tap gives 2.
                currentFilterMode = currentFilterMode == 2 ? 3 : 2;
                saveFilterMode();
            }
        });

        setButtons();
        setFilterButtons();

        // The overlay is hidden and the list is sorted in the callback whatever the load result,
        // so on failure the previously stored list is shown.
        if (Configuration.getInstance().transmissionType != Configuration.TransmissionType.STATUS_MESSAGES) {
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.loading_container_title));

            loadContainers(new NetworkOperation.OperationResultListener() {
                @Override
                public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                    sortIt();
                    toggleLoadingOverlay(false);
                }
            });
        } else {
            sortIt();
        }

        capPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendContainer();
            }
        });

        capNewContainerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the newest location first; the new container is stored at these
                // coordinates by createContainer.
                setLngLat();

                if (currentLongitude == 0 || currentLatitude == 0) {
                    Toast.makeText(PickupActivity.this, R.string.no_gps_signal_try_again, Toast.LENGTH_SHORT).show();
                } else if (useOCR) {
                    // Request code 8269 is handled in onActivityResult, which stores the
                    // recognised text and then opens the same dialog.
                    startActivityForResult(new Intent(PickupActivity.this, CaptureActivity.class), 8269);
                    // if successful -> receive code + show msg dlg
                } else {
                    showOCRMsgDlg();
                }
            }
        });

        capRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is created lazily and kept on sconfig, so later screens reuse it.
                if (sconfig.sdkHelper == null) {
                    sconfig.sdkHelper = new TomTomSDKHelper(PickupActivity.this);
                }

                // Without a selection the button does nothing and the screen stays open.
                if (lastSelected != null) {
                    checkOverlayButton();
                    establishServiceConnection();

                    if (sconfig.sdkHelper.navSupported) {
                        // Container positions are stored as integer microdegrees; for example,
                        // 52520008 / 1000000 gives about 52.520008 degrees.
                        float lat = ((float) lastSelected.latitude) / 1000000;
                        float lon = ((float) lastSelected.longitude) / 1000000;
                        sconfig.sdkHelper.sendTrip(lon, lat);

                        // Brings the home screen to the front after the trip is sent.
                        Intent intentSend = new Intent();
                        intentSend.setAction(Intent.ACTION_MAIN);
                        intentSend.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intentSend);
                    }

                    // Runs whether or not navigation is supported, so this screen closes after any
                    // route tap that has a selection.
                    finish();
                }
            }
        });
    }

    /**
     * Matches exactly and case-sensitively, and only against the list currently shown, not the
     * other list.
     */
    private boolean checkContainerNumber(String containerNumber) {
        for (Container c : this.containerList) {
            if (c.number.equals(containerNumber)) {
                return true;
            }
        }

        return false;
    }

    private void sendContainer() {
        if (lastSelected == null) {
            Toast.makeText(this, R.string.select_container_title, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled; the screen leaves through finishRunnable 2 seconds later.
        capPlaceButton.setEnabled(false);

        if (Configuration.getInstance().transmissionType == Configuration.TransmissionType.STATUS_MESSAGES) {
            if (Configuration.getInstance().sdkHelper.webfleetActivated) {
                // dropped was set to isPickup when the row was clicked, so picking up uses status
                // message id 2 and placing uses id 3.
                long msgId = this.lastSelected.dropped ? this.sconfig.getTextStatusMessageId(2) : this.sconfig.getTextStatusMessageId(3);

                // A negative id means none is configured. The message is then skipped, but the
                // local move below still happens.
                if (msgId >= 0) {
                    Configuration.getInstance().sdkHelper.sendStatusMessage(msgId, this.lastSelected.number, new TomTomSDKHelper.SendMessageTextResultListener() {
                        @Override
                        public void onResult(TextStatusMessageSendStatus textStatusMessageSendStatus) { }
                    }, new TomTomSDKHelper.SendMessageTextErrorListener() {
                        @Override
                        public void onError(String s) { }
                    });
                } else {
                    // the status message id is not set
                    Toast.makeText(this, getString(R.string.container_status_id), Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.no_tomtom_sdk_active_title, Toast.LENGTH_SHORT).show();
        } else {
            // 1 when placing, 0 when picking up. The coordinates below go out as truncated
            // microdegrees, for example 13.404954 becomes 13404954, and the driver is sent as an
            // empty string when none is set.
            int state = (this.isPickup == false) ? 1 : 0;

            setLngLat();

            config.networkExecute(ContainerConfiguration.Operations.SEND_CONTAINER,
                    new String[]{
                            "state=" + state,
                            "number=" + lastSelected.number,
                            "typ=container",
                            "cin=" + config.licensePlate,
                            "driver=" + (config.currentDriver != null ? config.currentDriver.name : ""),
                            "longitude=" + (int) (currentLongitude * 1000000),
                            "latitude=" + (int) (currentLatitude * 1000000)
                    }, false, new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                        }
                    }, true);
        }

        // Every path that reaches this line moves the container between the lists and persists it,
        // whatever the remote outcome.
        setPickedUp(lastSelected, isPickup);
        config.saveContainer();

        showMessage(this, getString(R.string.data_saved), R.drawable.ic_success, 1500);
        // The 2000 ms delay outlasts the 1500 ms success message before the screen is left.
        mHandler.postDelayed(finishRunnable, 2000);
    }

    /**
     * Removes by equality and appends to the other list. Because containerList is one of these two
     * lists, the moved container drops out of the shown list.
     */
    private void setPickedUp(Container container, boolean isPickup) {
        if (isPickup)  {
            config.container.droppedContainers.remove(container);
            config.container.pickedContainers.add(container);
        } else {
            config.container.pickedContainers.remove(container);
            config.container.droppedContainers.add(container);
        }
    }

    /**
     * Sorts containerList in place, so the order is also kept in config. It is called from network
     * callbacks and from calculateDistance, so rendering goes through runOnUiThread.
     */
    public void sortIt() {
        Collections.sort(this.containerList, new Comparator<Container>() {
            @Override
            public int compare(Container c1, Container c2) {
                if (currentFilterMode == 0) {
                    return Double.compare(c1.distance, c2.distance);
                } else if (currentFilterMode == 1) {
                    return Double.compare(c2.distance, c1.distance);
                } else
                if (currentFilterMode == 2) {
                    return c1.number.compareToIgnoreCase(c2.number);
                } else if (currentFilterMode == 3) {
                    return c2.number.compareToIgnoreCase(c1.number);
                }

                return 0;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actualizeVisual();
            }
        });
    }

    /**
     * Rebuilds every row from scratch, restoring the selection by number, and refreshes the sort
     * arrows first.
     */
    private void actualizeVisual() {
        setFilterButtons();
        this.visualContainers.clear();
        this.capMainContentLinearLayout.removeAllViews();

        for (final Container c : this.containerList) {
            if (this.lastSelected != null) {
                c.selected = c.number.equals(this.lastSelected.number);
            } else {
                c.selected = false;
            }

            c.setContext(this);
            LinearLayout layout = c.generateVisual(this, this.capMainContentLinearLayout);
            this.visualContainers.add(layout);
            // Receives true while the container's distance has not yet been calculated.
            c.showImage(!c.calculated);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the selection on every row and redraws each one through
                    // visualContainers at the same position i, which relies on both lists having
                    // the same order.
                    int i = 0;

                    for (Container c2 : containerList) {
                        c2.selected = false;
                        c2.dropped = isPickup;
                        c2.updateElement(PickupActivity.this, visualContainers.get(i), true);
                        i++;
                    }

                    lastSelected = c;
                    // The loop above has just set selected to false, so this toggle always leaves
                    // the clicked row selected.
                    c.selected = !c.selected;
                    c.dropped = isPickup;
                    c.updateElement(PickupActivity.this, (LinearLayout) v, true);
                    lastSelectedLayout = (LinearLayout) v;

                    // When sconfig.isTomTom() is true, picking up enables the route button. On
                    // Garmin a click only selects. On any other device, picking up opens
                    // SelectedContainerActivity at once; placing mode only selects everywhere.
                    if (sconfig.isTomTom() || isGarmin) {
                        if (sconfig.isTomTom() && isPickup) {
                            enableNavigationButton(true);
                        }
                    } else if (isPickup) {
                        openNavigation();
                    }
                }
            });
        }
    }

    /**
     * Hands the selection to SelectedContainerActivity through config.currentContainer and closes
     * this screen.
     */
    private void openNavigation() {
        checkOverlayButton();

        if (this.lastSelected == null) return;

        config.currentContainer = this.lastSelected;
        startActivity(new Intent(this, SelectedContainerActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        leaveForm();
    }

    /**
     * Posted by sendContainer with a 2000 ms delay.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(finishRunnable);
            leaveForm();
        }
    };

    private void leaveForm() {
        // Removing the pending finish keeps leaveForm from running a second time. Setting
        // isFinished stops any timer tick that is already queued.
        mHandler.removeCallbacks(finishRunnable);
        isFinished = true;
        finishGPSHandler();
        config.stopGPSService();
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    /**
     * Replaces config.container with the server JSON only when the request succeeds and "result"
     * is 1. A missing key, a parse error or any other result reports false, and orl always
     * receives a null result.
     */
    public void loadContainers(final NetworkOperation.OperationResultListener orl) {
        config.networkExecute(ContainerConfiguration.Operations.GET_CONTAINER, new String[]{
                "cin=" + config.licensePlate}, false, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {
                try {
                    if (success && result.getInt("result") == 1) {
                        try {
                            config.container = (DataContainer) DataContainer.fromJson(DataContainer.class, result.toString());
                            // The old list object was replaced, so containerList has to point into
                            // the new data.
                            containerList = isPickup ? config.container.droppedContainers : config.container.pickedContainers;
                            config.saveContainer();
                            orl.operationExecuted(operation, true, null);
                            return;
                        } catch (IOException e) {
                            // reported as failure below
                        }
                    }
                } catch (JSONException e) {
                    // reported as failure below
                }

                orl.operationExecuted(operation, false, null);
            }
        }, false);
    }

    /**
     * Runs on the UI thread from the distance timer and returns without changes while there is no
     * fix. It converts each stored microdegree position to degrees and sets its distance to the
     * current position.
     */
    private void calculateDistance() {
        setLngLat();

        if (currentLongitude == 0 || currentLatitude == 0) {
            return;
        } else {
            int i = 0;

            for (Container c : containerList) {
                c.showImage(!c.calculated);

                if (this.lastSelected != null) {
                    c.selected = c.number.equals(this.lastSelected.number);
                } else {
                    c.selected = false;
                }

                double lati = (double) c.latitude / 1000000;
                double longi = (double) c.longitude / 1000000;
                c.distance = LocationHelper.calculateDistance(longi, lati, currentLongitude, currentLatitude);
                c.calculated = true;
                c.dropped = isPickup;

                // Rows are updated in place only while both lists have the same length, which
                // keeps the index valid. The sortIt call afterwards re-renders every row anyway.
                if (visualContainers.size() == containerList.size()) {
                    c.updateElement(this, this.visualContainers.get(i), true);
                }

                i++;
            }

            sortIt();
        }
    }

    /**
     * Both handlers share handlerLooper, so their timer runnables leave the UI thread; UI work is
     * passed on with runOnUiThread.
     */
    private void initializeHandler() {
        gpsHandler = new Handler(handlerLooper);
        distanceHandler = new Handler(handlerLooper);
    }

    private void startGPSHandler() {
        if (gpsHandler == null) return;

        // Removing the pending tick before posting keeps a single chain across repeated calls such
        // as foregrounding. finishGPSHandler also stops the GPS service, which the next tick's
        // setGPSOn starts again.
        finishGPSHandler();

        // The runnable is created once and reused, so removeCallbacks always matches the instance
        // that was posted.
        if (runnableGPSTimer == null) {
            runnableGPSTimer = new Runnable() {
                @Override
                public void run() {
                    if (isFinished) {
                        finishGPSHandler();
                        return;
                    }

                    setGPSOn();

                    if (gpsHandler != null) {
                        gpsHandler.postDelayed(this, GPS_HANDLER_DELAY);
                    } else {
                        finishGPSHandler();
                    }
                }
            };
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startGPSHandler");

        if (sconfig.debugMode) Toast.makeText(this, "startGPSHandler", Toast.LENGTH_LONG).show();

        try {
            if (gpsHandler != null) {
                gpsHandler.postDelayed(runnableGPSTimer, GPS_HANDLER_DELAY);
            } else {
                finishGPSHandler();
            }
        } catch (IllegalStateException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * A null LocationManager is treated as GPS being enabled. Each tick restarts the distance
     * timer at 1000 ms, so with 10 s and 5 s intervals the distances refresh about 1 s and 6 s
     * after each GPS tick.
     */
    private void setGPSOn() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startServices();
            startDistanceHandler();
        } else {
            createGPSWatcher();
        }
    }

    private void finishGPSHandler() {
        if (gpsHandler == null) return;

        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "finishGPSHandler");

            if (sconfig.debugMode) Toast.makeText(this, "finishGPSHandler", Toast.LENGTH_LONG).show();

            gpsHandler.removeCallbacks(runnableGPSTimer);
            config.stopGPSService();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    private void startDistanceHandler() {
        if (distanceHandler == null) return;

        finishDistanceHandler();

        if (runnableDistanceTimer == null) {
            runnableDistanceTimer = new Runnable() {
                @Override
                public void run() {
                    if (isFinished) {
                        finishDistanceHandler();
                        return;
                    }

                    // calculateDistance touches views, so it is moved to the UI thread, while the
                    // re-post stays on handlerLooper.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calculateDistance();
                        }
                    });

                    if (distanceHandler != null) {
                        distanceHandler.postDelayed(runnableDistanceTimer, DISTANCE_HANDLER_DELAY);
                    } else {
                        finishDistanceHandler();
                    }
                }
            };
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "startDistanceHandler");

        if (sconfig.debugMode) Toast.makeText(this, "startDistanceHandler", Toast.LENGTH_LONG).show();

        try {
            if (distanceHandler != null) {
                distanceHandler.postDelayed(runnableDistanceTimer, 1000);
            } else {
                finishDistanceHandler();
            }
        } catch (IllegalStateException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Only cancels the distance tick and, unlike finishGPSHandler, leaves the GPS service running.
     */
    private void finishDistanceHandler() {
        if (gpsHandler == null) return;

        try {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "finishDistanceHandler");

            if (sconfig.debugMode) Toast.makeText(this, "finishDistanceHandler", Toast.LENGTH_LONG).show();

            distanceHandler.removeCallbacks(runnableDistanceTimer);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        finishGPSHandler();
        finishDistanceHandler();

        super.onDestroy();
    }

    /**
     * Stops both timers while the app is in the background.
     */
    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();

        finishGPSHandler();
        finishDistanceHandler();
    }

    /**
     * Only the GPS timer is restarted; the distance timer follows from its first tick about 10
     * seconds later.
     */
    @Override
    protected void handleForegrounded() {
        super.handleForegrounded();
        startGPSHandler();
    }

    /**
     * Both timers are stopped before the base class handles the home button.
     */
    @Override
    protected void doHomeButtonClick() {
        finishGPSHandler();
        finishDistanceHandler();
        super.doHomeButtonClick();
    }

    //region ****************** OnConnection ******************
    @Override
    public void onConnected(Bundle bundle) {
    }

    /**
     * The connection callbacks are required because this activity is registered as the listener on
     * the client in createGPSWatcher.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    //endregion --------------------------

    private void startServices() {
        config.startGPSService(getBaseContext());
    }

    /**
     * The flag allows only one settings prompt at a time and is reset by onActivityResult for code
     * 1000. If the check yields no prompt, the flag stays set, so this instance never prompts
     * again.
     */
    private void createGPSWatcher() {
        if (gpsMessageAlreadyShown) return;
        else gpsMessageAlreadyShown = true;

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

        // The request of high accuracy, a 30 s interval and a 5 s fastest interval is used only to
        // describe the settings needed for the check.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // The client is needed only for this single settings check, so it is disconnected
                // as soon as the result arrives.
                googleApiClient.disconnect();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Shows the system dialog for enabling location; its answer comes back
                            // with request code 1000.
                            status.startResolutionForResult(PickupActivity.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 0 (cancelled) means the user declined, so the screen is left. Otherwise
        // the service and the distance timer start at once instead of waiting for the next GPS
        // tick.
        if (requestCode == 1000) {
            if (resultCode == 0) {
                onBackPressed();
            } else {
                startServices();
                startDistanceHandler();
            }

            gpsMessageAlreadyShown = false;
        }

        // An empty or missing OCR result is ignored; otherwise the text is stored in config and
        // the number dialog is opened.
        if (requestCode == 8269) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String fromRet = data.getStringExtra("ocr_result_string");

                    if (fromRet != null && !fromRet.equals("")) {
                        config.setOCRString(fromRet);
                        showOCRMsgDlg();
                    }
                }
            }
        }
    }

    private void setDevice() {
        if (sconfig.isTomTom() == false) {
            isGarmin = Build.MANUFACTURER.equals(this.getResources().getString(R.string.garmin));
        }
    }

    /**
     * On devices where sconfig.isTomTom() and isGarmin are both false, a row click in pickup mode
     * opens SelectedContainerActivity, so the place button is hidden there.
     */
    private void setButtons() {
        if (sconfig.isTomTom() == false && isGarmin == false && isPickup) {
            capPlaceButton.setVisibility(View.GONE);
        }

        if (!isPickup) {
            capListDistanceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an arrow only on the active sort button: ic_expand_less for modes 0 and 2,
     * ic_expand_more for 1 and 3; the other button's icon is cleared.
     */
    private void setFilterButtons() {
        if (currentFilterMode == 0 || currentFilterMode == 1) {
            capListDistanceButton.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(this, currentFilterMode == 0 ? R.drawable.ic_expand_less : R.drawable.ic_expand_more), null, null, null);
            capListNameButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            capListNameButton.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(this, currentFilterMode == 2 ? R.drawable.ic_expand_less : R.drawable.ic_expand_more), null, null, null);
            capListDistanceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * The mode is stored separately for picking up and placing, and the list is then re-sorted.
     */
    private void saveFilterMode() {
        this.config.saveFilterMode(this.currentFilterMode, this.isPickup);
        sortIt();
    }

    /**
     * Null or empty numbers are ignored, and numbers already in the shown list are rejected with a
     * message.
     */
    private void createContainer(String containerNumber) {
        if (containerNumber == null || containerNumber.equals("")) {
            return;
        }

        if (this.checkContainerNumber(containerNumber)) {
            showMessage(this, getString(R.string.container_already_exists), R.drawable.failed_icon, 1500);
            return;
        }

        Container container = new Container(this);
        container.number = containerNumber;
        container.dropped = isPickup;
        // Uses the coordinates last read by setLngLat, stored as truncated microdegrees like the
        // server values.
        container.longitude = (int)(currentLongitude * 1000000);
        container.latitude = (int)(currentLatitude * 1000000);

        containerList.add(container);
        config.saveContainer();
        lastSelected = container;  // <-- FOR VISUAL

        // The new container is selected and then sent right away, so sendContainer moves it to the
        // other list. When picking up, it is added to droppedContainers and then moved to
        // pickedContainers.
        sendContainer();
    }

    private void showOCRMsgDlg() {
        final String title = getString(R.string.rename_container_title);
        final MaterialDialog dialog = new MaterialDialog(PickupActivity.this, title);
        // The accept label matches the place button, so it reads as the pickup or placing action.
        dialog.setAccept(capPlaceButton.getText().toString());
        dialog.showEditText();

        if (this.useOCR) {
            dialog.setEditText(config.containerNumberOCR);
        }

        dialog.setDialogInterfaceText(new MaterialDialogInterfaceText() {
            @Override
            public void getText(boolean isAccept, String message) {
                // The dialog is dismissed after either choice; only accept creates a container.
                if (isAccept) {
                    createContainer(message);
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setActivity() {
        // Gives config a reference to this activity.
        this.config.mActivity = this;
    }

    /**
     * The route button is shown only in pickup mode when sconfig.isTomTom() is true, and row
     * clicks enable it.
     */
    private void showNavigationButton() {
        if (sconfig.isTomTom() && isPickup) {
            capRouteButton.setVisibility(View.VISIBLE);
        } else {
            capRouteButton.setVisibility(View.GONE);
        }
    }

    private void enableNavigationButton(boolean enable) {
        this.capRouteButton.setEnabled(enable);

        if (enable)
            capRouteButton.setBackground(buttonDrawable);
        else
            capRouteButton.setBackgroundColor(buttonColor);
    }

    private void setColors() {
        this.buttonColor = getResources().getColor(R.color.raldavik_inactive_button);
        this.buttonDrawable = getDrawable(R.drawable.raldavik_button2_normal);
    }

    /**
     * When there is no location, the previous values are kept, so an older fix, or 0 before the
     * first one, stays in use.
     */
    private void setLngLat() {
        if (config.currentLocation == null) {
            return;
        } else {
            currentLongitude = config.currentLocation.getLongitude();
            currentLatitude = config.currentLocation.getLatitude();
        }
    }

    //region tomtom overlay
    private void establishServiceConnection() {
        // Kiosk mode skips the overlay button entirely.
        if (sconfig.isKioskMode) return;

        // The activity finishes right after the route tap, so the binding goes through the
        // application context instead of this activity.
        final Context context = getApplicationContext();

        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                OverlayButtonService.LocalBinder binder = (OverlayButtonService.LocalBinder) service;
                overlayButtonService = binder.getService();
                overlayButtonService.setContext(context);

                // The service object itself is passed as the focus handler, so
                // OverlayButtonService has to be an OverlayButtonFocusChangedHandler.
                setOverlayButtonFocusChangedHandler(overlayButtonService);

                overlayButtonService.setCallingIntent(getIntent());
                overlayButtonService.setScreenSize(sconfig.getScreenSize(PickupActivity.this));
                overlayButtonService.showButton();
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        startOverlayButtonService(context);
    }

    private void startOverlayButtonService(Context context) {
        try {
            Intent intent = new Intent(context, OverlayButtonService.class);
            // The service is both bound with auto-create and started, so it keeps running after
            // this activity's binding goes away.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    public void setOverlayButtonFocusChangedHandler(OverlayButtonFocusChangedHandler focusChangedHandler) {
        overlayButtonFocusChangedHandler = focusChangedHandler;
    }

    /**
     * If an earlier connection left a service reference, this notifies the focus handler and drops
     * the reference; the next establishServiceConnection sets a fresh one.
     */
    private void checkOverlayButton() {
        if (sconfig.isKioskMode) return;

        if (overlayButtonService != null) {
            if (overlayButtonFocusChangedHandler != null) {
                overlayButtonFocusChangedHandler.onFocusChanged();
            }

            overlayButtonService = null;
        }
    }
    //endregion --------------------------------------
}
