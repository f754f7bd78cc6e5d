/*
 * Shows the stored addresses in a list, lets the user filter them and pick one, then either starts
 * navigation to it or opens the form selection screen with it. Addresses live in the shared
 * config.storage list; when that list is empty they are fetched over the network, and the list
 * view is rebuilt after loading or filtering. Item clicks index into filtered by position, so it
 * must hold the list the adapter shows. The navigate and multibox buttons stay disabled until a
 * row is picked.
 */
package raldavik.de.cotrislauncher.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.navigation.util.AddressListViewAdapter;
import raldavik.de.cotrislauncher.navigation.util.AddressStorage;
import raldavik.de.cotrislauncher.navigation.util.NavigationStandardActivity;
import raldavik.de.cotrislauncher.navigation.util.VisualAddress;
import raldavik.de.cotrislauncher.util.ConfigurationPart;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends NavigationStandardActivity {

    private EditText namFilterBox;
    private ListView namMainContainer;

    public VisualAddress selectedAddress;
    public View selectedView;
    public int selectedIndex;
    private Button namNavigateButton;
    private Button namMultiboxButton;
    /**
     * At start and after loading this is the same list object as config.storage.addressList, not a
     * copy.
     */
    List<VisualAddress> filtered = new ArrayList<VisualAddress>();

    private ImageButton namActualize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_activity_main);

        namFilterBox = (EditText) findViewById(R.id.namFilterBox);
        namMainContainer = (ListView) findViewById(R.id.namMainContainer);
        namNavigateButton = (Button) findViewById(R.id.namNavigateButton);
        namMultiboxButton = (Button) findViewById(R.id.namMultiboxButton);
        namActualize = (ImageButton) findViewById(R.id.namActualize);

        // The multibox button is hidden when the multibox config part is missing or disabled;
        // otherwise it is shown but disabled until a selection.
        if (!showMultiboxButton()) {
            namMultiboxButton.setVisibility(View.GONE);
        } else {
            namMultiboxButton.setEnabled(false);
            namMultiboxButton.setBackgroundColor(getResources().getColor(R.color.raldavik_inactive_button));
        }

        namNavigateButton.setEnabled(false);
        namNavigateButton.setBackgroundColor(getResources().getColor(R.color.raldavik_inactive_button));
        setTitle(getString(R.string.app_navigation_tomtom_title));
        namActualize.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_cached));
        namActualize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the box does not filter again by itself; on success the reload rebuilds
                // the list from all addresses.
                namFilterBox.setText("");
                load();
            }
        });

        hideSoftKeyboard();
        namFilterBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Filtering runs only on Enter or the Done action, not on each keystroke, and
                // ignores case.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    String currentFilter = v.getText().toString().toLowerCase().toLowerCase();
                    if (currentFilter.equals("")) {
                        filtered = config.storage.addressList;
                    } else {
                        filtered = new ArrayList<>();
                        for (VisualAddress va : config.storage.addressList) {
                            va.selected = false;
                            // Matches against one joined string such as "10115,berlin,main
                            // st,office,5", so a filter "berlin,main" can span two fields.
                            String allAddress = va.zip.toLowerCase() + "," + va.city.toLowerCase() + "," + va.street.toLowerCase() + "," + va.description.toLowerCase() + "," + va.number.toLowerCase();
                            if (allAddress.contains(currentFilter)) {
                                filtered.add(va);
                            }
                        }
                    }
                    AddressListViewAdapter adapter = new AddressListViewAdapter(MainActivity.this, filtered.toArray(new VisualAddress[filtered.size()]));
                    namMainContainer.setAdapter(adapter);
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        namFilterBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });


        // Storage may be absent on first start; an empty list starts a network load, otherwise old
        // selection flags are cleared and the cached list is drawn.
        if (config.storage == null) {
            config.storage = new AddressStorage();
        }
        if (config.storage.addressList == null || config.storage.addressList.size() == 0) {
            load();
        } else {
            for (VisualAddress va : config.storage.addressList) {
                va.selected = false;
            }
            generateVisual();
        }
        // Set here as well because load finishes later and replaces filtered only on success.
        filtered = config.storage.addressList;

        namNavigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNavigation();
            }
        });

        namMultiboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMultibox();
            }
        });
    }



    private void load() {
        // Without a strong connection only a message is shown and the cached list stays as it is.
        if (!sconfig.isStrongInternetConnectionAvailable(this)) {
            showMessage(this, getString(R.string.no_internet_title), R.drawable.ic_attention, 2000);
            return;
        }

        toggleLoadingOverlay(true);

        toggleLoadingOverlayOutput(getString(R.string.addresses_loading));
        // The result arrives through a callback, so view work is posted to the UI thread; on
        // failure the overlay is hidden and a no-connectivity dialog is shown.
        config.loadAddresses(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generateVisual();
                            toggleLoadingOverlay(false);
                            filtered = config.storage.addressList;
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleLoadingOverlay(false);
                            showNoConnectivityDialog(MainActivity.this);
                        }
                    });
                }
            }
        });
    }


    public void generateVisual() {

        namMainContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Always shows the full address list; only the filter action builds a narrowed adapter.
        AddressListViewAdapter adapter = new AddressListViewAdapter(this, config.storage.addressList.toArray(new VisualAddress[config.storage.addressList.size()]));
        namMainContainer.setAdapter(adapter);
        namMainContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Unhighlights the previous row and clears its selected flag, so at most one
                // address is marked.
                if (selectedView != null) {
                    selectedView.setBackground(null);
                }

                selectedView = view;
                if (selectedAddress != null) {
                    selectedAddress.selected = false;
                }
                // position refers to the adapter's contents, which is why filtered must be the
                // list the adapter was built from.
                selectedAddress = filtered.get(position);
                selectedAddress.selected = true;
                namMultiboxButton.setEnabled(true);
                namMultiboxButton.setBackground(getDrawable(R.drawable.raldavik_button2));

                namNavigateButton.setEnabled(true);
                namNavigateButton.setBackground(getDrawable(R.drawable.raldavik_button2));
                view.setBackgroundDrawable(Theme.getThemedDrawable(MainActivity.this, R.attr.Element1Selected));

                // Padding is set after the background change because a new background drawable can
                // replace the view's padding.
                int quarter = (int) getResources().getDimension(R.dimen.dimen_small);
                view.setPadding(quarter, quarter, quarter, quarter);


            }
        });
    }

    /**
     * Returns false when no multibox config part exists.
     */
    private boolean showMultiboxButton() {
        ConfigurationPart conf = sconfig.getConfig("multibox");
        if (conf != null) {
            return conf.enabled;
        }
        return false;

    }

    private void openMultibox() {
        Intent myIntent = new Intent(this, SelectFormActivity.class);
        myIntent.putExtra("from_navigation", true);
        // The chosen address goes to the next screen through shared config rather than the intent,
        // and this screen then closes.
        sconfig.currentNavigationAddress = selectedAddress;
        startActivity(myIntent);
        finish();
    }

    private void startNavigation() {
        if (sconfig.sdkHelper == null) {
            sconfig.sdkHelper = new TomTomSDKHelper(this);
        }

        // Without a selection nothing happens and the activity stays open.
        if (selectedAddress != null) {

            String label = selectedAddress.zip + " " + selectedAddress.city + ", " + selectedAddress.street + ", " + selectedAddress.description;

            // The TomTom path runs when the SDK helper reports navigation support or the device is
            // TomTom; a helper without support is recreated first.
            if (sconfig.sdkHelper.navSupported || sconfig.isTomTom()) {
                if (!sconfig.sdkHelper.navSupported) {
                    sconfig.sdkHelper = new TomTomSDKHelper(this);
                    Util.writeLog(Util.LOG_TYPE.INFO, "navigation", "sdk helper new initialized");
                }
                // Coordinates are stored as strings and parsed here; a non-numeric value throws
                // NumberFormatException.
                float lat = Float.parseFloat(selectedAddress.latitude);
                float lon = Float.parseFloat(selectedAddress.longitude);

                // sendTrip takes the longitude before the latitude.
                sconfig.sdkHelper.sendTrip(lon, lat);

                Intent launchIntent = new Intent();
                // Outside kiosk mode the home screen is brought up after the trip is sent; in
                // kiosk mode a geo URI with the coordinates is opened instead.
                if (!sconfig.isKioskMode) {
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_HOME);
                } else {
                    String ggl = "geo:0,0?q=" + lat + "," + lon;
                    launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ggl));
                }
                startActivity(launchIntent);
            } else {
                // Other devices get a geo URI with a label, e.g. "geo:0,0?q=52.5,13.4 (10115
                // Berlin, Main St, Office)", handled by an installed map app.
                String ggl = "geo:0,0?q=" + selectedAddress.latitude + "," + selectedAddress.longitude + " (" + label + ")";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ggl));
                startActivity(intent);
            }
            // The activity closes after any navigation start.
            finish();
        }

    }

}
