/*
 * Entry screen of the worktime flow: a two-level picker listing customers, then the tours of the
 * chosen customer, with a search field filtering either list by case-insensitive substring.
 * clickHandler holds the level (0 customers, 1 tours), and item clicks, text changes, back presses
 * and the title all branch on it. Data is loaded through config with callbacks that redraw on the
 * UI thread. Offline, a connectivity message shows and the list is drawn 2 s later from whatever
 * config already holds. Picking a tour stores it and opens AdminActivity or WorkTimeActivity, and
 * config.checkWorkTimeEnd can trigger that jump at startup.
 */
package raldavik.de.cotrislauncher.worktime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.worktime.utils.Customer;
import raldavik.de.cotrislauncher.worktime.utils.Tour;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeStandardActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends WorkTimeStandardActivity implements View.OnClickListener {

    public LinearLayout paListContainer;

    private ListView paItemsListView;
    private EditText paEditTextSearch;
    private Button paButtonVehicles;
    private LinearLayout paLinearLayoutButtonVehicles;
    private TextView paTextViewTitle;

    /**
     * Replaced with a new adapter on every redraw rather than updated in place.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Current level: 0 shows customers, 1 shows tours. showTours drops it back to 0 when no usable
     * tours exist.
     */
    private int clickHandler = 0;

    /**
     * Row positions in the list view index directly into these lists, so each must be rebuilt in
     * the same order as the adapter built on it.
     */
    List<String> tourAdapterList = new ArrayList<>();
    List<String> customerAdapterList = new ArrayList<>();

    private Handler mHandler = new Handler();
    private Runnable messageRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When work time has ended, the screen jumps straight on without loading a layout; the
        // return keeps findViews from running against an unset content view.
        if (config.checkWorkTimeEnd(this)) {
            showWorkTime();
            return;
        }

        setContentView(R.layout.worktime_activity_main);

        findViews();
        setListener();
        setButtons();

        loadCustomers();

        config.loadLastLoadedCustomer();

        // Hidden last so the search field's focus does not pop the keyboard over the freshly
        // loaded list.
        hideSoftKeyboard();
    }

    /**
     * A null customer is excluded and an empty filter accepts all; otherwise both sides are
     * lowercased, so "PHA" matches "Alpha Ltd".
     */
    private boolean filter(Customer customer) {
        if (customer == null) {
            return false;
        }
        String filterText = paEditTextSearch.getText().toString().toLowerCase();
        if (filterText.equals("")) {
            return true;
        } else {
            String name = customer.getName().toLowerCase();

            return name.contains(filterText);
        }
    }

    private boolean filter(Tour tour) {
        if (tour == null) {
            return false;
        }
        String filterText = paEditTextSearch.getText().toString().toLowerCase();
        if (filterText.equals("")) {
            return true;
        } else {
            String name = tour.getName().toLowerCase();

            return name.contains(filterText);
        }
    }

    private void showCustomers() {
        // Without data, the user is warned only when the connection is weak or absent; otherwise
        // the method returns silently and the previous list stays on screen.
        if ((config.customerStorage == null) || (config.customerStorage.customerList == null) ||
                (config.customerStorage.customerList.size() == 0)) {
            if (!sconfig.isStrongInternetConnectionAvailable(this)) {
                showLoadingDataFailedMessage(this);
            }
            return;
        }

        setTextViews();

        customerAdapterList.clear();

        for (Customer customer : config.customerStorage.customerList) {
            if (filter(customer)) {
                customerAdapterList.add(customer.getName());
            }
        }

        adapter = new ArrayAdapter(paItemsListView.getContext(),
                R.layout.worktime_listbox_textview, R.id.wltItemTextView,
                customerAdapterList);

        paItemsListView.setAdapter(adapter);
    }

    private void showTours() {
        if ((config.tourStorage == null) || (config.tourStorage.tourList == null) ||
                (config.tourStorage.tourList.size() == 0)) {
            if (!sconfig.isStrongInternetConnectionAvailable(this)) {
                showLoadingDataFailedMessage(this);
            } else {
                showMessage(this, getString(R.string.no_tours_found), R.drawable.failed_icon);
            }
            // The customer list is still displayed, because the watcher redrew it before the level
            // was raised, so going back to level 0 keeps clicks consistent with the rows shown.
            clickHandler--;
            return;
        }


        // On a weak connection, tour data that config reports as invalid is not shown, and the
        // level returns to customers.
        if (!sconfig.isStrongInternetConnectionAvailable(this)) {
            if (config.invalidTourData()) {
                showLoadingDataFailedMessage(this);
                clickHandler--;
                return;
            }
        }

        setTextViews();

        tourAdapterList.clear();

        for (Tour tour : config.tourStorage.tourList) {
            if (filter(tour)) {
                // Tour rows show name plus time, and this same string is what setSelectedTour
                // later receives.
                tourAdapterList.add(tour.getNameAndTime());
            }
        }

        adapter = new ArrayAdapter(paItemsListView.getContext(),
                R.layout.worktime_listbox_textview, R.id.wltItemTextView,
                tourAdapterList);

        paItemsListView.setAdapter(adapter);
    }

    @Override
    public void hideSoftKeyboard() {
        // ALWAYS_HIDDEN keeps the keyboard closed even when the search field takes focus as the
        // window appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        // At customer level back leaves normally; at tour level it returns to the customer list.
        // The decrement precedes setText so any redraw the watcher triggers targets customers.
        if (clickHandler == 0) {
            super.onBackPressed();
        } else if (clickHandler == 1) {
            clickHandler--;
            paEditTextSearch.setText("");
            showCustomers();
        }
    }

    private void findViews() {
        paListContainer = findViewById(R.id.paListContainer);
        paItemsListView = findViewById(R.id.paItemsListView);
        paEditTextSearch = findViewById(R.id.paEditTextSearch);
        paButtonVehicles = findViewById(R.id.paButtonVehicles);
        paLinearLayoutButtonVehicles = findViewById(R.id.paLinearLayoutButtonVehicles);
        paTextViewTitle = findViewById(R.id.paTextViewTitle);
    }

    private void setListener() {
        paButtonVehicles.setOnClickListener(this);

        // Tapping the search field clears it, and the text watcher then redraws the unfiltered
        // list of the current level.
        paEditTextSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paEditTextSearch.setText("");
            }
        });

        paItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                if (clickHandler == 0) {
                    config.setSelectedCustomer(customerAdapterList.get(position));
                    // Cleared while still at level 0, so a redraw from the watcher shows
                    // customers; emptying the tour list first keeps stale tours from being picked
                    // while the new ones load.
                    paEditTextSearch.setText("");
                    tourAdapterList.clear();
                    clickHandler++;
                    loadTours(config.selectedCustomer);
                } else if (clickHandler == 1) {
                    // During loading, or after a failed load, customer rows can still be on screen
                    // at level 1; the bounds check stops such a tap from indexing past the shorter
                    // tour list.
                    if (position < tourAdapterList.size()) {
                        config.setSelectedTour(tourAdapterList.get(position));
                        showWorkTime();
                    }
                }
            }
        });

        paEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the list for the current level with the new filter.
                if (clickHandler == 0) {
                    showCustomers();
                } else if (clickHandler == 1) {
                    showTours();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void loadTours(String customer) {
        // With no network at all, cached tours are shown after a 2000 ms delay so the connectivity
        // message is seen first; empty cached data then drops the level back to customers.
        if (!sconfig.isAnyNetworkAvailable(this)) {
            showConnectivityMessage(this);
            messageRunnable = new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(messageRunnable);
                    showTours();
                }
            };
            mHandler.postDelayed(messageRunnable, 2000);
        } else {
            // A weak connection only adds a warning; the load is still attempted.
            if (!sconfig.isStrongInternetConnectionAvailable(this)) {
                showConnectivityMessageLow(this);
            }
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.tours_loading));

            // The success flag is not read; showTours decides from what config.tourStorage holds
            // after the call.
            config.loadTours(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTours();
                            toggleLoadingOverlay(false);
                        }
                    });
                }
            }, customer);
        }
    }

    private void loadCustomers() {
        if (!sconfig.isAnyNetworkAvailable(this)) {
            showConnectivityMessage(this);
            messageRunnable = new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(messageRunnable);
                    showCustomers();
                }
            };
            mHandler.postDelayed(messageRunnable, 2000);
        } else {
            if (!sconfig.isStrongInternetConnectionAvailable(this)) {
                showConnectivityMessageLow(this);
            }
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.customers_loading));

            // Same flow as loadTours, except that an empty result leaves the level unchanged.
            config.loadCustomers(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCustomers();
                            toggleLoadingOverlay(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * This picker finishes either way, which is why AdminActivity starts a new MainActivity when
     * it closes.
     */
    private void showWorkTime() {
        if (config.isAdmin()) {
            Intent intent = new Intent(this, AdminActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WorkTimeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void showVehicles() {
        // Only admins reach VehiclesActivity; finish runs regardless, but the button is shown only
        // to admins by setButtons.
        if (config.isAdmin()) {
            Intent intent = new Intent(this, VehiclesActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == paButtonVehicles) {
            showVehicles();
        }
    }

    private void setButtons() {
        if (config.isAdmin()) {
            paLinearLayoutButtonVehicles.setVisibility(View.VISIBLE);
        } else {
            paLinearLayoutButtonVehicles.setVisibility(View.GONE);
        }
    }

    private void setTextViews() {
        // Levels other than 0 or 1 leave the title unchanged.
        if (clickHandler == 0) {
            paTextViewTitle.setText(getString(R.string.customers));
        } else if (clickHandler == 1) {
            paTextViewTitle.setText(getString(R.string.tours));
        }
    }

}
