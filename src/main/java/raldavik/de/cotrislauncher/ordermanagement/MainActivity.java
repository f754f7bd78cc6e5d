package raldavik.de.cotrislauncher.ordermanagement;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OrderListRecyclerAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderFile;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.TourListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.ordermanagement.utils.VehicleListAdapter;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.services.OverlayButtonFocusChangedHandler;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Hauptklasse für Auftragsverwaltung
 *
 * */
public class MainActivity extends OrderManagementStandardActivity implements View.OnClickListener, OnMapReadyCallback, ListViewClickHandler, IConnectionListener<NavigationProvider>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnLoadMoreDataListener, OnOrderClickListener{

    private static final String TAG = "OrderMgm";
    private static final int REQUEST_CODE = 101;
    /**
     * 1000 * 60 * 15 = 900000 ms, so the reload timer fires every 15 minutes.
     */
    private static final long HANDLER_DELAY = 1000 * 60 * 15;
    /**
     * 3000 ms between GPS timer runs.
     */
    private static final long GPS_HANDLER_DELAY = 1000 * 3;
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final boolean _CHECK_ALL_BARCODE_ITEMS = true;
    private static final int MY_GARMIN_API_REQUEST = 4711;


    //config
    private int maxListCount = 5;
    protected boolean openedByActiveOrder = false;
    private boolean isTimedOperation = false;
    private boolean isFromInfoIconClick = false;
    private boolean bundleExtra = false;
    protected int currentState = 0;
    private boolean qrCode = false;
    private boolean showToggle;
    private boolean routingFromButton = false;
    private boolean loadVehiclesAlways = false;
    protected boolean navigationWorked = false;
    private boolean useExternalViewer;
    protected boolean fromMultibox = false;
    protected boolean setNextState = false;
    private boolean doNotUseInternet = false;
    private boolean disableGPS = false;
    private boolean useRecyclerView;
    private boolean fromOverlayButton = false;
    private boolean fromGlobalMain;
    private String plugin;
    private String appendingModules;

    //Overlay-Button
    private OverlayButtonService overlayButtonService;
    private ServiceConnection serviceConnection;

    //Overlay-Button Notification
    private ServiceConnection notifyServiceConnection;
    private boolean bound = false;

    //List related
    private List<OrderDetails> orderDetailsList = new ArrayList<>();
    private List<OrderDetails> filterListDetails = new ArrayList<>();
    private List<Tour> filterListTour = new ArrayList<>();
    protected List<Order> filterListOrder = new ArrayList<>();
    private List<Order> recycleViewOrderList = new ArrayList<>();
    private List<Vehicle> filterVehicleList = new ArrayList<>();
    private List<OrderFile> orderFiles = new ArrayList<>();

    //Adapter
    private OrderDetailsListAdapter adapter_order_details;
    protected TourListAdapter adapter_tours;
    protected OrderListAdapter adapter_orders;
    private VehicleListAdapter adapter_vehicles;
    private OrderListRecyclerAdapter recyclerAdapterOrders;
    private OnLoadMoreDataListener onLoadMoreDataListener;

    //Selected field
    private Order selectedOrder;
    private Order selectedOrderForDetails;
    protected Order currentOrder;
    protected int orderPosition;
    private Tour selectedTour;
    private OrderDetails currentOrderDetails;
    private int tourPosition;
    private LatLng currentLatLng;
    private GoogleMap googleMap;
    private String vehicleID;
    private Bundle mapBundle;
    private Order currentBarcodeOrder;
    private boolean detailsOpenedForScanning;
    private boolean backPressed;
    private boolean gpsMessageAlreadyShown;
    private boolean sendAndFinishOrder;
    private int filteredOrderCount;

    //Booleans
    private boolean isFinished;
    private boolean loadManually;
    private boolean isPanelVisible;
    private boolean hideHoverButton;
    private boolean resetOrderDetailsBarcodeItems;
    private boolean mapButtonClicked;
    private boolean clickPerformed;
    private boolean autoProcessingScans;
    private boolean openMultiboxByOrderState;
    private boolean layerNotOpenBy401;
    private boolean hideLastOrderMessage;
    private boolean startNextPausedOrder;
    private boolean scanOrders;
    private boolean handlerReloadTimerStarted;
    private boolean handlerGPSStarted;
    private boolean newToursNotify;
    private boolean finishOrderFromDocument;

