package raldavik.de.cotrislauncher.ordermanagement;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OrderListRecyclerAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsStorage;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.TourListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.ordermanagement.utils.VehicleListAdapter;
import raldavik.de.cotrislauncher.util.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Walks from vehicles to tours to orders to order details; currentState records which list the
 * shared ListView shows.
 */
public class MainActivity extends OrderManagementStandardActivity
        implements View.OnClickListener,
        OnMapReadyCallback, ListViewClickHandler,
        IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnLoadMoreDataListener,
        OnOrderClickListener {

    protected OrderListAdapter adapter_orders;
    private OrderDetailsListAdapter adapter_order_details;
    protected TourListAdapter adapter_tours;
    private VehicleListAdapter adapter_vehicles;

    private List<OrderDetails> orderDetailsList = new ArrayList<>();
    private List<OrderDetails> filterListDetails = new ArrayList<>();
    private List<Tour> filterListTour = new ArrayList<>();
    private List<Vehicle> filterVehicleList = new ArrayList<>();

    protected int orderPosition;
    private int tourPosition;
    private String vehicleID;
    private int filteredOrderCount;
    /**
     * Page size for the recycler view: how many orders are loaded at first.
     */
    private int maxListCount = 5;

    protected boolean openedByActiveOrder = false;
    private boolean isPanelVisible, loadManually, clickPerformed;
    private boolean isTimedOperation = false;
    private boolean isFromInfoIconClick = false;

    // order status
    protected Button omamButtonNextState;
    protected int currentState = 0; // 0 -> vehicles / 1 -> tours / 2 -> orders / 3 -> order details
    protected Order currentOrder;
    private Order selectedOrder, selectedOrderForDetails;
    private Tour selectedTour;
    private boolean bundleExtra = false;

    private boolean qrCode = false, useDeliveryNote, useDeliveryNoteBasic, useDigitalDocument, useMultibox,
            scanOrders, detailsOpenedForScanning, backPressed, autoProcessingScans, useRecyclerView;

    private Order currentBarcodeOrder;

    private ListView omamTourListView;
    private OrderListRecyclerAdapter recyclerAdapterOrders;

    public enum Panel {
        OPEN,
        HIDE,
        TOGGLE,
        CLOSE
    }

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

            // A null vehicleID lists no vehicle at all, while an empty one lets every vehicle pass
            // the id check, leaving only the account filter.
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

        // A single remaining vehicle is selected without a click: its id is saved and tours are
        // prepared directly.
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

                            if (!vehicleID.equals(selectedVehicleID)) {
                                vehicleID = selectedVehicleID;
                                config.saveVehicleID(vehicleID);

                                // Saved data is cleared only when the selected vehicle actually
                                // changes; picking the same vehicle again keeps it.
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

            prepareToggle(false, null);
        }
    }

    private void showTours() {
        if (config.tourStorage.tourList.size() == 0) {
            showToast(raldavik.de.cotrislauncher.R.string.no_tours_found);
            isTimedOperation = false;
            return;
        }

        filterListTour.clear();
        adapter_tours.clear();
        currentState = 1;

        // Saved orders are reset before the loop below, so the per-tour prefetch refills them;
        // offline the saved orders are kept.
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
                // Orders are prefetched for every stored tour, including tours the account filter
                // hides from the list.
                loadOrders(element.id, true);  // prefetch orders for order selection on the background
            }
        }

        // Cleared after use, so a later call does not reset the saved orders again without a new
        // manual reload.
        loadManually = false;

        adapter_tours.notifyDataSetChanged();
        String tourID = config.getSavedTourID();

        omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, final int position,long arg3) {
                prepareOrdersByAccount(position);
            }
        });

        // A saved tour id takes priority over auto-opening a single tour, and it must be numeric
        // for parseInt. If the id is not in the list, nothing is opened.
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

        showPanel(Panel.TOGGLE);
        backPressed = false;
    }

    private void showOrders(int tourID) {
        // The order storage must switch to this tour and hold orders; otherwise only a toast is
        // shown and the list stays as it was.
        if (config.setOrderStorageByTourId(tourID) && config.orderStorage.orderList.size() != 0) {
            if (useRecyclerView) {
                // The removal is reported with the old size before the list is cleared, so the
                // adapter still sees the items it is told about.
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

                    // The index counts only orders that pass the account filter and starts at 1,
                    // so the third visible order gets "3" whatever its place in storage.
                    index++;
                    order.index = Integer.toString(index);
                    getOrderList().add(order);

                    filteredOrderCount++;
                }

                // In recycler mode only the first maxListCount accepted orders are loaded; the
                // check sits outside the filter, so the loop ends as soon as the fifth order is
                // added.
                if (useRecyclerView && index >= maxListCount) {
                    break;
                }
            }

            setSelection();

            if (useRecyclerView) {
                if (getOrderList().size() > maxListCount) recyclerAdapterOrders.setInitializing();
                // Records how many orders the recycler view holds after the first load.
                config.recyclerViewCounter = getOrderList().size();

                recyclerAdapterOrders.notifyItemRangeChanged(0, getOrderList().size());
            } else {
                adapter_orders.notifyDataSetChanged();
                omamTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                        try {
                            orderPosition = position;
                            selectedOrder = Objects.requireNonNull(adapter_orders.getItem(position));

                            if (currentOrder != null) {
                                // Only the active order opens the panel directly; any other order
                                // goes through the message dialog first.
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

            openCurrentOrder();
        } else {
            showToast(raldavik.de.cotrislauncher.R.string.no_orders_found);
        }
    }

    private void showDetail(int position, Order order) {
        // Nothing happens while the order list is empty, even if an order is passed in.
        if (getOrderList().size() == 0) return;

        currentState = 3;

        adapter_order_details.clear();
        filterListDetails.clear();
        omamTourListView.setAdapter(adapter_order_details);

        // Without an order, it is looked up by position; an out-of-range position is only logged
        // and leaves order null, so nothing below runs.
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
            // Marks a timed operation, so the next showTours with a connection resets the saved
            // orders.
            isTimedOperation = true;
            loadManually = false;
            loadOrderFiles(order);

            if (detailsOpenedForScanning) {
                showPanel(Panel.CLOSE);
            }
        }
    }

    private void fillOrderDetailsByOrder(Order order) {
        // Rows are added in a fixed order: barcode items, attachments, URL, fixed fields, then
        // importer fields.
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
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.timespan), order.getFromTill2(), false, false));
        orderDetailsList.add(new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.duration), order.getDuration(), false, false));

        // define dynamic importer field values
        String importerList = prepareString(order.importer);

        // An empty importer string adds no extra rows; importer data that cannot be loaded adds
        // none either.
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

    private void checkAndAddOrderDetailsAttachments(Order order) {
        // Each attachment type that is present adds one row with empty header and value, marked
        // only by its flag.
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

    private void addOrderBarcodeItems(Order order) {
        for (Order.BarcodeItem barcode : order.barcodeItems) {
            OrderDetails orderDetail = new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.order_package), barcode.barcode, false, scanOrders);

            orderDetail.setDataByBarcodeItem(barcode);
            orderDetailsList.add(orderDetail);
        }
    }

    private String getDeliveryNoteNumber(String str) {
        // Expects "number=" followed later by "&", else substring throws
        // StringIndexOutOfBoundsException; e.g. "doc?number=4711&x=1" gives "4711".
        String tmp = str.substring(str.indexOf("number="));
        return tmp.substring(tmp.indexOf("=") + 1, tmp.indexOf("&"));
    }

    private void addURL(Order order) {
        if (order.hasValidUrl()) {
            OrderDetails orderDetail = new OrderDetails(getResources().getString(raldavik.de.cotrislauncher.R.string.order_url), order.url, false, false);

            // A delivery note row shows the note number instead of the full URL.
            if (orderDetail.isDeliveryNote) {
                orderDetail.header = getResources().getString(raldavik.de.cotrislauncher.R.string.delivery_note);
                orderDetail.value = getDeliveryNoteNumber(orderDetail.value);
            }

            orderDetailsList.add(orderDetail);
        }
    }

    private boolean allBarcodeItemsScanned(Order order) {
        if (order == null) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "ordermanagement MainActivity -> allItemsScanned order is null");
            return false;
        }

        if (order.barcodeItems.size() > 0) {
            for (Order.BarcodeItem barcodeItem : order.barcodeItems) {
                // A cancelled item counts as done; an order without barcode items counts as fully
                // scanned, a null order never does.
                if (!barcodeItem.scanned && !barcodeItem.cancelled) return false;
            }
        }

        return true;
    }

    private void setSelection() {
        if (currentOrder == null) return;

        if (useRecyclerView) {
            if (recyclerAdapterOrders.getItemCount() == 0) return;

            for (int i = 0; i < recyclerAdapterOrders.getItemCount(); i++) {
                Order item = recyclerAdapterOrders.getOrder(i);

                // Exactly the orders whose number matches the current order are marked; all others
                // are unmarked. Null items are skipped.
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

    private void setCurrentOrderBarcodeDetails(OrderDetails details) {
        if (details == null || currentBarcodeOrder == null)  {
            return;
        }

        if (currentBarcodeOrder.barcodeItems.size() > 0) {
            for (Order.BarcodeItem barcodeItem : currentBarcodeOrder.barcodeItems) {
                // Items are matched by barcode value, so every item sharing that barcode takes
                // over the details.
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

            // The flag is cleared after opening the multibox, so completing the scan opens it
            // once.
            if (detailsOpenedForScanning) {
                openMultibox(false, false);
                detailsOpenedForScanning = false;
            }
        }
    }

    private void resetCurrentOrderBarcodeDetails() {
        if (currentOrder == null) return;

        // Only the scanned flags are reset; cancelled items stay cancelled.
        for (Order.BarcodeItem barcodeItem : currentOrder.barcodeItems) {
            barcodeItem.scanned = false;
        }
    }

    private void removeCurrentOrder(boolean reset) {
        try {
            if (currentOrder == null || config.orderStorage.orderList.size() == 0) return;

            for (Order order : config.orderStorage.orderList) {
                if (order.id.equals(currentOrder.id)) {
                    // Removing inside the for-each is only safe because the loop breaks right
                    // after; continuing would throw ConcurrentModificationException. Only the
                    // first order with a matching id is removed.
                    config.orderStorage.orderList.remove(order);
                    break;
                }
            }

            // The order list is rebuilt only while orders are shown and a reset is requested.
            if (currentState == 2 && reset) {
                prepareOrders(tourPosition);
            }
        } catch (Exception e) {
            // order list not available
        }
    }

    private void openCurrentOrder() {
        if (currentOrder != null) {
            // bundleExtra is consumed here, so the panel is opened this way only once.
            if (bundleExtra) {
                openPanel(true);
                bundleExtra = false;
                return;
            }

            if (isCurrentOrderInTour()) {
                // Both early returns leave openedByActiveOrder and isFromInfoIconClick unchanged;
                // only the paths below reset them.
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

    protected void setCurrentOrderState(String state) {
        if (currentOrder == null) return;

        // without a given state, reset and take the order's state
        if (state == null) {
            resetOrderState();
            state = currentOrder.state;
        }

        // set state values
        currentOrder.state = state;
        // The state is stored on the order, persisted as current order and mirrored into the order
        // list before the values are reloaded, so all copies agree.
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

        // A digital document takes priority over the multibox; at most one of them is opened.
        if (useDigitalDocument) {
            multiboxOpened = openDigitalDocument(false);
        } else if (useMultibox)
            multiboxOpened = openMultibox(false, autoProcessingScans);

        if (useDeliveryNote || useDeliveryNoteBasic) {
            // If the multibox was opened the delivery note is appended to it, otherwise it is
            // opened directly, with the full note preferred over the basic one.
            if (multiboxOpened) {
                appendDeliveryNoteOpening();
            } else if (useDeliveryNote) {
                openDeliveryNote(false);
            } else if (useDeliveryNoteBasic) {
                openDeliveryNoteBasic(false);
            }
        }
    }

    private void saveOrderStateInList(Order orderCurrent) {
        if (orderCurrent == null || config.orderStorage == null || config.orderStorage.orderList == null || config.orderStorage.orderList.size() == 0) return;

        for (Order order : config.orderStorage.orderList) {
            // Only the first order with a matching id is updated.
            if (order.id.equals(orderCurrent.id)) {
                order.state = orderCurrent.state;
                break;
            }
        }
    }

    private void updateTomTomOrderState(String state) {
        if (sconfig.isTomTom() && !sconfig.disableSDK) {
            // A switch on a null string throws NullPointerException, so state must be set; codes
            // not listed leave the TomTom order unchanged.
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

}
