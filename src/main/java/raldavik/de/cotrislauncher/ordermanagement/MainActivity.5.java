package raldavik.de.cotrislauncher.ordermanagement;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garmin.android.fleet.api.APICallException;
import com.garmin.android.fleet.api.AlreadyBoundException;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.garmin.android.fleet.api.SemicirclePoint;
import com.garmin.android.fleet.api.ServiceNotAvailableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

public class MainActivity extends OrderManagementStandardActivity
    implements View.OnClickListener, IConnectionListener<NavigationProvider>, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, OnLoadMoreDataListener,
		OnOrderClickListener, ListViewClickHandler, OnMapReadyCallback {

	private LatLng currentLatLng;

    private GoogleMap googleMap;

    private boolean routingFromButton = false;
    protected boolean navigationWorked = false;

    // garmin
    private boolean isGarminTNI;

	private boolean useDeliveryNote, useDeliveryNoteBasic, useDigitalDocument;
	protected String digitalDocumentFormName;
	private FrameLayout osoFrameLayoutMap;
	private ConstraintLayout osoFrameLayoutMapButton;
	private ImageView selectedCurrentMapButton;
	private boolean mapButtonClicked;

	private MapView omamMapViewOrder;
	private Bundle mapBundle;

	protected Order currentOrder;
	private boolean sendAndFinishOrder;

	protected void startNavigation() {

		if (currentOrder == null)
		{
			Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "no current order");
			return;
		}

		// Created on demand because the branch below reads navSupported from this helper.
		if (sconfig.sdkHelper == null)
		{
			sconfig.sdkHelper = new TomTomSDKHelper(MainActivity.this);
			Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "1");
		}

		// Used only as the label of the generic geo intent. For example, zip 12345, city A and
		// street B give "12345 A, B".
		final String addr = currentOrder.zip + " " + currentOrder.city + ", "
				+ currentOrder.street;

		// Starts as true because only the Garmin branch can report a failure. The TomTom and
		// generic intent branches always count as a success and show the overlay button.
		navigationWorked = true;
		if (Build.MANUFACTURER.equals(getString(R.string.garmin))) {

			// On Garmin the order state advances only when routing succeeded. On every other
			// device it advances regardless, as long as routing was not started from the button.
			navigationWorked = routeGarmin(currentOrder);

			if (navigationWorked && !routingFromButton)
			{
				String newState = currentOrder.getNextState(config.orderStates.statesList);
				setCurrentOrderState(newState);
			}

			Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "2");
		} else {

			if (sconfig.sdkHelper.navSupported || sconfig.isTomTom()) {
				// add tomTom stuff

				if (isGooglePlayAvailable()) {
					// newer tomtom device (8475)
					Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "newer tomtom device (8475)");
					Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "5");

					// Devices with Google Play get a turn-by-turn navigation intent to the raw
					// coordinates, and the TomTom SDK is not used.
					final Uri gmmIntentUri = Uri.parse("google.navigation:q=" + currentOrder.latitude + "," + currentOrder.longitude);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					startActivity(mapIntent);
				} else {

					if (!sconfig.sdkHelper.navSupported)
					{
						sconfig.sdkHelper = new TomTomSDKHelper(MainActivity.this);
						Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "sdk helper new initialized");
					}

					// A latitude or longitude that is not numeric throws NumberFormatException
					// here, before any trip is sent.
					float lat = Float.parseFloat(currentOrder.latitude);
					float lon = Float.parseFloat(currentOrder.longitude);
					Util.writeLog(Util.LOG_TYPE.INFO, "navigation", lat + "," + lon);

					sconfig.sdkHelper.sendTrip(lon, lat);

					Intent intent = new Intent();

					// Outside kiosk mode the home screen is brought up after the trip is sent. In
					// kiosk mode a geo intent for the same point is opened instead.
					if (!sconfig.isKioskMode) {
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + lat + "," + lon));
					}

					startActivity(intent);

					Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "sent to tomtom");
					Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "4");
				}
			} else {
				// default behaviour for any other devices
				Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri
						.parse("geo:0,0?q=" + currentOrder.latitude
								+ "," + currentOrder.longitude + " ("
								+ addr + ")"));
				startActivity(intentMap);
				Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "3");
			}

			if (!routingFromButton)
			{
				String newState = currentOrder.getNextState(config.orderStates.statesList);
				setCurrentOrderState(newState);
			}
		}

        // Only the overlay step is guarded. Failures in routing or in the state change above are
        // not caught here.
        try
        {
			if (navigationWorked)
			{
				Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "navigation worked");

				showOverLayButton();
			}
		} catch (Exception e) {
			Util.writeLog(Util.LOG_TYPE.ERROR, "navigation", "failed: " + e.getMessage());
		}
	}// startNavigation

	/**
	 * The map is built once per activity. Later calls with a map already present do nothing.
	 */
	private void showMapPanel() {
		if (currentOrder == null)
			return;

        if (googleMap == null)
        	initMap();
	}

	private void initMap() {

	    if (isGooglePlayAvailable())
        {
            Bundle mapViewBundle = null;
            if (mapBundle != null) {
                // This key must match the one written in onSaveInstanceState, or the saved map
                // state is lost.
                mapViewBundle = mapBundle.getBundle("MapViewBundleKey");
            }
            omamMapViewOrder = findViewById(R.id.order_selected_mapView);
            // The MapView needs its lifecycle forwarded by hand. onCreate is passed here and
            // onStart/onResume are passed in onMapReady.
            omamMapViewOrder.onCreate(mapViewBundle);

            omamMapViewOrder.getMapAsync(this);
        }
	}

	/**
	 * Does nothing without a current order. Coordinates must parse as doubles or this throws.
	 */
	private void setCurrentLatLng()
    {
		if (currentOrder == null)
			return;

	    double dlat = Double.parseDouble(currentOrder.latitude);
	    double dlng = Double.parseDouble(currentOrder.longitude);

	    currentLatLng = new LatLng(dlat, dlng);
        setZoom();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a bundle already stored under the key, so the MapView writes into the same bundle
        // that initMap later reads.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        if (omamMapViewOrder != null)
            omamMapViewOrder.onSaveInstanceState(mapViewBundle);
    }

	@Override
    public void onMapReady(GoogleMap googleMap) {
	    this.googleMap = googleMap;

	    // disable mapToolBar
		googleMap.getUiSettings().setMapToolbarEnabled(false);

	    // The map type follows the same connection rules as setMapStatus, so the style matches the
	    // visibility decision.
	    googleMap.setMapType(getMapType());

	    omamMapViewOrder.onStart();
	    omamMapViewOrder.onResume();

	    setZoom();
    }

	/**
	 * With disableMap off the map is always shown. With it on, the map is shown only on a WIFI
	 * network when low connections are allowed, or on a strong connection outside debug mode.
	 * Otherwise it waits until the map button is clicked.
	 */
	private void setMapStatus(){
		if (isGooglePlayAvailable()) {
			if (sconfig.disableMap) {
				if (sconfig.allowLowInternetConnection) {
					if (sconfig.isNetworkAvailable(MainActivity.this, Configuration.WIFI_TYPE.WIFI)) {
						selectedCurrentMapButton.setVisibility(View.GONE);
						osoFrameLayoutMapButton.setVisibility(View.GONE);
						osoFrameLayoutMap.setVisibility(View.VISIBLE);
					} else {
						if (mapButtonClicked) {
							selectedCurrentMapButton.setVisibility(View.GONE);
							osoFrameLayoutMapButton.setVisibility(View.GONE);
							osoFrameLayoutMap.setVisibility(View.VISIBLE);
						} else {
							osoFrameLayoutMapButton.setVisibility(View.VISIBLE);
							selectedCurrentMapButton.setVisibility(View.VISIBLE);
							osoFrameLayoutMap.setVisibility(View.GONE);
						}
					}
				} else {
					if (sconfig.isStrongInternetConnectionAvailable(MainActivity.this) && !sconfig.debugMode) {
						selectedCurrentMapButton.setVisibility(View.GONE);
						osoFrameLayoutMapButton.setVisibility(View.GONE);
						osoFrameLayoutMap.setVisibility(View.VISIBLE);
					} else {
						if (mapButtonClicked) {
							selectedCurrentMapButton.setVisibility(View.GONE);
							osoFrameLayoutMapButton.setVisibility(View.GONE);
							osoFrameLayoutMap.setVisibility(View.VISIBLE);
						} else {
							osoFrameLayoutMapButton.setVisibility(View.VISIBLE);
							selectedCurrentMapButton.setVisibility(View.VISIBLE);
							osoFrameLayoutMap.setVisibility(View.GONE);
						}
					}
				}
			} else {
				selectedCurrentMapButton.setVisibility(View.GONE);
				osoFrameLayoutMapButton.setVisibility(View.GONE);
				osoFrameLayoutMap.setVisibility(View.VISIBLE);
			}
		}
    }

    /**
     * Hybrid (satellite) tiles are used only where setMapStatus would show the map without a
     * click. Otherwise the lighter normal map is used.
     */
    private int getMapType(){
		if (sconfig.disableMap) {
			if (sconfig.allowLowInternetConnection) {
				if(sconfig.isNetworkAvailable(MainActivity.this, Configuration.WIFI_TYPE.WIFI)){
					return GoogleMap.MAP_TYPE_HYBRID;
				}else {
					return GoogleMap.MAP_TYPE_NORMAL;
				}
			}else {
				if(sconfig.isStrongInternetConnectionAvailable(MainActivity.this) && !sconfig.debugMode) {
					return GoogleMap.MAP_TYPE_HYBRID;
				}else{
					return GoogleMap.MAP_TYPE_NORMAL;
				}
			}
		} else {
			return GoogleMap.MAP_TYPE_HYBRID;
		}
    }

	private void setZoom() {

		if (googleMap == null)
        	return;

    	// Keeps the camera at zoom level 14 or closer, so the marker is always shown at street
    	// scale.
    	googleMap.setMinZoomPreference(14);

		setMarker();
	}

	private void setMarker() {

		if (currentLatLng == null)
			return;

		// Coordinates of 0,0 are treated as unset, and no marker is drawn.
		if (currentLatLng.latitude == 0 && currentLatLng.longitude == 0)
			return;

		if (googleMap == null)
			return;

	    // Clears the map first so only the current order's marker remains.
	    googleMap.clear();
        googleMap.addMarker(new MarkerOptions()
            .position(currentLatLng)
            .title("")
            .icon(BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_RED))
            .draggable(false).visible(true));

        showPoint();
	}

	private void showPoint() {

		if (currentLatLng == null)
			return;

		if (currentLatLng.latitude == 0 || currentLatLng.longitude == 0)
			return;
		googleMap.moveCamera(CameraUpdateFactory
                .newLatLng(currentLatLng));
	}

    // garmin

    private void prepareGarmin()
    {
    	// Read before binding so routeGarmin knows whether trip points may be used.
    	isGarminTNI = sconfig.appConfig.getBoolean("garmin_tni");

        if (!checkForGrantedPermission(this)) {
            showToast(R.string.garmin_nav_permission_denied);
        }

		if (Build.MANUFACTURER.equals(getString(R.string.garmin)))
		{
			try
			{
				NavigationProvider.getInstance().bindService(this, this);
			} catch (ServiceNotAvailableException exception) {
				showToast("Error:\nFleet API service not available.");
				return;
			} catch (AlreadyBoundException exception) {
				// Assume it's fine
			} catch (SecurityException exception) {
				showToast("SecurityException while binding: " + exception.getMessage());
			}

			// Index 0 depends on the declaration order of the enum in the Fleet API.
			NavigationProvider.RouteCalculationMode cmode = 
				NavigationProvider.RouteCalculationMode.values()[0];
			try {
				NavigationProvider.getInstance().setRouteCalculationMode(cmode);
			} catch (Throwable exception) {
				showToast(exception.getMessage());
			}

			// Index 1 depends on the declaration order of the enum in the Fleet API.
			NavigationProvider.DecisionMode decisionMode = 
				NavigationProvider.DecisionMode.values()[1];
			try {
				NavigationProvider.getInstance().setEnvironmentalZoneDecisionMode(decisionMode);
			} catch (Throwable exception) {
				showToast(exception.getMessage());
			}
		}
    }

    /**
     * Returns true only if the Fleet API accepted the trip or destination. Both paths use a
     * refresh rate of 3.
     */
    private boolean routeGarmin(final Order cord) {

    	boolean b = false;

        if (isGarminTNI)
		{
			// buildTripPoints returning false means the order has no trip points, so only the
			// order's own position is routed.
			if (!buildTripPoints(cord)) // no trip points -> order only
				b = routeGARMINOrderOnly(cord, 3);
			else {
				// tripPoints are filled
				try {
					NavigationProvider.getInstance().startTrip(cord.tripPoints, 3);
					b = true;
				}
				catch (RemoteException exception) {
					setMessageGARMINMap(getString(R.string.initialize_map_satellite));
					b = false;
				}
				catch (APICallException e) {
					setMessageGARMINMap(getString(R.string.initialize_map_text));
				}
			}
		} else {
			b = routeGARMINOrderOnly(cord, 3);
		}

    	return b;
    }

	private boolean routeGARMINOrderOnly(final Order cord, final int refreshRate)
	{
		boolean b = false;

		double dlat = Double.parseDouble(cord.latitude);
		double dlng = Double.parseDouble(cord.longitude);

		// The Fleet API takes positions in semicircles, not degrees.
		SemicirclePoint point = new SemicirclePoint(SemicirclePoint.degreesToSemicircles(dlat), 
				SemicirclePoint.degreesToSemicircles(dlng));

		// navigate directly to the point, replacing any current route
		try
		{
			NavigationProvider.getInstance().startNavigation(point, refreshRate, NavigationProvider.AddViaType.START_NEW_ROUTE);

			b = true;
		} catch (RemoteException exception) {
			setMessageGARMINMap(getString(R.string.initialize_map_satellite));
			b = false;
		} catch (APICallException e) {
			setMessageGARMINMap(getString(R.string.initialize_map_text));
		}

		return b;
	}

	/**
	 * The full delivery note wins when both it and the basic variant are enabled.
	 */
	private void appendDeliveryNoteOpening(){
		if (useDeliveryNote) {
			sconfig.openDeliveryNote = openDeliveryNote(true);
		}else if (useDeliveryNoteBasic) {
			sconfig.openDeliveryNoteBasic = openDeliveryNoteBasic(true);
		}
	}

	/**
	 * The first part named deliverynote_app decides the result. If it is disabled, false is
	 * returned without looking further.
	 */
	private boolean openDeliveryNote(boolean closeActivity) {

    	if (!useDeliveryNote)
    		return false;

		if (currentOrder == null)
        {
        	return false;
        }

        for (final ConfigurationPart part : sconfig.configurationParts.values())
		{
			if (part.getAppName().equals("deliverynote_app"))
			{
				if (part.enabled) {
					final Intent intent = getIntent();

					// The last argument is false here, for the current order, and true in the
					// overload that takes an explicit order.
					return ((DeliveryNoteConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, closeActivity, false);
				} else {
					return false;
				}
			}
		}

        return false;
	}

	private boolean openDeliveryNote(final Order order, boolean closeActivity) {

		if (!useDeliveryNote)
			return false;

		if (order == null)
		{
			return false;
		}

		for (final ConfigurationPart part : sconfig.configurationParts.values())
		{
			if (part.getAppName().equals("deliverynote_app"))
			{
				if (part.enabled) {
					final Intent intent = getIntent();

					return ((DeliveryNoteConfiguration) part).onRALDAVIKOrderUpdated(this, order, intent, closeActivity, true);
				} else {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * A position outside the list is logged and ignored rather than thrown.
	 */
	private void openDeliveryNoteByOrder(final int position) {

		if (!useDeliveryNote)
			return;

		if (getOrderList().size() == 0)
		{
			Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDeliveryNoteByOrder -> filterListOrder.size is 0");
			return;
		}

		Order order = null;

		try
		{
			// The list can change between the size check and this call, so the index is still
			// guarded.
			order = getOrderList().get(position);
		} catch (IndexOutOfBoundsException e) {
			Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "openDeliveryNoteByOrder -> IndexOutOfBoundsException: " + e.getMessage());
		}

		if (order != null) {

			if (sconfig.debugMode){
				Toast.makeText(MainActivity.this, "openDeliveryNoteByOrder by openDeliveryNoteBasicByOrder", Toast.LENGTH_SHORT).show();
				Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDeliveryNoteByOrder by openDeliveryNoteBasicByOrder");
			}

			openDeliveryNote(order, false);

		}else{
			Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDeliveryNoteByOrder -> order is null");
		}
	}

	// deliveryNoteBasic configuration

    private boolean openDeliveryNoteBasic(boolean closeActivity) {

    	if (!useDeliveryNoteBasic)
    		return false;

		if (currentOrder == null)
        {
        	return false;
        }

        for (final ConfigurationPart part : sconfig.configurationParts.values()) 
		{
			if (part.getAppName().equals("deliverynote_basic"))
			{
				if (part.enabled) {
					final Intent intent = getIntent();

					return ((DeliveryNoteBasicConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, closeActivity, false);
				} else {
					return false;
				}
			}
		}

        return false;
	}

	private boolean openDeliveryNoteBasic(final Order order, boolean closeActivity) {

		if (!useDeliveryNoteBasic)
			return false;

		if (order == null)
		{
			return false;
		}

		for (final ConfigurationPart part : sconfig.configurationParts.values())
		{
			if (part.getAppName().equals("deliverynote_basic"))
			{
				if (part.enabled) {
					final Intent intent = getIntent();

					return ((DeliveryNoteBasicConfiguration) part).onRALDAVIKOrderUpdated(this, order, intent, closeActivity, true);
				} else {
					return false;
				}
			}
		}

		return false;
	}

	private void openDeliveryNoteBasicByOrder(final int position) {

		if (!useDeliveryNoteBasic)
			return;

		if (getOrderList().size() == 0)
		{
			Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDeliveryNoteBasicByOrder -> filterListOrder.size is 0");
			return;
		}

		Order order = null;

		try
		{
			order = getOrderList().get(position);
		} catch (IndexOutOfBoundsException e) {
			Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "openDeliveryNoteBasicByOrder -> IndexOutOfBoundsException: " + e.getMessage());
		}

		if (order != null) {

			if (sconfig.debugMode){
				Toast.makeText(MainActivity.this, "openDeliveryNoteBasic by openDeliveryNoteBasicByOrder", Toast.LENGTH_SHORT).show();
				Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDeliveryNoteBasic by openDeliveryNoteBasicByOrder");
			}

			openDeliveryNoteBasic(order, false);

		}else{
			Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDeliveryNoteBasic -> order is null");
		}
	}

	// DigitalDocument Configuration

	private void openDigitalDocumentGlobal(){
		// An empty or null form name only shows a toast.
		if (digitalDocumentFormName != null && !digitalDocumentFormName.equals("")) {
			for (final ConfigurationPart part : sconfig.configurationParts.values()) {
				if (part.getAppName().equals("documents_app")) {
					if (part.enabled) {
						final Intent intent = getIntent();
						// This puts the extra on the activity's own intent, which later reads of
						// getIntent also see.
						intent.putExtra("from_digital_document", true);
						if(sconfig.debugMode){
							Toast.makeText(MainActivity.this, "openDigitalDocumentGlobal called", Toast.LENGTH_SHORT).show();
							Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocumentGlobal called");
						}
						((DigitalDocumentConfiguration) part).openStandardFormFromOrderManagement(this, digitalDocumentFormName, intent);
					} else {
						// A disabled documents part ends the search. An enabled one does not stop
						// the loop.
						return;
					}
				}
			}
		} else {
			showToast(getString(R.string.no_global_document_set));
		}
	}

	private boolean openDigitalDocument(boolean closeActivity) {

		// The layer plugin check comes first and overrides useDigitalDocument.
		if (usePlugin("layer")) {
			Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocument exit since using Layer plugin");
			return false;
		}

		if (!useDigitalDocument)
			return false;

		if (currentOrder == null)
		{
			return false;
		}

		for (final ConfigurationPart part : sconfig.configurationParts.values())
		{
			if (part.getAppName().equals("documents_app")) {
				if (part.enabled) {
					final Intent intent = getIntent();
					if(sconfig.debugMode){
						Toast.makeText(MainActivity.this, "openDigitalDocument pending called", Toast.LENGTH_SHORT).show();
						Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocument pending called");
					}
					return ((DigitalDocumentConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, closeActivity, false);
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The caller must pass a non-null order. Ids are compared with equals.
	 */
	private boolean orderIsCurrentOrder(final Order order) {

		if (currentOrder == null)
			return false;

		return currentOrder.id.equals(order.id);
	}

	private boolean openDigitalDocument(final Order order, boolean closeActivity) {

		if (!useDigitalDocument)
			return false;

		if (order == null)
		{
			return false;
		}

		// Opening a document for an order other than the current one, while send-and-finish is
		// active, asks the user through a dialog first and returns false.
		if (!orderIsCurrentOrder(order) && sendAndFinishOrder) {
			setMsgDlgOpenDocument(order, closeActivity);
			return false;
		}

		// Copied to the shared config before opening, so the document flow sees the same setting.
		sconfig.sendAndFinishOrder = sendAndFinishOrder;
		return doOpenDigitalDocument(order, closeActivity);
	}
}