    //Handler
    private Handler reloadHandler;
    private Handler gpsHandler;
    private Runnable runnableReloadTimer;
    private Runnable runnableGPSTimer;

    //Notification
    private Context notificationContext;


    //Views
    private CardView selectedCurrentInfo;
    private LinearLayout selectedCurrentContent;
    private ConstraintLayout selectedCurrentHead;
    private ImageView selectedCurrentHeadLeft;
    private ImageView selectedCurrentHeadRight;
    private TextView selectedCurrentStatus;
    private CardView selectedCurrentMap;
    private ImageView selectedCurrentMapButton;
    private TextView selectedCurrentCustomer;
    private TextView selectedCurrentAddress;
    private TextView selectedCurrentTime;
    private TextView selectedCurrentNotes;
    private TextView selectedCurrentOrder;
    private LinearLayout noGoogle;
    protected Button omamButtonNextState;
    private Button omamButtonPause;
    private Button omamButtonCancel;

    private MapView omamMapViewOrder;
    protected EditText omamFilterBox;
    protected EditText omamDateText;
    private ListView omamTourListView;
    private ImageView omamImageBack;
    private ImageView omamDownload;
    private ImageView omamImageSearch;
    private ImageView omamImageSearchLense;
    private ImageView omamImageSearchBack;
    private ImageView selectedCurrentMultibox;
    private ImageView selectedCurrentInfoIcon;
    private ImageView selectedCurrentInfoFile;
    private ImageView selectedCurrentUrl;
    private ImageView selectedCurrentRoute;
    private ImageView omamActualize;
    private ConstraintLayout omamFooter;
    private ConstraintLayout omamHeader;
    private ConstraintLayout osoFrameLayoutMapButton;
    private FrameLayout osoFrameLayoutMap;
    private FrameLayout osoFrameLayoutFile;
    private FrameLayout osoFrameLayoutUrl;
    private LinearLayout omamLayoutTitleList;
    private LinearLayout omamOrderManagementLayout;
    private LinearLayout selectedCurrentMapCard;
    private TextView omamTitleListTextView;
    private TextView omamTitlelistDetails;
    private RecyclerView omamRecyclerViewData;

    //Dialog
    private DatePickerDialog fromDatePickerDialog;

    //Multibox
    private MultiboxConfiguration multiboxConfiguration;
    protected String multiboxFormName;

    //Digital Document
    protected String digitalDocumentFormName;
    private boolean openDigitalDocumentByServer;
    private boolean useDigitalDocument;
    private boolean useDeliveryNote;
    private boolean useDeliveryNoteBasic;
    private boolean useMultibox;
    private OverlayButtonFocusChangedHandler overlayButtonFocusChangedHandler;

    private boolean isGarminTNI;

