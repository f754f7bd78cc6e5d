/*
 * Shows the container held in config.currentContainer: its number, a marker at its position on a
 * hybrid map, and buttons to record a pickup or placement or open an external navigation app.
 * onCreate finds the views, builds the LatLng and then starts the map. setZoom is called from both
 * setCurrentLatLng and onMapReady and does nothing until the map exists, so with onCreate's order
 * the marker is placed when onMapReady runs. Recording a container sends it to the server, moves
 * it between the picked and dropped lists, saves, and returns to StartActivity after a short
 * delay. Outside kiosk mode, navigation also binds an overlay button service, and leaving the form
 * notifies that service's handler.
 */
package raldavik.de.cotrislauncher.container;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.container.util.ContainerConfiguration;
import raldavik.de.cotrislauncher.container.util.ContainerStandardActivity;
import raldavik.de.cotrislauncher.container.util.model.Container;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.services.OverlayButtonFocusChangedHandler;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;

import org.json.JSONObject;

/**
 * The activity is both the button click listener and the map-ready callback, so clicks and map
 * delivery are handled on this one instance.
 */
public class SelectedContainerActivity extends ContainerStandardActivity implements View.OnClickListener, OnMapReadyCallback {

    private MapView containerSelectedMapView;
    private CardView containerSelectedCardMap;
    private FrameLayout containerSelectedFlMap;
    private Button omamButtonDelete;
    private Button omamButtonPickup;
    private Button omamButtonNavigate;
    private TextView casSelectedContainer;

    /**
     * Null until onMapReady delivers the map; setZoom, setMarker, initializeMap and onDestroy
     * treat null as "map not ready".
     */
    private GoogleMap googleMap;
    /**
     * The container's position in degrees, built in setCurrentLatLng; it stays null when there is
     * no current container, and then no marker is drawn.
     */
    private LatLng currentLatLng;
    private ConstraintLayout containerSelectedClHead;
    private TextView textView9;
    private LinearLayout containerSelectedLlContent;
    private LinearLayout selectedCurrentMapCard;
    private CardView containerSelectedCardContent;
    private ImageView imageView12;
    private TextView containerSelectedTime;
    private FrameLayout frameLayout8;
    private ImageView containerSelectedInfoIcon;
    private ImageView imageView7;
    private TextView containerSelectedCustomer;
    private FrameLayout osoFrameLayoutFile;
    private ImageView containerSelectedFileIcon;
    private ImageView imageView8;
    private TextView containerSelectedAddress;
    private ImageView imageView9;
    private TextView containerSelectedNotes;
    private ImageView imageView6;
    private ImageView imageView10;
    private TextView textView14;
    private TextView containerSelectedStatus;
    private FrameLayout frameLayout;
    private TextView textView12;
    private ImageView imageView11;

    /**
     * Key under which the MapView's own state is nested inside the activity's saved state; initMap
     * reads it back and onSaveInstanceState writes it.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final int REQUEST_CODE = 101;
    /**
     * The savedInstanceState given to onCreate, kept so initMap can pull out the map view's nested
     * bundle; it is null on a fresh start.
     */
    private Bundle mapBundle;
    /**
     * Copied from config in setButtons; it picks the button label, the state value sent to the
     * server, and which list the container moves into.
     */
    private boolean isPickup;

    /**
     * Created with the activity on the UI thread and used only to delay finishRunnable.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted two seconds after a container is sent. It drops any other pending copy of itself
     * before leaving, and onBackPressed removes it first so leaveForm does not run a second time.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(finishRunnable);
            leaveForm();
        }
    };


    /**************** METHODS REGION ****************/

