/*
 * Runs the order-management screen. The user moves down from vehicles to tours to orders to one
 * order's details, and currentState 0 to 3 marks the level; omamTourListView, or for orders a
 * paged RecyclerView, shows that level. Data comes from config's network loaders and local
 * storages: each load callback switches to the UI thread and calls a show method, which filters
 * rows through filterByAccount into the list fields the adapters read. One order at a time is the
 * current order; setCurrentOrderState changes its state code, saves it and passes it on to the
 * TomTom SDK and to the document, delivery-note and multibox modules, while sendOrderStates sends
 * the queued states one by one. Handlers on handlerLooper reload every 15 minutes and check GPS
 * every 3 seconds; onCreate and the foreground hook start them, and going to the background,
 * backing out, the home button and destroy stop them.
 */
package raldavik.de.cotrislauncher.ordermanagement;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmin.android.fleet.api.APICallException;
import com.garmin.android.fleet.api.AlreadyBoundException;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.garmin.android.fleet.api.SemicirclePoint;
import com.garmin.android.fleet.api.ServiceNotAvailableException;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OrderListRecyclerAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.NotificationService;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsStorage;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderFile;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderStorage;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.TourListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.ordermanagement.utils.VehicleListAdapter;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceSpinner;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.pdfviewer.PDFViewerActivity;
import raldavik.de.cotrislauncher.util.services.OverlayButtonFocusChangedHandler;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hauptklasse für Auftragsverwaltung
 *
 * */
public class MainActivity extends OrderManagementStandardActivity implements View.OnClickListener, OnMapReadyCallback, ListViewClickHandler, IConnectionListener<NavigationProvider>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnLoadMoreDataListener, OnOrderClickListener{

    private static final String TAG = "OrderMgm";
    /**
     * onActivityResult answers request code 101 by reading Settings.canDrawOverlays again into
     * sconfig.showOverlayButton.
     */
    private static final int REQUEST_CODE = 101;
    /**
     * 15 minutes in milliseconds: 1000 * 60 * 15 = 900000, the same value startReloadTimer and its
     * runnable pass to postDelayed as a literal.
     */
    private static final long HANDLER_DELAY = 1000 * 60 * 15;
    /**
     * 3 seconds in milliseconds, the same value startGPSHandler and its runnable pass to
     * postDelayed as a literal.
     */
    private static final long GPS_HANDLER_DELAY = 1000 * 3;
    /**
     * Key of the nested bundle in which onSaveInstanceState stores the MapView state and from
     * which initMap restores it; both methods spell the string out rather than using this
     * constant.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final boolean _CHECK_ALL_BARCODE_ITEMS = true;
    private static final int MY_GARMIN_API_REQUEST = 4711;
    /**
     * Both Garmin request codes are 4711; checkForGrantedPermission passes
     * REQUEST_CODE_GARMIN_PERMISSIONS to requestPermissions.
     */
    private static final int REQUEST_CODE_GARMIN_PERMISSIONS = 4711;


    //config
    private int maxListCount = 5;
    /**
     * Set when the details of the current order were opened from the panel through
     * showInfoCurrentOrder. While it is true, filtering treats rows as detail rows, the reload
     * timer skips its ticks, startNextOrderOffline picks the next order locally, and back press
     * reloads the saved list level and reopens the panel.
     */
    protected boolean openedByActiveOrder = false;
    /**
     * True while a timed reload runs or order details are being built. Loaders only go to the
     * network when this flag or loadManually is set, and the reload timer skips a tick while it is
     * true. loadOrders and showOrderDetailsWithFiles clear it again.
     */
    private boolean isTimedOperation = false;
    /**
     * Set by the info icon of a list row (getClickHandler view 0). openCurrentOrder then closes
     * the panel instead of opening it, and the reload timer skips its ticks until openCurrentOrder
     * clears the flag.
     */
    private boolean isFromInfoIconClick = false;
    /**
     * True when the launching intent carried any extras at all; the first openCurrentOrder then
     * opens the panel for the current order and clears the flag.
     */
    private boolean bundleExtra = false;
    /**
     * List level on screen: 0 vehicles, 1 tours, 2 orders of selectedTour, 3 details of one order.
     * It picks the title, the filter type, what back press does and what a reload fetches.
     */
    protected int currentState = 0;
    /**
     * From app config qr_code: the vehicle is chosen by scanning, the scanned value is saved as
     * vehicle ID and then matched against vehicle CINs, and back press from the tour level leaves
     * the activity.
     */
    private boolean qrCode = false;
    /**
     * Records that prepareToggle showed the loading overlay, so a hide request only acts after a
     * show.
     */
    private boolean showToggle;
    /**
     * Set by the route icon; startNavigation then navigates without moving the order to its next
     * state.
     */
    private boolean routingFromButton = false;
    /**
     * From app config; makes loadVehicles fetch from the network whenever online, not only on
     * timed, manual or QR loads.
     */
    private boolean loadVehiclesAlways = false;
    /**
     * Result of the last startNavigation; only failed Garmin routing sets it false. In layer mode
     * a true value keeps state 206 from opening the document.
     */
    protected boolean navigationWorked = false;
    /**
     * From app config; PDFs then go to any viewer app through ACTION_VIEW instead of
     * PDFViewerActivity.
     */
    private boolean useExternalViewer;
    /**
     * Set from the from_multibox or from_digital_document extra when returning from those modules;
     * in layer mode prepareOrdersLayer consumes it, and state 206 or 401 then continues the order
     * instead of opening the document.
     */
    protected boolean fromMultibox = false;
    /**
     * From the set_next_state extra; tells prepareOrdersLayer to advance the current order instead
     * of resetting it to its start state.
     */
    protected boolean setNextState = false;
    /**
     * From order_management_no_internet: queued order states are walked and dropped without
     * sending, the reload timer never starts, and the next order is always chosen from the local
     * list.
     */
    private boolean doNotUseInternet = false;
    /**
     * From app config; keeps the GPS handler from starting and suppresses the location-settings
     * prompt.
     */
    private boolean disableGPS = false;
    /**
     * Inverse of use_old_list_view. When true, orders show in omamRecyclerViewData in pages of
     * maxListCount through recycleViewOrderList; otherwise all of them show in omamTourListView
     * through filterListOrder.
     */
    private boolean useRecyclerView;
    private boolean fromOverlayButton = false;
    /**
     * From the from_global_main extra. In layer mode the first button update after such a launch
     * is skipped and the flag cleared; loadCurrentOrderValues also clears it when there is no
     * current order.
     */
    private boolean fromGlobalMain;
    /**
     * Plugin name from app config, empty by default. The value layer switches filtering, button
     * handling and order preparation to the layer methods and stops the automatic document opening
     * after a state change.
     */
    private String plugin;
    /**
     * Semicolon-separated module list parsed by setModule, such as multibox;delivery_note. When it
     * is empty or names no known module, the enabled configuration parts decide.
     */
    private String appendingModules;

    //Overlay-Button
    private OverlayButtonService overlayButtonService;
    /**
     * Connection to OverlayButtonService. establishServiceConnection creates a new one each time,
     * and unbindOverlayButtonService sets it to null so the same connection is never unbound
     * twice.
     */
    private ServiceConnection serviceConnection;

    //Overlay-Button Notification
    private ServiceConnection notifyServiceConnection;
    /**
     * True once NotificationService is connected; startNotificationService does nothing while it
     * is set, and removeNotification and onServiceDisconnected clear it.
     */
    private boolean bound = false;

    //List related
    private List<OrderDetails> orderDetailsList = new ArrayList<>();
    /**
     * orderDetailsList holds every detail row of the shown order, while this list holds the
     * filtered subset the detail adapter shows. This list and the tour, order and vehicle lists
     * below are handed to the adapters in findViews and refilled in place by the show methods.
     */
    private List<OrderDetails> filterListDetails = new ArrayList<>();
    private List<Tour> filterListTour = new ArrayList<>();
    protected List<Order> filterListOrder = new ArrayList<>();
    /**
     * Backing list of the recycler adapter. getOrderList returns it or filterListOrder depending
     * on useRecyclerView; onLoadMore briefly appends a null entry as a loading row.
     */
    private List<Order> recycleViewOrderList = new ArrayList<>();
    private List<Vehicle> filterVehicleList = new ArrayList<>();
    /**
     * Files of the order whose details are shown, in the same order as their rows; prepareFile
     * maps a file row to its entry by index. loadOrderFilesWithId replaces it with a copy of
     * config.orderFiles.
     */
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
    /**
     * Order whose details are shown. Attachment rows open the document and delivery notes for this
     * order, which need not be the current order.
     */
    private Order selectedOrderForDetails;
    /**
     * The order being worked on, stored through config.saveCurrentOrder, or null when there is
     * none. State changes, navigation, the modules and the panel all act on it.
     */
    protected Order currentOrder;
    /**
     * Row index into getOrderList of the last clicked order; startSelectedOrder and showDetail
     * read it, and back press from details reopens the order level with it.
     */
    protected int orderPosition;
    /**
     * Tour whose orders are shown; prepareOrders and prepareTourInfo set it, and
     * setListTitleAndFields, setFilter and setCurrentOrderState read it at the order level.
     */
    private Tour selectedTour;
    /**
     * Detail row chosen for a package scan or cancel in setMessageScanBarcode; the dialog
     * callbacks write the result into it.
     */
    private OrderDetails currentOrderDetails;
    /**
     * Index into filterListTour of the opened tour; back press, reloads and removeCurrentOrder
     * pass it to prepareOrders again.
     */
    private int tourPosition;
    private LatLng currentLatLng;
    private GoogleMap googleMap;
    /**
     * Saved vehicle ID as text. An empty value shows all vehicles in showVehicles and null shows
     * none; in QR mode it first holds the scanned CIN until setVehicleIDByCIN swaps in the ID.
     */
    private String vehicleID;
    /**
     * Saved instance state from onCreate; initMap reads the MapView bundle from it.
     */
    private Bundle mapBundle;
    /**
     * Order whose barcode items the details screen shows; scans and cancel reasons are written
     * into its items and checked by allBarcodeItemsScanned.
     */
    private Order currentBarcodeOrder;
    /**
     * Set when the details were opened so packages can be scanned; once every item is done the
     * multibox opens and the flag is cleared. Back press and openMultibox also clear it.
     */
    private boolean detailsOpenedForScanning;
    /**
     * Set by onBackPressed and cleared at the end of showTours, so coming back to the tour list
     * does not open the only tour again at once.
     */
    private boolean backPressed;
    /**
     * Limits the location-settings prompt to one showing until onActivityResult receives request
     * 1000 and clears the flag.
     */
    private boolean gpsMessageAlreadyShown;
    /**
     * From app config. When set, opening the document of an order other than the current one first
     * asks whether that order should become current, and the answer goes to
     * sconfig.sendAndFinishOrder.
     */
    private boolean sendAndFinishOrder;
    private int filteredOrderCount;

    //Booleans
    private boolean isFinished;
    /**
     * Set by the refresh icon, or when the device is online and a storage is empty. It lets
     * loaders fetch from the network and makes offline loads show a toast. A successful order
     * load, showTours, showDetail and the reload timer clear it.
     */
    private boolean loadManually;
    /**
     * Whether the current-order panel covers the list; showPanel clears it and openPanel sets it.
     */
    private boolean isPanelVisible;
    private boolean hideHoverButton;
    /**
     * Written by isStartNavigation and read by the next setButtonNextState, which then clears the
     * scanned marks of the current order.
     */
    private boolean resetOrderDetailsBarcodeItems;
    /**
     * Set when the user presses the show-map button on a weak connection; setMapStatus then shows
     * the map anyway. startNextOrder clears it for the next order.
     */
    private boolean mapButtonClicked;
    /**
     * Set when the panel head is clicked while the panel is closed; openCurrentOrder then opens
     * the panel once even if the current order is outside the shown tour.
     */
    private boolean clickPerformed;
    /**
     * From process_scan_auto; after a state change it is passed to openMultibox as onScanner, so
     * the package scan runs before the form.
     */
    private boolean autoProcessingScans;
    /**
     * From multibox_order_state; the global multibox button then opens the current order's form
     * through openMultibox instead of opening it directly.
     */
    private boolean openMultiboxByOrderState;
    /**
     * Layer mode: state 206 sets it after opening the document, so the following 401 does not open
     * the document again; that 401 clears it.
     */
    private boolean layerNotOpenBy401;
    /**
     * From app config; skips the last-order dialog and goes to prepareLastInList directly.
     */
    private boolean hideLastOrderMessage;
    /**
     * From next_order_is_paused; the offline next-order search then takes the first open order in
     * the list instead of the first one after the current order.
     */
    private boolean startNextPausedOrder;
    /**
     * From scan_orders: details get barcode rows, and the next-state button refuses to advance
     * while any package is neither scanned nor cancelled.
     */
    private boolean scanOrders;
    /**
     * Guards startReloadTimer against scheduling twice; only handleBackgrounded clears it.
     * handlerGPSStarted does the same for the GPS handler.
     */
    private boolean handlerReloadTimerStarted;
    private boolean handlerGPSStarted;
    /**
     * From new_tours_notify; startServices then binds and starts NotificationService.
     */
    private boolean newToursNotify;
    /**
     * From the finish_order_from_document extra; layer mode then treats the current order as state
     * 206 once.
     */
    private boolean finishOrderFromDocument;

    //Handler
    private Handler reloadHandler;
    private Handler gpsHandler;
    /**
     * Created once and reposted by itself every 15 minutes; finishReloadTimer removes pending
     * posts.
     */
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
    /**
     * Layout inflated in findViews when Google Play services are missing; the panel text fields
     * are then bound to its views instead of the map layout's.
     */
    private LinearLayout noGoogle;
    protected Button omamButtonNextState;
    private Button omamButtonPause;
    private Button omamButtonCancel;

    /**
     * Found in initMap only when Google Play services exist, so onSaveInstanceState checks it for
     * null.
     */
    private MapView omamMapViewOrder;
    /**
     * Text filter of the current list; setFilter applies it through filter or filterLayer, and
     * setListTitleAndFields empties it on every level change.
     */
    protected EditText omamFilterBox;
    /**
     * Date filter for tours in dd.MM.yyyy. Its input type is none, so only the date picker opened
     * from onClick can set it.
     */
    protected EditText omamDateText;
    /**
     * Shared list view for vehicles, tours, details and, without the recycler, orders; each show
     * method swaps in its own adapter and click listener.
     */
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
    /**
     * Form opened by the global multibox button when no order is given; an empty value makes that
     * button fall back to the order-based form.
     */
    protected String multiboxFormName;

    //Digital Document
    protected String digitalDocumentFormName;
    private boolean openDigitalDocumentByServer;
    /**
     * Module flags set by setModule; several can be true. Clicks and state changes check them in
     * the order digital document, multibox, delivery note, delivery note basic.
     */
    private boolean useDigitalDocument;
    private boolean useDeliveryNote;
    private boolean useDeliveryNoteBasic;
    private boolean useMultibox;
    private OverlayButtonFocusChangedHandler overlayButtonFocusChangedHandler;

    /**
     * From garmin_tni; routeGarmin then tries a multi-point trip before a direct route.
     */
    private boolean isGarminTNI;

    //Date
    private Calendar newDate = Calendar.getInstance();
    /**
     * Formats the picked date for omamDateText; filter and filterLayer parse it back with the same
     * pattern.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    /**
     * Panel modes for showPanel: HIDE removes the head as well, TOGGLE opens or closes according
     * to isPanelVisible, and OPEN has no case there, so it behaves like CLOSE.
     */
    public enum Panel {
        OPEN,
        HIDE,
        TOGGLE,
        CLOSE
    }

    /**
     * Picks the text of setMessageLastOrder and the level it returns to: LAST_OF_LIST goes to
     * vehicles, OTHER_TOURS to tours, and LAST_IN_LIST keeps the current level.
     */
    protected enum LastOrderType {
        LAST_OF_LIST,
        LAST_IN_LIST,
        OTHER_TOURS;
    }

    /**
     * Without the action-bar Wi-Fi button only the action bar is set up and overlay permission
     * checked. Otherwise the order of calls matters: extras and app config are read before
     * setModule parses the module list; the handlers exist before startGPSHandler, which returns
     * while gpsHandler is null; flags such as useRecyclerView are read before findViews builds the
     * adapters; and setDateTimeField needs omamDateText from findViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordermanagement_activity_main);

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
            // Kept for initMap, which creates the MapView only once a panel with an order needs
            // it.
            mapBundle = savedInstanceState;
            // This overlay is hidden by startViewHandler after 5 seconds at the latest, or earlier
            // by the first finished load.
            prepareToggle(true, getString(R.string.preparing_view));
            startViewHandler();
            checkOverlayPermission();
            checkBackgroundLocationPermission();
        }
    }

    /**
     * Each flag is read and then removed from the activity intent, so it applies only once even
     * though the same intent is later handed to the document and multibox modules and to the
     * overlay button. Missing keys read as false, and any extras at all set bundleExtra.
     */
    protected void getExtras() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                bundleExtra = true;
                fromMultibox = extras.getBoolean("from_multibox") || extras.getBoolean("from_digital_document");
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
                // Reset on each launch with extras; openDigitalDocument and the open-document
                // dialog set it again before a document opens.
                sconfig.sendAndFinishOrder = false;
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    /**
     * Without app config every flag keeps its field default: maxListCount stays 5, useRecyclerView
     * false and no plugin or module list.
     */
    private void loadAppConfigs() {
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
        useRecyclerView = !sconfig.appConfig.getBoolean("use_old_list_view");
        // Page size of the recycler list, default 5: showOrders fills that many rows and each
        // onLoadMore checks that many more storage entries.
        maxListCount = sconfig.appConfig.getInt("recycler_list_count", 5);
        newToursNotify = sconfig.appConfig.getBoolean("new_tours_notify", false);
        plugin = sconfig.appConfig.getString("ordermanagement_plugin", "");
        hideHoverButton = sconfig.appConfig.getBoolean("hide_hover_button");
        appendingModules = sconfig.appConfig.getString("order_management_modules");
        sendAndFinishOrder = sconfig.appConfig.getBoolean("send_and_finish_order");
    }

    /**
     * Reads the scanning, external-viewer and always-load-vehicles flags; an exception is logged
     * and leaves the remaining flags false.
     */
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

    /**
     * Switches to the tour level of the saved vehicle. removeNotification stops the new-tour
     * notification service, the adapter is emptied before loadTours refills filterListTour, and
     * without a saved vehicle the list stays empty.
     */
    private void prepareTours() {
        setDataList();

        removeNotification();

        // Set before setListTitleAndFields so title, date filter and icons match the tour level.
        currentState = 1;

        setListTitleAndFields();

        adapter_tours.clear();
        omamTourListView.setAdapter(adapter_tours);
        Vehicle vehicle = config.getVehicleByVehicleId();

        if (vehicle != null)
            loadTours(vehicle.id);
    }

    /**
     * Opens the tour at position in filterListTour. It does nothing with the screen off or without
     * tours; a position past the list throws. The tour ID is saved so a later showTours reopens
     * this tour directly.
     */
    protected void prepareOrders(int position) {
        if (!checkScreen())
            return;

        if (filterListTour.size() == 0)
            return;

        tourPosition = position;

        currentState = 2;

        // The recycler path resets the paging counter and shows the recycler; the list path shows
        // omamTourListView with the empty order adapter.
        if(useRecyclerView) {
            setRecyclerViewSettings();
        } else {
            setDataList();

            adapter_orders.clear();
            omamTourListView.setAdapter(adapter_orders);
        }

        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "prepareOrders -> position " + position);
        selectedTour = filterListTour.get(position);

        // Tells each forms_app part that an order run is starting before this tour's orders load.
        loadMultiboxData();

        setListTitleAndFields();