    //Date
    private Calendar newDate = Calendar.getInstance();
    /**
     * Dates are shown and parsed as day.month.year with a four-digit year, using German locale
     * rules.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordermanagement_activity_main);

        // All of the setup below runs only when the action bar WiFi button already exists.
        // Otherwise only initActionBarItems and the overlay permission check run, and no views,
        // handlers or configs are set up in this call.
        if (actionBarWiFiButton == null) {
            initActionBarItems();
            checkOverlayPermission();
        } else {
            actionBarWiFiButton.setVisibility(View.VISIBLE);
            getExtras();
            loadAppConfigs();
            setModule();
            overwriteDebugMode();
            showMultiboxButton();
            initializeHandler();
            startGPSHandler();
            setConfiguration();
            setAdditionalConfig();
            startConnectionHandler();
            setDevice();
            setQrCode();
            setActivity();
            findViews();
            hideSoftKeyboard();
            setDateTimeField();
            // The saved state is kept for the map view, which is created later.
            mapBundle = savedInstanceState;
            // The loading overlay is shown before the view handler starts building the screen.
            prepareToggle(true, getString(R.string.preparing_view));
            startViewHandler();
            checkOverlayPermission();
            checkBackgroundLocationPermission();
        }
    }

    protected void getExtras() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                bundleExtra = true;
                // Either source flag marks the start as coming from the multibox.
                fromMultibox = extras.getBoolean("from_multibox") || extras.getBoolean("from_digital_document");
                // Each extra is removed after reading, so a later read of this intent no longer
                // sees it. Missing keys read as false.
                getIntent().removeExtra("from_multibox");
                getIntent().removeExtra("from_digital_document");
                setNextState = extras.getBoolean("set_next_state");
                getIntent().removeExtra("set_next_state");
                fromGlobalMain = extras.getBoolean("from_global_main");
                getIntent().removeExtra("from_global_main");
                fromOverlayButton = extras.getBoolean("from_overlay_button");
                getIntent().removeExtra("from_overlay_button");
                finishOrderFromDocument = extras.getBoolean("finish_order_from_document");
                getIntent().removeExtra("finish_order_from_document");
                // The shared sendAndFinishOrder is reset only when the intent carries extras. The
                // activity field of the same name is set separately from appConfig.
                sconfig.sendAndFinishOrder = false;
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    private void loadAppConfigs() {
        // Without appConfig every field keeps its initial value. For example, maxListCount stays 5
        // and useRecyclerView stays false, so the old list view is used.
        if(sconfig.appConfig == null)
            return;

        multiboxFormName = sconfig.appConfig.getString("multibox_form_name");
        digitalDocumentFormName = sconfig.appConfig.getString("digital_document_form_name");
        openMultiboxByOrderState = sconfig.appConfig.getBoolean("multibox_order_state");
        doNotUseInternet = sconfig.appConfig.getBoolean("order_management_no_internet");
        disableGPS = sconfig.appConfig.getBoolean("order_management_disable_gps");
        hideLastOrderMessage = sconfig.appConfig.getBoolean("hide_last_order_message");
        startNextPausedOrder = sconfig.appConfig.getBoolean("next_order_is_paused");
        autoProcessingScans = sconfig.appConfig.getBoolean("process_scan_auto");
        openDigitalDocumentByServer = sconfig.appConfig.getBoolean("open_digital_document");
        // The config key is negated: use_old_list_view true means no RecyclerView.
        useRecyclerView = !sconfig.appConfig.getBoolean("use_old_list_view");
        // Falls back to 5 entries when recycler_list_count is missing.
        maxListCount = sconfig.appConfig.getInt("recycler_list_count", 5);
        newToursNotify = sconfig.appConfig.getBoolean("new_tours_notify", false);
        plugin = sconfig.appConfig.getString("ordermanagement_plugin", "");
        hideHoverButton = sconfig.appConfig.getBoolean("hide_hover_button");
        appendingModules = sconfig.appConfig.getString("order_management_modules");
        sendAndFinishOrder = sconfig.appConfig.getBoolean("send_and_finish_order");
    }

    private void setAdditionalConfig() {
        try {
            if (config != null && config.appConfig != null) {
                scanOrders = sconfig.appConfig.getBoolean("scan_orders");
                useExternalViewer = sconfig.appConfig.getBoolean("use_external_viewer");
                loadVehiclesAlways = sconfig.appConfig.getBoolean("load_vehicles_always");
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    private void showMultiboxButton() {
        actionBarMultiboxButton.setVisibility(View.VISIBLE);
    }

    private void prepareTours() {
        setDataList();

        removeNotification();

        // State 1 marks the tour list. prepareOrders sets state 2 for the order list.
        currentState = 1;

        setListTitleAndFields();

        // The adapter is emptied before reattaching so entries from the previous list are not
        // shown while tours load.
        adapter_tours.clear();
        omamTourListView.setAdapter(adapter_tours);
        Vehicle vehicle = config.getVehicleByVehicleId();

        // Without a configured vehicle no tours are loaded and the list stays empty.
        if (vehicle != null)
            loadTours(vehicle.id);
    }

    protected void prepareOrders(int position) {
        if (!checkScreen())
            return;

        // Returns on an empty tour list before filterListTour.get(position), which would otherwise
        // throw. A position beyond a non-empty list is not checked.
        if (filterListTour.size() == 0)
            return;

        // The tour index is kept so the same tour can be looked up again later.
        tourPosition = position;

        currentState = 2;

        // The RecyclerView and the old ListView are alternatives. Only the old path clears and
        // reattaches the order adapter.
        if(useRecyclerView) {
            setRecyclerViewSettings();
        } else {
            setDataList();

            adapter_orders.clear();
            omamTourListView.setAdapter(adapter_orders);
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "prepareOrders -> position " + position);
        selectedTour = filterListTour.get(position);

        loadMultiboxData();

        setListTitleAndFields();

        if (selectedTour != null) {
            loadOrders(selectedTour.id, false);

            // The tour id is persisted as a string.
            config.saveTourID(Integer.toString(selectedTour.id));
        }
    }

    private void prepareDetail(int position) {
        setDataList();

        showDetail(position, null);

        setListTitleAndFields();
    }

    private void loadOrderStates() {
        try {
            if (isConnectedToInternet) {
                config.loadOrderStates(new NetworkOperation.OperationDoneListener() {
                    // loadVehicles runs whether or not the state load succeeded. It is posted to
                    // the UI thread because it touches views.
                    @Override
                    public void operationExecuted(boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadVehicles();
                            }
                        });
                    }
                });
            } else
                loadVehicles();
        } catch (NullPointerException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            loadVehicles();
        }
    }

    private void loadVehicles() {
        setDataList();

        vehicleID = config.getSavedVehicleID();

        // With internet and no cached vehicles, a network load is forced even without a timer, QR
        // code or loadVehiclesAlways.
        if(isConnectedToInternet && config.vehicleStorage.vehicleList.size() == 0)
            loadManually = true;

        if (checkFinishingOrScreen() && isConnectedToInternet && (isTimedOperation || loadManually))
            prepareToggle(true, getString(R.string.data_loading));

        if(loadManually && !isConnectedToInternet)
            showToast(R.string.no_internet_ordermanagement);

        // Without internet, or without any trigger flag, the cached vehicle list is shown
        // directly. The spinner is hidden only inside the success path.
        if (isConnectedToInternet && (isTimedOperation || loadManually || qrCode || loadVehiclesAlways)) {
            config.loadVehicles(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean success) {
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the UI update when the activity is finishing or the screen
                                // check fails.
                                if (checkFinishingOrScreen()) {
                                    showVehicles();
                                    prepareToggle(false, null);
                                }
                            }
                        });
                    }
                }
            });
        } else
            showVehicles();
    }

    private void loadTours(int vehicleId) {
        if(isConnectedToInternet && config.tourStorage.tourList.size() == 0)
            loadManually = true;

        // Same rule as for vehicles: an empty tour cache with internet forces a network load.
        if ((isTimedOperation || loadManually) && checkFinishingOrScreen() && isConnectedToInternet)
            prepareToggle(true, getString(R.string.data_loading));

        if(loadManually && !isConnectedToInternet)
            showToast(R.string.no_internet_ordermanagement);

        if (isConnectedToInternet && (isTimedOperation || loadManually)) {
            config.loadTours(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean success) {
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (checkFinishingOrScreen()) {
                                    showTours();
                                    prepareToggle(false, null);
                                }
                            }
                        });
                    }
                }

            }, vehicleId);
        } else
            showTours();
    }

    private void loadOrders(final int tour_id, final boolean inBackground) {
        if (!checkScreen())
            return;

        // An empty order cache with internet forces a network load.
        if(isConnectedToInternet && config.orderStorageAll.orderStorages.size() == 0)
            loadManually = true;

        // No loading spinner is shown while the map panel is visible, so it is not covered.
        if (!isPanelVisible && isConnectedToInternet && (isTimedOperation || loadManually) && checkFinishingOrScreen())
            prepareToggle(true, getString(R.string.data_loading));

        if(loadManually && !isConnectedToInternet)
            showToast(R.string.no_internet_ordermanagement);

        if (isConnectedToInternet && (isTimedOperation || loadManually)) {
            config.loadOrders(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean success) {
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (checkFinishingOrScreen()) {
                                    // The loaded orders are persisted only while still online.
                                    if(isConnectedToInternet)
                                        config.saveOrderStorageAll();

                                    // A background load refreshes and saves the order storage but
                                    // leaves the visible list as it is.
                                    if (!inBackground) {
                                        showOrders(tour_id);
                                    }
                                    prepareToggle(false, null);
                                }
                            }
                        });

                        // This runs on the callback thread right after the UI update is posted, so
                        // loadManually may already be false when the posted runnable executes. The
                        // flag is only reset after a successful order load. Vehicle and tour loads
                        // leave it set.
                        loadManually = false;
                    }
                }
            }, tour_id);
        } else {
            if (!inBackground)
                showOrders(tour_id);
        }

        // isTimedOperation is cleared as soon as the request is started, not in the callback, so a
        // timed refresh forces only this one network load. Later calls use cached storage unless
        // loadManually is set.
        isTimedOperation = false;
    }

    protected void loadCurrentOrderValues() {
        prepareToggle(false, null);

        // Without a current order the panel is left untouched and the global-main start flag is
        // dropped.
        if(currentOrder == null) {
            fromGlobalMain = false;
            return;
        }

        showMapPanel();
        selectedCurrentTime.setText(getTime(currentOrder.getArrival()));
        selectedCurrentNotes.setText(currentOrder.getInfo());
        selectedCurrentCustomer.setText(currentOrder.getCustomerName());

        // ArgbEvaluator is required because ofInt alone would interpolate the packed colour int as
        // a plain number and pass through unrelated colours. The status text flashes from red to
        // black over 1500 ms.
        final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(selectedCurrentStatus,
                "textColor",
                Color.RED, Color.BLACK);
        backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
        backgroundColorAnimator.setDuration(1500);
        backgroundColorAnimator.start();

        selectedCurrentStatus.setText(currentOrder.getState(currentOrder.state));

        String completeAddress = currentOrder.getAddress();
        // Each ", " becomes a line break, so "Street 1, 12345 Town" is shown on two lines.
        completeAddress = completeAddress.replace(", ", "\n");

        selectedCurrentAddress.setText(completeAddress);
        selectedCurrentOrder.setText(currentOrder.number);

        // Only the exact string "1" shows the file icon, and any other value hides it. The icon
        // view may be null, but the frame layout is used unchecked.
        if (currentOrder.files.equals("1")) {
            if (selectedCurrentInfoFile != null)
                selectedCurrentInfoFile.setVisibility(View.VISIBLE);

            osoFrameLayoutFile.setVisibility(View.VISIBLE);
        } else {
            if (selectedCurrentInfoFile != null)
                selectedCurrentInfoFile.setVisibility(View.GONE);

            osoFrameLayoutFile.setVisibility(View.GONE);
        }

        if (currentOrder.hasValidUrl()) {
            if (selectedCurrentUrl != null)
                selectedCurrentUrl.setVisibility(View.VISIBLE);

            osoFrameLayoutUrl.setVisibility(View.VISIBLE);
        } else {
            if (selectedCurrentUrl != null)
                selectedCurrentUrl.setVisibility(View.GONE);

            osoFrameLayoutUrl.setVisibility(View.GONE);
        }

        setButtonNextStateByPlugin();
        setCurrentLatLng();
        setSelection();
    }

    protected void loadMultiboxData() {
        // Does nothing unless the multibox is enabled.
        if (!useMultibox)
            return;

        // Only parts named "forms_app" are cast, so such a part must be a MultiboxConfiguration or
        // the cast throws.
        for (ConfigurationPart part : sconfig.configurationParts.values()) {
            if (!part.getAppName().equals("forms_app"))
                continue;

            ((MultiboxConfiguration) part).onOrderManagementStartOrder(this, null);
        }
    }

}