    private void findViews() {
        containerSelectedClHead = findViewById(R.id.container_selected_cl_head);
        textView9 = findViewById(R.id.textView9);
        containerSelectedLlContent = findViewById(R.id.container_selected_ll_content);
        selectedCurrentMapCard = findViewById(R.id.container_selected_ll_mapcard);
        containerSelectedCardMap = findViewById(R.id.container_selected_card_map);
        containerSelectedFlMap = findViewById(R.id.container_selected_fl_map);
        containerSelectedMapView = findViewById(R.id.container_selected_mapView);
        containerSelectedCardContent = findViewById(R.id.container_selected_card_content);
        imageView12 = findViewById(R.id.imageView12);
        casSelectedContainer = findViewById(R.id.cas_selected_container);
        imageView11 = findViewById(R.id.imageView11);
        containerSelectedTime = findViewById(R.id.container_selected_time);
        frameLayout8 = findViewById(R.id.frameLayout8);
        containerSelectedInfoIcon = findViewById(R.id.container_selected_info_icon);
        imageView7 = findViewById(R.id.imageView7);
        containerSelectedCustomer = findViewById(R.id.container_selected_customer);
        osoFrameLayoutFile = findViewById(R.id.osoFrameLayoutFile);
        containerSelectedFileIcon = findViewById(R.id.container_selected_file_icon);
        imageView8 = findViewById(R.id.imageView8);
        containerSelectedAddress = findViewById(R.id.container_selected_address);
        imageView9 = findViewById(R.id.imageView9);
        containerSelectedNotes = findViewById(R.id.container_selected_notes);
        imageView6 = findViewById(R.id.imageView6);
        imageView10 = findViewById(R.id.imageView10);
        textView14 = findViewById(R.id.textView14);
        containerSelectedStatus = findViewById(R.id.container_selected_status);
        frameLayout = findViewById(R.id.frameLayout);
        textView12 = findViewById(R.id.textView12);
        omamButtonDelete = (Button) findViewById(R.id.omamButtonDelete);
        omamButtonPickup = (Button) findViewById(R.id.omamButtonPickup);
        omamButtonNavigate = (Button) findViewById(R.id.omamButtonNavigate);
        omamButtonDelete.setOnClickListener(this);
        omamButtonPickup.setOnClickListener(this);
        omamButtonNavigate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == omamButtonDelete) {

        } else if (v == omamButtonPickup) {
            sendContainer();
        } else if (v == omamButtonNavigate) {
            startNavigation();
        }
    }

    private void setListener() {
        omamButtonDelete.setOnClickListener(this);
        omamButtonPickup.setOnClickListener(this);
        omamButtonNavigate.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_activity_selected);
        findViews();
        mapBundle = savedInstanceState;
        setListener();
        setCurrentLatLng();
        fillFields();
        initializeMap();
        setButtons();
    }

    /**
     * Starts map creation only if no map has been delivered yet.
     */
    private void initializeMap() {
        if (googleMap == null) {
            initMap();
        }
    }


    /**
     * Any result other than SUCCESS, such as services missing, outdated or disabled, returns false
     * and leaves the map view uncreated.
     */
    private boolean isGooglePlayAvailable() {
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

    private void initMap() {
        if (isGooglePlayAvailable()) {
            Bundle mapViewBundle = null;

            if (mapBundle != null) {
                mapViewBundle = mapBundle.getBundle(MAP_VIEW_BUNDLE_KEY);
            }

            // MapView needs its onCreate before getMapAsync. The map then arrives later through
            // onMapReady on this activity.
            containerSelectedMapView.onCreate(mapViewBundle);
            containerSelectedMapView.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        GoogleMap originalMap = googleMap;

        this.googleMap = originalMap;
        originalMap.getUiSettings().setMapToolbarEnabled(false);
        originalMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        containerSelectedMapView.onStart();
        containerSelectedMapView.onResume();
        setZoom();
    }

    /**
     * A minimum zoom of 14 stops the user from zooming out past that level. The marker is then
     * attempted, and nothing happens while the map is null.
     */
    private void setZoom() {
        final GoogleMap originalMap = googleMap;

        if (originalMap == null) {
            return;
        }

        originalMap.setMinZoomPreference(14);
        setMarker();
    }

    private void setMarker() {
        if (currentLatLng == null) {
            return;
        }

        // A container whose stored coordinates are both 0 gets no marker.
        if (currentLatLng.latitude == 0 && currentLatLng.longitude == 0) {
            return;
        }

        final GoogleMap originalMap = googleMap;

        if (originalMap == null) {
            return;
        }

        // Clearing first means repeated calls leave a single marker instead of stacking them.
        originalMap.clear();

        MarkerOptions markerOptions = new MarkerOptions()
                .position(currentLatLng).title("")
                .icon(BitmapDescriptorFactory.defaultMarker(0f))
                .draggable(false).visible(true);

        originalMap.addMarker(markerOptions);

        showPoint();
    }

    /**
     * Centres the camera on the container without animation. It is skipped when either coordinate
     * is zero.
     */
    private void showPoint() {
        if (currentLatLng == null) {
            return;
        }

        if (currentLatLng.latitude == 0 || currentLatLng.longitude == 0) {
            return;
        }

        GoogleMap originalMap = googleMap;
        originalMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
    }

    private void setCurrentLatLng() {
        if (config.currentContainer == null) {
            return;
        }

        double poslat = config.currentContainer.latitude;
        double poslon = config.currentContainer.longitude;

        // Stored coordinates are divided by one million. For example, a stored latitude of
        // 52520008 becomes 52.520008.
        final double lat = poslat / 1000000;
        final double lng = poslon / 1000000;
        currentLatLng = new LatLng(lat, lng);

        // In onCreate this runs before the map exists, so setZoom returns at once and the marker
        // comes later from onMapReady.
        setZoom();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);

        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }

        if (containerSelectedMapView != null) {
            containerSelectedMapView.onSaveInstanceState(mapViewBundle);
        }
    }

    @Override
    protected void onDestroy() {
        // onMapReady started the map view; without Play services it was never created, and ending
        // it would throw.
        if (googleMap != null) {
            containerSelectedMapView.onPause();
            containerSelectedMapView.onStop();
            containerSelectedMapView.onDestroy();
        }
        unbindOverlayButtonService();
        super.onDestroy();
    }


    /**
     * With pickup the button reads as taking up; otherwise it reads as placing an item.
     */
    private void setButtons() {
        isPickup = config.isPickup;

        if (!isPickup) {
            omamButtonPickup.setText(R.string.place_item_title);
        } else {
            omamButtonPickup.setText(R.string.take_up_title);
        }
    }

    /**
     * Does nothing without a current container. The button is disabled so the form cannot be
     * submitted again during the two-second wait before leaving.
     */
    private void sendContainer() {
        if (config.currentContainer == null) {
            return;
        }
        omamButtonPickup.setEnabled(false);

        // state is 0 for pickup and 1 for placement. driver is empty when no driver has arrived
        // yet. Coordinates are sent as stored, not divided by one million.
        config.networkExecute(ContainerConfiguration.Operations.SEND_CONTAINER,
                new String[]{"state=" + (isPickup ? 0 : 1), "number=" + config.currentContainer.number,
                        "typ=container", "cin=" + config.licensePlate,
                        "driver=" + (config.currentDriver != null ? config.currentDriver.name : ""), "longitude=" + config.currentContainer.longitude, "latitude=" + config.currentContainer.latitude}, false, new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation operation, boolean success, JSONObject result) {

                    }
                }, true);

        // The list move, save and success message follow straight after the network call, without
        // waiting for its result.
        setPickedUp(config.currentContainer, isPickup);
        config.saveContainer();

        // The message shows for 1.5 s and the form leaves after 2 s, so the message is seen before
        // the screen changes.
        showMessage(this, getString(R.string.data_saved), R.drawable.ic_success, 1500);
        mHandler.postDelayed(finishRunnable, 2000);
    }

    /**
     * Removes the container from the opposite list before adding it. With pickup it goes from
     * droppedContainers to pickedContainers, and the reverse for placement.
     */
    private void setPickedUp(Container container, boolean isPickup) {
        if (isPickup) {
            config.container.droppedContainers.remove(container);
            config.container.pickedContainers.add(container);
        } else {
            config.container.pickedContainers.remove(container);
            config.container.droppedContainers.add(container);
        }
    }

    /**
     * Finishing after starting StartActivity keeps Back from returning to this screen.
     */
    private void leaveForm() {
        checkOverlayButton();
        Intent intentMain = new Intent(this, StartActivity.class);
        startActivity(intentMain);
        finish();
    }

    /**
     * Any previous overlay service reference is closed out first. The overlay service is then
     * bound before the external app opens. For lat 52.52, lng 13.405 and number C12 the URI is
     * "geo:0,0?q=52.52,13.405 (C12)", where the text in parentheses labels the pin.
     */
    private void startNavigation() {
        checkOverlayButton();

        if (config.currentContainer != null) {
            double poslat = config.currentContainer.latitude;
            double poslon = config.currentContainer.longitude;

            final double lat = poslat / 1000000;
            final double lng = poslon / 1000000;

            establishServiceConnection();

            String uri = "geo:0,0?q=" + lat + "," + lng + " (" + config.currentContainer.number + ")";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri));
            startActivity(intent);
        }
    }


    /**************** POST ROTATE ****************/

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Passing true also switches the map and content row between horizontal and vertical,
        // besides setting the margins.
        super.onConfigurationChanged(newConfig);
        setMargins(true);
    }

    /**
     * In landscape the cards sit side by side with 4 px on the edges that face each other. In
     * portrait they are stacked and the facing edges get 4 px, with 8 px everywhere else.
     * requestLayout applies the changed parameters.
     */
    private void setMargins(boolean rotate) {
        if (isLandscape()) {
            if (rotate) selectedCurrentMapCard.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.MarginLayoutParams layoutParamsContent = (ViewGroup.MarginLayoutParams) containerSelectedCardContent.getLayoutParams();
            layoutParamsContent.setMargins(4, 8, 8, 8);
            containerSelectedCardContent.requestLayout();
            ViewGroup.MarginLayoutParams layoutParamsMap = (ViewGroup.MarginLayoutParams) containerSelectedCardMap.getLayoutParams();
            layoutParamsMap.setMargins(8, 8, 4, 8);
            containerSelectedCardMap.requestLayout();


        } else {
            if (rotate) selectedCurrentMapCard.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.MarginLayoutParams layoutParamsContent = (ViewGroup.MarginLayoutParams) containerSelectedCardContent.getLayoutParams();
            layoutParamsContent.setMargins(8, 4, 8, 8);
            containerSelectedCardContent.requestLayout();
            ViewGroup.MarginLayoutParams layoutParamsMap = (ViewGroup.MarginLayoutParams) containerSelectedCardMap.getLayoutParams();
            layoutParamsMap.setMargins(8, 8, 8, 4);
            containerSelectedCardMap.requestLayout();
        }
    }


    /**************** Google Navi ****************/

    private ServiceConnection serviceConnection;
    /**
     * Set when the service connects and cleared by checkOverlayButton, which uses it to tell
     * whether the overlay is active.
     */
    private OverlayButtonService overlayButtonService;
    private OverlayButtonFocusChangedHandler overlayButtonFocusChangedHandler;

    /**
     * Does nothing in kiosk mode. Any previous binding is dropped first so repeated navigation
     * does not stack connections. The application context is used for both bind and unbind, which
     * must match.
     */
    private void establishServiceConnection() {
        if (sconfig.isKioskMode) {
            return;
        }

        final Context context = getApplicationContext();

        unbindOverlayButtonService();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast only works when the service runs in this process and returns its
                // LocalBinder. The service serves as its own focus handler and is given this
                // activity's intent and the screen size before it shows the button.
                OverlayButtonService.LocalBinder binder = (OverlayButtonService.LocalBinder) service;
                overlayButtonService = binder.getService();
                overlayButtonService.setContext(context);
                setOverlayButtonFocusChangedHandler(overlayButtonService);
                overlayButtonService.setCallingIntent(getIntent());
                overlayButtonService.setScreenSize(sconfig.getScreenSize(SelectedContainerActivity.this));
                overlayButtonService.showButton();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unused
            }
        };

        startOverlayButtonService(context);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and startService keeps it running once it is
     * unbound. An exception from either call leaves no overlay button.
     */
    private void startOverlayButtonService(Context context) {
        try {
            Intent intent = new Intent(context, OverlayButtonService.class);
            context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            context.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is no longer registered,
     * and that case is ignored. Clearing the field makes later calls return at once.
     */
    private void unbindOverlayButtonService() {
        if (serviceConnection == null) {
            return;
        }
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException ex) {
        }
        serviceConnection = null;
    }

    public void setOverlayButtonFocusChangedHandler(OverlayButtonFocusChangedHandler handler) {
        overlayButtonFocusChangedHandler = handler;
    }

    /**
     * Notifies the focus handler and then drops the service reference, so a second call does
     * nothing until the service connects again.
     */
    private void checkOverlayButton() {
        if (sconfig.isKioskMode) {
            return;
        }

        if (overlayButtonService == null) {
            return;
        }

        if (overlayButtonFocusChangedHandler != null) {
            overlayButtonFocusChangedHandler.onFocusChanged();
        }

        overlayButtonService = null;
    }

    @Override
    public void onBackPressed() {
        mHandler.removeCallbacks(finishRunnable);
        leaveForm();
    }

    /**
     * Without a current container the number field keeps its layout text.
     */
    private void fillFields() {
        if (config.currentContainer == null) {
            return;
        }

        casSelectedContainer.setText(config.currentContainer.number);
    }

}
