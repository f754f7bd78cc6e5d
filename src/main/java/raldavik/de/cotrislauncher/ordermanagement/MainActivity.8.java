package raldavik.de.cotrislauncher.ordermanagement;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetailsListAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceSpinner;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;

/**
 * Order management screen: it lists orders, moves orders between states through confirmation
 * dialogs, and runs a reload timer and a GPS loop. Both loops are stopped whenever the screen
 * leaves the foreground.
 */
public class MainActivity extends OrderManagementStandardActivity
        implements View.OnClickListener, OnMapReadyCallback,
        ListViewClickHandler, IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        OnLoadMoreDataListener, OnOrderClickListener {
    /**
     * Set to 0 or 1 by the last-order dialog before prepareLastInList runs.
     */
    protected int currentState = 0;
    protected Order currentOrder;
    private Order currentBarcodeOrder;
    private String vehicleID;
    private Handler reloadHandler;
    private Handler gpsHandler;
    private Runnable runnableReloadTimer;
    private Runnable runnableGPSTimer;
    private OrderDetailsListAdapter adapter_order_details;
    private OrderDetails currentOrderDetails;
    private boolean handlerGPSStarted;
    private String appendingModules;
    private boolean useDigitalDocument;
    private boolean useDeliveryNote;
    private boolean useDeliveryNoteBasic;
    private boolean useMultibox;

    private boolean sendAndFinishOrder;

    public enum Panel {
        OPEN,
        HIDE,
        TOGGLE,
        CLOSE,
    }

    private boolean isFinished;
    private boolean qrCode = false;
    private boolean disableGPS = false;

    /**
     * Removes pending reload runnables and does nothing when there is no reload handler. Errors
     * are logged instead of thrown so that the teardown paths calling this still go on.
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
     * Starts a loop that calls setGPSOn every 3000 ms. The handlerGPSStarted guard keeps repeated
     * foreground events from posting a second chain. Nothing starts when GPS is disabled or there
     * is no handler.
     */
    private void startGPSHandler() {
        if (handlerGPSStarted) {
            return;
        }

        if(disableGPS || gpsHandler == null) {
            return;
        }

        // Clears any pending post of the runnable before scheduling a new one, so two chains never
        // run side by side.
        finishGPSHandler();

        // The runnable is created once and reused, so removeCallbacks in finishGPSHandler removes
        // the same instance that was posted.
        if (runnableGPSTimer == null) {
            runnableGPSTimer = new Runnable() {
                @Override
                public void run() {
                    // The loop stops itself once the activity is finished instead of posting
                    // again.
                    if (isFinished) {
                        finishGPSHandler();
                        return;
                    }

                    setGPSOn();

                    // Each run schedules the next one 3000 ms later. The chain runs until
                    // removeCallbacks or isFinished ends it.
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
                handlerGPSStarted = true;
            } else {
                finishGPSHandler();
            }

        } catch (java.lang.IllegalStateException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
        }
    }

    /**
     * Removes pending GPS runnables. A null handler means nothing was posted.
     */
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

    /**
     * Both loops are stopped before super.onDestroy so that no runnable fires on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        finishReloadTimer();
        finishGPSHandler();
        super.onDestroy();
    }

    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();
        finishReloadTimer();
        finishGPSHandler();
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
     * Selects which end-of-orders message setMessageLastOrder shows.
     */
    protected enum LastOrderType {
        LAST_OF_LIST,
        LAST_IN_LIST,
        OTHER_TOURS;
    }

    /**
     * Shows a dialog that cannot be cancelled, so OK is the only way out. OK sets currentState to
     * 0 for LAST_OF_LIST and 1 for OTHER_TOURS, leaves it unchanged for LAST_IN_LIST, and only
     * then calls prepareLastInList.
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

    private void setMessageDialog() {
        String text;

        // With no current order, or state 401, 299 or 301, the plain start question is asked. Any
        // other state asks about pausing the running order first.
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
                            // A next state of "0" or "401" removes the current order. Any other
                            // value pauses it.
                            if (nextStateValue.equals("0") || nextStateValue.equals("401")) {
                                removeCurrentOrder(false);
                            } else {
                                pauseCurrentOrder(false, false);
                            }
                        }
                    } catch (Exception e) {
                        // If computing the next state throws, the current state decides instead. A
                        // null state is reset first, then 401 removes the order and anything else
                        // pauses it.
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

                    // The selected order is started after the previous one was removed or paused.
                    // The panel opens only when the start reports success.
                    if (startSelectedOrder()) {
                        openPanel(true);
                    }
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setMessageDetailsNoConnection(Order order) {
        // Warns only when offline and the order's files flag is "1". Otherwise it returns without
        // a dialog.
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
     * Dialog for one package barcode: confirm scans again, cancel needs a reason. The reason list
     * follows the ordertype of currentBarcodeOrder (1 service, 2 pickup, 3 delivery). It defaults
     * to 1 when there is no barcode order.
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

        // With no reasons to pick from (null or empty list, or an ordertype outside 1 to 3), a
        // free-text field replaces the spinner.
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
                            // An empty reason is rejected with a 2000 ms message. The dialog still
                            // closes below, and the package keeps its icon and nothing is sent.
                            if (reason.equals("")) {
                                showMessage(MainActivity.this, getString(R.string.reason_missing), R.drawable.failed_icon, 2000);

                            } else {
                                currentOrderDetails.changeIcon(false, reason);
                                // The order id falls back from the barcode order to the current
                                // order to "", so the reason is still sent when either is missing.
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
                    // Only a confirm makes the order current and saves it. The choice itself is
                    // stored in sconfig.sendAndFinishOrder, and the document opens in both cases.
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
     * Builds the tour summary by placeholder replacement: one account uses named placeholders, all
     * others use %1 to %7. For example, serviceCount 3 turns "%1" into "3". A null info string
     * makes replace throw, which is logged and no dialog is shown.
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
     * Sets module flags from appendingModules, a ";"-separated list. For example,
     * "multibox;delivery_note" sets useMultibox and useDeliveryNote. Unknown names and empty
     * entries, as in "a;;b", are ignored. Flags are only ever set true here, never cleared.
     */
    private void setModule() {
        if (appendingModules == null || appendingModules.equals("")) {
            setModuleByConfig();
            return;
        }

        try {
            String[] modules = appendingModules.split(";");

            // A string made only of separators, such as ";;", splits into an empty array.
            // setModuleByConfig only sets flags true, so reaching it again below gives the same
            // result.
            if (modules.length == 0) {
                setModuleByConfig();
            }

            for (String module : modules) {

                if (module == null || module.equals("")) {
                    continue;
                }

                // -1 stays for unknown names and matches no case in the second switch.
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
     * Turns on the flag for each enabled configuration part whose app name matches. Disabled or
     * unmatched parts leave the flags as they are.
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

    @Override
    protected void handleConnectedState() {
        // In QR mode the stored vehicle ID is cleared before scanning starts. Otherwise the order
        // states are loaded.
        if (qrCode) {
            config.saveVehicleID("");
            initializeScanFunction();
        } else {
            loadOrderStates();
        }
    }

    private void initializeScanFunction() {
        try {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } catch (Exception e) {
            // A failed scanner launch is only logged, and no dialog or retry follows.
            Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", "integrator scanning: " + e.getMessage());
        }
    }

    /**
     * Replaces vehicleID, matched against vehicle cin values, with the numeric id of the first
     * matching vehicle. For example, a match with id 12 gives "12". A null or empty value, or no
     * match, leaves vehicleID unchanged.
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
}
