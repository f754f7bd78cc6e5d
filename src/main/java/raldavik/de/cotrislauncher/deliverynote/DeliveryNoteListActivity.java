package raldavik.de.cotrislauncher.deliverynote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynote.forms.ListData;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNote;
import raldavik.de.cotrislauncher.deliverynote.utils.DeliveryNoteConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.listdata.ListDataActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

/**
 * DeliveryNoteListActivity
 *
 * It uses the ListDataActivity as starting point.
 *
 * Shows all delivery notes in a list. Selecting one will open the delivery note main activity.
 */
public class DeliveryNoteListActivity extends ListDataActivity {

    // variables
    private DeliveryNoteConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setConfig() {
        super.setConfig();
        // The entry stored under "deliverynote" must be a DeliveryNoteConfiguration or this cast
        // throws.
        config = (DeliveryNoteConfiguration) Configuration.getInstance().getConfig("deliverynote");
    }

    /**
     * Check if the current delivery picking was opened from the order management.
     * If yes, the list won't be shown to the employee but the currently iterating order will be opened.
     *
     * @return true or false
     */
    private boolean fromOrderManagement() {
        // Null and "" both mean no order; opening from the global main screen always shows the
        // list.
        return !fromGlobalMain && (config.orderNr != null && !config.orderNr.equals(""));
    }