        if (selectedTour != null) {
            loadOrders(selectedTour.id, false);

            config.saveTourID(Integer.toString(selectedTour.id));
        }
    }

    private void prepareDetail(int position) {
        setDataList();

        showDetail(position, null);

        setListTitleAndFields();
    }

    /**
     * Online it refreshes the state definitions first and then loads vehicles on the UI thread
     * whatever the result; offline, or when config throws a NullPointerException, it goes to
     * loadVehicles directly.
     */
    private void loadOrderStates() {
        try {
            if (isConnectedToInternet) {
                config.loadOrderStates(new NetworkOperation.OperationDoneListener() {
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

    /**
     * Fetches from the network only when online and the load is timed, manual, QR-driven or forced
     * by loadVehiclesAlways; otherwise showVehicles uses the stored list. An empty stored list
     * while online counts as a manual load. A failed fetch updates nothing here.
     */
    private void loadVehicles() {
        setDataList();

        // Read before showVehicles filters by it; loadData saves an empty ID first so all vehicles
        // show.
        vehicleID = config.getSavedVehicleID();

        if(isConnectedToInternet && config.vehicleStorage.vehicleList.size() == 0)
            loadManually = true;

        if (checkFinishingOrScreen() && isConnectedToInternet && (isTimedOperation || loadManually))
            prepareToggle(true, getString(R.string.data_loading));

        if(loadManually && !isConnectedToInternet)
            showToast(R.string.no_internet_ordermanagement);

        if (isConnectedToInternet && (isTimedOperation || loadManually || qrCode || loadVehiclesAlways)) {
            config.loadVehicles(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean success) {
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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

    /**
     * Same pattern as loadVehicles for the tours of vehicleId: a network fetch only when online
     * and timed or manual, else the stored tours. A failed fetch leaves the list unchanged.
     */
    private void loadTours(int vehicleId) {
        if(isConnectedToInternet && config.tourStorage.tourList.size() == 0)
            loadManually = true;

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

    /**
     * Loads the orders of tour_id. inBackground is the prefetch from showTours: storage is filled
     * and saved but the list is not redrawn. The loading overlay is left out while the panel is
     * visible.
     */
    private void loadOrders(final int tour_id, final boolean inBackground) {
        if (!checkScreen())
            return;

        if(isConnectedToInternet && config.orderStorageAll.orderStorages.size() == 0)
            loadManually = true;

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
                                    if(isConnectedToInternet)
                                        config.saveOrderStorageAll();

                                    if (!inBackground) {
                                        showOrders(tour_id);
                                    }
                                    prepareToggle(false, null);
                                }
                            }
                        });

                        // Cleared only after a successful fetch, so after a failed manual reload
                        // the next load is still treated as manual.
                        loadManually = false;
                    }
                }
            }, tour_id);
        } else {
            if (!inBackground)
                showOrders(tour_id);
        }

        // Cleared as soon as the request is started, not when it ends. In the showTours loop only
        // the first tour therefore fetches on a timed reload; the other tours reach the network
        // only with loadManually.
        isTimedOperation = false;
    }

    /**
     * Fills the panel from currentOrder and refreshes the button, map point and list selection.
     * Without a current order it only clears fromGlobalMain, so the layer skip-once does not
     * linger to a later order.
     */
    protected void loadCurrentOrderValues() {
        prepareToggle(false, null);

        if(currentOrder == null) {
            fromGlobalMain = false;
            return;
        }

        showMapPanel();
        selectedCurrentTime.setText(getTime(currentOrder.getArrival()));
        selectedCurrentNotes.setText(currentOrder.getInfo());
        selectedCurrentCustomer.setText(currentOrder.getCustomerName());

        // Fades the status text from red to black over 1.5 seconds to draw the eye to a changed
        // state.
        final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(selectedCurrentStatus,
                "textColor",
                Color.RED, Color.BLACK);
        backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
        backgroundColorAnimator.setDuration(1500);
        backgroundColorAnimator.start();

        selectedCurrentStatus.setText(currentOrder.getState(currentOrder.state));

        String completeAddress = currentOrder.getAddress();
        // Each ", " becomes a line break, so an address "A, B" shows as A above B.
        completeAddress = completeAddress.replace(", ", "\n");

        selectedCurrentAddress.setText(completeAddress);
        selectedCurrentOrder.setText(currentOrder.number);

        // files is a text flag; only the value "1" shows the file icon and its frame.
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

        // The button is updated first so the layer plugin acts on the new state, then the map
        // point and the list selection follow.
        setButtonNextStateByPlugin();
        setCurrentLatLng();
        setSelection();
    }

    /**
     * Each configuration part named forms_app is cast to MultiboxConfiguration and told that an
     * order run starts; nothing happens without the multibox module.
     */
    protected void loadMultiboxData() {
        if (!useMultibox)
            return;

        for (ConfigurationPart part : sconfig.configurationParts.values()) {
            if (!part.getAppName().equals("forms_app"))
                continue;

            ((MultiboxConfiguration) part).onOrderManagementStartOrder(this, null);
        }
    }

    /**
     * Rebuilds the vehicle list from storage. In QR mode the scanned CIN is turned into an ID
     * first. A vehicle passes when vehicleID is empty or equals its ID and the filter accepts it;
     * a null vehicleID lets none pass.
     */
    private void showVehicles() {
        if (config.vehicleStorage.vehicleList.size() == 0) {
            showToast(raldavik.de.cotrislauncher.R.string.no_vehicles_found);
            return;
        }

        currentState = 0;
        setListTitleAndFields();

        adapter_vehicles.clear();
        filterVehicleList.clear();
        omamTourListView.setAdapter(adapter_vehicles);

        if (qrCode) {
            setVehicleIDByCIN();
        }

        for (Vehicle element : config.vehicleStorage.vehicleList) {
            String savedVehicleIndex = Integer.toString(element.id);

            if (vehicleID != null) {
                if (vehicleID.isEmpty() || savedVehicleIndex.equals(vehicleID)) {
                    if (filterByAccount(element)) {
                        filterVehicleList.add(element);
                    }
                }
            }
        }

        if (filterVehicleList.size() == 0) {
            showToast(raldavik.de.cotrislauncher.R.string.no_vehicles_found);
            return;
        }

        adapter_vehicles.notifyDataSetChanged();

        // One vehicle is saved and opened at once, with its current order, the reload timer and
        // its tours; with several, the user picks one.
        if (filterVehicleList.size() == 1) {
            try {
                config.saveVehicleID(Integer.toString(Objects.requireNonNull(adapter_vehicles.getItem(0)).id));
            } catch (NullPointerException e) {
                // no vehicle at the first position
            }
            getCurrentOrder(0);
            startReloadTimer("showVehicles 1");
            prepareTours();
        } else {
            omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                    try {
                        if (isConnectedToInternet) {
                            String selectedVehicleID = Integer.toString(Objects.requireNonNull(adapter_vehicles.getItem(position)).id);

                            // Picking another vehicle than the saved one clears the stored data
                            // before its tours load, so orders of different vehicles do not mix.
                            if (!vehicleID.equals(selectedVehicleID)) {
                                vehicleID = selectedVehicleID;
                                config.saveVehicleID(vehicleID);

                                clearData(); // clear saved data after switching the vehicle
                            }

                            getCurrentOrder(position);
                            startReloadTimer("showVehicles 2");
                            prepareTours();
                        } else showMessage(MainActivity.this, getString(raldavik.de.cotrislauncher.R.string.no_internet_ordermanagement_vehicle), raldavik.de.cotrislauncher.R.drawable.ic_attention, 4000);
                    } catch (NullPointerException e) {
                        // no vehicle at the clicked position
                    }
                }
            });

            // Only this path hides the overlay; in the single-vehicle path the tour and order
            // loads hide it.
            prepareToggle(false, null);
        }
    }

    /**
     * Rebuilds the tour list from storage and starts a background order load for every stored
     * tour, including tours the filter hides. With an empty store it only toasts and clears
     * isTimedOperation.
     */
    private void showTours() {
        if (config.tourStorage.tourList.size() == 0) {
            showToast(raldavik.de.cotrislauncher.R.string.no_tours_found);
            isTimedOperation = false;
            return;
        }

        filterListTour.clear();
        adapter_tours.clear();
        currentState = 1;

        // On a manual or timed reload while online, saved orders are reset so the prefetch below
        // fills them again.
        if (isConnectedToInternet && (loadManually || isTimedOperation)) {
            // reset saved orders on manual reload or timed operation
            config.resetSavedOrders();
        }

        // only update tours in tourlist
        for (Tour element: config.tourStorage.tourList) {
            if (filterByAccount(element)) {
                filterListTour.add(element);
            }
            if (isConnectedToInternet) {
                loadOrders(element.id, true);  // prefetch orders for order selection on the background
            }
        }

        loadManually = false;

        adapter_tours.notifyDataSetChanged();
        String tourID = config.getSavedTourID();

        omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, final int position,long arg3) {
                prepareOrdersByAccount(position);
            }
        });

        // A saved tour is reopened; otherwise exactly one stored tour opens by itself, unless the
        // user has just backed out of it.
        if (!tourID.equals("")) {
            int pos = getIndexOfTourID(Integer.parseInt(tourID));

            if (pos >= 0) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "showTours -> tourID " + tourID);
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "showTours -> position " + pos);

                prepareOrders(pos);
            }
        } else if (!backPressed && config.tourStorage.tourList.size() == 1) {
            prepareOrders(0);
        }

        // With a current order TOGGLE opens or closes the panel according to isPanelVisible;
        // without one it hides the panel and head.
        showPanel(Panel.TOGGLE);
        // Cleared here so only the back press that led to this list suppresses the automatic
        // opening.
        backPressed = false;
    }

    /**
     * Rebuilds the order list of tourID from storage; an unknown tour or empty list only shows a
     * toast. Accepted orders get their display values and a 1-based index in list order. The
     * recycler path stops after maxListCount accepted orders, e.g. 5 of 12, and onLoadMore adds
     * the rest.
     */
    private void showOrders(int tourID) {
        if (config.setOrderStorageByTourId(tourID) && config.orderStorage.orderList.size() != 0) {
            if (useRecyclerView) {
                // The removal is announced before the list is cleared so the adapter is told the
                // old count.
                recyclerAdapterOrders.notifyItemRangeRemoved(0, getOrderList().size());
            } else adapter_orders.clear();

            getOrderList().clear();
            currentState = 2;
            int index = 0;

            // Assign order element accessing via order reference!
            for (Order order : config.orderStorage.orderList) {
                if (filterByAccount(order)) {
                    order.setOrderValues();
                    order.setOrderValuesData();
                    order.setOrderValuesImporter();

                    index++;
                    order.index = Integer.toString(index);
                    getOrderList().add(order);

                    filteredOrderCount++;
                }

                if (useRecyclerView && index >= maxListCount) {
                    break;
                }
            }

            setSelection();

            if (useRecyclerView) {
                if (getOrderList().size() > maxListCount) recyclerAdapterOrders.setInitializing();
                // Where onLoadMore starts reading config.orderStorage.orderList for the next page.
                config.recyclerViewCounter = getOrderList().size();

                recyclerAdapterOrders.notifyItemRangeChanged(0, getOrderList().size());
            } else {
                adapter_orders.notifyDataSetChanged();
                // In the list path a tap on the current order opens its panel; any other order
                // asks whether to switch to it.
                omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                        try {
                            orderPosition = position;
                            selectedOrder = Objects.requireNonNull(adapter_orders.getItem(position));

                            if (currentOrder != null) {
                                if (selectedOrder.number.equals(currentOrder.number)) {
                                    openPanel(true);
                                } else {
                                    setMessageDialog();
                                }
                            } else {
                                setMessageDialog();
                            }
                        } catch (Exception e) {
                            Log.d("order clicked", e.getMessage());
                        }
                    }
                });
            }

            // Decides, once the list is built, whether the current order's panel opens, closes or
            // stays.
            openCurrentOrder();
        } else {
            showToast(raldavik.de.cotrislauncher.R.string.no_orders_found);
        }
    }

    /**
     * Shows the details of order, or of the entry at position in getOrderList when order is null.
     * The rows come later, after loadOrderFiles; until showOrderDetailsWithFiles runs,
     * isTimedOperation stays set, which makes the reload timer skip its ticks meanwhile.
     */
    private void showDetail(int position, Order order) {
        if (getOrderList().size() == 0) return;

        currentState = 3;

        adapter_order_details.clear();
        filterListDetails.clear();
        omamTourListView.setAdapter(adapter_order_details);

        if (order == null) {
            orderPosition = position;

            try {
                order = getOrderList().get(position);
            } catch (IndexOutOfBoundsException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "showDetail -> IndexOutOfBoundsException: " + e.getMessage());
            }
        }

        if (order != null) {
            currentBarcodeOrder = order;
            this.selectedOrderForDetails = order;
            setMessageDetailsNoConnection(order);
            isTimedOperation = true;
            loadManually = false;
            loadOrderFiles(order);

            // When the details were opened for scanning, the panel closes so the list with the
            // barcode rows is visible.
            if (detailsOpenedForScanning) {
                showPanel(Panel.CLOSE);
            }
        }
    }

    /**
     * Appends rows after the file rows, in this order: barcode items, attachment markers, the URL,
     * the fixed fields and last the importer fields. Unreadable importer data only leaves out
     * those last rows.
     */
    private void fillOrderDetailsByOrder(Order order) {
        if (scanOrders) addOrderBarcodeItems(order);
        checkAndAddOrderDetailsAttachments(order);

        // define fixed field values without importer
        addURL(order);

        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.ordernr), order.number, false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.info), order.text, false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.time), getTime(order.getArrival()), false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.customer), order.getCustomerName(), false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.destination), order.getAddress(), false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.timespan), order.getFromTill(), false, false));
        // Both time windows share the timespan header.
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.timespan), order.getFromTill2(), false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.duration), order.getDuration(), false, false));

        // define dynamic importer field values
        String importerList = prepareString(order.importer);

        if (!importerList.equals("")) {
            try {
                // fill fields of importer
                OrderDetailsStorage storage = OrderDetailsStorage.load(importerList, OrderDetailsStorage.class);

                if (storage.orderDetailsList.size() != 0) {
                    for (OrderDetails element : storage.orderDetailsList) {
                        orderDetailsList.add(new OrderDetails(element.header, element.value, false, false));
                    }
                }
            } catch (IOException e) {
                // unreadable importer data is skipped
            }
        }
    }

    /**
     * Each module's open call runs with closeActivity true; when it returns true, a marker row
     * with empty header and value and one has-flag is added, and prepareFile opens that module for
     * the shown order on a tap.
     */
    private void checkAndAddOrderDetailsAttachments(Order order) {
        if (openDigitalDocument(order, true)) {
            OrderDetails orderDetail = new OrderDetails("", "", false, false);

            orderDetail.hasDigitalDocument = true;
            orderDetailsList.add(orderDetail);
        }

        if (openDeliveryNote(order, true)) {
            OrderDetails orderDetail = new OrderDetails("", "", false, false);

            orderDetail.hasDeliveryNote = true;
            orderDetailsList.add(orderDetail);
        }

        if (openDeliveryNoteBasic(order, true)) {
            OrderDetails orderDetail = new OrderDetails("", "", false, false);

            orderDetail.hasDeliveryNoteBasic = true;
            orderDetailsList.add(orderDetail);
        }
    }

    /**
     * One package row per barcode item. The last constructor argument is scanOrders, and
     * setDataByBarcodeItem copies the item's own data into the row.
     */
    private void addOrderBarcodeItems(Order order) {
        for (Order.BarcodeItem barcode : order.barcodeItems) {
            OrderDetails orderDetail = new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.order_package), barcode.barcode, false, scanOrders);

            orderDetail.setDataByBarcodeItem(barcode);
            orderDetailsList.add(orderDetail);
        }
    }

    private String getDeliveryNoteNumber(String str) {
        // Expects "number="; the value runs to the next "&" or to the end of the string,
        // e.g. "doc?number=4711&x=1" and "doc?x=1&number=4711" both give "4711".
        String tmp = str.substring(str.indexOf("number="));
        int end = tmp.indexOf("&");
        return tmp.substring(tmp.indexOf("=") + 1, end < 0 ? tmp.length() : end);
    }

    /**
     * Adds a row for a valid order URL. If the new row comes out flagged as a delivery note, its
     * header becomes the delivery-note label and its value the number cut from the URL.
     */
    private void addURL(Order order) {
        if (order.hasValidUrl()) {
            OrderDetails orderDetail = new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.order_url), order.url, false, false);

            if (orderDetail.isDeliveryNote) {
                orderDetail.header = getResources().getString(raldavik.de.cotrislauncher.R.string.delivery_note);
                orderDetail.value = getDeliveryNoteNumber(orderDetail.value);
            }

            orderDetailsList.add(orderDetail);
        }
    }

    /**
     * True when every barcode item is scanned or cancelled; an order without items counts as done
     * and a null order as not done.
     */
    private boolean allBarcodeItemsScanned(Order order) {
        if (order == null) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "ordermanagement MainActivity -> allItemsScanned order is null");
            return false;
        }

        if (order.barcodeItems.size() > 0) {
            for (Order.BarcodeItem barcodeItem : order.barcodeItems) {
                if (!barcodeItem.scanned && !barcodeItem.cancelled) return false;
            }
        }

        return true;
    }

    /**
     * Marks the row whose number equals the current order's number as selected and unmarks all
     * others. The recycler path skips null loading rows and does not notify the adapter; the list
     * path does.
     */
    private void setSelection() {
        if (currentOrder == null) return;

        if (useRecyclerView) {
            if (recyclerAdapterOrders.getItemCount() == 0) return;

            for (int i = 0; i < recyclerAdapterOrders.getItemCount(); i++) {
                Order item = recyclerAdapterOrders.getOrder(i);

                if (item != null)
                    item.selected = item.number.equals(currentOrder.number);
            }
        } else {
            if (adapter_orders.getCount() == 0) return;

            for (int i = 0; i < adapter_orders.getCount(); i++) {
                Order element = Objects.requireNonNull(adapter_orders.getItem(i));

                element.selected = element.number.equals(currentOrder.number);
            }

            adapter_orders.notifyDataSetChanged();
        }
    }

    /**
     * Copies a scanned or cancelled row into every barcode item with the same value. When no item
     * is left open, dropping the showMessage tag lets the next-state button advance again, and a
     * scan run opened from that button goes on into the multibox.
     */
    private void setCurrentOrderBarcodeDetails(OrderDetails details) {
        if (details == null || currentBarcodeOrder == null)  {
            return;
        }

        if (currentBarcodeOrder.barcodeItems.size() > 0) {
            for (Order.BarcodeItem barcodeItem : currentBarcodeOrder.barcodeItems) {
                if (barcodeItem.barcode.equals(details.value)) {
                    barcodeItem.setValuesByDetails(details);
                }
            }
        }

        if (allBarcodeItemsScanned(currentBarcodeOrder)) {
            if (omamButtonNextState != null) {
                omamButtonNextState.setTag(null);
                omamButtonNextState.setTextColor(getResources().getColor(raldavik.de.cotrislauncher.R.color.raldavik_om_tile_color_background));
            }

            if (detailsOpenedForScanning) {
                openMultibox(false, false);
                detailsOpenedForScanning = false;
            }
        }
    }

    /**
     * Clears only the scanned marks; cancelled items stay cancelled.
     */
    private void resetCurrentOrderBarcodeDetails() {
        if (currentOrder == null) return;

        for (Order.BarcodeItem barcodeItem : currentOrder.barcodeItems) {
            barcodeItem.scanned = false;
        }
    }

    /**
     * Removes the current order from the tour's stored list by ID and stops at the first match,
     * since the loop must not go on after removing from the list it iterates. reset redraws the
     * order level when it is shown; any exception leaves the store as it was.
     */
    private void removeCurrentOrder(boolean reset) {
        try {
            if (currentOrder == null || config.orderStorage.orderList.size() == 0) return;

            for (Order order : config.orderStorage.orderList) {
                if (order.id.equals(currentOrder.id)) {
                    config.orderStorage.orderList.remove(order);
                    break;
                }
            }

            if (currentState == 2 && reset) {
                prepareOrders(tourPosition);
            }
        } catch (Exception e) {
            // order list not available
        }
    }

    /**
     * Decides the panel once a list is built. A launch with extras opens it once. If the current
     * order belongs to the shown tour and the panel is open, it is reopened, or closed after an
     * info-icon click, and the method returns before the flags are cleared. Otherwise it opens
     * only after a head click and closes in every other case.
     */
    private void openCurrentOrder() {
        if (currentOrder != null) {
            if (bundleExtra) {
                openPanel(true);
                bundleExtra = false;
                return;
            }

            if (isCurrentOrderInTour()) {
                if (isPanelVisible) {
                    if (!isFromInfoIconClick) {
                        openPanel(false);
                    } else {
                        showPanel(Panel.CLOSE);
                    }
                    return;
                }
            } else {
                if (clickPerformed) {
                    clickPerformed = false;
                    openPanel(false);
                } else {
                    showPanel(Panel.CLOSE);
                }

                isFromInfoIconClick = false;
            }
        }

        openedByActiveOrder = false;
        isFromInfoIconClick = false;
    }

    private void setLastOrderState() {
        if (currentOrder == null) return;

        currentOrder.setLastState();
    }

    /**
     * Central state change: sets the state, saves it for the order, stores the current order,
     * copies the state into the tour's list, refreshes the panel and informs the TomTom SDK. A
     * null state means reset to "102". Afterwards the document or multibox module may open; if one
     * did, the delivery note is only queued for later.
     */
    protected void setCurrentOrderState(String state) {
        if (currentOrder == null) return;

        // without a given state, reset and take the order's state
        if (state == null) {
            resetOrderState();
            state = currentOrder.state;
        }

        // set state values
        currentOrder.state = state;
        saveOrderState(currentOrder, state);
        config.saveCurrentOrder(currentOrder);
        saveOrderStateInList(currentOrder);
        loadCurrentOrderValues();
        updateTomTomOrderState(state);

        // update orders
        if (!isPanelVisible && currentState == 2 && !useRecyclerView) {
            showOrders(selectedTour.id);
        }

        // open digital document or multibox after state selection
        boolean multiboxOpened = false;

        if (useDigitalDocument) {
            multiboxOpened = openDigitalDocument(false);
        } else if (useMultibox)
            multiboxOpened = openMultibox(false, autoProcessingScans);

        // Delivery notes open now only when no document or form opened; otherwise
        // appendDeliveryNoteOpening sets the flag that setCurrentOrder and getCurrentOrder act on
        // when the order is shown again.
        if (useDeliveryNote || useDeliveryNoteBasic) {
            if (multiboxOpened) {
                appendDeliveryNoteOpening();
            } else if (useDeliveryNote) {
                openDeliveryNote(false);
            } else if (useDeliveryNoteBasic) {
                openDeliveryNoteBasic(false);
            }
        }
    }

    /**
     * Copies the state into the first stored order with the same ID, so the tour list matches even
     * when currentOrder is a different object, such as the one read from the current-order store.
     */
    private void saveOrderStateInList(Order orderCurrent) {
        if (orderCurrent == null || config.orderStorage == null || config.orderStorage.orderList == null || config.orderStorage.orderList.size() == 0) return;

        for (Order order : config.orderStorage.orderList) {
            if (order.id.equals(orderCurrent.id)) {
                order.state = orderCurrent.state;
                break;
            }
        }
    }

    /**
     * With TomTom and the SDK enabled, codes map to SDK updates: 101 received, 102 read, 201
     * started work, 202 arrived, 206 started, 298 resumed, 299 suspended, 301 cancelled, 401
     * finished. Any other code sends nothing.
     */
    private void updateTomTomOrderState(String state) {
        if (sconfig.isTomTom() && !sconfig.disableSDK) {
            switch (state) {
                case "101":
                    config.updateTomTomOrder(currentOrder, TechnicalOrderState.RECEIVED, null);
                    break;

                case "102":
                    config.setTomTomOrderReadState(currentOrder);
                    break;

                case "201":
                    config.updateTomTomOrder(currentOrder, null, FunctionalOrderState.STARTED_WORK);
                    break;

                case "202":
                    config.updateTomTomOrder(currentOrder, null, FunctionalOrderState.ARRIVED_AT_DESTINATION);
                    break;

                case "206":
                    config.updateTomTomOrder(currentOrder, null, FunctionalOrderState.STARTED);
                    break;

                case "298":
                    config.updateTomTomOrder(currentOrder, TechnicalOrderState.RESUMED, null);
                    break;

                case "299":
                    config.updateTomTomOrder(currentOrder, TechnicalOrderState.SUSPENDED, null);
                    break;

                case "301":
                    config.updateTomTomOrder(currentOrder, TechnicalOrderState.CANCELLED, null);
                    break;

                case "401":
                    config.updateTomTomOrder(currentOrder, TechnicalOrderState.FINISHED, null);
                    break;
            }
        }
    }

    /**
     * Sends read, accepted and then active with started, in that order, for an order that has just
     * become current.
     */
    protected void setTomTomStandardStates() {
        if (sconfig.isTomTom() && !sconfig.disableSDK) {
            config.setTomTomOrderReadState(currentOrder);
            config.updateTomTomOrder(currentOrder,
                    TechnicalOrderState.ACCEPTED, null);
            config.updateTomTomOrder(currentOrder, TechnicalOrderState.ACTIVE,
                    FunctionalOrderState.STARTED);
        }
    }

    private void saveOrderState(Order currentOrder, String number) {
        if (currentOrder == null) return;
        config.saveOrderWithState(currentOrder.id, number);
    }

    /**
     * Sends queued states in a chain: entry counter is sent, and only success schedules counter +
     * 1 on the UI thread. Reading past the end throws, which clears the queue and ends the chain.
     * With two entries: 0 sent, 1 sent, 2 throws, queue cleared. A failed send stops the chain and
     * leaves the rest queued.
     */
    private void sendOrderStates(final int counter, final boolean fromOverlayButton,
            final boolean fromLastInList, final boolean reloadList) {

        Order order = null;


        try {
            order = config.orderStatesStorage.orderStates.get(counter);
        } catch (Exception e) {
            config.clearOrderStates();
            // From the overlay button, the end of the queue shows the button and nothing is
            // reloaded.
            if (fromOverlayButton) {
                establishServiceConnection();
                return;
            }
        }

        // With reloadList, going offline or reaching the end reloads the tours, runs the
        // last-in-list steps or shows the overlay button. Offline at the start, the queued entries
        // stay for a later call.
        if (reloadList) {
            if (!isConnectedToInternet || order == null) {
                if (!fromOverlayButton) {
                    if (fromLastInList) {
                        MainActivity.this.handleLastInList();
                    } else {
                        MainActivity.this.prepareTours();
                    }
                } else {
                    establishServiceConnection();
                }
                return;
            }
        } else {
            // Without reloadList an empty or finished queue just ends the chain.
            if (order == null) return;
        }

        if (!doNotUseInternet) {
            config.sendOrderState(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {
                    if (result) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int counter2 = counter + 1;
                                sendOrderStates(counter2, fromOverlayButton, fromLastInList,
                                        reloadList);
                            }
                        });
                    }
                }
            }, order);
        } else {
            // With doNotUseInternet each entry is skipped without sending, so the walk reaches the
            // end and the queue is cleared unsent.
            int counter2 = counter + 1;
            sendOrderStates(counter2, fromOverlayButton, fromLastInList, reloadList);
        }
    }

    /**
     * Sets the next state of the current order and starts the follow-up action
     */
    protected void sendNextState() {
        try {
            // While scanning is on and packages are still open, the button only warns and opens
            // the details for scanning.
            if (scanOrders && omamButtonNextState.getTag() != null && omamButtonNextState.getTag()
                    .equals("showMessage")) {
                showMessage(this, getString(R.string.process_package),
                        R.drawable.failed_icon, 2000);
                openDetailsForScanning();
                return;
            }

            if (currentOrder != null) {
                switch (currentOrder.state) {
                    // The order is finished. With no stored orders left the run ends with a
                    // message that depends on whether other tours remain; otherwise the next order
                    // starts.
                    case "401":
                        if (config == null || config.orderStorage == null ||
                                config.orderStorage.orderList == null ||
                                config.orderStorage.orderList.size() == 0) {
                            MainActivity.this.currentOrder = null;
                            if (config != null) {
                                config.clearCurrentOrderStorage();
                            }

                            // More than one tour in the adapter means other tours remain, so the
                            // user returns to the tours; otherwise back to the vehicles.
                            if (adapter_tours.getCount() > 1) {
                                if (!hideLastOrderMessage) {
                                    MainActivity.this.setMessageLastOrder(
                                            LastOrderType.OTHER_TOURS);
                                } else {
                                    MainActivity.this.currentState = 1;
                                    MainActivity.this.prepareLastInList();
                                }
                            } else {
                                if (!hideLastOrderMessage) {
                                    MainActivity.this.setMessageLastOrder(
                                            LastOrderType.LAST_OF_LIST);
                                } else {
                                    MainActivity.this.currentState = 0;
                                    MainActivity.this.prepareLastInList();
                                }
                            }
                            omamButtonNextState.setTextColor(getResources().
                                    getColor(R.color.raldavik_inactive_button));
                        } else {
                            startNextOrder();
                        }
                        break;
                    case "201":
                    // Start states: when the state list marks the state for navigation, navigation
                    // starts; otherwise the order steps to its next state.
                    case "221":
                    case "241":
                        if (currentOrder.getNavigationState(config.orderStates.statesList)) {
                            startNavigation();
                        } else {
                            setCurrentOrderState(currentOrder.getNextState(
                                    config.orderStates.statesList));
                        }
                        break;
                    // 298: navigation starts again if the state before the pause was a started
                    // one; otherwise the order steps on.
                    case "298":
                        if (currentOrder.lastStateIsStarted()) {
                            startNavigation();
                        } else {
                            setCurrentOrderState(currentOrder.getNextState(
                                    config.orderStates.statesList));
                        }
                        break;
                    default:
                        setCurrentOrderState(currentOrder.getNextState(config.orderStates.statesList));
                        break;
                }

                // After any branch the overlay button is refreshed, the storage saved, and the
                // queued states sent with the list reloaded afterwards.
                checkOverlayButton();

                config.saveOrderStorageAll();
                sendOrderStates(0, false, false, true);
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    /**
     * Picks the next order: locally when startNextOrderOffline applies, else by asking the server.
     * A server result of 0 means there is no next order; otherwise the stored current order is
     * loaded, set to 102 and given the standard SDK states. Offline with no local list nothing
     * happens.
     */
    protected void startNextOrder() {
        if (currentOrder == null) return;
        mapButtonClicked = false;

        if (startNextOrderOffline()) return;

        if (isConnectedToInternet) {
            config.getNextOrder(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {
                    if (result) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (checkFinishingOrScreen()) {
                                    if (config.currentOrderStorage.result == 0) {
                                        if (!hideLastOrderMessage) {
                                            setMessageLastOrder(LastOrderType.LAST_IN_LIST);
                                        } else {
                                            prepareLastInList();
                                        }
                                    } else {
                                        setCurrentOrder(false);
                                        setCurrentOrderState("102");
                                        setTomTomStandardStates();
                                    }
                                }
                            }
                        });
                    }
                }
            }, currentOrder);
        }
    }

    /**
     * Used when offline, during a timed operation, after opening from the active order, or without
     * internet use. It returns false only when there is no stored list or no current order;
     * otherwise it has made the switch and returns true.
     */
    private boolean startNextOrderOffline() {
        if (!isConnectedToInternet || isTimedOperation || openedByActiveOrder || doNotUseInternet) {
            if (config.orderStorage == null || config.orderStorage.orderList == null ||
                    config.orderStorage.orderList.size() == 0) {
                return false;
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "startNextOrderOffline -> orderStorage id is " +
                    config.orderStorage.tour_id);

            if (currentOrder == null) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm",
                        "startNextOrderOffline -> currentOrder is null");
                return false;
            }

            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "startNextOrderOffline -> currentOrder id is " +
                    currentOrder.id);

            Order nextOrder = null, preOrder = null;
            boolean nextOrderFound = false;

            if (config.orderStorage != null && config.orderStorage.orderList != null &&
                    config.orderStorage.orderList.size() > 0) {
                // Open means a numeric state below 301; other and non-numeric states are skipped.
                // The first open order after the current one wins, and the first open one before
                // it is the fallback: A 102, current, C 401, D 201 gives D, and without D gives A.
                // With startNextPausedOrder the first open order wins, which can be the current
                // one.
                for (Order order : config.orderStorage.orderList) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm",
                            "startNextOrderOffline -> order id is " + order.id);
                    if (startNextPausedOrder) {
                        nextOrderFound = true;
                    } else {
                        if (order.id.equals(currentOrder.id)) {
                            nextOrderFound = true;
                            continue;
                        }
                    }

                    try {
                        if (Integer.parseInt(order.state) < 301) {
                            if (nextOrderFound) {
                                nextOrder = order;
                                break;
                            } else {
                                if (preOrder == null) {
                                    preOrder = order;
                                }
                            }
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }

                // No open order after the current one: wrap around to the first open order
                if (nextOrder == null) {
                    nextOrder = preOrder;
                }
            }

            // The current order leaves the stored list before the switch, and the order level is
            // redrawn if it is shown.
            removeCurrentOrder(true);
            if (nextOrder == null) {
                if (!hideLastOrderMessage) {
                    setMessageLastOrder(LastOrderType.LAST_IN_LIST);
                } else {
                    prepareLastInList();
                }
            } else {
                currentOrder = nextOrder;
                setCurrentOrderState("102");
                setTomTomStandardStates();
                config.saveCurrentOrder(currentOrder);
            }
            return true;
        }

        return false;
    }

    /**
     * The flag is flipped first: a closed panel becomes true, so TOGGLE opens it; an open one
     * becomes false and TOGGLE closes it.
     */
    private void showCurrentSelectedOrder() {
        isPanelVisible = !isPanelVisible;
        showPanel(Panel.TOGGLE);
    }

    /**
     * Makes the order at orderPosition current; a bad position or a 301 order gives false. Orders
     * below 201 get the start state of their type, 201 for types 0 and 1, 221 for 2, 241 for 3,
     * plus the standard SDK states; other types keep their state.
     */
    private boolean startSelectedOrder() {
        if (config.orderStorage == null || config.orderStorage.orderList == null ||
                config.orderStorage.orderList.size() == 0) {
            return false;
        }

        Order order = null;

        try {
            order = getOrderList().get(orderPosition);
        } catch (IndexOutOfBoundsException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm",
                    "startSelectedOrder -> IndexOutOfBoundsException: " + e.getMessage());
        }

        if (order == null || order.state.equals("301")) {
            return false;
        }

        currentOrder = order;
        config.saveCurrentOrder(currentOrder);

        if (currentOrder.getStateNumber() < 201) {
            switch (currentOrder.ordertype) {
                case 0:
                case 1:
                    setCurrentOrderState("201");
                    break;
                case 2:
                    setCurrentOrderState("221");
                    break;
                case 3:
                    setCurrentOrderState("241");
                    break;
            }

            setTomTomStandardStates();
        }

        loadCurrentOrderValues();
        loadMultiboxData();

        return true;
    }

    /**
     * Remembers the state before the pause and sets 299. With TomTom, suspended is sent here as
     * well, besides the 299 mapping in setCurrentOrderState when the SDK is enabled. reopenPanel
     * goes back to the order list; sendState decides whether the lists reload after sending.
     */
    private void pauseCurrentOrder(boolean reopenPanel, boolean sendState) {
        setLastOrderState();
        setCurrentOrderState("299");
        if (sconfig.isTomTom()) {
            config.updateTomTomOrder(currentOrder, TechnicalOrderState.SUSPENDED, null);
        }
        if (reopenPanel) {
            showPanel(Panel.HIDE);
            prepareOrders(tourPosition);
        }

        sendOrderStates(0, false, false, sendState);
    }

    /**
     * Sets 301, removes the order from the stored list and clears the current order before the
     * queued states are sent and the lists reload.
     */
    private void cancelCurrentOrder() {
        setCurrentOrderState("301");
        if (sconfig.isTomTom()) {
            config.updateTomTomOrder(currentOrder, TechnicalOrderState.CANCELLED, null);
        }
        removeCurrentOrder(true);
        currentOrder = null;
        config.clearCurrentOrderStorage();
        sendOrderStates(0, false, false, true);
    }

    /**
     * Takes the first entry of the current-order store. A delivery note queued by
     * appendDeliveryNoteOpening opens now; its flag is cleared before opening so it runs once.
     */
    private void setCurrentOrder(boolean loadValues) {
        if (config.currentOrderStorage != null && config.currentOrderStorage.order != null &&
                config.currentOrderStorage.order.size() > 0) {
            currentOrder = config.currentOrderStorage.order.get(0);
            if (loadValues) loadCurrentOrderValues();

            if (useDeliveryNote && sconfig.openDeliveryNote) {
                sconfig.openDeliveryNote = false;
                openDeliveryNote(false);
            } else if (useDeliveryNoteBasic && sconfig.openDeliveryNoteBasic) {
                sconfig.openDeliveryNoteBasic = false;
                openDeliveryNoteBasic(false);
            }
        }
    }

    /**
     * Like setCurrentOrder but always refreshes the panel. With an empty store and a connection it
     * asks the server for the current order of the vehicle at position and applies the answer on
     * the UI thread.
     */
    private void getCurrentOrder(int position) {
        if (config.currentOrderStorage != null && config.currentOrderStorage.order != null &&
                config.currentOrderStorage.order.size() > 0) {

            currentOrder = config.currentOrderStorage.order.get(0);
            loadCurrentOrderValues();

            if (useDeliveryNote && sconfig.openDeliveryNote) {
                sconfig.openDeliveryNote = false;
                openDeliveryNote(false);
            } else if (useDeliveryNoteBasic && sconfig.openDeliveryNoteBasic) {
                sconfig.openDeliveryNoteBasic = false;
                openDeliveryNoteBasic(false);
            }
        } else {
            if (isConnectedToInternet) {
                // position is a row of the shown (filtered) vehicle list. The order is only
                // requested from the server when nothing is stored locally.
                Vehicle vehicle = filterVehicleList.get(position);
                if (vehicle != null) {
                    config.loadCurrentOrder(new NetworkOperation.OperationDoneListener() {
                        @Override
                        public void operationExecuted(boolean result) {
                            if (result) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (checkFinishingOrScreen()) {
                                            setCurrentOrder(true);
                                            prepareToggle(false, null);
                                        }
                                    }
                                });
                            }
                        }
                    }, vehicle);
                }
            }
        }
    }

    /**
     * Shows the current order's details but keeps currentState, so back press knows which list
     * level to reload; openedByActiveOrder marks this mode.
     */
    private void showInfoCurrentOrder() {
        showPanel(Panel.CLOSE);

        int position = currentState;
        prepareDetailCurrentOrder(currentOrder);
        currentState = position;

        openedByActiveOrder = true;
    }

    private void prepareDetailCurrentOrder(Order order) {
        if (order == null) return;

        setDataList();
        showDetail(0, order);
        setListTitleAndFields();
    }

    /**
     * The flag makes the panel close once the details show and lets a completed scan continue into
     * the multibox.
     */
    private void openDetailsForScanning() {
        detailsOpenedForScanning = true;
        prepareDetailCurrentOrder(currentOrder);
    }

    /**
     * Downloading all files only starts online, on Wi-Fi and with stored orders; a dialog asks
     * first.
     */
    private void preloadAllOrderFilesMsgDlg() {
        if (!isConnectedToInternet) {
            showMessage(this, getString(R.string.no_internet_loading_data), R.drawable.failed_icon,
                    2000);
        } else if (!sconfig.isNetworkAvailable(this, Configuration.WIFI_TYPE.WIFI)) {
            showMessage(this, getString(R.string.no_wifi_loading_data), R.drawable.failed_icon,
                    2000);
        } else if (config.orderStorageAll == null || config.orderStorageAll.orderStorages == null ||
                config.orderStorageAll.orderStorages.size() == 0) {
            showMessage(this, getString(R.string.no_orders_found), R.drawable.failed_icon,
                    2000);
        } else {
            setMsgDlgPreloadFiles();
        }
    }

    /**
     * Walks all stored tours and their orders one file request at a time: (s, o) handles order o
     * of storage s, and an order index past a storage's list moves on to (s + 1, 0). A storage
     * index past the end hides the overlay and ends the walk.
     */
    private void preloadAllOrderFiles(int orderStorageCounter, int orderCounter) {
        String msg = getString(R.string.load_all_order_files_counter);

        // The placeholders are 1-based: %1 is the order and %2 the storage, so (0, 2) shows order
        // 3 of storage 1.
        msg = msg.replace("%1", Integer.toString(orderCounter + 1));
        msg = msg.replace("%2", Integer.toString(orderStorageCounter + 1));

        prepareToggle(true, msg);

        OrderStorage orderStorage;
        Order order;

        try {
            orderStorage = config.orderStorageAll.orderStorages.get(orderStorageCounter);
        } catch (IndexOutOfBoundsException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "preloadAllOrderFiles orderStorage out of " +
                    "bounds");
            orderStorage = null;
        }

        if (orderStorage == null) {
            prepareToggle(false, null);
            return;
        }

        try {
            order = orderStorage.orderList.get(orderCounter);
        } catch (IndexOutOfBoundsException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "preloadAllOrderFiles orderList out of " +
                    "bounds");
            order = null;
        }

        if (order != null) {
            loadAllOrderFiles(order, orderStorageCounter, orderCounter);
        } else {
            orderStorageCounter++;
            preloadAllOrderFiles(orderStorageCounter, 0);
        }
    }

    /**
     * After the file check, downloads only when the stored file IDs differ from config.orderIds,
     * writes each file to the temp folder, and moves on to the next order. A failed check or
     * download ends the walk at this order.
     */
    private void loadAllOrderFiles(final Order order, final int orderStorageCounter,
            final int orderCounter) {
        config.checkOrderFiles(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean result) {
                if (result) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!checkOrderFileIds(order.number)) {
                                config.loadOrderFiles(
                                        new NetworkOperation.OperationDoneListener() {
                                            @Override public void operationExecuted(
                                                    boolean result) {
                                                if (result) {
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override public void run() {


                                                            if (config.orderFiles != null) {
                                                                for (OrderFile orderFile : config.orderFiles) {
                                                                    if (orderFile == null) continue;
                                                                    saveFileTemp(orderFile.data, orderFile.description, orderFile.filetype);
                                                                }
                                                            }

                                                            int orderCounter2 = orderCounter + 1;
                                                            preloadAllOrderFiles(orderStorageCounter, orderCounter2);
                                                        }
                                                    });
                                                }
                                            }
                                        }, order.number);
                            } else {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int orderCounter2 = orderCounter + 1;
                                        preloadAllOrderFiles(orderStorageCounter, orderCounter2);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }, order.number);
    }

    /**
     * Loads the files of the given order and shows its details.
     */
    private void loadOrderFiles(final Order order) {
        if (order == null) return;

        orderFiles.clear();

        if (checkFinishingOrScreen() && isConnectedToInternet) {
            String message = getString(R.string.load_order_files);
            prepareToggle(true, message);
        }

        // Reset before the check; checkOrderFileIds compares the stored IDs against this value.
        config.orderIds = "";

        if (isConnectedToInternet) {
            config.checkOrderFiles(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {
                    if (result) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadOrderFilesWithId(order);
                            }
                        });
                    } else {
                        // A failed check still shows the details, just without file rows.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showOrderDetailsWithFiles(order);
                            }
                        });
                    }
                }
            }, order.number);
        } else {
            loadOrderFilesWithId(order);
        }
    }

    /**
     * True when the file IDs config holds for this order equal config.orderIds, meaning the stored
     * files are current; an empty order number never matches.
     */
    private boolean checkOrderFileIds(String orderNumber) {
        if (orderNumber.isEmpty()) return false;
        String compareIds = config.checkOrderFileIds(orderNumber);

        return compareIds.equals(config.orderIds);
    }

    /**
     * Online with new IDs the files are downloaded and the details shown on the UI thread; with
     * current stored IDs, or offline, local files are used; online without any IDs the details
     * show without files.
     */
    private void loadOrderFilesWithId(final Order order) {
        final boolean dataAvailable = checkOrderFileIds(order.number);

        if (isConnectedToInternet && !config.orderIds.isEmpty() && !dataAvailable) {
            config.loadOrderFiles(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {
                    if (result) {
                        // A copy, so later changes to config.orderFiles do not change the rows
                        // being shown.
                        orderFiles = new ArrayList<>(config.orderFiles);
                    } else {
                        showMessage(MainActivity.this,
                                getString(R.string.no_internet_order_files), R.drawable.ic_attention,
                                2000);
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkFinishingOrScreen()) {
                                prepareToggle(false, null);
                                showOrderDetailsWithFiles(order);
                            }
                        }
                    });
                }
            }, order.number);
        } else {
            if (dataAvailable || !isConnectedToInternet) {
                config.loadLocalOrderFiles(order.number);
                orderFiles = new ArrayList<>(config.orderFiles);
                prepareToggle(false, null);
            }

            if (checkFinishingOrScreen()) {
                showOrderDetailsWithFiles(order);
                prepareToggle(false, null);
            }
        }
    }

    /**
     * File rows come first, so a file row's index in orderDetailsList equals its index in
     * orderFiles. filterListDetails is not cleared here; showDetail clears it before.
     */
    private void showOrderDetailsWithFiles(Order ord) {

        this.isTimedOperation = false;
        this.orderDetailsList.clear();

        if (this.orderFiles != null && this.orderFiles.size() > 0) {
            for (OrderFile file :
                    this.orderFiles) {
                // Shown as description.filetype, e.g. report.pdf.
                this.orderDetailsList.add(new OrderDetails(getResources().getString(R.string.order_file), "" + file.description + "." + file.filetype, true, false));
            }
        }

        this.fillOrderDetailsByOrder(ord);

        for (OrderDetails item :
                orderDetailsList) {
            if (this.filterByAccount(item)) {
                this.filterListDetails.add(item);
            }
        }

        try {
            this.adapter_order_details.notifyDataSetChanged();
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "showOrderDetailsWithFiles -> adapter_order_details.notifyDataSetChanged() -> error: " + ex.getMessage());
        }

        this.omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                prepareFile(position);
            }
        });
    }

    private void prepareFile(int position) {
        // The position indexes the shown (filtered) rows; a file row's index in orderDetailsList
        // is its index in orderFiles, as showOrderDetailsWithFiles adds the file rows first.
        OrderDetails currentItem = filterListDetails.get(position);
        if (currentItem != null) {
            // A file row is written to the temp folder and opened; the other flags are checked too
            // and can also act on the same row.
            if (currentItem.isFile) {
                OrderFile file = orderFiles.get(orderDetailsList.indexOf(currentItem));
                if (file != null) {
                    File fileToOpen = saveFileTemp(file.data, file.description, file.filetype);
                    if (fileToOpen != null) {
                        openFile(fileToOpen);
                    }
                }
            }

            if (scanOrders && currentItem.isBarcode) {
                this.currentOrderDetails = currentItem;
                this.setMessageScanBarcode();
            }

            if (currentItem.isUrl) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentItem.url));
                startActivity(intent);
            }

            if (this.selectedOrderForDetails != null) {
                if (currentItem.hasDigitalDocument) {
                    openDigitalDocument(this.selectedOrderForDetails, false);
                }
                if (currentItem.hasDeliveryNote) {
                    openDeliveryNote(this.selectedOrderForDetails, false);
                }
                if (currentItem.hasDeliveryNoteBasic) {
                    openDeliveryNoteBasic(this.selectedOrderForDetails, false);
                }
            }
        }
    }

    /**
     * Deletes every file in the temp folder and the stored files of each shown order; any error,
     * such as an unreadable folder, is ignored.
     */
    private void cleanupFilesDir() {
        try {

            File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File dir = new File(documents.getAbsolutePath() + "/RALDAVIK/temp");
            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    File f = new File(dir, child);
                    f.delete();
                }
            }

            if (getOrderList() != null && getOrderList().size() > 0) {
                for (Order order : getOrderList()) {
                    config.deleteOrderFiles(order.number);
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "files for order " + order.number + " deleted");
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void openFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri path = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
            if (file.toString().toLowerCase().contains(".doc") || file.toString().toLowerCase().contains(".docx")) {
                // Word document
                intent.setDataAndType(path, "application/msword");
            } else if (file.toString().toLowerCase().contains(".pdf")) {
                // PDF file
                if (useExternalViewer) {
                    // Pdf Viewer
                    intent.setDataAndType(path, "application/pdf");
                } else {
                    // RALDAVIK Pdf Viewer
                    intent = new Intent(MainActivity.this, PDFViewerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("URI", path.toString());
                    bundle.putString("NAME", file.getName());
                    bundle.putString("MODE", "");
                    intent.putExtras(bundle);
                }
            } else if (file.toString().toLowerCase().contains(".ppt") || file.toString().toLowerCase().contains(".pptx")) {
                // Power Point file
                intent.setDataAndType(path, "application/vnd.ms-powerpoint");
            } else if (file.toString().toLowerCase().contains(".xls") || file.toString().toLowerCase().contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(path, "application/vnd.ms-excel");
            } else if (file.toString().toLowerCase().contains(".zip") || file.toString().toLowerCase().contains(".rar")) {
                // ZIP Files
                intent.setDataAndType(path, "application/zip");
            } else if (file.toString().toLowerCase().contains(".rtf")) {
                // RTF file
                intent.setDataAndType(path, "application/rtf");
            } else if (file.toString().toLowerCase().contains(".wav") || file.toString().toLowerCase().contains(".mp3")) {
                // WAV audio file
                intent.setDataAndType(path, "audio/x-wav");
            } else if (file.toString().toLowerCase().contains(".gif")) {
                // GIF file
                intent.setDataAndType(path, "image/gif");
            } else if (file.toString().toLowerCase().contains(".jpg") || file.toString().toLowerCase().contains(".jpeg") ||
                    file.toString().toLowerCase().contains(".png") || file.toString().toLowerCase().contains(".bmp")) {
                // JPG file
                intent.setDataAndType(path, "image/jpeg");
            } else if (file.toString().toLowerCase().contains(".txt")) {
                // Text file
                intent.setDataAndType(path, "text/plain");
            } else if (file.toString().toLowerCase().contains(".3gp") || file.toString().toLowerCase().contains(".mpg") ||
                    file.toString().toLowerCase().contains(".mpeg") || file.toString().toLowerCase().contains(".mpe") ||
                    file.toString().toLowerCase().contains(".mp4") || file.toString().toLowerCase().contains(".avi") ||
                    file.toString().toLowerCase().contains(".mov")) {
                // Video files
                intent.setDataAndType(path, "video/*");
            } else {
                intent.setDataAndType(path, "*/*");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.cannot_open_file);
        }
    }

    /**
     * Decodes base64Content and writes it to Documents/RALDAVIK/temp/<filename>.<fileType>. For
     * example "a" and "pdf" give temp/a.pdf. Returns null if the content is null, the folder
     * cannot be created, the name falls outside the folder or writing fails. Undecodable base64
     * throws inside the outer try and also gives null.
     */
    public File saveFileTemp(String base64Content, String filename, String fileType) {
        try {
            if (base64Content == null) {
                showToast(R.string.no_file_content);
                return null;
            }

            byte[] content = Base64.decode(base64Content, Base64.DEFAULT);

            File saveFileTmp = null;

            try {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File dir = new File(path.getAbsolutePath() + "/RALDAVIK/temp");

                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return null;
                    }
                }

                String myPath = dir + "/" + filename + "." + fileType;
                File candidate = new File(myPath);
                if (!isInsideDirectory(dir, candidate)) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "saveFileTemp -> invalid file name: " + filename + "." + fileType);
                    return null;
                }
                saveFileTmp = candidate;

                // An existing file of that name is returned as it is, without writing the new
                // content.
                if (saveFileTmp.exists()) {
                    return saveFileTmp;
                }
            } catch (Exception e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            }

            FileOutputStream fos = null;
            // saveFileTmp stays null when the inner block failed before choosing the file, and
            // null is then returned.
            if (saveFileTmp != null) {
                try {
                    fos = new FileOutputStream(saveFileTmp);
                } catch (FileNotFoundException e) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
                    return null;
                }
            }
            if (fos != null) {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    bos.write(content);
                } catch (IOException ex) {
                    Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
                    return null;
                } finally {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
                    }
                }
            }

            return saveFileTmp;
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "ordermanagement", "saveFileTemp " + ex.getMessage());
            return null;
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links, and the trailing separator keeps a sibling
     * such as temp2 from passing as inside temp. A filename ../x resolves next to temp, not inside
     * it, and is refused.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void prepareTourInfo(int position) {
        this.selectedTour = this.filterListTour.get(position);
        loadTourInfo();
    }

    /**
     * Counts the tour's stored orders by type, 0 and 1 together, 2 and 3, and collects each
     * order's text as one line; for types 2 and 3 it adds a line of address and two extra values
     * when both exist. Other types only count in the total.
     */
    private void loadTourInfo() {
        if (this.selectedTour == null)
            return;

        if (!config.setOrderStorageByTourId(this.selectedTour.id) || config.orderStorage.orderList.size() == 0) {
            showToast(R.string.no_orders_found);
            return;
        }
        StringBuilder delOneInfo = new StringBuilder();
        StringBuilder delTwoInfo = new StringBuilder();
        StringBuilder recordInfo = new StringBuilder();

        StringBuilder delTwoRahmer = new StringBuilder();
        StringBuilder recordRahmer = new StringBuilder();

        int anzDel1 = 0, anzDel2 = 0, anzRec = 0;

        for (Order aOrd :
                config.orderStorage.orderList) {
            switch (aOrd.ordertype) {
                case 0:
                case 1:

                    anzDel1++;

                    if (aOrd.text != null && !aOrd.text.equals("")) {
                        delOneInfo.append(getString(R.string.order)).append(" ").append(aOrd.number).append(": ").append(aOrd.text.replace("\r\n", " ")).append("\r\n");
                    }
                    break;
                case 2:

                    anzDel2++;

                    if (aOrd.text != null && !aOrd.text.equals("")) {
                        delTwoInfo.append(getString(R.string.order)).append(" ").append(aOrd.number).append(": ").append(aOrd.text.replace("\r\n", " ")).append("\r\n");
                    }
                    if (aOrd.getRgTextRahmer() != null && aOrd.getAnzahlRahmer() != null) {
                        delTwoRahmer.append(aOrd.zip).append(" / ").append(aOrd.city).append(" / ").append(aOrd.street).append(" / ").append(aOrd.getAnzahlRahmer()).append(" / ").append(aOrd.getRgTextRahmer()).append(" / ").append(aOrd.text).append("\r\n");
                    }
                    break;
                case 3:

                    anzRec++;

                    if (aOrd.text != null && !aOrd.text.equals("")) {
                        recordInfo.append(getString(R.string.order)).append(" ").append(aOrd.number).append(": ").append(aOrd.text.replace("\r\n", " ")).append("\r\n");
                    }
                    if (aOrd.getRgTextRahmer() != null && aOrd.getAnzahlRahmer() != null) {
                        recordRahmer.append(aOrd.zip).append(" / ").append(aOrd.city).append(" / ").append(aOrd.street).append(" / ").append(aOrd.getAnzahlRahmer()).append(" / ").append(aOrd.getRgTextRahmer()).append(" / ").append(aOrd.text).append("\r\n");
                    }
                    break;
            }
        }

        // Arguments go in by position: the counts for types 0/1, 2, 3 and the total, then type 3
        // texts, the two extra-value lists, type 0/1 texts and type 2 texts.
        setMsgDlgTourInfo(anzDel1, anzDel2, anzRec, config.orderStorage.orderList.size(), recordInfo.toString(), delTwoRahmer.toString(), recordRahmer.toString(), delOneInfo.toString(), delTwoInfo.toString());
    }

    /**
     * Closes an open panel first, then leaves details opened from the panel; otherwise it goes up
     * one level. At the vehicle level the timers stop and the activity ends.
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
        detailsOpenedForScanning = false;

        if (isPanelVisible) {
            showPanel(Panel.CLOSE);
            return;
        }
        if (openedByActiveOrder) {
            openedByActiveOrder = false;
            isFromInfoIconClick = false;
            this.loadDataByCurrentState();
            openPanel(false);
            return;
        }
        switch (currentState) {
            case 0:
                actionBarWiFiButton.setVisibility(View.INVISIBLE);
                isFinished = true;
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "onBackPressed -> currentState = 0 -> finishReloadTimer");
                finishReloadTimer();
                finishGPSHandler();
                super.onBackPressed();
                break;
            case 1:
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "onBackPressed -> currentState = 1 -> finishReloadTimer");
                finishReloadTimer();

                // With QR selection or a single vehicle there is no vehicle list to return to, so
                // the activity ends; offline, checkAndLoadData fails and it ends as well.
                if (qrCode || config.vehicleStorage.vehicleList.size() == 1) {
                    super.onBackPressed();
                    break;
                }
                setListTitleAndFields();
                config.saveTourID("");
                currentState = 0;
                if (!checkAndLoadData()) {
                    super.onBackPressed();
                }
                break;
            case 2:
                currentState = 1;
                // Clearing the saved tour, together with the backPressed flag, keeps showTours
                // from reopening a tour at once.
                config.saveTourID("");
                prepareTours();
                setListTitleAndFields();
                config.saveTourID("");
                break;
            case 3:
                currentState = 2;
                prepareOrders(tourPosition);
                setListTitleAndFields();
                if (currentOrder != null) {
                    showPanel(Panel.CLOSE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the show method of the current level again, which filters through filterByAccount; the
     * recycler counter is reset first so paging restarts from the top.
     */
    private void setFilter() {
        switch (this.currentState) {
            case 0:
                this.showVehicles();
                break;
            case 1:
                this.showTours();
                break;
            case 2:
                this.resetRecyclerViewData();
                this.showOrders(this.selectedTour.id);
                break;
            case 3:
                this.showDetail(this.orderPosition, null);
                break;
        }
    }

    /**
     * Decides whether a row of the current level shows: vehicles by number, tours by date and
     * name, orders by number, details by header, all as case-insensitive substrings. Orders in 401
     * or 301 are always hidden, because that check runs before the empty-filter shortcut.
     */
    protected boolean filter(Object data) {

        try {
            int filterType = this.currentState;
            if (this.openedByActiveOrder) {
                // Details opened from the panel are filtered as detail rows, whatever currentState
                // says.
                filterType = 3;
            }

            if (filterType == 2) {
                Order tmp = (Order) data;
                if (tmp.state.equals("401") || tmp.state.equals("301")) {
                    return false;
                }
            }

            if (this.omamDateText.getText().toString().equals("") && this.omamFilterBox.toString().equals("")) {
                return true;
            }

            // Filter text is dd.MM.yyyy and tour dates are yyyy-MM-dd; both are parsed in UTC so
            // the same day gives equal Date values.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd");

            boolean filterdate = false;
            Date filterDate = null;

            switch (filterType) {
                case 0:

                    Vehicle aVeh = (Vehicle) data;
                    if (aVeh != null) {
                        if (!this.omamFilterBox.getText().toString().equals("")) {
                            return aVeh.number.toLowerCase().contains(this.omamFilterBox.getText().toString().toLowerCase());
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                case 1:

                    if (!omamDateText.getText().toString().equals("")) {
                        filterdate = false;
                        try {
                            String remdate = this.omamDateText.getText().toString();
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            filterDate = sdf.parse(remdate);
                            filterdate = true;
                        } catch (ParseException e) {
                        }
                    }
                    boolean tmpCheck = false;
                    Tour aTour = (Tour) data;
                    if (aTour != null) {
                        if (!this.omamDateText.getText().toString().equals("") && filterdate) {
                            tmpCheck = false;
                            try {
                                String tdate = aTour.date;
                                sdfFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date tmpDate = sdfFormat.parse(tdate);
                                // A tour date that cannot be parsed passes the date filter.
                                if (tmpDate != null) {
                                    tmpCheck = filterDate.equals(tmpDate);
                                } else
                                    tmpCheck = true;
                            } catch (ParseException ignored) {
                                tmpCheck = true;
                            }
                        } else
                            tmpCheck = true;

                        if (tmpCheck && !this.omamFilterBox.getText().toString().equals("")) {
                            tmpCheck = aTour.name.toLowerCase().contains(this.omamFilterBox.getText().toString().toLowerCase());
                        }
                        return tmpCheck;
                    } else {
                        return false;
                    }
                case 2:

                    Order aOrd = (Order) data;
                    if (this.omamFilterBox.getText().toString().equals("")) {
                        return true;
                    } else {
                        return aOrd.number.toLowerCase().contains(this.omamFilterBox.getText().toString().toLowerCase());
                    }
                case 3:

                    OrderDetails aOrdDetail = (OrderDetails) data;
                    if (aOrdDetail != null) {
                        String filterText = this.omamFilterBox.getText().toString().toLowerCase();
                        if (!filterText.equals("")) {
                            return aOrdDetail.header.toLowerCase().contains(filterText);
                        }
                        return true;
                    } else {
                        return false;
                    }
                default:
                    // unknown states are not filtered
                    return true;
            }
        } catch (ClassCastException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "Filter -> ClassCastException: " + e.getMessage());
            return true;
        }
    }

	/**
	 * Starts routing to the current order and, unless started by the route icon, moves it to its
	 * next state. Garmin devices use the fleet service; with TomTom or a supported SDK, Google
	 * Play devices get a navigation intent and others get the trip through the SDK helper; all
	 * other devices get a geo intent labelled with the address. The overlay button shows when
	 * routing started.
	 */
	protected void startNavigation() {

		if (currentOrder == null)
		{
			Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "no current order");
			return;
		}

		if (sconfig.sdkHelper == null)
		{
			sconfig.sdkHelper = new TomTomSDKHelper(MainActivity.this);
			Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "1");
		}

		final String addr = currentOrder.zip + " " + currentOrder.city + ", "
				+ currentOrder.street;

		navigationWorked = true;
		if (Build.MANUFACTURER.equals(getString(R.string.garmin))) {

			navigationWorked = routeGarmin(currentOrder);

			// On Garmin the state only advances when routing worked; on other devices it advances
			// whatever the started intent does.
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

					final Uri gmmIntentUri = Uri.parse("google.navigation:q=" + currentOrder.latitude + "," + currentOrder.longitude);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					startActivity(mapIntent);
				} else {

					if (!sconfig.sdkHelper.navSupported)
					{
						sconfig.sdkHelper = new TomTomSDKHelper(MainActivity.this);
						Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "sdk helper new initialized");
					}

					float lat = Float.parseFloat(currentOrder.latitude);
					float lon = Float.parseFloat(currentOrder.longitude);
					Util.writeLog(Util.LOG_TYPE.INFO, "navigation", lat + "," + lon);

					sconfig.sdkHelper.sendTrip(lon, lat);

					Intent intent = new Intent();

					// Outside kiosk mode the home screen comes up after the trip is sent; in kiosk
					// mode a geo intent with the coordinates opens instead.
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
	 * Creates the map only once; googleMap stays null until onMapReady.
	 */
	private void showMapPanel() {
		if (currentOrder == null)
			return;

        if (googleMap == null)
        	initMap();
	}

	/**
	 * Only with Google Play services: restores the MapView state saved under MapViewBundleKey and
	 * requests the map, after which onMapReady runs.
	 */
	private void initMap() {

	    if (isGooglePlayAvailable())
        {
            Bundle mapViewBundle = null;
            if (mapBundle != null) {
                mapViewBundle = mapBundle.getBundle("MapViewBundleKey");
            }
            omamMapViewOrder = findViewById(R.id.order_selected_mapView);
            omamMapViewOrder.onCreate(mapViewBundle);

            omamMapViewOrder.getMapAsync(this);
        }
	}

	/**
	 * Coordinates are decimal-degree strings; setZoom applies them once the map is ready and does
	 * nothing before.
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

    /**
     * Saves the MapView state into a nested bundle under the key initMap reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        if (omamMapViewOrder != null)
            omamMapViewOrder.onSaveInstanceState(mapViewBundle);
    }

	/**
	 * The MapView lifecycle is forwarded by hand here, start and resume, since the view is only
	 * created after the activity has started.
	 */
	@Override
    public void onMapReady(GoogleMap googleMap) {
	    this.googleMap = googleMap;

	    // disable mapToolBar
		googleMap.getUiSettings().setMapToolbarEnabled(false);

	    googleMap.setMapType(getMapType());

	    omamMapViewOrder.onStart();
	    omamMapViewOrder.onResume();

	    setZoom();
    }

	/**
	 * Chooses between map and show-map button. With disableMap the map shows at once only on Wi-Fi
	 * when low connections are allowed, or on a strong connection outside debug mode when they are
	 * not; otherwise only after the button is pressed. Without disableMap the map always shows;
	 * without Google Play nothing changes.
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
     * Hybrid wherever setMapStatus shows the map at once; the normal map for a weak connection
     * where the user pressed the button.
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

	/**
	 * Minimum zoom 14 keeps the view close to the order before the marker is set.
	 */
	private void setZoom() {

		if (googleMap == null)
        	return;

    	googleMap.setMinZoomPreference(14);

		setMarker();
	}

	private void setMarker() {

		if (currentLatLng == null)
			return;

		// Only both coordinates zero skips the marker; showPoint below already skips the camera
		// move when either one is zero.
		if (currentLatLng.latitude == 0 && currentLatLng.longitude == 0)
			return;

		if (googleMap == null)
			return;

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
    	// Reads the trip-point flag, asks for the navigation permission, binds the fleet
    	// navigation service with this activity as listener, and sets the route-calculation and
    	// environmental-zone modes by enum position, first and second. Failures only show a toast;
    	// an unavailable service stops the setup.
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

			NavigationProvider.RouteCalculationMode cmode = 
				NavigationProvider.RouteCalculationMode.values()[0];
			try {
				NavigationProvider.getInstance().setRouteCalculationMode(cmode);
			} catch (Throwable exception) {
				showToast(exception.getMessage());
			}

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
     * With garmin_tni and stored waypoints the whole trip starts with refresh rate 3; without
     * waypoints, or without the flag, a direct route to the order point. A RemoteException or
     * APICallException shows the map-setup dialog and leaves the result false.
     */
    private boolean routeGarmin(final Order cord) {

    	boolean b = false;

        if (isGarminTNI)
		{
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

	/**
	 * Converts the decimal-degree strings to semicircles for the navigation service; a non-numeric
	 * coordinate throws from here.
	 */
	private boolean routeGARMINOrderOnly(final Order cord, final int refreshRate)
	{
		boolean b = false;

		double dlat = Double.parseDouble(cord.latitude);
		double dlng = Double.parseDouble(cord.longitude);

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
	 * The delivery-note module is called with closeActivity true and its answer kept in sconfig;
	 * setCurrentOrder or getCurrentOrder open the note when this screen shows the order again.
	 */
	private void appendDeliveryNoteOpening(){
		if (useDeliveryNote) {
			sconfig.openDeliveryNote = openDeliveryNote(true);
		}else if (useDeliveryNoteBasic) {
			sconfig.openDeliveryNoteBasic = openDeliveryNoteBasic(true);
		}
	}

	/**
	 * The first configuration part named deliverynote_app decides: disabled gives false, enabled
	 * hands the current order and this activity's intent to the module and returns its answer.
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

					return ((DeliveryNoteConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, closeActivity, false);
				} else {
					return false;
				}
			}
		}

        return false;
	}

	/**
	 * Same for a given order; the last module argument is true here, where the current-order
	 * variant passes false.
	 */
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
	 * Opens the delivery note of the row at position in getOrderList; a bad position is logged and
	 * ignored.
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

    	// Same as openDeliveryNote for parts named deliverynote_basic.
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
		// Opens the configured standard form when digital_document_form_name is set. The
		// from_digital_document extra goes on this intent, the key getExtras reads into
		// fromMultibox; a disabled documents_app part stops the loop.
		if (digitalDocumentFormName != null && !digitalDocumentFormName.equals("")) {
			for (final ConfigurationPart part : sconfig.configurationParts.values()) {
				if (part.getAppName().equals("documents_app")) {
					if (part.enabled) {
						final Intent intent = getIntent();
						intent.putExtra("from_digital_document", true);
						if(sconfig.debugMode){
							Toast.makeText(MainActivity.this, "openDigitalDocumentGlobal called", Toast.LENGTH_SHORT).show();
							Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocumentGlobal called");
						}
						((DigitalDocumentConfiguration) part).openStandardFormFromOrderManagement(this, digitalDocumentFormName, intent);
					} else {
						return;
					}
				}
			}
		} else {
			showToast(getString(R.string.no_global_document_set));
		}
	}

	/**
	 * With the layer plugin this automatic opening after a state change is skipped; the layer
	 * methods call the order variant themselves.
	 */
	private boolean openDigitalDocument(boolean closeActivity) {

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

	private boolean orderIsCurrentOrder(final Order order) {

		if (currentOrder == null)
			return false;

		return currentOrder.id.equals(order.id);
	}

	/**
	 * With sendAndFinishOrder, an order other than the current one first gets a dialog, which
	 * makes it current on confirm, and false is returned at once; otherwise the flag is passed on
	 * and the document opens.
	 */
	private boolean openDigitalDocument(final Order order, boolean closeActivity) {

		if (!useDigitalDocument)
			return false;

		if (order == null)
		{
			return false;
		}

		if (!orderIsCurrentOrder(order) && sendAndFinishOrder) {
			setMsgDlgOpenDocument(order, closeActivity);
			return false;
		}

		sconfig.sendAndFinishOrder = sendAndFinishOrder;
		return doOpenDigitalDocument(order, closeActivity);
	}

    /**
     * The first documents_app part decides; forselected goes to the module as its closeActivity
     * argument.
     */
    private boolean doOpenDigitalDocument(Order order, boolean forselected) {
        Iterator<Entry<String, ConfigurationPart>> parts = sconfig.configurationParts.entrySet().iterator();
        while (parts.hasNext()) {
            Entry<String, ConfigurationPart> pair = parts.next();
            ConfigurationPart part = (ConfigurationPart) pair.getValue();
            if (part.getAppName().equals("documents_app")) {
                if (! part.enabled) {
                    return false;
                }
                Intent intent = this.getIntent();
                if (sconfig.debugMode) {
                    Toast.makeText(this, "openDigitalDocument order called", Toast.LENGTH_SHORT).show();
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocument order called");
                }
                return ((DigitalDocumentConfiguration) part).onRALDAVIKOrderUpdated(this, order, intent, forselected, true);
            }
        }
        return false;
    }

    /* opens the digital document of the order at the given position of the order list */
    private void openDigitalDocumentByOrder(int index) {
        // Opens the document of the row at index in getOrderList; a bad index is logged and
        // ignored.
        if (!useDigitalDocument) {
            return;
        }
        if (getOrderList().size() == 0) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocumentByOrder -> filterListOrder.size is 0");
            return;
        }
        Order order = null;
        try {
            order = getOrderList().get(index);
        } catch (IndexOutOfBoundsException ioobex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "openDigitalDocumentByOrder -> IndexOutOfBoundsException: " + ioobex.getMessage());
        }
        if (order != null) {
            if (sconfig.debugMode) {
                Toast.makeText(this, "openDigitalDocument by openDigitalDocumentByOrder", Toast.LENGTH_SHORT).show();
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocument by openDigitalDocumentByOrder");
            }
            openDigitalDocument(order, false);
        }
        else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocumentByOrder -> order is null");
        }
    }

    /**
     * Opens the forms module for the current order. onScanner without globalState asks the module
     * first and, if it agrees, starts a package scan on the details. Otherwise a successful
     * opening stops the reload timer while the form is open. globalState shows dialogs for a
     * disabled module or a missing form.
     */
    private boolean openMultibox(boolean globalState, boolean onScanner) {
        if (! useMultibox) {
            return false;
        }

        if (currentOrder == null) {
            return false;
        }
        detailsOpenedForScanning = false;
        Iterator<Entry<String, ConfigurationPart>> parts = sconfig.configurationParts.entrySet().iterator();
        while (parts.hasNext()) {
            Entry<String, ConfigurationPart> pair = parts.next();
            ConfigurationPart part = (ConfigurationPart) pair.getValue();
            if (part.getAppName().equals("forms_app")) {
                if (! part.enabled) {
                    if (globalState) {
                        setMessageMultiboxNotEnabled();
                    }
                    return false;
                }

                Intent intent = this.getIntent();
                intent.putExtra("showPanel", true);
                if (onScanner && ! globalState) {
                    boolean isOK = ((MultiboxConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, true);
                    if (isOK) {
                        showMessage(this, getString(R.string.barcode_itmes_start_scan), R.drawable.ic_info, 2000);
                        openDetailsForScanning();
                    }
                    return isOK;
                }

                boolean hasproblem = (! ((MultiboxConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, false));
                if (! hasproblem) {
                    finishReloadTimer();
                    return true;
                }
                if (globalState && hasproblem) {
                    setMessageNoMultiboxForm();
                }
            }
        }
        return false;
    }

    /**
     * Returns in document mode, not when multibox is off; otherwise opens the form for the order
     * of the row at index.
     */
    private void openMultiboxByOrder(int index) {
        if (useDigitalDocument) {
            return;
        }
        if (getOrderList().size() == 0) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxByOrder -> filterListOrder.size is 0");
            return;
        }
        Order order = null;
        try {
            order = getOrderList().get(index);
        } catch (IndexOutOfBoundsException ioobex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "openMultiboxByOrder -> IndexOutOfBoundsException: " + ioobex.getMessage());
        }
        if (order != null) {
            openMultiboxGlobal(order);
        }
        else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxByOrder -> order is null");
        }
    }

    /**
     * In document mode only a null order opens the global document. Otherwise a given order opens
     * its form; without one the configured form name is tried, then the form by order state or the
     * current order's form. The reload timer stops before each opening.
     */
    @Override
    protected void openMultiboxGlobal(Order order) {

        if (useDigitalDocument) {
            if (order == null) {
                openDigitalDocumentGlobal();
            }
            return;
        }
        Intent intent;

        multiboxConfiguration = (MultiboxConfiguration) sconfig.getCurrentConfigurationPart("forms_app");
        if (multiboxConfiguration != null) {
            if (!multiboxConfiguration.enabled) {
                setMessageMultiboxNotEnabled();
                return;
            }

            intent = this.getIntent();
            if (order != null) {
                finishReloadTimer();
                multiboxConfiguration.openMultiboxFromOrderManagement(this, intent, order);
            }
            else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> order is null");
                if (multiboxFormName != null &&
                        ! multiboxFormName.equals("")) {
                    finishReloadTimer();
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> 3");
                    multiboxConfiguration.openMultiboxFromOrderManagement(this, intent, multiboxFormName);
                } else {
                    intent.putExtra("showPanel", true);
                    if (openMultiboxByOrderState) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> 1");
                        openMultibox(true, false);
                    } else {
                        if (currentOrder == null) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> currentOrder is null");
                            return;
                        }
                        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> 2");
                        finishReloadTimer();
                        multiboxConfiguration.openMultiboxFromOrderManagement(this, intent, currentOrder);
                    }
                }
            }
        }
        else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> multiboxConfiguration is null");
        }

    }

    /**
     * Binds views and builds adapters. Without Google Play services a substitute layout is
     * inserted and the panel fields bind to its views, which must happen before setMapStatus and
     * setMargins use them. Adapters are only built when tour storage exists, and they share the
     * list fields declared above. setListener comes last.
     */
    private void findViews()
    {
        /* the list on the left */
        omamOrderManagementLayout = findViewById(R.id.omamPackagesLayout);

        omamLayoutTitleList = findViewById(R.id.omamLayoutTitleList);
        omamTourListView = findViewById(R.id.omamBranchAndPackesListView);
        omamRecyclerViewData = findViewById(R.id.omamRecyclerViewData);
        omamButtonNextState = findViewById(R.id.omamButtonNextState);
        omamButtonCancel = findViewById(R.id.omamButtonCancel);
        omamButtonPause = findViewById(R.id.omamButtonPause);
        omamTitleListTextView = findViewById(R.id.omamTitleListTextView);
        omamDateText = findViewById(R.id.omamDateText);
        // No keyboard input; a tap opens the date picker through onClick.
        omamDateText.setInputType(InputType.TYPE_NULL);
        omamDateText.requestFocus();

        omamImageBack = findViewById(R.id.omamImageBack);
        omamHeader = findViewById(R.id.omamHeader);

        omamTitlelistDetails = findViewById(R.id.omamTitleListDetails);

        omamFooter = findViewById(R.id.omamFooter);
        omamFooter.setVisibility(View.GONE);

        /* Search views */
        omamImageSearch = findViewById(R.id.omamImageSearch);
        omamImageSearchBack = findViewById(R.id.omamImageSearchBack);
        omamImageSearchLense = findViewById(R.id.omamImageSearchLense);

        /* the details of the selected order */
        selectedCurrentContent = findViewById(R.id.order_selected_ll_content);
        selectedCurrentContent.setVisibility(View.GONE);

        selectedCurrentMapCard = findViewById(R.id.order_selected_ll_mapcard);

        /*####################################      GoogleMap       ########################*/
        if (! isGooglePlayAvailable()) {
            noGoogle = (LinearLayout) View.inflate(this, R.layout.ordermanagement_selected_order_nogoogle, null);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            noGoogle.setLayoutParams(linearLayoutParams);
            selectedCurrentMapCard.addView(noGoogle, 0);

            findViewById(R.id.osoCardViewMap).setVisibility(View.GONE);
            findViewById(R.id.order_selected_card_content).setVisibility(View.GONE);

            selectedCurrentOrder = findViewById(R.id.selected_order_nogoogle);
            selectedCurrentTime = findViewById(R.id.selected_time_nogoogle);
            selectedCurrentCustomer = findViewById(R.id.selected_customer_nogoogle);
            selectedCurrentAddress = findViewById(R.id.selected_address_nogoogle);
            selectedCurrentNotes = findViewById(R.id.selected_notes_nogoogle);
            selectedCurrentStatus = findViewById(R.id.selected_status_nogoogle);
            selectedCurrentInfoIcon = findViewById(R.id.selected_order_info_icon_nogoogle);
            selectedCurrentMap = findViewById(R.id.selected_order_left_nogoogle);
            selectedCurrentInfo = findViewById(R.id.selected_order_right_nogoogle);

        } else {
            selectedCurrentOrder = findViewById(R.id.om_selected_order);
            selectedCurrentTime = findViewById(R.id.order_selected_time);
            selectedCurrentCustomer = findViewById(R.id.order_selected_customer);
            selectedCurrentAddress = findViewById(R.id.order_selected_address);
            selectedCurrentNotes = findViewById(R.id.order_selected_notes);
            selectedCurrentStatus = findViewById(R.id.order_selected_status);
            selectedCurrentInfoIcon = findViewById(R.id.order_selected_info_icon);
            selectedCurrentMap = findViewById(R.id.osoCardViewMap);
            selectedCurrentInfo = findViewById(R.id.order_selected_card_content);
        }

        selectedCurrentInfoFile = findViewById(R.id.selected_order_file_icon_nogoogle);
        selectedCurrentUrl = findViewById(R.id.selected_order_url_icon_nogoogle);
        selectedCurrentRoute = findViewById(R.id.selected_order_route_nogoogle);
        selectedCurrentMapButton = findViewById(R.id.order_selected_map_icon);
        selectedCurrentMultibox = findViewById(R.id.selected_order_multibox_nogoogle);

        osoFrameLayoutFile = findViewById(R.id.osoFrameLayoutFile);
        osoFrameLayoutUrl = findViewById(R.id.osoFrameLayoutUrl);

        osoFrameLayoutMapButton = findViewById(R.id.osoFrameLayoutMapButton);
        osoFrameLayoutMap = findViewById(R.id.osoFrameLayoutMap);

        // Initial orientation only; later rotations go through setMargins(true).
        if (isLandscape()) {
            if (isGooglePlayAvailable()) {
                selectedCurrentMapCard.setOrientation(LinearLayout.HORIZONTAL);
            }
            else {
                noGoogle.setOrientation(LinearLayout.HORIZONTAL);
            }
        } else {
            if (isGooglePlayAvailable()) {
                selectedCurrentMapCard.setOrientation(LinearLayout.VERTICAL);
            }
            else {
                noGoogle.setOrientation(LinearLayout.VERTICAL);
            }
        }

        selectedCurrentHeadLeft = findViewById(R.id.order_selected_imgleft);
        selectedCurrentHeadRight = findViewById(R.id.order_selected_imgright);
        selectedCurrentHead = findViewById(R.id.order_selected_cl_head);
        setMapStatus();
        setMargins(false);

        omamFilterBox = findViewById(R.id.omamFilterBox);
        omamActualize = findViewById(R.id.omamActualizeImage);
        omamDownload = findViewById(R.id.omamDownloadImage);

        try {
            if (config.tourStorage != null && config.tourStorage.tourList != null) {
                adapter_tours = new TourListAdapter(getApplicationContext(), R.layout.ordermanagement_listview_tour, filterListTour);
                adapter_tours.setListViewClickHandler(this);

                if (useRecyclerView) {
                    omamRecyclerViewData.setLayoutManager(new LinearLayoutManager(this));

                    recyclerAdapterOrders = new OrderListRecyclerAdapter(omamRecyclerViewData, recycleViewOrderList, this);
                    recyclerAdapterOrders.setOnLoadMoreListener(this);
                    recyclerAdapterOrders.setListViewClickHandler(this);
                    recyclerAdapterOrders.setOnOrderClickListener(this);
                } else {
                    adapter_orders = new OrderListAdapter(getApplicationContext(), R.layout.ordermanagement_listview_order, filterListOrder);
                    adapter_orders.setListViewClickHandler(this);
                }

                adapter_vehicles = new VehicleListAdapter(getApplicationContext(), R.layout.ordermanagement_listview_vehicles, filterVehicleList);

                adapter_order_details = new OrderDetailsListAdapter(getApplicationContext(), R.layout.ordermanagement_listview_order_details, filterListDetails);
            }
        }
        catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
        }

        setListener();
    }

    /**
     * The search icon swaps the header for the filter footer and shows the keyboard; the search
     * back icon does the opposite, empties both filters and applies them again.
     */
    private void setListener() {

        omamImageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                omamHeader.setVisibility(View.GONE);
                omamFooter.setVisibility(View.VISIBLE);
                omamFilterBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(omamFilterBox, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        omamImageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        omamImageSearchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                omamHeader.setVisibility(View.VISIBLE);
                omamFooter.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    try {
                        imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException e) {
                        // nothing to do here
                    }
                }
                omamFilterBox.setText("");
                omamDateText.setText("");

                setFilter();
            }
        });

        omamImageSearchLense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter();
            }
        });

        selectedCurrentInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoCurrentOrder();
            }
        });

        if (selectedCurrentInfoFile != null) {
            selectedCurrentInfoFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoCurrentOrder();
                }
            });
        }

        if (selectedCurrentUrl != null) {
            selectedCurrentUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoCurrentOrder();
                }
            });
        }

        if (selectedCurrentMapButton != null) {
            selectedCurrentMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapButtonClicked = true;
                    setMapStatus();
                    showMapPanel();
                }
            });
        }

        if (selectedCurrentRoute != null) {
            selectedCurrentRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routingFromButton = true;
                    startNavigation();
                }
            });
        }

        if (selectedCurrentMultibox != null) {
            selectedCurrentMultibox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (useDigitalDocument) {
                        if (sconfig.debugMode) {
                            Toast.makeText(MainActivity.this, "openDigitalDocument by selectedCurrentMultibox.setOnClickListener", Toast.LENGTH_SHORT).show();
                            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocument by selectedCurrentMultibox.setOnClickListener");
                        }
                        openDigitalDocument(currentOrder, false);
                    } else if (useMultibox) {
                        openMultiboxGlobal(currentOrder);
                    }
                }
            });
        }

        osoFrameLayoutFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(Panel.CLOSE);
                prepareDetailCurrentOrder(currentOrder);
            }
        });
        osoFrameLayoutUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(Panel.CLOSE);
                prepareDetailCurrentOrder(currentOrder);
            }
        });

        // add listener to show panel
        selectedCurrentHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPanelVisible)
                    clickPerformed = true;
                showCurrentSelectedOrder();
            }
        });

        // The refresh icon reloads manually; offline checkAndLoadData refuses and loadManually is
        // set back.
        omamActualize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadManually = true;
                if (checkAndLoadData()) {
                    omamHeader.setVisibility(View.VISIBLE);
                    omamFooter.setVisibility(View.GONE);
                } else {
                    loadManually = false;
                }
            }
        });

        omamDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preloadAllOrderFilesMsgDlg();
            }
        });

        omamButtonNextState.setOnClickListener(this);
        omamButtonCancel.setOnClickListener(this);
        omamButtonPause.setOnClickListener(this);

        omamFilterBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done applies the filter, as does any editor action once the text is
                // empty. Returning false lets the default editor handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    setFilter();
                } else if (omamFilterBox.getText().toString().equals("")) {
                    setFilter();
                }

                return false;
            }
        });

        setOnTouchListener();
    }

    /**
     * The next-state button shows a shorter start text for the three start labels and the routing
     * label, and the state label itself otherwise.
     */
    private void setButtonNextText() {

        String currentStateString = currentOrder.getStateForButton(config.orderStates.statesList);

        if (currentStateString.equals(getString(R.string.order_started_state))) {
            omamButtonNextState.setText(getString(R.string.start_order_state));
        } else if (currentStateString.equals(getString(R.string.order_started_state_2))) {
            omamButtonNextState.setText(getString(R.string.start_order_state_2));
        } else if (currentStateString.equals(getString(R.string.order_started_state_3))) {
            omamButtonNextState.setText(getString(R.string.start_order_state_3));
        } else if (currentStateString.equals(getString(R.string.routing_started))) {
            omamButtonNextState.setText(getString(R.string.start_routing));
        } else {
            omamButtonNextState.setText(currentStateString);
        }
    }

    /**
     * Updates the next-state, pause and cancel buttons. A null state is reset to 102 before it is
     * used, and pause and cancel are disabled for 299, 301 and 401.
     */
    protected void setButtonNextState() {
        if (currentOrder == null) {
            return;
        }

        setButtonNextText();

        if (currentOrder.state == null) {
            resetOrderState();
        }

        boolean enableButtons = !currentOrder.state.equals("299") && !currentOrder.state.equals("301") && !currentOrder.state.equals("401");

        if (scanOrders) {
            currentOrder.setBarcodeItems();
            if (resetOrderDetailsBarcodeItems) {
                resetCurrentOrderBarcodeDetails();
            }
            // Short-circuit: isStartNavigation only runs when the order has not arrived, and the
            // flag it sets is read on the next call. Arrived or started with open packages greys
            // the button and tags it showMessage, which sendNextState checks.
            if ((isArrivedAtDestination() || isStartNavigation()) && !allBarcodeItemsScanned(currentOrder)) {
                omamButtonNextState.setTextColor(getResources().getColor(R.color.raldavik_inactive_button));
                omamButtonNextState.setTag("showMessage");
            } else {
                omamButtonNextState.setTextColor(getResources().getColor(R.color.raldavik_om_tile_color_background));
                omamButtonNextState.setTag(null);
            }
        }

        omamButtonCancel.setClickable(enableButtons);
        omamButtonPause.setClickable(enableButtons);

        if (enableButtons) {
            omamButtonCancel.setTextColor(getResources().getColor(R.color.raldavik_om_tile_color_background));
            omamButtonPause.setTextColor(getResources().getColor(R.color.raldavik_om_tile_color_background));
        } else {
            omamButtonCancel.setTextColor(getResources().getColor(R.color.raldavik_inactive_button));
            omamButtonPause.setTextColor(getResources().getColor(R.color.raldavik_inactive_button));
        }
    }

    /**
     * The arrival codes; isStartNavigation checks the matching start codes 201, 221 and 241.
     */
    private boolean isArrivedAtDestination() {
        return (currentOrder.state.equals("202") || currentOrder.state.equals("222") || currentOrder.state.equals("242"));
    }

    /**
     * Side effect: stores whether a new order is in a start state, which makes the next
     * setButtonNextState clear its scanned marks.
     */
    private boolean isStartNavigation() {
        resetOrderDetailsBarcodeItems = currentOrder.newOrder && (currentOrder.state.equals("201") || currentOrder.state.equals("221") || currentOrder.state.equals("241"));
        return resetOrderDetailsBarcodeItems;
    }

    private void resetOrderState() {
        currentOrder.state = "102";
    }

    /**
     * Rotation is handled in place; setMargins(true) also flips the map card orientation.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setMargins(true);
    }

    /**
     * Landscape puts map and info side by side with a 4 px inner gap (info 4, 8, 8, 8 and map 8,
     * 8, 4, 8); portrait stacks them with the 4 px gap between top and bottom.
     */
    private void setMargins(boolean layout) {
        if (isLandscape()) {
            if (layout) {
                selectedCurrentMapCard.setOrientation(LinearLayout.HORIZONTAL);
            }
            ((ViewGroup.MarginLayoutParams) selectedCurrentInfo.getLayoutParams()).setMargins(4, 8, 8, 8);
            selectedCurrentInfo.requestLayout();
            ((ViewGroup.MarginLayoutParams) selectedCurrentMap.getLayoutParams()).setMargins(8, 8, 4, 8);
            selectedCurrentMap.requestLayout();
        } else {
            if (layout) {
                selectedCurrentMapCard.setOrientation(LinearLayout.VERTICAL);
            }
            ((ViewGroup.MarginLayoutParams) selectedCurrentInfo.getLayoutParams()).setMargins(8, 4, 8, 8);
            selectedCurrentInfo.requestLayout();
            ((ViewGroup.MarginLayoutParams) selectedCurrentMap.getLayoutParams()).setMargins(8, 8, 8, 4);
            selectedCurrentMap.requestLayout();
        }
    }

    /**
     * Empties both filters and sets title, subtitle and icons per level: the date filter only for
     * tours, download hidden for vehicles and details, refresh hidden for details. Level 2 needs
     * selectedTour to be set.
     */
    private void setListTitleAndFields() {
        omamDateText.setVisibility(View.GONE);
        omamFilterBox.setVisibility(View.VISIBLE);
        omamActualize.setVisibility(View.VISIBLE);
        omamDownload.setVisibility(View.VISIBLE);
        omamFilterBox.setText("");
        omamDateText.setText("");
        omamTitlelistDetails.setText("");
        switch (currentState) {
            case 0:
                omamTitleListTextView.setText(R.string.vehicles);
                omamTitlelistDetails.setVisibility(View.GONE);
                omamDownload.setVisibility(View.GONE);
                break;
            case 1:
                omamDateText.setVisibility(View.VISIBLE);
                omamTitleListTextView.setText(R.string.tours);
                omamTitlelistDetails.setVisibility(View.GONE);
                break;
            case 2:
                String tourOrders = getString(R.string.tour_orders) + ":";
                omamTitleListTextView.setText(tourOrders);
                omamTitlelistDetails.setText(selectedTour.name);
                omamTitlelistDetails.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (selectedOrder != null) {
                    String orderDetails = getString(R.string.order_details);
                    omamTitleListTextView.setText(orderDetails);
                    omamTitlelistDetails.setText(selectedOrder.number);
                    omamTitlelistDetails.setVisibility(View.VISIBLE);
                } else {
                    omamTitleListTextView.setText(R.string.detail);
                    omamTitlelistDetails.setVisibility(View.GONE);
                }
                omamActualize.setVisibility(View.GONE);
                omamDownload.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * HIDE hides head and content; CLOSE shows the list with only the head of the panel. Both
     * clear isPanelVisible.
     */
    private void showPanel(Panel showPanel) {
        switch (showPanel) {
            case HIDE:
                selectedCurrentContent.setVisibility(View.GONE);
                selectedCurrentHead.setVisibility(View.GONE);
                omamOrderManagementLayout.setVisibility(View.VISIBLE);
                omamLayoutTitleList.setVisibility(View.VISIBLE);
                selectedCurrentHeadLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_up));
                selectedCurrentHeadRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_up));
                isPanelVisible = false;
                break;
            case TOGGLE:
                if (currentOrder != null) {
                    if (isPanelVisible) {
                        openPanel(false);
                    } else {
                        showPanel(Panel.CLOSE);
                    }
                } else {
                    showPanel(Panel.HIDE);
                }
                break;
            case CLOSE:
            default:
                selectedCurrentContent.setVisibility(View.GONE);
                selectedCurrentHead.setVisibility(View.VISIBLE);
                omamOrderManagementLayout.setVisibility(View.VISIBLE);
                omamLayoutTitleList.setVisibility(View.VISIBLE);
                selectedCurrentHeadLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_up));
                selectedCurrentHeadRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_up));
                isPanelVisible = false;
                break;
        }
    }

    /**
     * The content covers the list and the arrows turn down; animate also starts map creation
     * through initMap.
     */
    private void openPanel(boolean animate) {
        selectedCurrentContent.setVisibility(View.VISIBLE);
        selectedCurrentHead.setVisibility(View.VISIBLE);
        omamOrderManagementLayout.setVisibility(View.GONE);
        omamLayoutTitleList.setVisibility(View.GONE);
        selectedCurrentHeadLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_down));
        selectedCurrentHeadRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_down));
        if (animate)
            initMap();
        isPanelVisible = true;
    }

    /**
     * Both handlers run on handlerLooper; the reload runnable posts loadData to the UI thread.
     */
    private void initializeHandler() {
        reloadHandler = new Handler(handlerLooper);
        gpsHandler = new Handler(handlerLooper);
    }

    /**
     * Schedules the reload runnable every 900000 ms, once per started flag, which only
     * handleBackgrounded clears. A tick reloads only online, when data is not manual-only or a
     * manual request is pending, and when no timed operation, panel-opened details or info click
     * is active.
     */
    private void startReloadTimer(String source) {
        if (handlerReloadTimerStarted)
            return;

        if ((!doNotUseInternet) && (reloadHandler != null)) {
            handlerReloadTimerStarted = true;
            finishReloadTimer();

            if (runnableReloadTimer == null) {
                runnableReloadTimer = new Runnable() {
                    @Override
                    public void run() {
                        String message = "";
                        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startReloadTimer do stuff");
                        if (isFinished) {
                            finishReloadTimer();
                        } else {
                            if (isConnectedToInternet && (!sconfig.loadDataManuallyOnly || loadManually) && !isTimedOperation && !openedByActiveOrder && !isFromInfoIconClick && !doNotUseInternet) {
                                isTimedOperation = true;
                                loadManually = false;
                                Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startReloadTimer -> loadData");
                                if (sconfig.debugMode) {
                                    Toast.makeText(MainActivity.this, "startReloadTimer -> loadData", Toast.LENGTH_LONG).show();
                                }
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                loadData();
                                            }
                                        });
                            } else {
                                // Later checks overwrite the message, so the last matching reason
                                // is the one logged.
                                if (!isConnectedToInternet) {
                                    message = "startReloadTimer -> not connected to internet";
                                }
                                if (isTimedOperation) {
                                    message = "startReloadTimer -> is timed operation";
                                }
                                if (openedByActiveOrder) {
                                    message = "startReloadTimer -> opened by active order";
                                }
                                if (sconfig.loadDataManuallyOnly && !loadManually) {
                                    message = "startReloadTimer -> load data manually set but no manual call";
                                }

                                Util.writeLog(Util.LOG_TYPE.INFO, "handler", message);
                                if (sconfig.debugMode) {
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            }

                            try {
                                if (reloadHandler != null) {
                                    // Reposted from inside, so the timer repeats until
                                    // finishReloadTimer removes it.
                                    reloadHandler.postDelayed(this, 900000);
                                } else {
                                    finishReloadTimer();
                                }
                            } catch (Exception e) {
                                finishReloadTimer();
                                Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
                            }
                        }
                    }
                };
            }

            Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startReloadTimer from " + source);
            if (sconfig.debugMode) {
                Toast.makeText(this, "startReloadTimer", Toast.LENGTH_LONG).show();
            }

            try {
                if (reloadHandler != null) {
                    reloadHandler.postDelayed(runnableReloadTimer, 900000);
                } else {
                    finishReloadTimer();
                }
            } catch (IllegalStateException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            }
        }
    }

    /**
     * Removes pending ticks but leaves the started flag, so startReloadTimer does not reschedule
     * until handleBackgrounded clears it.
     */
    private void finishReloadTimer() {
        if (reloadHandler == null) {
            return;
        }

        try {
            Util.writeLog(Util.LOG_TYPE.INFO, "handler", "finishReloadTimer");
            if(sconfig.debugMode)
                Toast.makeText(this, "finishReloadTimer", Toast.LENGTH_LONG).show();
            reloadHandler.removeCallbacks(runnableReloadTimer);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    /**
     * Every 3 seconds checks the GPS provider: when it is off the location-settings prompt shows
     * once, when it is on the GPS service starts and, if enabled, the notification service.
     */
    private void startGPSHandler() {
        if (handlerGPSStarted) {
            return;
        }

        if(disableGPS || gpsHandler == null) {
            return;
        }

        finishGPSHandler();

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
                        gpsHandler.postDelayed(this, 3000);
                    } else {
                        finishGPSHandler();
                    }
                }
            };
        }

        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startGPSHandler");
        if(sconfig.debugMode)
            Toast.makeText(this, "startGPSHandler", Toast.LENGTH_LONG).show();

        try {
            if (gpsHandler != null) {
                gpsHandler.postDelayed(runnableGPSTimer, 3000);
                // Marked as started only once posting worked.
                handlerGPSStarted = true;
            } else {
                finishGPSHandler();
            }

        } catch (java.lang.IllegalStateException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    private void finishGPSHandler() {
        if (gpsHandler == null) {
            return;
        }

        try {
            Util.writeLog(Util.LOG_TYPE.INFO, "handler", "finishGPSHandler");
            if(sconfig.debugMode)
                Toast.makeText(this, "finishGPSHandler", Toast.LENGTH_LONG).show();
            gpsHandler.removeCallbacks(runnableGPSTimer);
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        finishReloadTimer();
        finishGPSHandler();
        unbindOverlayButtonService();
        super.onDestroy();
    }

    /**
     * Clears the started flags so handleForegrounded can schedule both timers again.
     */
    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();
        finishReloadTimer();
        handlerReloadTimerStarted = false;
        finishGPSHandler();
        handlerGPSStarted = false;
    }

    @Override
    protected void handleForegrounded() {
        super.handleForegrounded();
        startReloadTimer("handleForegrounded");
        startGPSHandler();
    }

    @Override
    protected void doHomeButtonClick() {
        finishReloadTimer();
        finishGPSHandler();
        super.doHomeButtonClick();
    }

    /**
     * Modal without a cancel button. On OK, LAST_OF_LIST sets the vehicle level and OTHER_TOURS
     * the tour level; prepareLastInList then sends states, and handleLastInList backs out from
     * that level.
     */
    protected void setMessageLastOrder(final LastOrderType type) {
        String txt = "";

        switch (type) {
            case LAST_OF_LIST:
                txt = getString(R.string.all_orders_finished);
                break;
            case OTHER_TOURS:
                txt = getString(R.string.all_orders_of_tour_finished);
                break;
            case LAST_IN_LIST:
                txt = getString(R.string.last_order_of_tour_finished);
                break;
            default:
                break;
        }

        final MaterialDialog dialog = new MaterialDialog(this, txt);
        dialog.removeCancelButton();
        dialog.setCancelable(false);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {

                switch (type) {
                    case LAST_OF_LIST:
                        currentState = 0;
                        break;
                    case OTHER_TOURS:
                        currentState = 1;
                        break;
                    default:
                        break;
                }
                prepareLastInList();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only a confirmation cancels the current order and hides the panel.
     */
    private void setMessageCancel() {
        String title = getString(R.string.cancel_order_title);
        String text = getString(R.string.cancel_order_text);

        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {

                if(confirm) {
                    cancelCurrentOrder();
                    showPanel(Panel.HIDE);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirming closes the activity.
     */
    private void setMessageGARMINMap(final String text) {
        String title = getString(R.string.initialize_map_title);
        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.removeCancelButton();

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {

                if (confirm) {
                    finish();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks whether to start the selected order; the text differs while a current order is still
     * active. On confirm, a current order whose next state is 0 or 401 is dropped from the stored
     * list, any other is paused without reloading; then the selected order starts and the panel
     * opens.
     */
    private void setMessageDialog() {
        String text;

        if (currentOrder == null || currentOrder.state.equals("401") || currentOrder.state.equals("299") || currentOrder.state.equals("301")) {
            text = getString(R.string.start_order_question);
        } else {
            text = getString(R.string.pause_start_order_question);
        }

        final MaterialDialog dialog = new MaterialDialog(this, getString(R.string.order), text);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {

                if (confirm) {
                    try {
                        if (currentOrder != null) {
                            String nextStateValue = currentOrder.getNextState(config.orderStates.statesList);
                            if (nextStateValue.equals("0") || nextStateValue.equals("401")) {
                                removeCurrentOrder(false);
                            } else {
                                pauseCurrentOrder(false, false);
                            }
                        }
                    } catch (Exception e) {
                        // Fallback when the state lookup throws: the current state decides instead
                        // of the next state.
                        if (currentOrder.state == null) {
                            resetOrderState();
                        }
                        if (currentOrder.state.equals("401")) {
                            removeCurrentOrder(false);
                        } else {
                            pauseCurrentOrder(false, false);
                        }
                        Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
                    }

                    if (startSelectedOrder()) {
                        openPanel(true);
                    }
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only shown offline, for an order that has files.
     */
    private void setMessageDetailsNoConnection(Order order) {
        if (isConnectedToInternet) {
            return;
        }

        if(!order.files.equals("1")) {
            return;
        }

        String title = getString(R.string.no_internet_title);
        String text = getString(R.string.no_internet_attachments);

        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Scan or cancel one package. Cancel reasons come from the list for order type 1, 2 or 3, with
     * type 1 assumed without a barcode order; with no such list a free-text reason is asked.
     * Confirm starts the scanner; the other choice with a reason marks the row cancelled, sends
     * the reason and checks whether all packages are done, while an empty reason only warns.
     */
    private void setMessageScanBarcode() {
        String orderTxt = getString(R.string.scan_or_cancel_package);

        final MaterialDialog dialog = new MaterialDialog(this, getString(R.string.order_package),
                orderTxt, getString(R.string.cancel_package), getString(R.string.scan_package));

        int ordertype = 1;

        if (currentBarcodeOrder != null)
            ordertype = currentBarcodeOrder.ordertype;

        String[] reasons = null;

        switch (ordertype) {
            case 1:
                reasons = config.reasonsService;
                break;
            case 2:
                reasons = config.reasonsPickup;
                break;
            case 3:
                reasons = config.reasonsDelivery;
                break;
        }

        if (reasons == null || reasons.length == 0) {

            dialog.showEditText();
            dialog.setDialogInterfaceText(new MaterialDialogInterfaceText() {
                @Override
                public void getText(boolean confirm, String reason) {

                    if (confirm) {
                        if (currentOrderDetails != null)
                            initializeScanFunction();
                    } else {

                        if (currentOrderDetails != null) {
                            if (reason.equals("")) {
                                showMessage(MainActivity.this, getString(R.string.reason_missing), R.drawable.failed_icon, 2000);

                            } else {
                                currentOrderDetails.changeIcon(false, reason);
                                String currentBarcodeOrderId = (currentBarcodeOrder != null) ? currentBarcodeOrder.id : ((currentOrder != null) ? currentOrder.id : "");
                                String currentOrderDetailsValue = (currentOrderDetails != null) ? currentOrderDetails.value : "";
                                config.sendBarcodeReason(null, currentBarcodeOrderId, currentOrderDetailsValue, reason);
                                setCurrentOrderBarcodeDetails(currentOrderDetails);
                                adapter_order_details.notifyDataSetChanged();
                            }
                        }
                    }

                    dialog.dismiss();
                }
            });
        } else {

            dialog.showSpinner(getString(R.string.reason_cancel), reasons);
            dialog.setDialogInterfaceSpinner(new MaterialDialogInterfaceSpinner() {
                @Override
                public void onItemSelected(boolean confirm, String reason) {

                    if (confirm) {
                        if (currentOrderDetails != null)
                            initializeScanFunction();
                    } else {

                        if (currentOrderDetails != null) {
                            if (reason.equals("")) {
                                showMessage(MainActivity.this, getString(R.string.reason_missing), R.drawable.failed_icon, 2000);

                            } else {
                                currentOrderDetails.changeIcon(false, reason);
                                String currentBarcodeOrderId = (currentBarcodeOrder != null) ? currentBarcodeOrder.id : ((currentOrder != null) ? currentOrder.id : "");
                                String currentOrderDetailsValue = (currentOrderDetails != null) ? currentOrderDetails.value : "";
                                config.sendBarcodeReason(null, currentBarcodeOrderId, currentOrderDetailsValue, reason);
                                setCurrentOrderBarcodeDetails(currentOrderDetails);
                                adapter_order_details.notifyDataSetChanged();
                            }
                        }
                    }

                    dialog.dismiss();
                }
            });
        }

        int cancelTextColor = getColor(R.color.raldavikColorRed);
        dialog.setCancelColor(cancelTextColor);
        dialog.show();
    }

    private void setMsgDlgPreloadFiles() {
        String title = getString(R.string.load_all_orderfiles_title);
        String text = getString(R.string.load_all_orderfiles_text);
        final MaterialDialog dialog = new MaterialDialog(this, title, text, getString(R.string.abort_title), getString(R.string.proceed));


        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {

                if (confirm) {
                    // Starts the walk at storage 0, order 0.
                    preloadAllOrderFiles(0, 0);
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setMessageNoMultiboxForm() {
        String title = getString(R.string.open_multibox);
        String text = getString(R.string.no_form_for_order_found);

        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.removeCancelButton();

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Either answer opens the document; confirm also makes the order current, and the answer is
     * stored in sconfig.sendAndFinishOrder.
     */
    private void setMsgDlgOpenDocument(Order order, boolean changeOrderState) {
        String title = getString(R.string.open_digital_document);
        String text = getString(R.string.open_digital_document_text);
        final MaterialDialog dialog = new MaterialDialog(this, title, text,
                getResources().getString(R.string.abort_title),
                getResources().getString(R.string.start_order));


        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {

                if (confirm) {
                    currentOrder = order;
                    config.saveCurrentOrder(currentOrder);
                }
                sconfig.sendAndFinishOrder = confirm;
                doOpenDigitalDocument(order, changeOrderState);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills one of two text templates by placeholder replacement; one account has its own template
     * with named placeholders. Errors are logged and no dialog shows.
     */
    private void setMsgDlgTourInfo(int serviceCount, int pickCount, int deliveryCount, int pickupCount, String info7,
                                   String pickupInfos, String deliveryInfos, String info5, String info6) {
        try {
            String title = getString(R.string.tour_info);
            String text = "";

            if(sconfig.isAccount("rahmer-mietservice")) {
                text = getString(R.string.tour_info_text_rahmer).replace("%service_orders", Integer.toString(serviceCount))
                        .replace("%pick_orders", Integer.toString(pickCount)).replace("%delivery_orders", Integer.toString(deliveryCount))
                        .replace("%pickup_infos", pickupInfos).replace("%delivery_infos", deliveryInfos);
            } else {
                text = getString(R.string.tour_info_text).replace("%1", Integer.toString(serviceCount))
                        .replace("%2", Integer.toString(pickCount)).replace("%3", Integer.toString(deliveryCount))
                        .replace("%4", Integer.toString(pickupCount)).replace("%5", info5).replace("%6", info6)
                        .replace("%7", info7);
            }

            final MaterialDialog dialog = new MaterialDialog(this, R.layout.material_dialog_tour_infos, title, text);
            dialog.setTextSize(this.getResources().getDimension(R.dimen.text_big));
            dialog.removeCancelButton();

            dialog.setDialogInterface(new MaterialDialogInterface() {
                @Override
                public void onChoiceMade(boolean confirm) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    private void setMessageMultiboxNotEnabled() {
        String title = getString(R.string.app_multibox_title);
        String text = getString(R.string.multibox_not_enabled);

        final MaterialDialog dialog = new MaterialDialog(this, title, text);
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * Turns the semicolon list into module flags for digital_document, delivery_note,
     * delivery_note_basic and multibox; "multibox;delivery_note" sets two. Empty entries and
     * unknown names are skipped, and if no flag ends up set the enabled configuration parts
     * decide.
     */
    private void setModule() {
        if (appendingModules == null || appendingModules.equals("")) {
            setModuleByConfig();
            return;
        }

        try {
            String[] modules = appendingModules.split(";");

            // Happens for ";", which splits to an empty array.
            if (modules.length == 0) {
                setModuleByConfig();
            }

            for (String module : modules) {

                if (module == null || module.equals("")) {
                    continue;
                }

                int type = -1;

                switch (module) {
                    case "digital_document":
                        type = 0;
                        break;
                    case "delivery_note":
                        type = 1;
                        break;
                    case "delivery_note_basic":
                        type = 2;
                        break;
                    case "multibox":
                        type = 3;
                        break;
                }

                switch (type) {
                    case 0:
                        useDigitalDocument = true;
                        break;
                    case 1:
                        useDeliveryNote = true;
                        break;
                    case 2:
                        useDeliveryNoteBasic = true;
                        break;
                    case 3:
                        useMultibox = true;
                        break;
                }

            }
        }
        catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            setModuleByConfig();
        }

        // fall back to the configuration when no known module was given
        if (!useDigitalDocument && !useDeliveryNote && !useDeliveryNoteBasic && !useMultibox) {
            setModuleByConfig();
        }
    }

    /**
     * Each enabled part sets its module flag; several can be set together.
     */
    private void setModuleByConfig() {

        for (ConfigurationPart configPart : sconfig.configurationParts.values()) {

            if (configPart.getAppName().equals("documents_app")) {
                if (configPart.enabled) {
                    useDigitalDocument = true;
                }
            }
            if (configPart.getAppName().equals("deliverynote_app")) {
                if (configPart.enabled) {
                    useDeliveryNote = true;
                }
            }
            if (configPart.getAppName().equals("deliverynote_basic")) {
                if (configPart.enabled) {
                    useDeliveryNoteBasic = true;
                }
            }
            if (configPart.getAppName().equals("forms_app")) {
                if (configPart.enabled) {
                    useMultibox = true;
                }
            }
        }
    }

    /**
     * Once connected: QR mode clears the saved vehicle and starts the scanner, whose result
     * onActivityResult handles; otherwise the state definitions load, then the vehicles.
     */
    @Override
    protected void handleConnectedState() {
        if (qrCode) {
            config.saveVehicleID("");
            initializeScanFunction();
        } else {
            loadOrderStates();
        }
    }

    /**
     * Starts the barcode scanner; the result comes back to onActivityResult with a SCAN_RESULT
     * extra.
     */
    private void initializeScanFunction() {
        try {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "integrator scanning: " + e.getMessage());
        }
    }

    /**
     * Replaces a scanned CIN with the matching vehicle's ID; without a match the scanned value
     * stays.
     */
    private void setVehicleIDByCIN() {
        if (vehicleID != null && !vehicleID.isEmpty()) {

            for (Vehicle vehicle : config.vehicleStorage.vehicleList) {

                if (vehicle.cin.equals(vehicleID)) {
                    vehicleID = Integer.toString(vehicle.id);
                    return;
                }
            }
        }
    }

    /**
     * Builds the Garmin trip: waypoints are in millionths of a degree, so 48123456 / 1E6 =
     * 48.123456. Existing trip points are reused. Up to 24 waypoints all become destinations;
     * above that the first and every 99th do and the rest are shaping points, so 250 waypoints
     * give destinations at 0, 99 and 198. The order's own point is added last, labelled with its
     * street.
     */
    private boolean buildTripPoints(Order mOrder) {
        if (mOrder == null) return false;

        try {
            mOrder.waypoints = getWayPointsFromStorage(mOrder);

            if (mOrder.waypoints == null || (mOrder.waypoints.size() == 0)) return false;
            if (mOrder.tripPoints != null && (mOrder.tripPoints.size() > 0)) return true;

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
                for (Order.WayPoint waypoint : mOrder.waypoints) {
                    if (waypoint != null) {
                        SemicirclePoint mPoint = SemicirclePoint.fromDegrees(waypoint.latitude / 1E6, waypoint.longitude / 1E6);
                        TripPoint tripPoint = new TripPoint(mPoint, TripPoint.TripPointType.DESTINATION);
                        mOrder.tripPoints.add(tripPoint);
                    }
                }
            }
            if (mOrder.tripPoints.size() > 0) {
                // getLngLat turns the decimal text into the same millionths before dividing.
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
     * Turns decimal-degree text into millionths by cutting to six decimals and dropping the point:
     * 48.1234567 gives 48123456 and 9.12345678 gives 9123456. A point at any other position gives
     * 0, as do null, empty, "0" or too short text.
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
     * The order's own waypoints if it has any, else those of the first stored order with the same
     * number, else null.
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
     * Marks a timed operation and sends the queued states with fromLastInList, so handleLastInList
     * runs once the queue is done or the device is offline.
     */
    private void prepareLastInList() {
        isTimedOperation = true;
        loadManually = false;
        sendOrderStates(0, false, true, true);
    }

    /**
     * Deletes temp files, clears the current order, removes the tour if its order list is empty,
     * hides the panel and then backs out one level through onBackPressed.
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
     * Only for an empty order list: removes the tour at tourPosition from storage and saves the
     * storage.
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
     * Offline it warns and returns false, with a separate message at the vehicle level.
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

    /**
     * Redraws the current level without a manual reload; loaders can still fetch when their
     * storage is empty.
     */
    private void loadDataByCurrentState() {
        loadManually = false;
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

    /**
     * Below the vehicle level, queued states are sent first and the tours reload afterwards; at
     * the vehicle level the saved vehicle is cleared so all vehicles load.
     */
    private void loadData() {
        if (currentState != 0) {
            sendOrderStates(0, false, false, true);
        }
        else {
            config.saveVehicleID("");
            loadVehicles();
        }
    }

    private void setQrCode() {
        try {
            if (sconfig.appConfig == null) return;
            qrCode = sconfig.appConfig.getBoolean("qr_code");
        } catch (RuntimeException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", ex.getMessage());
        }
    }

    /**
     * Garmin detection runs only on non-TomTom setups, by comparing the manufacturer with a string
     * resource.
     */
    private void setDevice() {
        try {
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

    /**
     * Shared click handler for the date field and the three order buttons; pause goes back to the
     * order list and reloads after sending.
     */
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

    /**
     * 1000 is the location-settings dialog started in createGPSWatcher: a result of 0 (canceled)
     * sets the vehicle level and backs out, which ends the activity; any other result starts the
     * services. The prompt may show again afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            if (resultCode == 0) {
                currentState = 0;
                onBackPressed();
            } else {
                startServices();
            }
            gpsMessageAlreadyShown = false;
            return;
        }

        // Request 101 reads the overlay permission again.
        if (requestCode == 101) {
            sconfig.showOverlayButton = Settings.canDrawOverlays(this);
        }

        // In QR mode the scanned value is saved as vehicle ID and the vehicles reload, where it is
        // matched against the vehicle CINs.
        if (qrCode && requestCode == 49374 && resultCode == RESULT_OK) {
            config.saveVehicleID(data.getStringExtra("SCAN_RESULT"));
            loadVehicles();

        }

        // Package scan: the first detail row with this value is marked scanned and copied to the
        // order, and scanning continues until every package is scanned or cancelled. With both
        // modes on, both blocks run for the same result.
        if (scanOrders && requestCode == 49374 && resultCode == RESULT_OK) {
            boolean found = false;
            String barcode = data.getStringExtra("SCAN_RESULT");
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

    /**
     * The picker starts at today; a picked date is written as dd.MM.yyyy, the keyboard hidden and
     * the filter applied again.
     */
    private void setDateTimeField() {
        omamDateText.setOnClickListener(this);

        Calendar newCalendar = Calendar.getInstance();
        fromDatePickerDialog = new DatePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                newDate.set(year, monthOfYear, dayOfMonth);
                omamDateText.setText(dateFormatter.format(newDate.getTime()));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    try {
                        imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException ignored) {
                    }
                }
                setFilter();
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Both formats use the default time zone and the Z is a literal, so "...T14:05:00Z" gives
     * "14:05" without any zone conversion. Text that cannot be parsed gives an empty string.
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

    private int getIndexOfTourID(int tourID) {
        for (int x = 0; x < config.tourStorage.tourList.size(); x++) {
            if (config.tourStorage.tourList.get(x).id == tourID) {
                return x;
            }
        }
        return -1;
    }
    /**
     * True as soon as a stored order shares the current order's tour or ID, or for any order at
     * the tour level; an empty list gives false.
     */
    private boolean isCurrentOrderInTour() {
        for (Order order : config.orderStorage.orderList) {
            if (order.tour_id.equals(currentOrder.tour_id)) return true;
            if (order.id.equals(currentOrder.id)) return true;
            if (currentState == 1) return true;
        }
        return false;
    }

    /**
     * Row icon clicks from the adapters: 0 marks the order read and shows its details, 1 opens the
     * first active module for the order, 2 shows the tour info for the tour row.
     */
    @Override
    public void getClickHandler(int position, int viewId) {
        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "getClickHandler -> int: " + viewId + " position: " + position);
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
     * An order still at 100 becomes 102, is saved and sent without reloading the list, and the
     * TomTom read state follows.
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

    /**
     * On Garmin the overlay can be cancelled by the user. Nothing changes while the activity is
     * finishing or, on Garmin and TomTom, while the screen is off.
     */
    private void prepareToggle(boolean bShow, String mText) {
        try {
            if (!checkFinishingOrScreen()) return;
            if (bShow) {
                toggleLoadingOverlay(true);
                if (config.isGarmin) {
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

    /**
     * The request is asynchronous, so right after asking the check still reads denied and the
     * caller shows its toast.
     */
    private static boolean checkForGrantedPermission(Activity activity) {
        if (activity.checkSelfPermission("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER") != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"com.garmin.android.fleet.permission.NAVIGATION_PROVIDER"}, REQUEST_CODE_GARMIN_PERMISSIONS);
        }
        return activity.checkSelfPermission("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Kiosk mode never asks. From Android 10, background location is requested. If a rationale is
     * due, the app details settings open for this package.
     */
    private void checkBackgroundLocationPermission() {
        if (sconfig.isKioskMode) return;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12345);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Normalises the importer JSON: the jsonFields value is read as text, line breaks removed,
     * parsed as an array and wrapped again, so a jsonFields string [{"a":1}] becomes
     * {"jsonFields":[{"a":1}]}. Null or invalid JSON gives an empty string and no importer rows.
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

    /**
     * Press colours for two groups: header icons on the plain background and panel icons on the
     * tile background.
     */
    private void setOnTouchListener() {
        List<ImageView> topImageViews = new ArrayList<>();

        topImageViews.add(omamActualize);
        topImageViews.add(omamDownload);
        topImageViews.add(omamImageSearchLense);
        topImageViews.add(omamImageSearchBack);
        topImageViews.add(omamImageBack);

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

    /**
     * Callbacks skip UI work once the activity is finishing; on Garmin and TomTom also while the
     * screen is off.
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

    private void setGPSOn() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            createGPSWatcher();
        }
        else {
            startServices();
        }
    }

    /**
     * Asks Play services whether high-accuracy location with a 30 s interval and 5 s fastest
     * interval is possible; if the user can resolve it, the settings dialog opens with request
     * 1000. The client disconnects when the answer arrives.
     */
    private void createGPSWatcher() {
        if (gpsMessageAlreadyShown || disableGPS) return;
        gpsMessageAlreadyShown = true;

        final com.google.android.gms.common.api.GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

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
                googleApiClient.disconnect();
                final Status status = result.getStatus();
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
     * Runs on each GPS tick while GPS is on; the notification service only binds once, since bound
     * stops later calls.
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

    /**
     * Binds and starts NotificationService, as a foreground service from API level O; it needs a
     * saved vehicle and a prepared connection. The context is kept so removeNotification can
     * unbind through it.
     */
    public void startNotificationService(Context mainContext) {
        if (bound) {
            return;
        }

        if (config.getSavedVehicleID().equals("")) {
            return;
        }

        if (notifyServiceConnection == null) {
            return;
        }

        try {
            //create the service intent
            Intent serviceIntent = new Intent(mainContext, NotificationService.class);
            notificationContext = mainContext;
            //try to bind the service
            mainContext.bindService(serviceIntent, notifyServiceConnection, Context.BIND_AUTO_CREATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "MainActivity: startNotificationService startForegroundService");
                notificationContext.startForegroundService(serviceIntent);
            } else {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "MainActivity: startNotificationService startService");
                notificationContext.startService(serviceIntent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the connection once; on connect it hands config and vehicle to the service, builds
     * its notification and starts its handler.
     */
    private void prepareNotificationService(final Context mainContext) {

        if (notifyServiceConnection == null) {
            notifyServiceConnection = new ServiceConnection() {


                //binding to the service
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
                    //initialize the service object in the current context
                    config.notificationService = binder.getService();
                    //pass the configuration to the service
                    config.notificationService.setConfig(config);
                    config.notificationService.setVehicleId(config.getSavedVehicleID());
                    //call service method to build the notification
                    config.notificationService.buildNotification(mainContext, getString(R.string.app_ordermanagement_title), getString(R.string.checking_new_tours), R.drawable.ic_info_cropped, NotificationService.CHANNEL_ID);
                    //call the startHandler method of the service
                    config.notificationService.startHandler();
                    bound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    bound = false;
                    config.notificationService = null;
                }
            };
        }
        startNotificationService(mainContext);
    }


    /**
     * When a service is connected, unbinds it and calls its onDestroy to stop its background work.
     */
    private void removeNotification() {
        if (config.notificationService != null) {
            //stop the service from running in background
            //stop the timer task inside the service
            bound = false;
            try {
                if (notificationContext != null)
                    notificationContext.unbindService(notifyServiceConnection);
            } catch (Exception ignore) {
            }
            config.notificationService.onDestroy();
        }

    }

    //region OverlayButtonService
    private void establishServiceConnection() {
        // Shows the floating overlay button except in kiosk mode or when config hides it; the
        // previous binding is dropped first so only one exists.
        if (sconfig.isKioskMode || hideHoverButton) {
            return;
        }
        unbindOverlayButtonService();
        final Context context = this.getApplicationContext();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder binder) {
                OverlayButtonService.LocalBinder localBinder = (OverlayButtonService.LocalBinder) binder;
                overlayButtonService = localBinder.getService();
                overlayButtonService.setContext(context);
                setOverlayButtonFocusChangedHandler(overlayButtonService);
                overlayButtonService.setCallingIntent(getIntent());
                overlayButtonService.setScreenSize(sconfig.getScreenSize(MainActivity.this));
                overlayButtonService.showButton();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {

            }
        };
        startOverlayButtonService(context);
    }

    private void startOverlayButtonService(Context mainContext) {
        try {
            //create the service intent
            Intent serviceIntent = new Intent(mainContext, OverlayButtonService.class);
            // Bound for the button calls and also started, so the service keeps running after an
            // unbind.
            mainContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            mainContext.startService(serviceIntent);
        } catch (Exception ignored) {
        }
    }

    private void unbindOverlayButtonService() {
        if (serviceConnection == null) return;
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
        serviceConnection = null;
    }

    /**
     * Only with overlay permission: the queued states are sent first, and the button shows when
     * the queue is done.
     */
    private void showOverLayButton() {
        if (sconfig.showOverlayButton) {
            sendOrderStates(0, true, false, true);
        }
    }

    /** Set handler to update the hover button focus.
     *
     * @param handler the handler to notify on focus changes
     */
    public void setOverlayButtonFocusChangedHandler(OverlayButtonFocusChangedHandler handler){
        overlayButtonFocusChangedHandler = handler;
    }

    /**
     * Tells the button about the change and drops the service reference; the binding itself stays.
     */
    protected void checkOverlayButton() {
        if (sconfig.isKioskMode) {
            return;
        }

        if (overlayButtonService != null) {
            if (overlayButtonFocusChangedHandler != null) {
                overlayButtonFocusChangedHandler.onFocusChanged();
            }
            overlayButtonService = null;
        }
    }
    //endregion

    private void startViewHandler() {
        // progressbar einblenden
        prepareToggle(true, getString(R.string.preparing_view));
        // Created on the main thread in onCreate, so it posts to the main looper; the overlay
        // hides after 5000 ms at the latest.
        final Handler handler = new Handler();
        // nach der angegebenen Zeit, progressbar ausblenden
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // progressbar ausblenden
                        prepareToggle(false, null);
                    }
                });
            }
        }, 5000);
    }

    private void setRecyclerViewSettings() {
        resetRecyclerViewData();
        omamRecyclerViewData.setAdapter(recyclerAdapterOrders);
        omamTourListView.setVisibility(View.GONE);
        omamRecyclerViewData.setVisibility(View.VISIBLE);
    }

    /**
     * Recycler paging: a null entry shows a loading row; after 500 ms it is removed and the next
     * maxListCount storage entries from config.recyclerViewCounter are checked. E.g. page size 5,
     * counter 5, 12 orders: entries 5 to 9 are checked and the counter becomes 10; next time 10
     * and 11, then the end toast and counter 12.
     */
    @Override
    public void onLoadMore() {
        try {
            if (config.orderStorage.orderList.size() < maxListCount || getOrderList().size() < maxListCount) {
                return; //nothing to page if fewer orders than maxListCount are available or shown
            }
            getOrderList().add(null);
            omamRecyclerViewData.post(new Runnable() {
                @Override
                public void run() {
                    recyclerAdapterOrders.notifyItemInserted(getOrderList().size() - 1);
                }
            });

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        //remove the loadmore
                        if (getOrderList().get(getOrderList().size() - 1) == null) {
                            getOrderList().remove(getOrderList().size() - 1);
                            omamRecyclerViewData.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerAdapterOrders.notifyItemRemoved(getOrderList().size());
                                }
                            });
                        }
                        //set the new orders below the loadmore remove
                        if (config.recyclerViewCounter < config.orderStorage.orderList.size()) {
                            // the next load continues after the last checked order
                            int lastIndex = 0;
                            for (int i = config.recyclerViewCounter; i < (config.recyclerViewCounter + maxListCount); i++) {
                                if (i >= config.orderStorage.orderList.size()) {
                                    showToast(getString(R.string.no_additional_data));
                                    break;
                                }
                                lastIndex = i;
                                // Local variable that shadows the currentOrder field inside this
                                // loop.
                                Order currentOrder = config.orderStorage.orderList.get(i);
                                if (currentOrder == null) {
                                    continue; //ignore the entry and jump to the next element
                                }
                                if (!filterByAccount(currentOrder)) {
                                    continue; //ignore the entry and jump to the next element if the filter rejects it
                                }
                                if (alreadyInList(currentOrder)) {
                                    continue; //ignore the entry and jump to the next element if order already in list
                                }
                                currentOrder.setOrderValues();
                                currentOrder.setOrderValuesData();
                                currentOrder.setOrderValuesImporter();
                                // Continues the 1-based numbering after the rows already shown.
                                currentOrder.index = Integer.toString(getOrderList().size() + 1);
                                getOrderList().add(currentOrder);
                                omamRecyclerViewData.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerAdapterOrders.notifyItemInserted(getOrderList().size() - 1);
                                    }
                                });
                            }
                            config.recyclerViewCounter = lastIndex + 1;
                        }
                        recyclerAdapterOrders.setLoaded();
                    } catch (Exception error) {
                        Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", error.getMessage());
                    }
                }
            }, 500);
        } catch (Exception exception) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", exception.getMessage());
        }
    }

    private boolean alreadyInList(Order additionalOrder) {
        for (Order order : getOrderList()) {
            if (order.id.equals(additionalOrder.id)) {
                return true; // order found in order list, filter
            }
        }
        return false;
    }

    private void setDataList() {
        omamTourListView.setVisibility(View.VISIBLE);
        omamRecyclerViewData.setVisibility(View.GONE);
    }

    private void resetRecyclerViewData() {
        config.recyclerViewCounter = 0;
        if (useRecyclerView) {
            recyclerAdapterOrders.setLoaded();
        }
    }

    /**
     * Handles a click on an order in the list: opens the panel for the current order or asks
     * whether the selected order should become the current one
     */
    @Override
    public void onOrderClickListener(Order order, int position) {
        try {
            orderPosition = position; // Position des selektierten Auftrags setzen
            selectedOrder = order; // selektierter Auftrag in Zwischenspeicher übernehmen
            if (currentOrder != null) {
                if (order.number.equals(currentOrder.number)) {
                    openPanel(true); // öffnet das Panel, wenn currentOrder vorhanden und gleich zum selektierten Auftrag ist
                } else {
                    setMessageDialog(); // zeigt ein MessageDialog, ob selektierter Auftrag neuer currentOrder sein soll
                }
            } else {
                setMessageDialog();
            }
        } catch (Exception ex) {
            Log.d("order clicked", ex.getMessage());
        }
    }

    /**
     * Returns the order list to display, depending on whether the recycler view is used
     */
    private List<Order> getOrderList() {
        if (useRecyclerView) {
            return recycleViewOrderList;
        } else {
            return filterListOrder;
        }
    }

    /**
     * Called if returning to this activity or resuming (f.e. after standby)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (useRecyclerView && recyclerAdapterOrders != null) {
            recyclerAdapterOrders.setLoaded();
        }
    }

    //region Layer

    private boolean usePlugin(String plug) {
        return (plugin != null && plugin.equals(plug));
    }

    /**
     * Setzt den nächsten Status des Buttons und führt bei aktivem Layer-Plugin dessen Logik aus.
     */
    private void setButtonNextStateByPlugin() {
        setButtonNextState();
        if (usePlugin("layer")) { // erledigen mit Layer
            setButtonNextStateLayer();
        }
    }

    private void prepareOrdersByAccount(int position) {
        prepareOrders(position);
        if (usePlugin("layer")) { // erledigen mit Layer
            prepareOrdersLayer();
        }
    }


    /**
     * All list filtering goes through here; the layer plugin uses filterLayer, which also matches
     * order data text.
     */
    private boolean filterByAccount(Object order) {
        if (usePlugin("layer")) { // erledigen mit Layer
            return filterLayer(order);
        }
        return filter(order);
    }

    /**
     * Button für Layer wird je nach Status der Order gesetzt.
     */
    private void setButtonNextStateLayer() {
        // Wenn aus dem globalen Hauptmenü gestartet wurde
        if (fromGlobalMain) {
            // Runs at every panel refresh in layer mode. A launch from the global main menu skips
            // the first refresh. A start state advances at once through sendNextState, which
            // refreshes the panel and so runs this method again for the new state.
            if (sconfig.debugMode) {
                Toast.makeText(this, "Aus Hauptmenü heraus geöffnet!", Toast.LENGTH_SHORT).show();
            }
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "Aus Hauptmenü heraus geöffnet!");
            fromGlobalMain = false;
            return;
        } else if (currentOrder != null) {
            if (sconfig.debugMode) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "setButtonNextStateLayer -> current state is " + currentOrder.state);
            }
            if (finishOrderFromDocument) {
                finishOrderFromDocument = false;
                // A document finished the order, so it is handled as 206 in the switch below.
                currentOrder.state = "206";
            }
            switch (currentOrder.state) {
                case "201":
                case "221":
                case "241":
                    if (sconfig.debugMode) {
                        Toast.makeText(this, "setButtonNextStateLayer -> " + currentOrder.state, Toast.LENGTH_SHORT).show();
                        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "setButtonNextStateLayer -> " + currentOrder.state);
                    }
                    sendNextState();
                    break;
                case "401": // Order already completed

                    if (!layerNotOpenBy401) {
                        // document not yet opened via overlay button
                        if (sconfig.debugMode) {
                            Toast.makeText(this, "Auftrag manuell erledigt", Toast.LENGTH_SHORT).show();
                            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "Auftrag manuell erledigt");
                        }
                        if (!fromMultibox) {
                            if (sconfig.debugMode) {
                                Toast.makeText(this, "setButtonNextStateLayer -> openDigitalDocument (" + currentOrder.state + ")", Toast.LENGTH_SHORT).show();
                                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "setButtonNextStateLayer -> openDigitalDocument (" + currentOrder.state + ")");
                            }
                            openDigitalDocument(currentOrder, false);
                        } else {
                            prepareOrdersLayer();
                        }
                    } else {
                        // document already opened via overlay button
                        if (sconfig.debugMode) {
                            Toast.makeText(this,"Dokument bereits über HoverButton geöffnet",Toast.LENGTH_SHORT).show();
                            Util.writeLog(Util.LOG_TYPE.DEBUG,"OrderMgm", "Dokument bereits über HoverButton geöffnet");
                        }
                    }
                    layerNotOpenBy401 = false;
                    break;
                case "206":
                    // After a successful navigation the document waits; otherwise it opens now and
                    // the next 401 does not open it again.
                    if (navigationWorked) {
                        return;
                    }

                    layerNotOpenBy401 = true;
                    if (!fromMultibox) {
                        if (sconfig.debugMode) {
                            Toast.makeText(this, "setButtonNextStateLayer -> openDigitalDocument (" + currentOrder.state + ")", Toast.LENGTH_SHORT).show();
                            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "setButtonNextStateLayer -> openDigitalDocument (" + currentOrder.state + ")");
                        }
                        openDigitalDocument(currentOrder, false);
                    } else {
                        prepareOrdersLayer();
                    }
                    break;
            }
        }
    }

    /**
     * Acts only right after returning from a module, which fromMultibox marks; otherwise it does
     * nothing.
     */
    private void prepareOrdersLayer() {
        // wenn über multibox gestartet und zurückgekehrt wurde
        if (fromMultibox) {
            fromMultibox = false;
            if (setNextState) {
                // folgender Status wurde übergeben und wird hier behandelt
                if (currentOrder != null && currentOrder.state != null && currentOrder.state.equals("401")) {
                    // Auftrag bereits erledigt -> zum nächsten weiterspringen
                    sendNextState();
                } else {
                    // Auftrag zuweisen
                    sendNextState();

                    // prüfen, ob der gerade eben zugewiesene Auftrag bereits erledigt ist
                    if (currentOrder != null && currentOrder.state != null && currentOrder.state.equals("401")) {
                        sendNextState();
                    }
                }
            } else {
                // zurücksetzen des aktuellen Status
                resetStateLayer();
            }
        }
    }

    // setzt den aktuellen Auftrag je nach Auftragstyp auf seinen Ausgangsstatus zurück
    private void resetStateLayer() {
        // Status zurücksetzen
        if (currentOrder == null) {
            // The state is changed on the object only and saved with the whole storage, not
            // through setCurrentOrderState, so nothing is queued for sending.
            return;
        }

        if (sconfig.debugMode) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "resetStateLayer entered");
        }

        switch (currentOrder.ordertype) {
            case 0:
            case 1:
                currentOrder.state = "201";
                break;
            case 2:
                currentOrder.state = "221";
                break;
            case 3:
                currentOrder.state = "241";
                break;
        }

        // Button-Text ändern
        setButtonNextText();

        if (sconfig.debugMode) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "resetStateLayer state reset to " + currentOrder.state);
        }

        // Overlay-Button aktualisieren und Aufträge speichern
        checkOverlayButton();
        config.saveOrderStorageAll();
    }

    /**
     * Layer variant of filter: orders match by number or, failing that, by their data text;
     * vehicles, tours and details as in filter. Unknown levels pass.
     */
    private boolean filterLayer(Object item) {
        try {
            // 0: Filter für Fahrzeugliste
            // 1: Filter für Tourenliste
            // 2: Filter für Auftragsliste
            // 3: Filter für Dokumentensuche
            // (true für anzeigen | false für ausblenden)
            int currentStateIntern = (openedByActiveOrder) ? 3 : currentState;
            if (currentStateIntern == 2) {
                // Aufträge, welche eine 401 oder 301 als State besitzen, entfernen
                Order currentOrder = ((Order) item);
                if (currentOrder.state.equals("401") || currentOrder.state.equals("301")) {
                    return false;
                }
            }

            if (!omamDateText.getText().toString().equals("") || !omamFilterBox.toString().equals("")) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
                SimpleDateFormat backupDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                switch (currentStateIntern) {
                    case 0:
                        // Filter für Fahrzeugliste
                        Vehicle tVeh = ((Vehicle) item);
                        if (tVeh == null) {
                            return false;
                        }
                        return (omamFilterBox.getText().toString().equals("") || tVeh.number.toLowerCase().contains(omamFilterBox.getText().toString().toLowerCase()));
                    case 1:
                        // Filter für Tourenliste
                        Tour tour = ((Tour) item);
                        Date tmp = null;
                        boolean useDate = true;
                        // Datumsfilter aktiv?
                        if (!omamDateText.getText().toString().equals("")) {
                            // Datum entpacken und als Date parsen
                            try {
                                String currentDate = omamDateText.getText().toString();
                                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                tmp = dateFormatter.parse(currentDate);
                            } catch (ParseException e) {
                                // Filterdatum ungültig -> Datumsfilter nicht anwenden
                                useDate = false;
                            }
                        }
                        if (tour == null) {
                            return false;
                        }
                        Date tourDate = null;
                        boolean parsedOk = true;
                        // Für Listenitem durchführen und globalen Filter einbeziehen
                        if (!omamDateText.getText().toString().equals("") && useDate) {
                            // nur wenn das Filterdatum gültig ist, wird der Datumsfilter durchgeführt
                            try {
                                // Datum vom Item entpacken und in Date parsen
                                backupDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                tourDate = backupDateFormatter.parse(tour.date);
                                // Wenn Datum geparsed, dann Datum der Tour == des Filters
                                if (tourDate != null) {
                                    parsedOk = tmp.equals(tourDate); // Datum einbeziehen
                                }
                            } catch (ParseException e) {
                                // Parsen fehlgeschlagen, Datum nicht berücksichtigen
                                parsedOk = true;
                            }
                        }

                        return (parsedOk && (omamFilterBox.getText().toString().equals("") || tour.name.toLowerCase().contains(omamFilterBox.getText().toString().toLowerCase())));
                    case 2: { // Filter für Auftragsliste
                        Order order = ((Order) item);
                        boolean textOK = true;
                        String orderFilterText = omamFilterBox.getText().toString().toLowerCase();
                        if (order != null) {
                            if (!omamFilterBox.getText().toString().equals(""))
                                textOK = (order.number.toLowerCase().contains(orderFilterText));
                            if (!textOK)
                                textOK = order.data.toLowerCase().contains(orderFilterText);
                            return textOK;
                        } else {
                            return false;
                        }
                    }
                    case 3: // Filter für Dokumentensuche
                        OrderDetails details = ((OrderDetails) item);
                        if (details != null) {
                            String filterTxtDocs = omamFilterBox.getText().toString().toLowerCase();
                            if (!filterTxtDocs.equals(""))
                                return details.header.toLowerCase().contains(filterTxtDocs);
                            return true;
                        } else {
                            return false;
                        }

                    default:
                        break;
                }
            }
        } catch (ClassCastException clse) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "Filter -> ClassCastException: " + clse.getMessage());
            return true;
        }
        return true;
    }

    //endregion

    //region Raldavik Connect Functions

    private void overwriteDebugMode() {
    }

    //endregion

    //region GoogleApiClient

    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * Empty callbacks: the client in createGPSWatcher is only used for the one settings check and
     * disconnects itself.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    //endregion

    @Override
    public void onServiceConnected(NavigationProvider provider) {

    }

    /**
     * Empty: the navigation service is reached through NavigationProvider.getInstance, not through
     * these callbacks.
     */
    @Override
    public void onServiceDisconnected(NavigationProvider provider) {

    }
}
