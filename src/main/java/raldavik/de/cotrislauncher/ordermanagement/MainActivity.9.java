package raldavik.de.cotrislauncher.ordermanagement;
import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.garmin.android.fleet.api.SemicirclePoint;
import com.garmin.android.fleet.api.TripPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.OnMapReadyCallback;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.util.Util;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OrderManagementStandardActivity implements View.OnClickListener, OnMapReadyCallback, ListViewClickHandler, IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnLoadMoreDataListener, OnOrderClickListener {

    private DatePickerDialog fromDatePickerDialog;
    protected Button omamButtonNextState;
    private Button omamButtonCancel;
    private Button omamButtonPause;
    protected EditText omamDateText;

    private ImageView omamActualize;
    private ImageView omamImageBack;
    private ImageView omamImageSearchBack;
    private ImageView omamImageSearchLense;
    private ImageView omamDownload;

    private ImageView selectedCurrentInfoFile;
    private ImageView selectedCurrentInfoIcon;
    private ImageView selectedCurrentMapButton;
    private ImageView selectedCurrentMultibox;
    private ImageView selectedCurrentRoute;
    private ImageView selectedCurrentUrl;

    private int tourPosition;
    private boolean useDeliveryNote;
    private boolean useDeliveryNoteBasic;
    private boolean useDigitalDocument;
    private boolean useMultibox;
    private boolean isFromInfoIconClick = false;
    private boolean disableGPS = false;

    private Calendar newDate = Calendar.getInstance();
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    private boolean newToursNotify;
    private boolean scanOrders;
    private boolean isTimedOperation = false;

    public enum Panel {
        OPEN, HIDE, TOGGLE, CLOSE
    }

    private Order currentBarcodeOrder;

    /**
     * Builds Garmin trip points for an order from its waypoints, whose coordinates are integers in
     * millionths of a degree. Returns false for a null order, no waypoints, no usable points, or
     * any exception.
     */
    private boolean buildTripPoints(Order mOrder) {
        if (mOrder == null) return false;

        try {
            mOrder.waypoints = getWayPointsFromStorage(mOrder);

            if (mOrder.waypoints == null || (mOrder.waypoints.size() == 0)) return false;
            // Points built earlier are kept and never rebuilt or duplicated.
            if (mOrder.tripPoints != null && (mOrder.tripPoints.size() > 0)) return true;

            // Over 24 waypoints, the first of each block of 99 is a destination and the rest are
            // shaping points. With 250 waypoints, indices 0, 99 and 198 become destinations. Null
            // waypoints add nothing but still advance the counter.
            if (mOrder.waypoints.size() > 24) {
                int i = 0;
                for (Order.WayPoint waypoint : mOrder.waypoints) {
                    if (waypoint != null) {
                        SemicirclePoint mPoint = SemicirclePoint.fromDegrees(waypoint.latitude / 1E6, waypoint.longitude / 1E6);
                        TripPoint tripPoint = null;
                        if (i == 0) {
                            tripPoint = new TripPoint(mPoint, TripPoint.TripPointType.DESTINATION);
                        } else {
                            tripPoint = new TripPoint(mPoint, TripPoint.TripPointType.SHAPING);
                        }
                        mOrder.tripPoints.add(tripPoint);
                    }
                    i++;
                    // every 99 points the next point starts again as a destination
                    if (i == 99) {
                        i = 0;
                    }
                }
            } else {
                // Up to 24 waypoints, every point is a destination.
                for (Order.WayPoint waypoint : mOrder.waypoints) {
                    if (waypoint != null) {
                        SemicirclePoint mPoint = SemicirclePoint.fromDegrees(waypoint.latitude / 1E6, waypoint.longitude / 1E6);
                        TripPoint tripPoint = new TripPoint(mPoint, TripPoint.TripPointType.DESTINATION);
                        mOrder.tripPoints.add(tripPoint);
                    }
                }
            }
            // The order's own address is added last as the final destination, labelled with its
            // street. If every waypoint was null, nothing is added and the method returns false.
            if (mOrder.tripPoints.size() > 0) {
                // getLngLat gives millionths of a degree, so dividing by 1E6 gives degrees again.
                SemicirclePoint mPoint = SemicirclePoint.fromDegrees(getLngLat(mOrder.latitude) / 1E6, getLngLat(mOrder.longitude) / 1E6);
                TripPoint tripPoint = new TripPoint(mPoint, TripPoint.TripPointType.DESTINATION, mOrder.street);
                mOrder.tripPoints.add(tripPoint);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "buildTripPoints: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Turns a decimal-degree string into millionths of a degree, keeping six decimals without
     * rounding. "52.5200066" becomes "52.520006", which gives 52520006. "9.7320104" gives 9732010,
     * and "-9.7320104" gives -9732010. A dot at any other position returns 0. So does a string too
     * short to cut, because it ends in the catch.
     */
    private int getLngLat(String lngLat) {
        int ret = 0;
        if (lngLat == null || (lngLat.equals("")) || (lngLat.equals("0"))) return 0;
        try {
            if (lngLat.indexOf('.') == 2) {
                ret = Integer.parseInt(lngLat.substring(0, 9).replace(".", ""));
            } else if (lngLat.indexOf('.') == 1) {
                ret = Integer.parseInt(lngLat.substring(0, 8).replace(".", ""));
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "getLngLat: " + ex.getMessage());
            return 0;
        }
        return ret;
    }

    /**
     * The order's own waypoints win if non-empty. Otherwise the first stored order with the same
     * number supplies them. Returns null when none matches, and expects mOrder.waypoints to be
     * non-null.
     */
    private ArrayList<Order.WayPoint> getWayPointsFromStorage(Order mOrder) {
        if (mOrder == null) return null;
        if (mOrder.waypoints.size() > 0) return mOrder.waypoints;

        for (Order order : config.orderStorage.orderList) {
            if (order.number.equals(mOrder.number)) {
                return order.waypoints;
            }
        }
        return null;
    }

    /**
     * Flags the timed operation before sending all order states. The follow-up is
     * handleLastInList.
     */
    private void prepareLastInList() {
        isTimedOperation = true;
        loadManually = false;
        sendOrderStates(0, false, true, true);
    }

    /**
     * Drops the current order and its storage, then removes the tour if no orders remain, and
     * leaves the screen.
     */
    private void handleLastInList() {
        isTimedOperation = false;
        cleanupFilesDir();
        currentOrder = null;
        config.clearCurrentOrderStorage();
        deleteCurrentTour();
        showPanel(Panel.HIDE);
        onBackPressed();
    }

    /**
     * Removes the tour at tourPosition only when no orders are left and the position is in range.
     */
    private void deleteCurrentTour() {
        if (config.orderStorage.orderList.size() > 0) return;
        if (config.tourStorage.tourList.size() == 0) return;
        Tour tour = null;
        if (this.tourPosition < config.tourStorage.tourList.size()) {
            tour = config.tourStorage.tourList.get(this.tourPosition);
        }
        if (tour == null) return;
        config.tourStorage.tourList.remove(tour);
        config.saveTourStorage();
    }

    private void clearData() {
        config.resetStorages(false);
    }

    /**
     * Offline, nothing loads and false is returned. The message depends on whether the vehicle
     * list (state 0) is showing.
     */
    private boolean checkAndLoadData() {
        if (!isConnectedToInternet) {
            if (currentState != 0) {
                showMessage(this, getString(R.string.no_internet_loading_data), R.drawable.ic_attention, 2000);
            } else {
                showToast(R.string.no_internet_loading_vehicles);
            }
            return false;
        }
        loadData();
        return true;
    }

    private void loadDataByCurrentState() {
        loadManually = false;
        // State 0 loads vehicles, 1 tours, 2 the orders of tourPosition, 3 the detail of
        // orderPosition. Other states load nothing.
        switch (currentState) {
            case 0:
                loadVehicles();
                break;
            case 1:
                prepareTours();
                break;
            case 2:
                prepareOrders(this.tourPosition);
                break;
            case 3:
                prepareDetail(this.orderPosition);
                break;
            default:
                break;
        }
    }

    private void loadData() {
        // Outside state 0 the order states are sent first. In state 0 the saved vehicle ID is
        // cleared before vehicles reload.
        if (currentState != 0) {
            sendOrderStates(0, false, false, true);
        }
        else {
            config.saveVehicleID("");
            loadVehicles();
        }
    }

    private boolean qrCode = false;

    private void setQrCode() {
        try {
            // Without app config, qrCode keeps its current value.
            if (sconfig.appConfig == null) return;
            qrCode = sconfig.appConfig.getBoolean("qr_code");
        } catch (RuntimeException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
        }
    }

    private void setDevice() {
        try {
            // Garmin is detected by manufacturer, only when not running on TomTom.
            if (!sconfig.isTomTom()) {
                config.isGarmin = Build.MANUFACTURER.equals(getResources().getString(R.string.garmin));
                if (config.isGarmin) {
                    prepareGarmin();
                }
            }
        }
        catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
        }
    }

    private void showToast(Integer msg) {
        Toast.makeText(this, getString(msg), Toast.LENGTH_LONG).show();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void setConfiguration() {
        if (config != null) {
            config.sconfig = sconfig;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == omamDateText) {
            fromDatePickerDialog.show();
        }
        if (view == omamButtonNextState) {
            sendNextState();
        }
        if (view == omamButtonCancel) {
            setMessageCancel();
        }
        if (view == omamButtonPause) {
            pauseCurrentOrder(true, true);
        }
        if (view == omamImageBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the location-settings dialog started in createGPSWatcher. A result code of 0
        // (cancelled) sends the user back. Any other result starts the services.
        if (requestCode == 1000) {
            if (resultCode == 0) {
                currentState = 0;
                onBackPressed();
            } else {
                startServices();
            }
            // Re-arms createGPSWatcher so the location prompt can appear again.
            gpsMessageAlreadyShown = false;
            return;
        }

        if (requestCode == 101) {
            sconfig.showOverlayButton = Settings.canDrawOverlays(this);
        }

        // A scan result can reach both this branch and the next one when qrCode and scanOrders are
        // both set.
        if (qrCode && requestCode == 49374 && resultCode == RESULT_OK) {
            config.saveVehicleID(data.getStringExtra("SCAN_RESULT"));
            loadVehicles();

        }

        if (scanOrders && requestCode == 49374 && resultCode == RESULT_OK) {
            boolean found = false;
            String barcode = data.getStringExtra("SCAN_RESULT");
            // Only the first detail whose value equals the barcode is marked. An unknown barcode
            // shows a message and stops here.
            for (OrderDetails orderDetails : orderDetailsList) {
                if (!orderDetails.value.equals(barcode)) continue;
                orderDetails.changeIcon(true, "");
                adapter_order_details.notifyDataSetChanged();
                setCurrentOrderBarcodeDetails(orderDetails);
                found = true;
                break;
            }
            if (!found) {
                showMessage(this, getString(R.string.package_not_found), R.drawable.failed_icon, 2000);
                return;
            }
            // While packages remain unscanned, the scanner is reopened for the next one.
            if (!allBarcodeItemsScanned(currentBarcodeOrder)) {
                Toast.makeText(this,  getString(R.string.barcode_scan_finished), Toast.LENGTH_LONG).show();
                initializeScanFunction();
            }
            else {
                showMessage(this, getString(R.string.barcode_scan_all_packages), R.drawable.ic_success, 1000);
            }
        }
    }

    private boolean isGooglePlayAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        return (result == ConnectionResult.SUCCESS);
    }

    private void setDateTimeField() {
        omamDateText.setOnClickListener(this);

        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today. A chosen date is shown as dd.MM.yyyy and the list is
        // refiltered.
        fromDatePickerDialog = new DatePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                newDate.set(year, monthOfYear, dayOfMonth);
                omamDateText.setText(dateFormatter.format(newDate.getTime()));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    try {
                        // No focused view means no keyboard to hide, so the resulting exception is
                        // ignored.
                        imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException ignored) {
                    }
                }
                setFilter();
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the clock time from an ISO-style timestamp, e.g. "...T08:30:00Z" gives "08:30". The
     * Z is matched literally, so the time is not shifted between zones. Unparsable input gives "".
     */
    private String getTime(String dateTimeStr) {
        String timeStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        try {
            Date date = sdf.parse(dateTimeStr);
            timeStr = sdf2.format(date);

        } catch (ParseException e) {
            return timeStr;
        }
        return timeStr;
    }

    private List<OrderDetails> orderDetailsList = new ArrayList<>();

    protected Order currentOrder;

    protected int currentState = 0;

    /**
     * Returns -1 when no tour has this ID.
     */
    private int getIndexOfTourID(int tourID) {
        for (int x = 0; x < config.tourStorage.tourList.size(); x++) {
            if (config.tourStorage.tourList.get(x).id == tourID) {
                return x;
            }
        }
        return -1;
    }
    /**
     * In state 1 the first stored order already yields true. With no stored orders the result is
     * always false. currentOrder must be non-null.
     */
    private boolean isCurrentOrderInTour() {
        for (Order order : config.orderStorage.orderList) {
            if (order.tour_id.equals(currentOrder.tour_id)) return true;
            if (order.id.equals(currentOrder.id)) return true;
            if (currentState == 1) return true;
        }
        return false;
    }

    @Override
    public void getClickHandler(int position, int viewId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "getClickHandler -> int: " + viewId + " position: " + position);
        // 0 is the info icon, 1 the document icon and 2 tour info. For 1, only the first enabled
        // document type opens, in this order: digital document, multibox, delivery note, basic
        // delivery note.
        switch (viewId) {
            case 0:
                isFromInfoIconClick = true;
                setReadState(position);
                prepareDetail(position);
                break;
            case 1:
                if (useDigitalDocument) {
                    openDigitalDocumentByOrder(position);
                }
                else if (useMultibox) {
                    openMultiboxByOrder(position);
                }
                else if (useDeliveryNote) {
                    openDeliveryNoteByOrder(position);
                }
                else if (useDeliveryNoteBasic) {
                    openDeliveryNoteBasicByOrder(position);
                }
                break;
            case 2:
                prepareTourInfo(position);
                break;
            default:
                break;
        }
    }

    /**
     * Only state "100" moves to "102". The change is saved, mirrored to TomTom when used, and
     * sent. An out-of-range position is logged and nothing changes.
     */
    private void setReadState(int orderPosition) {
        if (getOrderList().size() == 0) return;
        Order order = null;
        try {
            order = getOrderList().get(orderPosition);
        } catch (IndexOutOfBoundsException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "showDetail -> IndexOutOfBoundsException: " + ex.getMessage());
        }
        if (order != null && order.state.equals("100")) {
            order.state = "102";
            saveOrderState(order, order.state);
            saveOrderStateInList(order);
            if (sconfig.isTomTom()) config.setTomTomOrderReadState(order);
            sendOrderStates(0, false, false, false);
        }
    }

    protected int orderPosition;
    private boolean showToggle;

    private boolean loadManually;

    /**
     * Skipped while finishing, or on Garmin/TomTom with the screen off. Hiding only happens if
     * this method showed the overlay.
     */
    private void prepareToggle(boolean bShow, String mText) {
        try {
            if (!checkFinishingOrScreen()) return;
            if (bShow) {
                toggleLoadingOverlay(true);
                if (config.isGarmin) {
                    // On Garmin the user may dismiss the overlay.
                    setToggleLoadingOverlayCancelable();
                }
                toggleLoadingOverlayOutput(mText);
                showToggle = true;
            } else {
                if (showToggle) {
                    toggleLoadingOverlay(false);
                    showToggle = false;
                }
            }
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "OrderManagementMainActivity -> prepareToggle: " + ex.getMessage());
        }
    }

    private static final int REQUEST_CODE_GARMIN_PERMISSIONS = 4711;

    /**
     * The permission request is asynchronous, so the return value reflects the state before the
     * user answers. On first use it returns false even if the user then grants.
     */
    private static boolean checkForGrantedPermission(Activity activity) {
        if (activity.checkSelfPermission("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER") != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"com.garmin.android.fleet.permission.NAVIGATION_PROVIDER"}, REQUEST_CODE_GARMIN_PERMISSIONS);
        }
        return activity.checkSelfPermission("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Kiosk mode never asks. From Android 10, background location is requested. If a rationale is
     * due, the background-data restriction settings open for this package.
     */
    private void checkBackgroundLocationPermission() {
        if (sconfig.isKioskMode) return;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12345);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Extracts the "jsonFields" string, drops CRLF pairs, checks it is a JSON array and wraps it
     * again as a real array. {"jsonFields":"[1,2]"} becomes {"jsonFields":[1,2]}. Any JSON error
     * yields "".
     */
    private String prepareString(String tiefeDashboardType) {
        if (tiefeDashboardType == null) return "";
        String resultString = "";
        try {
            JSONObject jo = new JSONObject(tiefeDashboardType);
            resultString = jo.getString("jsonFields").replace("\r\n", "");
            JSONArray userdata = new JSONArray(resultString);
            resultString = userdata.toString();
            if (!resultString.equals("")) {
                resultString = "{\"jsonFields\":" + resultString + "}";
            }
        } catch (JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            return "";
        }
        return resultString;
    }

    private void setOnTouchListener() {
        List<ImageView> topImageViews = new ArrayList<>();

        topImageViews.add(omamActualize);
        topImageViews.add(omamDownload);
        topImageViews.add(omamImageSearchLense);
        topImageViews.add(omamImageSearchBack);
        topImageViews.add(omamImageBack);

        // The two icon groups share the pressed colour but return to different background colours.
        setOnTouchListenerImageViews(topImageViews, getResources().getColor(R.color.raldavik_om_background_color_light),
                getResources().getColor(R.color.raldavik_om_background_color));

        topImageViews.clear();

        topImageViews.add(selectedCurrentInfoIcon);
        topImageViews.add(selectedCurrentInfoFile);
        topImageViews.add(selectedCurrentUrl);
        topImageViews.add(selectedCurrentMapButton);
        topImageViews.add(selectedCurrentRoute);
        topImageViews.add(selectedCurrentMultibox);

        setOnTouchListenerImageViews(topImageViews, getResources().getColor(R.color.raldavik_om_background_color_light),
                getResources().getColor(R.color.raldavik_om_tile_color_background));
    }

    private void setActivity() {
        try {
            config.mActivity = this;
        }
        catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
        }
    }

    private OrderDetailsListAdapter adapter_order_details;

    /**
     * Garmin and TomTom also require an interactive screen before UI work.
     */
    private boolean checkFinishingOrScreen() {
        if (config.isGarmin || sconfig.isTomTom()) {
            return !isFinishing() && (checkScreen());
        }
        return !isFinishing();
    }

    private boolean checkScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    private boolean gpsMessageAlreadyShown;

    /**
     * If GPS is off, the user is asked to enable it and services wait for that answer. If the
     * location manager is missing, services start directly.
     */
    private void setGPSOn() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            createGPSWatcher();
        }
        else {
            startServices();
        }
    }

    private void createGPSWatcher() {
        // Runs at most once until onActivityResult clears the flag; disableGPS suppresses it
        // entirely.
        if (gpsMessageAlreadyShown || disableGPS) return;
        gpsMessageAlreadyShown = true;

        com.google.android.gms.common.api.GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High accuracy, every 30 s, no faster than every 5 s.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Shows the enable-location dialog without the "never" choice.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED opens the dialog, using request code 1000 handled in
                // onActivityResult. Other status codes take no action here.
                if (status.getStatusCode()== LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(MainActivity.this, 1000);
                    }
                    catch (IntentSender.SendIntentException ignored) {}
                }
            }
        });
    }

    /**
     * The GPS service always starts. The new-tour notification starts only when enabled.
     */
    private void startServices() {
        try {
            config.startGPSService(getBaseContext());
            if (newToursNotify) {
                prepareNotificationService(getApplicationContext());
            }
        }
        catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
        }
    }

}
