/*
 * Adapts the order-management screen: state transitions are sent automatically at certain states,
 * returns from the multibox either advance or locally reset the current order, and list filtering
 * hides finished orders. setButtonNextState and prepareOrders both run the parent logic first and
 * then act on currentOrder, which sendNextState updates, so each state check reads the state left
 * by the previous step. filter decides for each list item, based on the current list level and the
 * text in the date and filter boxes.
 */
package raldavik.de.cotrislauncher.plugins.layer;

import raldavik.de.cotrislauncher.ordermanagement.MainActivity;
import raldavik.de.cotrislauncher.ordermanagement.utils.Order;
import raldavik.de.cotrislauncher.ordermanagement.utils.OrderDetails;
import raldavik.de.cotrislauncher.ordermanagement.utils.Tour;
import raldavik.de.cotrislauncher.ordermanagement.utils.Vehicle;
import raldavik.de.cotrislauncher.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Custom order management activity for the Layer Plugin.
 */
public class LayerOrderManagement extends MainActivity {
    private static final String TAG = "LayerOrderMgm";

    /**
     * Sends the next state automatically for the states 201, 221 and 241,
     * and for 206 when the navigation did not work.
     */
    @Override
    protected void setButtonNextState() {
        // The parent runs first; with no current order nothing is sent.
        super.setButtonNextState();
        if (currentOrder != null) {
            switch (currentOrder.state) {
                case "201":
                case "221":
                case "241":
                    sendNextState();
                    break;
                case "206":
                    if (!navigationWorked) {
                        sendNextState();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When returning from the multibox, either advances the order state
     * (twice if the first step reaches 401) or resets it.
     */
    @Override
    protected void prepareOrders(int orderType) {
        super.prepareOrders(orderType);
        // The flag is cleared at once, so a later prepareOrders call that is not a multibox return
        // neither sends nor resets again.
        if (fromMultibox) {
            fromMultibox = false;
            // The state is read again after the first send. An order below 401 gets one send, and
            // if that send leaves it at 401 a second send follows, so one multibox return can move
            // it two steps. An order already at 401 gets a single send.
            if (setNextState) {
                if (currentOrder != null
                        && currentOrder.state != null
                        && currentOrder.state.equals("401")) {
                    sendNextState();
                } else {
                    sendNextState();
                    if (currentOrder != null
                            && currentOrder.state != null
                            && currentOrder.state.equals("401")) {
                        sendNextState();
                    }
                }
            } else {
                // Without setNextState the order is put back locally instead of advanced.
                resetState();
            }
        }
    }

    /**
     * Does not send a new state, but locally resets the state of the current order
     * depending on its order type and saves the order storage.
     */
    private void resetState() {
        // With no current order nothing is changed or saved.
        if (currentOrder == null) {
            return;
        }
        // Mapping: order types 0 and 1 go to 205, 2 to 225, 3 to 245. Any other type keeps its
        // state, but the overlay button and storage are still refreshed.
        switch (currentOrder.ordertype) {
            case 0:
            case 1:
                currentOrder.state = "205";
                break;
            case 2:
                currentOrder.state = "225";
                break;
            case 3:
                currentOrder.state = "245";
                break;
            default:
                break;
        }
        // The overlay button is refreshed for the changed state before all stored orders are
        // written out, so the reset persists locally.
        checkOverlayButton();
        config.saveOrderStorageAll();
    }

    /**
     * Must overwrite filter
     * to exclude all orders with state 401 or 301.
     */
    @Override
    protected boolean filter(Object o) {
        try {
            int localState;
            // When opened from an active order the list always shows order details, so level 3 is
            // used whatever currentState is.
            if (openedByActiveOrder) {
                localState = 3;
            } else {
                localState = currentState;
            }
            boolean ret = false;
            // On the order level (2), orders at 401 or 301 are dropped before any text check.
            if (localState == 2) {
                Order order = (Order) o;
                if (order.state.equals("401")) return false;
                else if (order.state.equals("301")) return false;
            }
            if (omamDateText.getText().toString().equals("") && omamFilterBox.toString().equals(""))
                return true;
            // Entered dates use day.month.year and tour dates arrive as year-month-day. Both are
            // parsed in UTC, so the same calendar day gives equal Date values.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdfReceived = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            switch (localState) {
                case 0: //vehicle
                    Vehicle vehicle = (Vehicle) o;
                    if (vehicle == null) {
                        ret = false;
                    } else {
                        ret = true;
                        if (!omamFilterBox.getText().toString().equals("")) {
                            ret = vehicle.number.toLowerCase().contains(omamFilterBox.getText().toString().toLowerCase());
                        }
                    }
                    break;
                case 1: //tours
                    ret = true;
                    Tour tour = (Tour) o;
                    boolean parseOK = true;
                    // An entered date that cannot be parsed sets parseOK false, which turns off
                    // date matching so only the name filter applies.
                    if (!omamDateText.getText().toString().equals("")) {
                        try {
                            String dateString = omamDateText.getText().toString();
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            date = sdf.parse(dateString);
                        } catch (ParseException e) {
                            parseOK = false;
                        }
                    }
                    if (tour == null) {
                        ret = false;
                    } else {
                        if (!omamDateText.getText().toString().equals("") && parseOK) {
                            try {
                                sdfReceived.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // A tour date that cannot be parsed, or parses to null, keeps ret
                                // true, so the tour stays visible unless the name filter rejects
                                // it.
                                Date receivedDate = sdfReceived.parse(tour.date);
                                if (receivedDate != null) {
                                    ret = date.equals(receivedDate);
                                }
                            } catch (ParseException e) {
                                ret = true;
                            }
                        }
                        // The name check runs only if the date check passed, so both filters must
                        // match.
                        if (ret && !omamFilterBox.getText().toString().equals("")) {
                            ret = tour.name.toLowerCase().contains(omamFilterBox.getText().toString().toLowerCase());
                        }
                    }
                    break;
                case 2: //order
                    ret = true;
                    String searchTerm = omamFilterBox.getText().toString().toLowerCase();
                    Order order = (Order) o;
                    if (order == null) {
                        ret = false;
                    } else {
                        // An order matches if either its number or its data contains the term.
                        // With an empty box ret stays true and the data check is skipped. Example:
                        // the term "abc" misses the number "A100" but still keeps the order if its
                        // data contains "ABC".
                        if (!omamFilterBox.getText().toString().equals("")) {
                            ret = order.number.toLowerCase().contains(searchTerm);
                        }
                        if (!ret) {
                            ret = order.data.toLowerCase().contains(searchTerm);
                        }
                    }
                    break;
                case 3: //order details
                    OrderDetails orderDetails = (OrderDetails) o;
                    if (orderDetails == null) {
                        ret = false;
                    } else {
                        ret = true;
                        // Order details match on the header only.
                        String txt = omamFilterBox.getText().toString().toLowerCase();
                        if (!omamFilterBox.getText().toString().equals("")) {
                            ret = orderDetails.header.toLowerCase().contains(txt);
                        }
                    }
                    break;
                default:
                    ret = true;
                    break;
            }
            return ret;
        } catch (ClassCastException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "Filter -> ClassCastException: " + e.getMessage());
            return true;
        }
    }
}
