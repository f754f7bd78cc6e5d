/*
 * Lets the user pick the vehicle to drive and reports that choice to the server, optionally with
 * the ID of a scanned NFC tag. onCreate loads the vehicles through config, then showVehicles fills
 * the ListView with those that match the search text and the active tab: tab 1 shows mobile
 * devices and tab 0 shows the others. Clicking a row makes it the single checked vehicle. On tab 0
 * the send button reports it at once. On tab 1 it waits for a tag, which foreground dispatch
 * delivers to onNewIntent, and that call then sends the vehicle with the tag ID. Check flags live
 * on the Vehicle objects in config.vehicleStorage, so every method reads and resets them there.
 */
package raldavik.de.cotrislauncher.worktime;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.worktime.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.worktime.utils.Vehicle;
import raldavik.de.cotrislauncher.worktime.utils.VehiclesAdapter;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeStandardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * activity containing the possibility to select vehicle to drive
 */
public class VehiclesActivity extends WorkTimeStandardActivity implements View.OnClickListener, ListViewClickHandler
{
    private TextView wavTextViewVehicles;
    private ListView wavListViewVehicles;
    private VehiclesAdapter vehiclesAdapter;
    /**
     * Filtered subset that backs vehiclesAdapter; row positions from the adapter index into this
     * list, not into config.vehicleStorage.
     */
    private List<Vehicle> vehicleList = new ArrayList<>();
    private Button wavButtonSend;
    /**
     * Vehicle last clicked in the list; sendVehicleState does nothing while it is null.
     */
    private Vehicle selectedVehicle;
    private int buttonColor;
    private Drawable buttonDrawable;
    private CheckBox wavCheckBoxMobileDevice;
    private EditText wavEditTextSearch;
    private TabLayout wavTabLayoutVehicle;

    // NFC
    protected Intent myIntent;

    /**
     * Stays null on devices without NFC, and onResume and onPause test for that before using it.
     */
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    IntentFilter[] readTagFilters;

    /**
     * Last scanned tag ID as colon-separated hex bytes; it is cleared once a send finishes.
     */
    private String vehicleNFC = "";

