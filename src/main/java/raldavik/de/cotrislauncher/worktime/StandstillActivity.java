/*
 * Lists the standstills held in config for the current vehicle and lets the user tick some of
 * them, pick a reason, and send them. onCreate loads the list through config.loadStandstills, or
 * falls straight back to the stored data when no vehicle number or network is present. Each path
 * ends in showStandstills, which copies config.standstillStorage into the adapter's list and
 * refreshes the send button. The button is enabled only while at least one standstill is ticked
 * and a spinner entry other than the first is chosen. Sending posts the JSON from
 * config.prepareStandstills and redraws the list on the UI thread when the request returns.
 * Leaving the screen always starts WorkTimeActivity and sets config.loadStandstills to true.
 */
package raldavik.de.cotrislauncher.worktime;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.worktime.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.worktime.utils.Standstill;
import raldavik.de.cotrislauncher.worktime.utils.StandstillsAdapter;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeStandardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * activity listing the vehicle's standstills and sending a reason for the checked ones
 *
 */
public class StandstillActivity extends WorkTimeStandardActivity implements View.OnClickListener, ListViewClickHandler
{
    private static final String TAG = "StandStillAct";
    private TextView textView16;
    private LinearLayout wassLayoutVehicleInfo;
    private ListView wassListViewStandstills;
    private TextView wassTextViewReason;
    private Spinner wassSpinnerReason;
    private Button wassButtonSend;
    /**
     * Flat background used for the send button while it is disabled; set in setColors.
     */
    private int buttonColor;
    /**
     * Background drawable used for the send button while it is enabled.
     */
    private Drawable buttonDrawable;
    private StandstillsAdapter standstillsAdapter;
    /**
     * Backing list of standstillsAdapter; showStandstills refills it in place with the non-null
     * entries from config.standstillStorage.
     */
    private List<Standstill> standstillList = new ArrayList<>();
    private ArrayAdapter<String> reasonAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Picks one of two layouts depending on sconfig; both must contain every view id that
        // findViews looks up.
        if (sconfig.isTomTom())
        {
            setContentView(R.layout.worktime_activity_standstills_ttt);
        }
        else {
            setContentView(R.layout.worktime_activity_standstills);
        }

        // findViews must run first because every later step touches the views, and setColors must
        // run before setButtons because enableButton reads buttonColor and buttonDrawable.
        findViews();
        setColors();
        setListener();
        setButtons();
        setTextViews();
        setSpinners();
        loadStandstills();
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
        textView16 = findViewById(R.id.textView16);

