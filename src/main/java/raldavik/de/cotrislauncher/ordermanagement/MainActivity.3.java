package raldavik.de.cotrislauncher.ordermanagement;

import android.view.View;
import android.widget.Button;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderFile;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderStorage;
import raldavik.de.cotrislauncher.ordermanagement.utils.TourListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends OrderManagementStandardActivity implements View.OnClickListener,
        OnMapReadyCallback, ListViewClickHandler,
        IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        OnLoadMoreDataListener, OnOrderClickListener {

    public enum Panel {
        OPEN,
        HIDE,
        TOGGLE,
        CLOSE
    }

    protected enum LastOrderType {
        LAST_OF_LIST,
        LAST_IN_LIST,
        OTHER_TOURS
    }

    protected TourListAdapter adapter_tours;
    private List<OrderFile> orderFiles = new ArrayList<>();
    protected Order currentOrder;
    protected int orderPosition;
    private int tourPosition;

    private boolean scanOrders;
    private boolean detailsOpenedForScanning;
    protected boolean openedByActiveOrder = false;
    private boolean startNextPausedOrder;

    private boolean useDeliveryNote;
    private boolean useDeliveryNoteBasic;

    private boolean mapButtonClicked;

    private boolean isTimedOperation = false;

    protected Button omamButtonNextState;

    protected int currentState = 0;

    private boolean doNotUseInternet = false;

    private boolean hideLastOrderMessage = false;

    private boolean isPanelVisible;

    /**
     * Reports read, then accepted, then active/started, in that order. This only happens for
     * TomTom when the SDK is not disabled.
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

    /**
     * A null order is ignored, so nothing is saved.
     */
    private void saveOrderState(Order currentOrder, String number) {
        if (currentOrder == null) return;
        config.saveOrderWithState(currentOrder.id, number);
    }

    /**
     * Sends the queued order states one at a time, starting at index counter; each success
     * schedules the next index on the UI thread. When a send reports failure the chain stops and
     * the remaining states stay queued.
     */
    private void sendOrderStates(final int counter, final boolean fromOverlayButton,
            final boolean fromLastInList, final boolean reloadList) {

        Order order = null;


        // Running past the end of the queue throws here, so the queue is cleared once every entry
        // has been walked. An empty or missing queue is cleared the same way. From the overlay
        // button the service connection is then re-established instead of reloading the list.
        try {
            order = config.orderStatesStorage.orderStates.get(counter);
        } catch (Exception e) {
            config.clearOrderStates();
            if (fromOverlayButton) {
                establishServiceConnection();
                return;
            }
        }

        // With reloadList, being offline or reaching the end of the queue refreshes the list
        // instead of sending. Offline, the queue is left untouched for a later attempt.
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
            if (order == null) return;
        }

        // Without internet use, the recursion only advances the index. The queue is therefore
        // walked synchronously and cleared without anything being sent.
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
            int counter2 = counter + 1;
            sendOrderStates(counter2, fromOverlayButton, fromLastInList, reloadList);
        }
    }

    /**
     * Sets the next state of the current order and starts the follow-up action
     */
    protected void sendNextState() {
        try {
            if (scanOrders && omamButtonNextState.getTag() != null && omamButtonNextState.getTag()
                    .equals("showMessage")) {
                showMessage(this, getString(R.string.process_package),
                        R.drawable.failed_icon, 2000);
                openDetailsForScanning();
                return;
            }

            if (currentOrder != null) {
                switch (currentOrder.state) {
                    // State 401 finishes the current order. An empty order list means the tour is
                    // done, otherwise the next order is started.
                    case "401":
                        if (config == null || config.orderStorage == null ||
                                config.orderStorage.orderList == null ||
                                config.orderStorage.orderList.size() == 0) {
                            MainActivity.this.currentOrder = null;
                            if (config != null) {
                                config.clearCurrentOrderStorage();
                            }

                            // More than one entry in the tour adapter means other tours remain.
                            // currentState becomes 1 for that case and 0 for the last tour.
                            if (adapter_tours.getCount() > 1) {
                                if (!hideLastOrderMessage) {
                                    MainActivity.this.setMessageLastOrder(
                                            LastOrderType.OTHER_TOURS);
                                } else {
                                    MainActivity.this.currentState = 1;
                                    MainActivity.this.prepareLastInList();
                                }
                            } else {
                                // When hideLastOrderMessage is set, the message is skipped and
                                // prepareLastInList runs directly.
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
                    case "221":
                    case "241":
                        // For 201, 221 and 241 the navigation state decides whether navigation
                        // starts or the order just moves to its next state.
                        if (currentOrder.getNavigationState(config.orderStates.statesList)) {
                            startNavigation();
                        } else {
                            setCurrentOrderState(currentOrder.getNextState(
                                    config.orderStates.statesList));
                        }
                        break;
                    case "298":
                        if (currentOrder.lastStateIsStarted()) {
                            startNavigation();
                        } else {
                            setCurrentOrderState(currentOrder.getNextState(
                                    config.orderStates.statesList));
                        }
                        // falls through: the next state is set afterwards in any case
                    default:
                        setCurrentOrderState(currentOrder.getNextState(config.orderStates.statesList));
                        break;
                }

                // The overlay button is refreshed and the order storage saved before the queued
                // states are sent and the list reloaded.
                checkOverlayButton();

                config.saveOrderStorageAll();
                sendOrderStates(0, false, false, true);
            }
        } catch (Exception e) {
            // Any failure while advancing is only logged, so the order keeps whatever state it had
            // reached.
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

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
                                    // A result of 0 from the server means no further order exists
                                    // in the list.
                                    if (config.currentOrderStorage.result == 0) {
                                        if (!hideLastOrderMessage) {
                                            setMessageLastOrder(LastOrderType.LAST_IN_LIST);
                                        } else {
                                            prepareLastInList();
                                        }
                                    } else {
                                        setCurrentOrder(false);
                                        // A newly started order always begins at state 102.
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

    private boolean startNextOrderOffline() {
        // Orders are chosen locally when offline, in timed operation, when opened from the active
        // order, or when the internet must not be used. With an empty order list it returns false,
        // so startNextOrder falls through to the server request.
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
                for (Order order : config.orderStorage.orderList) {
                    Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm",
                            "startNextOrderOffline -> order id is " + order.id);
                    // With startNextPausedOrder, every entry counts as after the current one, so
                    // the first open order in the list is taken. That can be the current order
                    // itself.
                    if (startNextPausedOrder) {
                        nextOrderFound = true;
                    } else {
                        if (order.id.equals(currentOrder.id)) {
                            nextOrderFound = true;
                            continue;
                        }
                    }

                    try {
                        // States below 301 count as open. Entries whose state is not a number are
                        // skipped.
                        if (Integer.parseInt(order.state) < 301) {
                            if (nextOrderFound) {
                                nextOrder = order;
                                break;
                            } else {
                                // Only the first open order before the current one is kept, as the
                                // wrap-around target.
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

            // Returning true even when no order was found keeps the caller from also asking the
            // server.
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

    private void showCurrentSelectedOrder() {
        // The visibility flag is flipped before the panel is toggled, keeping the two in step.
        isPanelVisible = !isPanelVisible;
        showPanel(Panel.TOGGLE);
    }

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

        // Orders in state 301 cannot be started. A position outside the list is logged and treated
        // the same way.
        if (order == null || order.state.equals("301")) {
            return false;
        }

        currentOrder = order;
        config.saveCurrentOrder(currentOrder);

        // Only orders below 201 are moved on. Order types 0 and 1 go to 201, 2 to 221 and 3 to
        // 241. Other types keep their state but still get the TomTom start states.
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

    private void pauseCurrentOrder(boolean reopenPanel, boolean sendState) {
        // The previous state is recorded before it is overwritten with 299.
        setLastOrderState();
        setCurrentOrderState("299");
        if (sconfig.isTomTom()) {
            config.updateTomTomOrder(currentOrder, TechnicalOrderState.SUSPENDED, null);
        }
        // sendState is passed on as reloadList. When it is false, states are sent without
        // refreshing the list afterwards.
        if (reopenPanel) {
            showPanel(Panel.HIDE);
            prepareOrders(tourPosition);
        }

        sendOrderStates(0, false, false, sendState);
    }

    private void cancelCurrentOrder() {
        // The state and TomTom update must come before removeCurrentOrder and the reset to null,
        // since both use currentOrder.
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
     * Only the first entry of currentOrderStorage.order is used. An empty or missing storage
     * leaves currentOrder unchanged.
     */
    private void setCurrentOrder(boolean loadValues) {
        if (config.currentOrderStorage != null && config.currentOrderStorage.order != null &&
                config.currentOrderStorage.order.size() > 0) {
            currentOrder = config.currentOrderStorage.order.get(0);
            if (loadValues) loadCurrentOrderValues();

            if (useDeliveryNote && sconfig.openDeliveryNote) {
                // The open flags are cleared before opening, so each delivery note opens only
                // once. The full delivery note takes precedence over the basic one.
                sconfig.openDeliveryNote = false;
                openDeliveryNote(false);
            } else if (useDeliveryNoteBasic && sconfig.openDeliveryNoteBasic) {
                sconfig.openDeliveryNoteBasic = false;
                openDeliveryNoteBasic(false);
            }
        }
    }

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
                // position must be a valid index into vehicleList. The order is only requested
                // from the server when nothing is stored locally.
                Vehicle vehicle = config.vehicleStorage.vehicleList.get(position);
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

    private void showInfoCurrentOrder() {
        showPanel(Panel.CLOSE);

        // currentState is restored after building the details, so opening them leaves the state
        // index as it was.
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

    private void openDetailsForScanning() {
        detailsOpenedForScanning = true;
        prepareDetailCurrentOrder(currentOrder);
    }

    /**
     * Preloading all files needs Wi-Fi and at least one stored order storage. Each missing
     * precondition shows its own message instead.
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
     * Walks every order of every storage by chaining callbacks: orderCounter advances within a
     * storage, then orderStorageCounter moves to the next storage at order 0. An index past the
     * last storage ends the walk and hides the progress display.
     */
    private void preloadAllOrderFiles(int orderStorageCounter, int orderCounter) {
        String msg = getString(R.string.load_all_order_files_counter);

        // Both counters are shown 1-based. For example, storage index 1 and order index 4 fill %1
        // with 5 and %2 with 2.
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

    private void loadAllOrderFiles(final Order order, final int orderStorageCounter,
            final int orderCounter) {
        config.checkOrderFiles(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean result) {
                if (result) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Files are only downloaded when the stored file ids differ from the
                            // server's. Otherwise the walk moves straight on to the next order.
                            if (!checkOrderFileIds(order.number)) {
                                config.loadOrderFiles(
                                        new NetworkOperation.OperationDoneListener() {
                                            @Override public void operationExecuted(
                                                    boolean result) {
                                                if (result) {
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override public void run() {


                                                            if (config.orderFiles != null) {
                                                                // Null entries in the downloaded file list are
                                                                // skipped.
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

        // orderIds is emptied before the check, so ids from an earlier order are never compared.
        // If the check fails or the device is offline, it stays empty.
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
     * An empty order number never counts as matching. Otherwise the local file ids must equal the
     * ids last received from the server.
     */
    private boolean checkOrderFileIds(String orderNumber) {
        if (orderNumber.isEmpty()) return false;
        String compareIds = config.checkOrderFileIds(orderNumber);

        return compareIds.equals(config.orderIds);
    }

    private void loadOrderFilesWithId(final Order order) {
        final boolean dataAvailable = checkOrderFileIds(order.number);

        // A download happens only when online, the server reported file ids, and the local files
        // do not match them. A failed download still shows the details, after a message.
        if (isConnectedToInternet && !config.orderIds.isEmpty() && !dataAvailable) {
            config.loadOrderFiles(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {
                    if (result) {
                        orderFiles = config.orderFiles;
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
            // Stored files are used when they match or when offline. Online with no ids from the
            // server, the details are shown with the file list cleared at the start of
            // loadOrderFiles.
            if (dataAvailable || !isConnectedToInternet) {
                config.loadLocalOrderFiles(order.number);
                orderFiles = config.orderFiles;
                prepareToggle(false, null);
            }

            if (checkFinishingOrScreen()) {
                showOrderDetailsWithFiles(order);
                prepareToggle(false, null);
            }
        }
    }
}
