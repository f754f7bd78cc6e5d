package raldavik.de.cotrislauncher.ordermanagement;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnLoadMoreDataListener;
import raldavik.de.cotrislauncher.ordermanagement.recyclerviewutils.OnOrderClickListener;
import raldavik.de.cotrislauncher.ordermanagement.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderManagementStandardActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.util.Util;
import java.util.Objects;

/**
 * This screen walks from vehicles to tours to orders to one order's details, as recorded in
 * currentState. It also keeps a collapsible panel for the current order and reloads data on a 15
 * minute timer.
 */
public class MainActivity extends OrderManagementStandardActivity implements  View.OnClickListener, OnMapReadyCallback, ListViewClickHandler, IConnectionListener<NavigationProvider>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnLoadMoreDataListener, OnOrderClickListener {

    public enum Panel {
        OPEN, HIDE, TOGGLE, CLOSE
    }

    protected Order currentOrder;
    protected boolean openedByActiveOrder = false;

    private LinearLayout selectedCurrentContent, omamOrderManagementLayout, omamLayoutTitleList;
    private ConstraintLayout selectedCurrentHead, omamHeader, omamFooter;
    private CardView selectedCurrentInfo, selectedCurrentMap;
    private LinearLayout selectedCurrentMapCard;
    private ImageView selectedCurrentHeadLeft, selectedCurrentHeadRight, selectedCurrentMapButton, selectedCurrentInfoIcon,
            selectedCurrentInfoFile, selectedCurrentUrl, selectedCurrentMultibox, selectedCurrentRoute;
    private ImageView omamImageSearch, omamImageBack, omamImageSearchBack, omamImageSearchLense, omamActualize, omamDownload;
    protected EditText omamFilterBox, omamDateText;
    private TextView omamTitleListTextView, omamTitlelistDetails;
    protected Button omamButtonNextState;
    private Button omamButtonCancel, omamButtonPause;
    private FrameLayout osoFrameLayoutFile, osoFrameLayoutUrl;
    private boolean isPanelVisible, clickPerformed, mapButtonClicked;
    private boolean handlerReloadTimerStarted;
    private Handler reloadHandler, gpsHandler;
    private Runnable runnableReloadTimer;
    private Order selectedOrder;
    private Tour selectedTour;

    private boolean isTimedOperation = false;
    private boolean isFromInfoIconClick = false;

    // value for current Activity as integer. This will have one of the values 0, 1, 2, and 3. It represents the activity state:
    // 0 means we show the vehicles
    // 1 means we show the tours for one vehicle
    // 2 means we show the orders of one tour
    // 3 means we show the details of one order
    protected int currentState = 0;

    private boolean routingFromButton = false;
    private boolean doNotUseInternet = false;
    private boolean loadManually;
    private boolean scanOrders;
    private boolean useDigitalDocument;
    private boolean useMultibox;
    private boolean isFinished;
    private boolean resetOrderDetailsBarcodeItems;

