package raldavik.de.cotrislauncher.deliverynotebasic;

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
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasic;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.listdata.ListDataActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

/**
 * Lists basic delivery notes, loaded from the server or from local storage when offline. Opens
 * MainActivity for a tapped note, an order-management order or an empty note.
 */
public class DeliveryNoteBasicListActivity extends ListDataActivity {

    private static final String TAG = "DelBasicList";

    private DeliveryNoteBasicConfiguration config;

    private boolean openEmptyDeliveryNote = false;

    /**
     * Shows the empty delivery note button after creating the list data activity.
     * @param savedInstanceState The saved state of the app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showEmptyDeliveryNoteButton();
    }

    /**
     * Set the configuration data.
     */
    @Override
    protected void setConfig() {
        super.setConfig();
        config = (DeliveryNoteBasicConfiguration) Configuration.getInstance().getConfig("deliverynotebasic");
    }

    /**
     * Check whether the del note was called from order management.
     * @return Called from order management.
     */
    private boolean fromOrderManagement() {
        // true only when not started from the global main screen and a non-empty order number is
        // set.
        return !fromGlobalMain && config.orderNr != null && !config.orderNr.equals("");
    }

    /**
     * Load the delivery notes from the server, or from local storage when offline.
     */
    private void loadDeliveryNotesBasic() {
        // Offline: the message is shown first, and local data is loaded 2000 ms later.
        if (!isConnectedToInternet) {
            showMessage(this, getString(R.string.no_connection_load_local), R.drawable.failed_icon);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            config.loadDeliveryNotesBasicConfigStorage();
                            config.loadAbortReasonsOffline();
                            if (fromOrderManagement()) {
                                openDeliveryNoteBasicByOrder();
                            } else {
                                showDeliveryNotesBasic();
                            }
                        }
                    });
                }
            }, 2000);
            return;
        }
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.data_loading));
        // The callback may not run on the UI thread, so the views are only touched through
        // runOnUiThread.
        config.getDeliveryNotesBasic(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(final boolean worked) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterLoadingFinished(worked);
                    }
                });
            }
        });
    }

    /**
     * Load the delivery note config from the server.
     * @param openDeliveryNote To open the delivery note.
     */
    private void loadDeliveryNoteBasicConfig(final boolean openDeliveryNote) {
        // The config is fetched only if none is cached yet. A cached config opens MainActivity
        // straight away.
        if (!(config.deliveryNoteBasicConfigStorage != null && config.deliveryNoteBasicConfigStorage.deliveryNoteBasicConfig != null)) {
            if (!isConnectedToInternet) {
                showMessage(this, getString(R.string.no_connection_abort), R.drawable.failed_icon);
                // Clearing the flag stops a later tap on a note from being opened as an empty
                // note.
                openEmptyDeliveryNote = false;
            } else {
                config.getDeliveryNotesBasicConfig(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean worked) {
                        if (worked) {
                            if (openDeliveryNote) {
                                openMainActivity();
                            }
                        } else {
                            showMessage(DeliveryNoteBasicListActivity.this, getString(R.string.no_connection_abort), R.drawable.failed_icon);
                            openEmptyDeliveryNote = false;
                        }
                    }
                });
            }
        } else {
            if (openDeliveryNote) {
                openMainActivity();
            }
        }
    }

    /**
     * Executed after loading the delivery notes from server.
     * @param worked Loading worked or not.
     */
    private void afterLoadingFinished(final boolean worked) {
        toggleLoadingOverlay(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (worked) {
                    // An empty result resets the view rather than showing an empty table.
                    if (config.deliveryNoteBasicStorage.deliveryNotesBasic.size() > 0) {
                        if (fromOrderManagement()) {
                            openDeliveryNoteBasicByOrder();
                        } else {
                            showDeliveryNotesBasic();
                        }
                    } else {
                        resetView(true);
                    }
                } else {
                    showMessage(DeliveryNoteBasicListActivity.this, getString(R.string.no_delivery_notes_found), R.drawable.ic_info);
                }
                // The config is preloaded after every list load, without opening anything.
                loadDeliveryNoteBasicConfig(false);
            }
        });
    }

    /**
     * Displays the delivery notes that match the search text.
     */
    private void showDeliveryNotesBasic() {
        // When online, an empty list starts a reload, and the table below is cleared until that
        // reload finishes.
        if (config.deliveryNoteBasicStorage.deliveryNotesBasic.size() == 0) {
            if (!isConnectedToInternet) {
                resetView(true);
                return;
            } else {
                loadDeliveryNotesBasic();
            }
        }

        tableListData.removeAllViews();
        for (DeliveryNoteBasic deliveryNoteBasic : config.deliveryNoteBasicStorage.deliveryNotesBasic) {
            // A null search text shows every note.
            if (searchText.getText() == null || filter(searchText.getText().toString(), deliveryNoteBasic)) {
                TableRow row = new TableRow(this);
                row.addView(getListView(deliveryNoteBasic));
                tableListData.addView(row);
            }
        }
    }

    /**
     * Open main activity of the delivery note.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from_list", true);
        if (openEmptyDeliveryNote) {
            intent.putExtra("empty_delivery_note", true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Returns the list item view for a delivery note.
     * @param basic The basic delivery note.
     * @return The result view.
     */
    private View getListView(DeliveryNoteBasic basic) {
        View view = LayoutInflater.from(this).inflate(R.layout.basic_del_note_list_view_item, null);

        LinearLayout layoutMain = (LinearLayout) view.findViewById(R.id.bdnlviLayoutMain);
        TextView textViewValue1 = (TextView) view.findViewById(R.id.bdnlviTextViewValue1);
        TextView textViewValue2 = (TextView) view.findViewById(R.id.bdnlviTextViewValue2);
        TextView textViewValue3 = (TextView) view.findViewById(R.id.bdnlviTextViewValue3);

        textViewValue1.setText(basic.externNumber);
        textViewValue2.setText(basic.customer);
        textViewValue3.setText(basic.orderName);

        FrameLayout layoutNext = (FrameLayout) view.findViewById(R.id.bdnlviLayoutNext);
        ImageView imageViewNext = (ImageView) view.findViewById(R.id.bdnlviImageViewNext);
        layoutNext.setOnClickListener(nextClickListener);
        imageViewNext.setOnClickListener(nextClickListener);
        layoutMain.setOnClickListener(nextClickListener);
        // All three clickable views carry the note, so the shared listener knows which one was
        // tapped.
        imageViewNext.setTag(basic);
        layoutNext.setTag(basic);
        layoutMain.setTag(basic);

        return view;
    }

    /**
     * Listener for the next button click.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            config.selectedDeliveryNoteBasic = (DeliveryNoteBasic) v.getTag();
            openMainActivity();
        }
    };

    /**
     * Filter the items of the list.
     * @param filterText The text to be filtered by.
     * @param basic The basic delivery note to compare.
     * @return The result of the filter operation.
     */
    private boolean filter(String filterText, DeliveryNoteBasic basic) {
        // Case-insensitive substring match on four fields. An empty filter matches every note.
        filterText = filterText.toLowerCase();
        if (basic == null) {
            return false;
        }
        try {
            return filterText.isEmpty() ||
                    (basic.externNumber != null && basic.externNumber.toLowerCase().contains(filterText)) ||
                    (basic.pdfName != null && basic.pdfName.toLowerCase().contains(filterText)) ||
                    (basic.customer != null && basic.customer.toLowerCase().contains(filterText)) ||
                    (basic.orderName != null && basic.orderName.toLowerCase().contains(filterText));
        } catch (NullPointerException ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.toString());
            return false;
        }
    }

    /**
     * Open a delivery note with the scanned order.
     */
    private void openDeliveryNoteBasicByOrder() {
        if (config.deliveryNoteBasicStorage.deliveryNotesBasic.size() == 0) {
            Toast.makeText(this, getString(R.string.delivery_note_no_order_found), Toast.LENGTH_LONG).show();

            // The order-management intent is started once and then cleared, so it is not reused.
            if (config.orderManagementIntent != null) {
                startActivity(config.orderManagementIntent);
                config.orderManagementIntent = null;
                finish();
            }
        } else {
            boolean found = false;
            for (DeliveryNoteBasic deliveryNoteBasic : config.deliveryNoteBasicStorage.deliveryNotesBasic) {
                // The order number must match the order name exactly, including case.
                if (config.orderNr.equals(deliveryNoteBasic.orderName)) {
                    config.selectedDeliveryNoteBasic = deliveryNoteBasic;
                    openMainActivity();
                    found = true;
                    break;
                }
            }
            if (!found) {
                Toast.makeText(this, getString(R.string.delivery_note_no_order_found), Toast.LENGTH_LONG).show();
                showDeliveryNotesBasic();
            }
        }
        // Clearing the order number makes fromOrderManagement false, so later loads show the list
        // instead of opening by order again.
        config.orderNr = "";
    }

    /**
     * The method to be called when something was clicked by the item.
     */
    @Override
    protected void processItemClick() {
        super.processItemClick();
        resetView(false);

        loadDeliveryNotesBasic();
    }

    /**
     * Provide the back pressed condition of the specific activity.
     * @return The condition to be true (show tours and vehicles) or false (go back).
     */
    @Override
    protected boolean getBackPressedCondition() {
        return showTabs && (itemClicked || tourAndVehicleDataLoaded);
    }

    /**
     * Method that will be called in the filter method.
     */
    @Override
    protected void filterInChild() {
        showDeliveryNotesBasic();
    }

    /**
     * Primitive method to show the button.
     */
    private void showEmptyDeliveryNoteButton() {
        emptyDeliveryNoteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method to be called when empty delivery note button was pressed.
     */
    @Override
    protected void openEmptyDeliveryNote() {
        super.openEmptyDeliveryNote();
        // Set before loading the config, because openMainActivity reads this flag to add the
        // empty_delivery_note extra.
        openEmptyDeliveryNote = true;
        loadDeliveryNoteBasicConfig(true);
    }
}