        wassLayoutVehicleInfo = findViewById(R.id.wassLayoutVehicleInfo);
        wassListViewStandstills = findViewById(R.id.wassListViewStandstills);
        wassTextViewReason = findViewById(R.id.wassTextViewReason);
        wassSpinnerReason = findViewById(R.id.wassSpinnerReason);
        wassButtonSend = findViewById(R.id.wassButtonSend);
    }

    /**
     * click handling
     * @param view
     */
    @Override
    public void onClick(View view)
    {
        // Clicks are only handled for the send button; a reason is still checked here because the
        // button's state is refreshed only on spinner and list events.
        if (view == wassButtonSend)
        {
            if (checkSpinner() == false)
            {
                showMessage(this, getString(R.string.enter_reason), R.drawable.failed_icon, 4000);
            }
            else {
                sendStandstills();
            }
        }
    }

    /**
     * sets listener
     */
    private void setListener() {
        wassButtonSend.setOnClickListener(this);

        wassSpinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Changing the reason re-evaluates the button: ticked standstills plus a reason
                // other than position 0 enable it.
                enableButton(wassButtonSend, getCheckedStandstills());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                enableButton(wassButtonSend, getCheckedStandstills());
            }
        });
    }

    /**
     * enabled button if conditions are true
     */
    private void setButtons()
    {
        // The button starts disabled; passing isEnabled() (false) to enableButton also gives it
        // the inactive background, so look and state agree.
        wassButtonSend.setEnabled(false);
        enableButton(wassButtonSend, wassButtonSend.isEnabled());
    }

    /**
     * utility methods to enable button state
     * @param button
     * @param enable
     */
    private void enableButton(Button button, boolean enable)
    {
        // Enabled buttons get the drawable and disabled ones the flat colour, so both fields must
        // be set before the first call.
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
     * sends standstills
     */
    private void sendStandstills() {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.sending_standstills));

        // Builds the request payload from the chosen spinner text; the result decides whether a
        // request is sent at all.
        String standstillsJSON = config.prepareStandstills(getReason(), "", false);

        // A payload of "" or "[]" means nothing to send: no request is made, the standstills are
        // removed through config, and the list is redrawn at once, which finishes the activity if
        // config then reports no list.
        if (standstillsJSON.equals("") || standstillsJSON.equals("[]"))
        {
            config.removeStandstills();
            showStandstills();
            toggleLoadingOverlay(false);
            return;
        }

        config.sendStandstills(new NetworkOperation.OperationDoneListener()
        {
            @Override
            public void operationExecuted(boolean worked)
            {
                // The listener may run off the UI thread, so view work is posted back. The list is
                // redrawn and the overlay hidden whether or not the request worked.
                StandstillActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showStandstills();
                        toggleLoadingOverlay(false);
                    }
                });
            }
        }, new String[] { "standstills=" + standstillsJSON }, false);
    }

    /**
     * displays all standstills in the listview
     */
    private void showStandstills()
    {
        // Entries that are null in config.standstillStorage are skipped, so positions in this list
        // can differ from positions in the stored list.
        if (standstillList == null) return;

        standstillList.clear();
        // A new adapter is built over the cleared list on every redraw and attached to the
        // ListView further down.
        initAdapter(standstillList);

        if (config.standstillListNotAvailable() == false)
        {
            for (Standstill s : config.standstillStorage.standstillList)
            {
                if (s != null) {
                    standstillList.add(s);
                }
            }
        }
        else {
            // Without a standstill list in config, nothing is left to show, so the activity
            // returns to WorkTimeActivity.
            doFinish();
        }

        wassListViewStandstills.setAdapter(standstillsAdapter);
        standstillsAdapter.notifyDataSetChanged();

        enableButton(wassButtonSend, getCheckedStandstills());
    }

    /**
     * sets the standstills item adapter
     * @param standstills
     */
    private void initAdapter(List<Standstill> standstills)
    {
        standstillsAdapter = new StandstillsAdapter(getApplicationContext(), R.layout.worktime_listview_standstills, standstills);
        standstillsAdapter.setListViewClickHandler(this);
    }

    /**
     * called when listview item clicked
     * @param mPosition
     */
    @Override
    public void getClickHandler(int mPosition)
    {
        // Toggles the checked flag of the stored standstill at the clicked position. Any
        // exception, such as an index outside the stored list, is only logged.
        if (config.standstillListNotAvailable()) return;

        try {
            Standstill standstill = config.standstillStorage.standstillList.get(mPosition);
            if (standstill != null)
            {
                standstill.checked = !standstill.checked;
            }

            standstillsAdapter.notifyDataSetChanged();

            enableButton(wassButtonSend, getCheckedStandstills());
        }
        catch (Exception ex)
        {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }

    /**
     * called when activity abore
     */
    @Override
    public void onBackPressed()
    {
        // Back navigation goes through doFinish so that WorkTimeActivity is started explicitly.
        doFinish();
    }

    /**
     * finishes the activty and starts WorkTimeActivity
     */
    private void doFinish()
    {
        startActivity(new Intent(this, WorkTimeActivity.class));
        // Sets the config flag before this activity closes.
        config.loadStandstills = true;
        finish();
    }

    /**
     * sets spinner adapters
     */
    private void setSpinners()
    {
        reasonAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.standstill_reasons));
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wassSpinnerReason.setAdapter(reasonAdapter);
    }

    /**
     * checks if a value not equal zero is selected
     * @return
     */
    private boolean checkSpinner()
    {
        // Position 0 of the reason list does not count as a reason; getSelectedItemPosition also
        // returns -1 when nothing is selected, which fails the test too. Example: position 0 gives
        // false and position 2 gives true.
        return wassSpinnerReason.getSelectedItemPosition() > 0;
    }

    /**
     * gets checked standstills
     * @return
     */
    private boolean getCheckedStandstills()
    {
        // Returns true only if some non-null stored standstill is ticked and checkSpinner passes;
        // the loop stops at the first ticked entry. With none ticked, the result is false whatever
        // the spinner shows.
        if (config.standstillListNotAvailable())
        {
            return false;
        }

        boolean checked = false;
        for (Standstill s : config.standstillStorage.standstillList)
        {
            if (s != null && s.checked == true)
            {
                checked = checkSpinner();
                break;
            }
        }

        return checked;
    }

    /**
     * returns reason
     * @return
     */
    private String getReason()
    {
        // Sent as the reason text; onClick calls it only after checkSpinner, so an item is
        // selected.
        return wassSpinnerReason.getSelectedItem().toString();
    }

    /**
     * loads the standstills
     */
    private void loadStandstills()
    {
        // A missing or empty vehicle number skips the server call. The flag is cleared, and
        // whatever config already holds is shown.
        if (config.vehicleNumber == null || config.vehicleNumber.equals(""))
        {
            config.logEvent("StandstillsActivity => loadStandstills => " + getString(R.string.no_vehicle_set));
            showMessage(StandstillActivity.this, getString(R.string.no_vehicle_set), R.drawable.failed_icon);
            config.loadStandstills = false;
            showStandstills();
        }
        else {
            // Without any network, the connectivity message is shown and the stored data is
            // displayed in the same way.
            if (sconfig.isAnyNetworkAvailable(StandstillActivity.this) == false) {
                showConnectivityMessage(StandstillActivity.this);
                config.loadStandstills = false;
                showStandstills();
            }
            else {
                toggleLoadingOverlay(true);
                toggleLoadingOverlayOutput(getString(R.string.loading_standstills));

                // The server load clears the flag and redraws on the UI thread whatever its
                // result.
                config.loadStandstills(new NetworkOperation.OperationDoneListener()
                {
                    @Override
                    public void operationExecuted(boolean worked)
                    {
                        StandstillActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                toggleLoadingOverlay(false);
                                config.loadStandstills = false;
                                showStandstills();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * unused setting texts
     */
    private void setTextViews()
    {
    }
}