    /**
     * Loads all delivery notes.
     * If the delivery pickings was opened from the order management, the specific iterating order will be selected and loaded.
     * After the delivery notes have been loaded the list view for every delivery note will be generated.
     * Until then the loading animation will be shown.
     */
    private void loadDeliveryNotes() {
        // Show message and load data offline if there is no connection. Otherwise load data from the server
        if (!isConnectedToInternet) {
            showMessage(this, getString(R.string.no_connection_load_local), R.drawable.failed_icon);

            // Runs 2000 ms later, after the no-connection message has been shown.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Offline only the abort reasons are loaded; the notes come from
                            // whatever is already in storage.
                            config.loadAbortReasonsOffline();

                            if (fromOrderManagement()) {
                                openDeliveryNoteByOrder();
                            } else {
                                showDeliveryNotes();
                            }
                        }
                    });
                }
            }, 2000);
        } else {
            // The overlay stays up until afterLoadingFinished hides it.
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.data_loading));
            // Exactly one request is made: by vehicle if one is set, else by tour, else all
            // delivery notes.
            if (config.checkVehicleNumber()) {
                config.getDeliveryNotesByVehicle(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean positiveResult) {
                        // The callback result is copied to a final local so the UI thread runnable
                        // can use it.
                        final boolean p = positiveResult;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                afterLoadingFinished(p);
                            }
                        });
                    }
                });
            } else if (config.checkTourName()) {
                config.getDeliveryNotesByTour(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean positiveResult) {
                        final boolean p = positiveResult;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                afterLoadingFinished(p);
                            }
                        });
                    }
                });
            } else {
                config.getDeliveryNotes(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean positiveResult) {
                        final boolean p = positiveResult;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                afterLoadingFinished(p);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Hides the loading animation and shows the delivery notes or an error message if data from the server could not be loaded successfully.
     *
     * @param successful Whether or not the loading of the data was successful.
     */
    private void afterLoadingFinished(boolean successful) {
        // Hidden whatever the outcome, before the list or a message is shown.
        toggleLoadingOverlay(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    // A successful load with no notes resets the view; a failed load shows the
                    // info message instead.
                    if (config.deliveryNotesStorage.deliveryNotes.size() > 0) {
                        if (fromOrderManagement()) {
                            openDeliveryNoteByOrder();
                        } else {
                            showDeliveryNotes();
                        }
                    } else {
                        resetView(true);
                    }
                } else {
                    showMessage(DeliveryNoteListActivity.this, getString(R.string.no_delivery_notes_found), R.drawable.ic_info);
                }
            }
        });
    }

    /**
     * Generate the delivery note list view for every delivery note.
     * If no delivery notes are available yet, they will be loaded beforehand.
     */
    private void showDeliveryNotes() {
        // With no notes stored, an offline device just resets the view. Online, a load starts, the
        // loop below finds nothing, and the list is rebuilt once the load succeeds.
        if (config.deliveryNotesStorage.deliveryNotes.size() == 0) {
            if (!isConnectedToInternet) {
                resetView(true);
                return;
            }
            loadDeliveryNotes();
        }

        // Cleared first so that re-filtering replaces the rows instead of appending to them.
        tableListData.removeAllViews();

        // add the list view for every active delivery note
        for (DeliveryNote n : config.deliveryNotesStorage.deliveryNotes) {
            // An empty search text matches every field through contains(""), so all notes are
            // shown.
            if (searchText.getText() != null && !filter(searchText.getText().toString(), n)) continue;

            TableRow tableRow = new TableRow(this);
            tableRow.addView(getListView(n));
            tableListData.addView(tableRow);
        }
    }

    /**
     * Opens the delivery picking main activity.
     */
    private void openMainActivity() {
        // finish() keeps the list off the back stack.
        Intent intent = new Intent(this, MainActivity.class).putExtra("from_list", true);
        startActivity(intent);
        finish();
    }

    /**
     * Creates a list view of a specific delivery note for the order list.
     * Maximum of three rows will be drawn.
     * So a maximum of three data pairs @see{@link raldavik.de.cotrislauncher.deliverynote.forms.ListData}
     * can be displayed on the order list.
     *
     * @param note The order from which the data will be drawn.
     * @return The list view of the order.
     */
    private View getListView(DeliveryNote note) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.delivery_note_list_view_item, null);
        LinearLayout layoutMain = (LinearLayout) v.findViewById(R.id.dnlviLayoutMain);
        TextView textViewName1 = (TextView) v.findViewById(R.id.dnlviTextViewName1);
        TextView textViewValue1 = (TextView) v.findViewById(R.id.dnlviTextViewValue1);
        TextView textViewName2 = (TextView) v.findViewById(R.id.dnlviTextViewName2);
        TextView textViewValue2 = (TextView) v.findViewById(R.id.dnlviTextViewValue2);
        TextView textViewName3 = (TextView) v.findViewById(R.id.dnlviTextViewName3);
        TextView textViewValue3 = (TextView) v.findViewById(R.id.dnlviTextViewValue3);

        // draw only three rows
        for (int i = 0; i < note.listDataList.listDataList.size(); i++) {
            // The layout has only three name/value pairs; entries past the third are ignored, and
            // unused pairs keep their layout defaults.
            if (i >= 3) break;
            ListData d = note.listDataList.listDataList.get(i);
            switch (i) {
                case 0:
                    textViewName1.setText(d.name);
                    textViewValue1.setText(d.value);
                    break;
                case 1:
                    textViewName2.setText(d.name);
                    textViewValue2.setText(d.value);
                    break;
                case 2:
                    textViewName3.setText(d.name);
                    textViewValue3.setText(d.value);
                    break;
            }
        }

        FrameLayout layoutNext = (FrameLayout) v.findViewById(R.id.dnlviLayoutNext);
        ImageView imageViewNext = (ImageView) v.findViewById(R.id.dnlviImageViewNext);

        layoutNext.setOnClickListener(nextClickListener);
        imageViewNext.setOnClickListener(nextClickListener);
        layoutMain.setOnClickListener(nextClickListener);
        // The shared listener reads the note from the tag, so all three clickable views carry it
        // and a tap anywhere on the row opens that note.
        imageViewNext.setTag(note);
        layoutNext.setTag(note);
        layoutMain.setTag(note);
        return v;
    }

    /**
     * Check if the search string appears in a delivery note.
     * Only when it appears the note will be drawn on the list view.
     *
     * @param text The string that the user entered.
     * @param note The order that will be checked.
     * @return True, the note will be shown on the list view. False, the note won't be drawn.
     */
    private boolean filter(String text, DeliveryNote note) {
        // Both sides are lower-cased, so "MAIN" matches a street "Main Road".
        text = text.toLowerCase();

        boolean customerMatch = false;

        if (note.customerData.name.toLowerCase().contains(text) ||
                note.customerData.street.toLowerCase().contains(text) ||
                note.customerData.city.toLowerCase().contains(text) ||
                note.orderNr.toLowerCase().contains(text) ||
                note.deliveryNoteNumber.toLowerCase().contains(text)) {
            customerMatch = true;
        }

        // a match was found --> return true
        if (customerMatch) return true;

        // Reached only when no customer, order-number or delivery-note-number field matched.
        return note.orderData.val_1.toLowerCase().contains(text) ||
                note.orderData.val_2.toLowerCase().contains(text) ||
                note.orderData.val_3.toLowerCase().contains(text) ||
                note.orderData.val_4.toLowerCase().contains(text) ||
                note.orderData.val_5.toLowerCase().contains(text) ||
                note.orderData.val_6.toLowerCase().contains(text) ||
                note.orderData.val_7.toLowerCase().contains(text);
    }

    /**
     * Iterates over all delivery notes and compares them with the order number set in the config.
     * Opens a specific delivery note that has the same order number as in the config.
     * If the list of notes is empty, it will jump back to the order management.
     */
    private void openDeliveryNoteByOrder() {
        // empty list of orders
        if (config.deliveryNotesStorage.deliveryNotes.size() == 0) {
            Toast.makeText(this, getString(R.string.delivery_note_no_order_found), Toast.LENGTH_LONG).show();
            // The saved intent is used once and then cleared; without one only the toast is shown
            // and the list stays open.
            if (config.orderManagementIntent != null) { // jump back to the order list
                startActivity(config.orderManagementIntent);
                config.orderManagementIntent = null;
                finish();
            }
        } else { // find iterating order
            boolean found = false;
            for (DeliveryNote n : config.deliveryNotesStorage.deliveryNotes) {
                // Exact, case-sensitive comparison of order numbers.
                if (n.orderNr.equals(config.orderNr)) {
                    config.selectedDeliveryNote = n;
                    openMainActivity();
                    found = true;
                    break;
                }
            }
            if (!found) {
                Toast.makeText(this, getString(R.string.delivery_note_no_order_found), Toast.LENGTH_LONG).show();
                showDeliveryNotes();
            }
        }
        // Cleared in every case, so fromOrderManagement() is false afterwards and later loads show
        // the list.
        config.orderNr = "";
    }

    @Override
    protected void processItemClick() {
        super.processItemClick();
        // The view is reset before a new load for the chosen tour or vehicle.
        resetView(false);
        loadDeliveryNotes();
    }

    @Override
    protected void saveSelectedTour(String tourName) {
        super.saveSelectedTour(tourName);
        // Tour and vehicle exclude each other: choosing one clears the other, matching the single
        // request made in loadDeliveryNotes.
        config.tourName = tourName;
        config.resetVehicle();
        config.saveSelectedTour();
    }

    @Override
    protected void saveSelectedVehicle(String vehicleNumber, String tourRoundDesc) {
        super.saveSelectedVehicle(vehicleNumber, tourRoundDesc);
        config.vehicleNumber = vehicleNumber;
        config.resetTour();
        config.saveSelectedVehicle();
    }

    @Override
    protected void resetTourVehicleData() {
        super.resetTourVehicleData();
        config.resetTour();
        config.resetVehicle();
    }

    @Override
    protected void setToursAndVehiclesDataLoaded() {
        super.setToursAndVehiclesDataLoaded();
        // Left false after the base step, so this flag alone does not make getBackPressedCondition
        // true.
        tourAndVehicleDataLoaded = false;
    }

    @Override
    protected boolean getBackPressedCondition() {
        return (showTabs && (itemClicked || tourAndVehicleDataLoaded));
    }

    @Override
    protected void filterInChild() {
        // Filtering rebuilds the rows from the stored notes using the current search text.
        showDeliveryNotes();
    }

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in getListView.
            DeliveryNote note = (DeliveryNote) v.getTag();
            config.selectedDeliveryNote = note;
            openMainActivity();
        }
    };
}
