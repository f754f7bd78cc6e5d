package raldavik.de.cotrislauncher.ordermanagement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OrderListRecyclerAdapter;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.NotificationService;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.services.OverlayButtonFocusChangedHandler;
import raldavik.de.cotrislauncher.util.services.OverlayButtonService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends OrderManagementStandardActivity implements View.OnClickListener, OnMapReadyCallback, ListViewClickHandler, IConnectionListener<NavigationProvider>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnLoadMoreDataListener, OnOrderClickListener {
    protected Order currentOrder;
    protected int orderPosition;
    protected EditText omamDateText;
    protected EditText omamFilterBox;
    protected List<Order> filterListOrder = new ArrayList<>();
    private boolean hideHoverButton;
    private boolean useRecyclerView;
    private boolean fromGlobalMain;
    private boolean finishOrderFromDocument;
    private boolean layerNotOpenBy401;
    private Order selectedOrder;
    private OrderListRecyclerAdapter recyclerAdapterOrders;
    private RecyclerView omamRecyclerViewData;
    private OverlayButtonService overlayButtonService;
    private OverlayButtonFocusChangedHandler overlayButtonFocusChangedHandler;
    private ServiceConnection serviceConnection;
    private ServiceConnection notifyServiceConnection;
    private ListView omamTourListView;
    private List<Order> recycleViewOrderList = new ArrayList<>();
    /**
     * Speichert den aktuellen Status des Such- bzw. Auswahlzustands
     * Mögliche Zustände:
     * 0 - Suche von Fahrzeugen
     * 1 - Suche von Touren
     * 2 - Suche von Aufträgen
     * 3 - Suche von Dokumenten
     */
    protected int currentState = 0;
    /**
     * Flag, ob die Ansicht über den aktiven Auftrag geöffnet wurde
     */
    protected boolean openedByActiveOrder = false;
    protected boolean navigationWorked = false;
    protected boolean fromMultibox = false;
    protected boolean setNextState = false;
    private String plugin;
    private boolean bound = false;
    private Context notificationContext;
    private int maxListCount = 5;

    /**
     * Binds the notification service and also starts it, so it keeps running after an unbind.
     * Nothing happens if the service is already bound, no vehicle is saved, or
     * prepareNotificationService has not created the connection yet.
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
            // The context is kept so removeNotification unbinds through the same context that did
            // the binding.
            notificationContext = mainContext;
            //try to bind the service
            mainContext.bindService(serviceIntent, notifyServiceConnection, Context.BIND_AUTO_CREATE);

            // From Android O on, a service started from the background must go through
            // startForegroundService. The service then has to call startForeground shortly after,
            // or the system stops it.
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
     * The connection object is created only once and reused. unbindService needs the same instance
     * that was passed to bindService.
     */
    private void prepareNotificationService(final Context mainContext) {

        if (notifyServiceConnection == null) {
            notifyServiceConnection = new ServiceConnection() {


                //binding to the service
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The cast relies on the service running in this process and returning its
                    // LocalBinder.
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
                    // bound becomes true only when the connection is actually established, not
                    // when bindService is called.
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
     * Runs only while a service instance is known. bound is cleared first so
     * startNotificationService can bind again later. An unbind that fails, for example because
     * nothing is registered, is ignored.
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
        // No overlay button is shown in kiosk mode or when the hover button is hidden.
        if (sconfig.isKioskMode || hideHoverButton) {
            return;
        }
        // The application context is used for binding and is handed to the service, so the binding
        // does not depend on this activity instance.
        final Context context = this.getApplicationContext();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder binder) {
                OverlayButtonService.LocalBinder localBinder = (OverlayButtonService.LocalBinder) binder;
                overlayButtonService = localBinder.getService();
                overlayButtonService.setContext(context);
                // The service itself becomes the focus handler, so checkOverlayButton notifies the
                // service it holds.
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
            mainContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Starting the service after binding keeps it alive when the binding is released.
            mainContext.startService(serviceIntent);
        } catch (Exception ignored) {
        }
    }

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
     * Notifies the focus handler once and then drops the service reference. Later calls do nothing
     * until a new connection sets overlayButtonService again.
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
        // The progress bar is hidden after a fixed 5000 ms, whether or not the view has finished
        // preparing.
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
     * Adds the next page of orders to the recycler list. A null entry is shown as the loading row
     * for 500 ms. Then it is taken out and up to maxListCount more storage entries are examined,
     * starting at config.recyclerViewCounter.
     */
    @Override
    public void onLoadMore() {
        try {
            // Paging starts only when the storage and the shown list each hold at least
            // maxListCount (5) orders. A shorter shown list means everything already fits, so no
            // loading row is added.
            if (config.orderStorage.orderList.size() < maxListCount || getOrderList().size() < maxListCount) {
                return; //nothing to page if fewer orders than maxListCount are available or shown
            }
            // The null entry is the loading row. Code that walks the shown list must allow for
            // this one null until the delayed task removes it.
            getOrderList().add(null);
            // Adapter notifications are posted to the view so they run outside the current scroll
            // or layout pass, where RecyclerView rejects structural changes.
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
                                    // After the removal, size() equals the index the placeholder
                                    // had. A list of 6 with the loading row at 5 shrinks to 5, so
                                    // item 5 is reported removed.
                                    recyclerAdapterOrders.notifyItemRemoved(getOrderList().size());
                                }
                            });
                        }
                        //set the new orders below the loadmore remove
                        if (config.recyclerViewCounter < config.orderStorage.orderList.size()) {
                            // the next load continues after the last checked order
                            int lastIndex = 0;
                            // The window covers maxListCount storage indices. With counter 5 it is
                            // indices 5 to 9. Null, filtered and duplicate entries still use up a
                            // slot, so a page can add fewer than five orders.
                            for (int i = config.recyclerViewCounter; i < (config.recyclerViewCounter + maxListCount); i++) {
                                // Reaching the end of storage shows the "no additional data" toast
                                // and ends this page early.
                                if (i >= config.orderStorage.orderList.size()) {
                                    showToast(getString(R.string.no_additional_data));
                                    break;
                                }
                                // Records every examined index, including skipped ones, so the
                                // next page does not re-check them.
                                lastIndex = i;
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
                                // index is the 1-based display position. With 5 orders shown, the
                                // new one gets "6".
                                currentOrder.index = Integer.toString(getOrderList().size() + 1);
                                getOrderList().add(currentOrder);
                                omamRecyclerViewData.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerAdapterOrders.notifyItemInserted(getOrderList().size() - 1);
                                    }
                                });
                            }
                            // The next page resumes after the last examined index. Window 5..9
                            // gives a counter of 10.
                            config.recyclerViewCounter = lastIndex + 1;
                        }
                        // setLoaded is called even when nothing was added, so the adapter can ask
                        // for more again.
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

    /**
     * Duplicates are detected by id, not by number as in the click handler.
     */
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
        // Resetting the counter makes the next page start again at storage index 0.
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
                // The clicked order counts as the current one when the numbers are equal; ids are
                // not compared.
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
        // Both paging and filtering go through this list, so the view mode decides which list they
        // change.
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
        // A null plugin means no plugin, so every plugin check is false.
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
     * Returns true when the item should be shown. Without the layer plugin the base filter is
     * used.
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
            if (sconfig.debugMode) {
                Toast.makeText(this, "Aus Hauptmenü heraus geöffnet!", Toast.LENGTH_SHORT).show();
            }
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "Aus Hauptmenü heraus geöffnet!");
            // The flag is used up by this one call. The next call goes on to the state handling.
            fromGlobalMain = false;
            return;
        } else if (currentOrder != null) {
            if (sconfig.debugMode) {
                Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "setButtonNextStateLayer -> current state is " + currentOrder.state);
            }
            if (finishOrderFromDocument) {
                finishOrderFromDocument = false;
                // Finishing from a document is treated as state 206, which opens the document or
                // hands over to prepareOrdersLayer.
                currentOrder.state = "206";
            }
            switch (currentOrder.state) {
                // 201, 221 and 241 are the starting states that resetStateLayer assigns per order
                // type. From any of them the order moves on to its next state.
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

                    // layerNotOpenBy401 is set only by the 206 branch. When it is set, the
                    // document was already opened and is not opened a second time. The flag is
                    // cleared afterwards in both cases.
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
                    // When navigation succeeded, this returns before layerNotOpenBy401 is set, so
                    // a following 401 opens the document.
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

    private void prepareOrdersLayer() {
        // wenn über multibox gestartet und zurückgekehrt wurde
        if (fromMultibox) {
            // The flag is cleared before any handling, so a later return without a multibox start
            // does not repeat this step.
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
            return;
        }

        if (sconfig.debugMode) {
            Util.writeLog(Util.LOG_TYPE.DEBUG, "OrderMgm", "resetStateLayer entered");
        }

        // Types 0 and 1 share 201. Any other type keeps its current state, but the button text is
        // still refreshed and everything is saved.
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
        // All orders are saved, not only the current one.
        config.saveOrderStorageAll();
    }

    private boolean filterLayer(Object item) {
        try {
            // 0: Filter für Fahrzeugliste
            // 1: Filter für Tourenliste
            // 2: Filter für Auftragsliste
            // 3: Filter für Dokumentensuche
            // (true für anzeigen | false für ausblenden)
            int currentStateIntern = (openedByActiveOrder) ? 3 : currentState;
            // In the order list, orders in state 401 or 301 are always hidden, even with empty
            // filter fields.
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
                // The item type must match the state: Vehicle for 0, Tour for 1, Order for 2,
                // OrderDetails for 3. A mismatch lands in the ClassCastException handler, which
                // shows the item.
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
                                // The filter (dd.MM.yyyy) and the tour date (yyyy-MM-dd) are both
                                // parsed in UTC, so the same calendar day gives equal Date values.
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
                                    // A tour is hidden only when both dates parse and differ. An
                                    // invalid filter date or tour date keeps the tour visible.
                                    parsedOk = tmp.equals(tourDate); // Datum einbeziehen
                                }
                            } catch (ParseException e) {
                                // Parsen fehlgeschlagen, Datum nicht berücksichtigen
                                parsedOk = true;
                            }
                        }

                        // Text matching ignores case and matches substrings; an empty filter box
                        // matches every tour.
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
            // Items of an unexpected type are shown rather than hidden.
            return true;
        }
        return true;
    }

    public enum Panel {
        OPEN,
        HIDE,
        TOGGLE,
        CLOSE
    }

    //endregion

    //region Raldavik Connect Functions

    protected enum LastOrderType {
        LAST_OF_LIST,
        LAST_IN_LIST,
        OTHER_TOURS
    }

    private void overwriteDebugMode() {
    }

    //endregion

    //region GoogleApiClient

    @Override
    public void onConnected(Bundle bundle) {

    }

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

    @Override
    public void onServiceDisconnected(NavigationProvider provider) {

    }
}
