package raldavik.de.cotrislauncher.ordermanagement;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OrderListRecyclerAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.TourListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.ordermanagement.utils.VehicleListAdapter;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 *  This class implements the functionality of the Order Management
 * */

public class MainActivity extends OrderManagementStandardActivity implements
        View.OnClickListener,
        OnMapReadyCallback,
        ListViewClickHandler,
        IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnLoadMoreDataListener,
        OnOrderClickListener
{

    // ##############################################              various                 #############################################

    private Button omamButtonPause;
    private Button omamButtonCancel;
    protected Button omamButtonNextState;

    protected EditText omamDateText;

    /* the activity elements */
    private TextView omamTitleListTextView;
    private ListView omamTourListView;
    private LinearLayout omamOrderManagementLayout;
    private LinearLayout selectedCurrentMapCard;
    private LinearLayout omamLayoutTitleList;
    private TextView omamTitlelistDetails;
    private ConstraintLayout omamFooter;
    private LinearLayout selectedCurrentContent;
    protected EditText omamFilterBox;
    private ImageView omamDownload;
    private ImageView omamActualize;
    private ConstraintLayout selectedCurrentHead;
    private ImageView selectedCurrentHeadLeft;
    private ImageView selectedCurrentHeadRight;
    private LinearLayout noGoogle;

    /**
     * When set, a global open without order or form name goes through openMultibox instead of
     * opening currentOrder directly.
     */
    private boolean openMultiboxByOrderState;

    /* views of the selected order */
    private TextView selectedCurrentOrder;
    private TextView selectedCurrentTime;
    private TextView selectedCurrentCustomer;
    private TextView selectedCurrentAddress;
    private TextView selectedCurrentNotes;
    private TextView selectedCurrentStatus;
    private ImageView selectedCurrentInfoIcon;
    private ImageView selectedCurrentInfoFile;
    private ImageView selectedCurrentUrl;
    private ImageView selectedCurrentRoute;
    private ImageView selectedCurrentMultibox;

    private boolean useMultibox = false;

    private boolean useDigitalDocument = false;

    /* implement orderlist in recyclerview */
    private boolean useRecyclerView;

    /*######################################       GOOGLE MAPS       #####################################*/
    private CardView selectedCurrentMap;
    private CardView selectedCurrentInfo;

    private ImageView selectedCurrentMapButton;

    /*######################################       BUTTONS       #####################################*/
    private ConstraintLayout osoFrameLayoutMapButton;
    private FrameLayout osoFrameLayoutFile;
    private FrameLayout osoFrameLayoutUrl;
    private FrameLayout osoFrameLayoutMap;

    private ImageView omamImageSearch;
    private ImageView omamImageSearchBack;
    private ImageView omamImageSearchLense;
    private ImageView omamImageBack;
    private ConstraintLayout omamHeader;

    /**
     * A non-empty name makes a global open without an order start this form.
     */
    protected String multiboxFormName;
    protected OrderListAdapter adapter_orders;

    /*######################################       FILTERLISTS       #####################################*/

    private List<OrderDetails> filterListDetails = new ArrayList<>();
    private List<Tour> filterListTour = new ArrayList<>();
    protected List<Order> filterListOrder = new ArrayList<>();

    /* implement recycler adapter */
    private OrderListRecyclerAdapter recyclerAdapterOrders;
    private List<Order> recycleViewOrderList = new ArrayList<>();

    /* List that can be used for filters */
    private List<Vehicle> filterVehicleList = new ArrayList<>();

    /*######################################       ADAPTER       #####################################*/
    protected TourListAdapter adapter_tours;
    private VehicleListAdapter adapter_vehicles;
    private OrderDetailsListAdapter adapter_order_details;

    /**
     * Reset at the start of every openMultibox call.
     */
    private boolean detailsOpenedForScanning;
    /**
     * Must be non-null for openMultibox and for the final fallback of openMultiboxGlobal.
     */
    protected Order currentOrder;
    private RecyclerView omamRecyclerViewData;
    private MultiboxConfiguration multiboxConfiguration;

    /**
     * Looks up the first configuration part named "documents_app" and hands the order to it.
     * Returns false when no such part exists or it is disabled; any later part with the same name
     * is never consulted.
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
                // The result of the digital document configuration is passed straight back; the
                // activity's own intent is handed over, not a new one.
                return ((DigitalDocumentConfiguration) part).onRALDAVIKOrderUpdated(this, order, intent, forselected, true);
            }
        }
        return false;
    }

    /* opens the digital document of the order at the given position of the order list */
    private void openDigitalDocumentByOrder(int index) {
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
            // Passing false marks this as a call for an order from the list rather than the
            // selected one.
            openDigitalDocument(order, false);
        }
        else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openDigitalDocumentByOrder -> order is null");
        }
    }

    /**
     * Returns true only when the forms part accepted the current order. Requires multibox use and
     * a non-null currentOrder; otherwise returns false without touching any state.
     */
    private boolean openMultibox(boolean globalState, boolean onScanner) {
        if (! useMultibox) {
            return false;
        }

        if (currentOrder == null) {
            return false;
        }
        // Cleared before the search, so the flag is reset even when no enabled forms part is
        // found.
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
                // Written into the activity's own intent, so the extra stays set for later uses of
                // that intent.
                intent.putExtra("showPanel", true);
                // The scanner path applies only to non-global calls; global calls always go
                // through the regular form path below.
                if (onScanner && ! globalState) {
                    boolean isOK = ((MultiboxConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, true);
                    if (isOK) {
                        showMessage(this, getString(R.string.barcode_itmes_start_scan), R.drawable.ic_info, 2000);
                        openDetailsForScanning();
                    }
                    return isOK;
                }

                // The configuration returns true on success, so hasproblem is its negation.
                boolean hasproblem = (! ((MultiboxConfiguration) part).onRALDAVIKOrderUpdated(this, currentOrder, intent, false));
                if (! hasproblem) {
                    // The reload timer is stopped only once a form has actually been opened.
                    finishReloadTimer();
                    return true;
                }
                // Only global calls show the missing form message. The loop then continues, so a
                // later "forms_app" part can still be tried before false is returned.
                if (globalState && hasproblem) {
                    setMessageNoMultiboxForm();
                }
            }
        }
        return false;
    }

    /**
     * Skipped when digital documents are enabled, so this and openDigitalDocumentByOrder never
     * both act for the same click. Empty lists and bad indexes are only logged.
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

    @Override
    protected void openMultiboxGlobal(Order order) {

        if (useDigitalDocument) {
            if (order == null) {
                openDigitalDocumentGlobal();
            }
            return;
        }
        Intent intent;

        // Fetched again on every call, so the field always reflects the current configuration.
        multiboxConfiguration = (MultiboxConfiguration) sconfig.getCurrentConfigurationPart("forms_app");
        if (multiboxConfiguration != null) {
            if (!multiboxConfiguration.enabled) {
                setMessageMultiboxNotEnabled();
                return;
            }

            intent = this.getIntent();
            if (order != null) {
                // Every branch that opens a form stops the reload timer first; in the openMultibox
                // branch this happens inside openMultibox on success.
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
                    // The panel extra is set only when neither an explicit order nor a form name
                    // is given.
                    intent.putExtra("showPanel", true);
                    if (openMultiboxByOrderState) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> 1");
                        openMultibox(true, false);
                    } else {
                        if (currentOrder == null) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "openMultiboxGlobal -> currentOrder is null");
                            // Without a selected order there is nothing to open, so the call ends
                            // silently apart from the log.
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
     * Looks up all views, picks the map or no map variant of the selected order card, and creates
     * the adapters. useRecyclerView must be set before this runs, because it decides which order
     * adapter is built.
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
        // TYPE_NULL keeps the input method from offering text entry for the date field; it still
        // receives the initial focus.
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

        // noGoogle is assigned only in the branch without Play services, so both checks here must
        // give the same answer as the one above.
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

        // The adapters are created only when a tour list is present; otherwise they stay null. Any
        // exception during creation is only logged, and listeners are still set afterwards.
        try {
            if (config.tourStorage != null && config.tourStorage.tourList != null) {
                adapter_tours = new TourListAdapter(getApplicationContext(), R.layout.ordermanagement_listview_tour, filterListTour);
                adapter_tours.setListViewClickHandler(this);

                // Exactly one order adapter is built: the recycler adapter over
                // recycleViewOrderList or the list adapter over filterListOrder; the other remains
                // null.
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

}