    /**
     * True while tab 1 is active; it selects which vehicles are shown and whether sending waits
     * for an NFC scan.
     */
    private boolean mobileSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worktime_activity_vehicle);

        findViews();
        setColors();
        setListener();
        setButtons();
        setTextViews();
        loadVehicles();
        initNFC();
    }

    /**
     * edit text filtering for edit text listener
     * filters by vehicle cin or name
     * @param v
     * @return
     */
    private boolean filter(Vehicle v)
    {
        // Null vehicles never pass. The search text is lower-cased and matched as a substring of
        // the lower-cased cin or number, and an empty search matches every vehicle. Example: the
        // search "ab" matches the number "XAB12".
        if (v == null) return false;

        String token = wavEditTextSearch.getText().toString().toLowerCase();
        if (token.equals("")) return true;

        return  v.cin.toLowerCase().contains(token) ||
                v.number.toLowerCase().contains(token);
    }

    /**
     * sets color to buttons
     */
    private void setColors()
    {
        buttonColor = getResources().getColor(R.color.raldavik_inactive_button);
        buttonDrawable = getDrawable(R.drawable.raldavik_button2_normal);
    }

    /**
     * finds views by resource id
     */
    private void findViews()
    {
        wavTextViewVehicles = findViewById(R.id.wavTextViewVehicles);
        wavListViewVehicles = findViewById(R.id.wavListViewVehicles);

        wavButtonSend = findViewById(R.id.wavButtonSend);

        wavCheckBoxMobileDevice = findViewById(R.id.wavCheckBoxMobileDevice);
        wavTabLayoutVehicle = findViewById(R.id.wavTabLayoutVehicle);
        wavEditTextSearch = findViewById(R.id.wavEditTextSearch);
    }

    /**
     * click handling
     * @param view
     */
    @Override
    public void onClick(View view)
    {
        if (view == wavButtonSend)
        {
            // On the mobile tab, the click only opens a cancelable overlay asking for a tag scan;
            // the send happens in onNewIntent once a tag arrives.
            if (mobileSelected) {
                toggleLoadingOverlay(true);
                setToggleLoadingOverlayCancelable();
                toggleLoadingOverlayOutput(getString(R.string.scan_nfc_vehicle));
            }
            else {
                sendVehicleState();
            }
        }
    }

    /**
     * sets all listeners
     */
    private void setListener()
    {
        wavButtonSend.setOnClickListener(this);
        wavCheckBoxMobileDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change in the checkbox or the tab clears all check flags, so a vehicle
                // checked under one view cannot be sent from another.
                uncheckVehicles();
                enableButton(wavButtonSend, getCheckedVehicles());

                showVehicles();
                setTextViews();
            }
        });

        wavTabLayoutVehicle.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Only positions 0 and 1 change mobileSelected; any other tab leaves it as it was.
                switch (tab.getPosition())
                {
                    case 0:
                        mobileSelected = false;
                        break;
                    case 1:
                        mobileSelected = true;
                        break;
                }

                uncheckVehicles();
                enableButton(wavButtonSend, getCheckedVehicles());

                showVehicles();
                setTextViews();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        wavEditTextSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher below, so the full unfiltered list is
                // shown again.
                wavEditTextSearch.setText("");
            }
        });

        wavEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is rebuilt on each keystroke through filter().
                showVehicles();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * enables buttons on certain situations
     */
    private void setButtons()
    {
        wavButtonSend.setEnabled(false); // ist disabled beim starten
        enableButton(wavButtonSend, wavButtonSend.isEnabled());
    }

    /**
     * utility method to enable the buttons
     * @param button
     * @param enable
     */
    private void enableButton(Button button, boolean enable)
    {
        button.setEnabled(enable);
        if (enable)
        {
            button.setBackground(buttonDrawable);
        }
        else {
            button.setBackgroundColor(buttonColor);
        }
    }

    /**
     * sets the vehicles heading text
     */
    private void setTextViews()
    {
        // Fills the %1 placeholder in the heading with the text for the active tab.
        wavTextViewVehicles.setText(getString(R.string.worktime_vehicles).replace("%1", getTextByCheckBox()));
    }

    /**
     * sends vehicle state to server
     */
    private void sendVehicleState()
    {
        if (selectedVehicle == null) return;

        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.set_vehicle));

        // The request carries the vehicle number and the current vehicleNFC value. The callback
        // clears that value and the check flags, then redraws the list on the UI thread.
        config.sendVehicleState(new NetworkOperation.OperationDoneListener()
        {
            @Override
            public void operationExecuted(boolean worked)
            {
                VehiclesActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        vehicleNFC = "";

                        uncheckVehicles();
                        selectedVehicle.selected = true;
                        showVehicles();
                        toggleLoadingOverlay(false);

                        if (worked)
                        {
                            // A result state of 2 is shown as a non-unique NFC tag, and the button
                            // is disabled.
                            if (config.currentVehicleResultState == 2)
                            {
                                showMessage(VehiclesActivity.this, getString(R.string.vehicle_nfc_tag_not_unique), R.drawable.failed_icon, 2000);
                                enableButton(wavButtonSend, false);
                            }
                            else {
                                showMessage(VehiclesActivity.this, getString(R.string.data_saved_vehicles), R.drawable.ic_success, 1000);
                                enableButton(wavButtonSend, getCheckedVehicles());
                            }
                        }
                        else {
                            showMessage(VehiclesActivity.this, getString(R.string.data_saving_failed), R.drawable.failed_icon, 1000);
                            enableButton(wavButtonSend, false);
                        }
                    }
                });
            }
        }, selectedVehicle.number, vehicleNFC);
    }

    /**
     * shows vehicles in theri listview
     */
    private void showVehicles()
    {
        vehicleList.clear();
        // A new adapter is built over the cleared list on every call; the loop below refills the
        // list, and the adapter is attached afterwards.
        initAdapter(vehicleList);

        if (config.vehicleStorage.vehicleList.size() > 0)
        {
            for (Vehicle v : config.vehicleStorage.vehicleList)
            {
                if (v != null) {
                    // Every stored vehicle's selected flag is recalculated by comparing its number
                    // with config.loadSelectedVehicle(), even for vehicles the filter hides.
                    v.selected = v.number.equals(config.loadSelectedVehicle());
                }

                // A vehicle is shown only if it passes the search filter and its isMobileDevice()
                // matches the active tab.
                if (filter(v) && v.isMobileDevice() == mobileSelected) {
                    vehicleList.add(v);
                }
            }
        }
        else
        {
            // An empty vehicle store opens a dialog whose only button returns to MainActivity.
            showMsgDlgNoVehiclesFound();
        }

        wavListViewVehicles.setAdapter(vehiclesAdapter);
        vehiclesAdapter.notifyDataSetChanged();
    }

    /**
     * sets the vehicles listview adapter
     * @param vehicles
     */
    private void initAdapter(List<Vehicle> vehicles)
    {
        vehiclesAdapter = new VehiclesAdapter(getApplicationContext(), R.layout.worktime_listview_vehicles, vehicles);
        vehiclesAdapter.setListViewClickHandler(this);
    }

    /**
     * called when user clicks activity back button
     */
    @Override
    public void onBackPressed()
    {
        doFinish();
    }

    /**
     * finishes activity and starts mainactivity
     */
    private void doFinish()
    {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * called when user clicks an item in the listview
     * @param mPosition
     */
    @Override
    public void getClickHandler(int mPosition)
    {
        // The position comes from the adapter, which is backed by vehicleList, so it indexes the
        // filtered list the user sees.
        Vehicle vehicle = vehicleList.get(mPosition);

        if (vehicle != null)
        {
            // Unchecks every stored vehicle before checking the clicked one, which makes the
            // choice single-select.
            uncheckVehicles();

            vehicle.checked = true;

            selectedVehicle = vehicle;
        }

        vehiclesAdapter.notifyDataSetChanged();

        enableButton(wavButtonSend, getCheckedVehicles());
    }

    /**
     * returns checked vehicles
     * @return
     */
    private boolean getCheckedVehicles()
    {
        // Scans the whole stored list, not only the filtered rows, and returns true at the first
        // non-null checked vehicle; a missing or empty store gives false.
        if (config.vehicleStorage == null || config.vehicleStorage.vehicleList == null || config.vehicleStorage.vehicleList.size() == 0) return false;

        boolean checked = false;
        for (Vehicle v : config.vehicleStorage.vehicleList)
        {
            if (v != null && v.checked == true)
            {
                checked = true;
                break;
            }
        }

        return checked;
    }

    /**
     * loads vehicles from server
     */
    private void loadVehicles()
    {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.loading_vehicles));

        config.loadVehicles(new NetworkOperation.OperationDoneListener()
        {
            @Override
            public void operationExecuted(boolean worked)
            {
                VehiclesActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showVehicles();
                        toggleLoadingOverlay(false);
                    }
                });
            }
        });
    }

    /**
     * unchecks all vehicles
     */
    private void uncheckVehicles()
    {
        // A missing or empty store is left alone; otherwise every non-null vehicle's check flag is
        // reset.
        if (config.vehicleStorage == null || config.vehicleStorage.vehicleList == null || config.vehicleStorage.vehicleList.size() == 0) return;

        for (Vehicle v : config.vehicleStorage.vehicleList)
        {
            if (v != null) {
                v.checked = false;
            }
        }
    }

    /**
     * loads spinner text by application context
     * @return
     */
    private String getTextByCheckBox()
    {
        if (mobileSelected)
            return getString(R.string.mobile);

        return getString(R.string.no_mobile);
    }

    protected void initNFC()
    {
        // Without an NFC adapter a short toast is shown and mAdapter stays null, so tag scanning
        // is never enabled on this device.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Abfrage um fuer nicht-NFC Geraet eine Fehlermeldung zu erzeugen
        if (mAdapter == null)
        {
            Toast.makeText(getBaseContext(), getString(R.string.no_nfc_support_title), Toast.LENGTH_SHORT).show();
            return;
        }
        // The PendingIntent reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a scanned
        // tag reaches onNewIntent of the running instance. FLAG_MUTABLE lets the system add the
        // tag extras to it.
        mPendingIntent = PendingIntent.getActivity(this,
                                                   0,
                                                   new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                                   PendingIntent.FLAG_MUTABLE);

        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        readTagFilters = new IntentFilter[] {tag, ndef};
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Any intent closes the scan overlay; intents without an EXTRA_TAG stop here.
        toggleLoadingOverlay(false);
        myIntent = intent;

        Tag myTag = (Tag) myIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (myTag == null) return;

        byte[] raw_bytes = myTag.getId();
        vehicleNFC = "";
        // Each ID byte becomes two upper-case hex digits, with colons between bytes. Example: the
        // bytes 0x04, 0xA1 give "04:A1".
        for (int i = 0; i < raw_bytes.length; i++)
        {
            vehicleNFC += String.format("%02X", raw_bytes[i]);
            if (i < raw_bytes.length - 1)
                vehicleNFC += ":";
        }

        // The tag is sent only if a vehicle is checked; otherwise its ID stays in vehicleNFC for
        // the next send.
        if (getCheckedVehicles())
            sendVehicleState();

        Toast.makeText(this, vehicleNFC, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mAdapter != null)
        {
            // With null filters and tech lists, any discovered tag is delivered to this activity
            // while it is in the foreground.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (mAdapter != null)
        {
            // Foreground dispatch has to be switched off while the activity is paused, which is
            // why it is enabled again in onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    private void showMsgDlgNoVehiclesFound()
    {
        String title = getString(R.string.no_vehicle_set);
        String text = getString(R.string.no_vehicle_set_text);
        MaterialDialog dialog = new MaterialDialog(this, title, text);

        // With the cancel button removed, the only choice dismisses the dialog and leaves for
        // MainActivity.
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean confirm) {
                dialog.dismiss();
                doFinish();
            }
        });

        dialog.show();
    }
}