    private void setListener() {

        omamImageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                omamHeader.setVisibility(View.GONE);
                omamFooter.setVisibility(View.VISIBLE);
                // The filter box gets focus first, because showSoftInput only acts on a focused
                // view.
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
                        // getCurrentFocus may be null. requireNonNull turns that into an exception
                        // that is ignored, so the keyboard stays as it is.
                        imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException e) {
                        // nothing to do here
                    }
                }
                // Both filter texts are cleared before setFilter so the list is no longer
                // filtered.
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
                    // The flag is set before setMapStatus and showMapPanel run.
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
                    // A digital document takes precedence over the multibox. If neither is
                    // enabled, the click does nothing.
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
                // clickPerformed is only raised when the panel was closed at the time of the
                // click.
                if (!isPanelVisible)
                    clickPerformed = true;
                showCurrentSelectedOrder();
            }
        });

        omamActualize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised before the check so a manual-only configuration lets this
                // load through. If the check fails, it is lowered again so a later timer tick does
                // not treat it as a manual request.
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
                // Enter or Done applies the filter, and so does any action on an empty box.
                // Returning false lets the default editor handling continue.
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

    private void setButtonNextText() {

        // The caller must ensure currentOrder is non-null. Known state labels are mapped to button
        // texts, and any other label is shown unchanged.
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

    protected void setButtonNextState() {
        // Without a current order, the buttons keep whatever state they had.
        if (currentOrder == null) {
            return;
        }

        setButtonNextText();

        // A null state is replaced with "102" so the equals calls below cannot throw.
        if (currentOrder.state == null) {
            resetOrderState();
        }

        // States 299, 301 and 401 disable cancel and pause. The next-state button is not affected
        // by this flag.
        boolean enableButtons = !currentOrder.state.equals("299") && !currentOrder.state.equals("301") && !currentOrder.state.equals("401");

        if (scanOrders) {
            // Barcode items are built before the reset and before allBarcodeItemsScanned reads
            // them.
            currentOrder.setBarcodeItems();
            // This flag was set by isStartNavigation on an earlier call, because the check below
            // runs after this one.
            if (resetOrderDetailsBarcodeItems) {
                resetCurrentOrderBarcodeDetails();
            }
            // Short-circuit: when the order has arrived, isStartNavigation is not called, so
            // resetOrderDetailsBarcodeItems keeps its previous value. While items are still
            // unscanned, the button is greyed out and tagged "showMessage". Otherwise it gets its
            // normal colour and the tag is cleared.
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

    private boolean isArrivedAtDestination() {
        // Arrival is state 202, 222 or 242.
        return (currentOrder.state.equals("202") || currentOrder.state.equals("222") || currentOrder.state.equals("242"));
    }

    private boolean isStartNavigation() {
        // Side effect: this stores the result for the next setButtonNextState call. It is only
        // true for a new order in state 201, 221 or 241.
        resetOrderDetailsBarcodeItems = currentOrder.newOrder && (currentOrder.state.equals("201") || currentOrder.state.equals("221") || currentOrder.state.equals("241"));
        return resetOrderDetailsBarcodeItems;
    }

    private void resetOrderState() {
        currentOrder.state = "102";
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // This runs only when the activity handles the change itself instead of being recreated,
        // so margins and orientation are adjusted by hand.
        super.onConfigurationChanged(newConfig);

        setMargins(true);
    }

    /**
     * Margins are raw pixel values, not dp. Landscape places the cards side by side and portrait
     * stacks them. With layout false, only the margins change.
     */
    private void setMargins(boolean layout) {
        if (isLandscape()) {
            if (layout) {
                selectedCurrentMapCard.setOrientation(LinearLayout.HORIZONTAL);
            }
            ((ViewGroup.MarginLayoutParams) selectedCurrentInfo.getLayoutParams()).setMargins(4, 8, 8, 8);
            // Changing the params in place does not trigger a new layout by itself.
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

    private void setListTitleAndFields() {
        omamDateText.setVisibility(View.GONE);
        omamFilterBox.setVisibility(View.VISIBLE);
        omamActualize.setVisibility(View.VISIBLE);
        omamDownload.setVisibility(View.VISIBLE);
        omamFilterBox.setText("");
        omamDateText.setText("");
        omamTitlelistDetails.setText("");
        // The shared fields are reset above, then adjusted per state. State 0 has no download,
        // state 2 requires selectedTour to be non-null, and state 3 has neither reload nor
        // download.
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
     * HIDE also hides the head. CLOSE keeps the head visible so tapping it can reopen the panel.
     * Both restore the list and set the arrows to up.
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
                // TOGGLE recurses at most once. Without a current order it always hides the panel
                // completely.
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
     * Only an animated open initializes the map.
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
     * Both handlers post to handlerLooper, not necessarily to the UI thread.
     */
    private void initializeHandler() {
        reloadHandler = new Handler(handlerLooper);
        gpsHandler = new Handler(handlerLooper);
    }

    /**
     * Only one reload cycle may be scheduled. The flag is set before any posting, so further calls
     * return at once.
     */
    private void startReloadTimer(String source) {
        if (handlerReloadTimerStarted)
            return;

        if ((!doNotUseInternet) && (reloadHandler != null)) {
            handlerReloadTimerStarted = true;
            finishReloadTimer();

            // The runnable is built once and reused, so every start posts the same instance.
            if (runnableReloadTimer == null) {
                runnableReloadTimer = new Runnable() {
                    @Override
                    public void run() {
                        String message = "";
                        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startReloadTimer do stuff");
                        if (isFinished) {
                            finishReloadTimer();
                        } else {
                            // All conditions must hold for an automatic load: online, either
                            // automatic loading allowed or a manual request pending, no load
                            // already marked running, and not opened by an active order or an info
                            // icon click.
                            if (isConnectedToInternet && (!sconfig.loadDataManuallyOnly || loadManually) && !isTimedOperation && !openedByActiveOrder && !isFromInfoIconClick && !doNotUseInternet) {
                                // Set before loadData is posted so later ticks skip loading until
                                // something clears the flag. Clearing loadManually means one
                                // manual request allows exactly one load.
                                isTimedOperation = true;
                                loadManually = false;
                                Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startReloadTimer -> loadData");
                                if (sconfig.debugMode) {
                                    Toast.makeText(MainActivity.this, "startReloadTimer -> loadData", Toast.LENGTH_LONG).show();
                                }
                                // The handler runs on handlerLooper, so the load is handed to the
                                // UI thread.
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                loadData();
                                            }
                                        });
                            } else {
                                // Later checks overwrite earlier ones, so the logged reason is the
                                // last match. Manual-only mode wins over opened by active order,
                                // which wins over timed operation, which wins over no internet.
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
                                    // The runnable re-posts itself, so it repeats every 900000 ms
                                    // (15 minutes) until isFinished is seen or reloadHandler is
                                    // null.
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
                    // The first load comes only after a full 15 minute delay, not immediately.
                    reloadHandler.postDelayed(runnableReloadTimer, 900000);
                } else {
                    finishReloadTimer();
                }
            } catch (IllegalStateException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, "OrderMgm", e.getMessage());
            }
        }
    }

}
