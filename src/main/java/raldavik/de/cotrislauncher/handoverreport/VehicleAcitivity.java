/*
 * Shows the vehicle step of the handover report. It loads the checklist for config.cin over the
 * network, then lists that checklist's extra data with the plate inserted as the first row. While
 * loading, an overlay covers the screen, and the next button is enabled only after a successful
 * load. An empty result opens a dialog that returns to MainActivity. Next goes on to InfoActivity,
 * while back and the dialog go to MainActivity, and each of these finishes this activity.
 */
package raldavik.de.cotrislauncher.handoverreport;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.CheckList;
import raldavik.de.cotrislauncher.handoverreport.utils.ExtraDataAdapter;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportStandardActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.List;

public class VehicleAcitivity extends HandoverReportStandardActivity implements View.OnClickListener{
    private ListView hravListViewInfo;
    private TextView hravTextViewPlate;
    private Button hravButtonNext;
    /**
     * Inactive-button color, painted on the next button when loading fails.
     */
    private int color;

    private ExtraDataAdapter extraDataAdapter;
    private List<CheckList.ExtraData> adapterList = new ArrayList<>();
    /**
     * Original background of the next button, kept so that enableButton(true) can put it back
     * after setBackgroundColor has replaced it.
     */
    private Drawable buttonBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_report_activity_vehicle);
        // Resolved before loadExtraData starts, because the failure path paints the button with
        // it.
        color = getResources().getColor(R.color.raldavik_inactive_button);
        findViews();
        setClickListener();

        // init vehicle license plate
        hravTextViewPlate.setText(getString(R.string.handover_cin).replace("%1", config.cin));

        loadExtraData();
    }

    private void initAdapter(List<CheckList.ExtraData> extraDataList){
        extraDataAdapter = new ExtraDataAdapter(getApplicationContext(), R.layout.handover_report_listview_extra_data, extraDataList);
    }

    private void setClickListener(){
        hravButtonNext.setOnClickListener(this);
    }

    private void findViews(){
        hravTextViewPlate = (TextView) findViewById(R.id.hravTextViewPlate);
        hravListViewInfo = (ListView) findViewById(R.id.hravListViewInfo);
        hravButtonNext = (Button) findViewById(R.id.hravButtonNext);
        // Must run after the button is found, because enableButton(true) restores this saved
        // drawable.
        buttonBackground = hravButtonNext.getBackground();
    }

    @Override
    public void onClick(View v) {
        if (v == hravButtonNext) {
            startActivity(new Intent(this, InfoActivity.class));
            // Finishing removes this step, so backing out of InfoActivity does not come back to
            // it.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        closeForm();
    }

    private void closeForm() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void loadExtraData() {
        // The overlay stays up until one of the two callbacks below hides it.
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.data_loading));
        config.loadCheckList(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean result) {
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableButton(true);
                            showExtraData();
                            toggleLoadingOverlay(false);
                        }
                    });
                } else {
                    // On failure the next button stays disabled and greyed, so back is the only
                    // way out of the screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableButton(false);
                            Toast.makeText(VehicleAcitivity.this, getString(R.string.loading_data_failed), Toast.LENGTH_SHORT).show();
                            toggleLoadingOverlay(false);
                        }
                    });
                }
            }
        }, config.cin);
    }

    /**
     * Fills the list from the first checklist only; an empty checklist container opens the no-data
     * dialog instead.
     */
    private void showExtraData() {
        if (config.currentCheckListStorage.currentCheckList.size() == 0) {
            setMessageDialog();
            return;
        }
        CheckList checkList = config.currentCheckListStorage.currentCheckList.get(0);
        if (checkList == null) {
            return;
        }
        // Parses the raw extra_data string into extraDataJSON before the plate row is inserted
        // into it.
        checkList.setExtraData();
        addCIN(checkList);

        // The adapter is built on the checklist's own extraData list, and ArrayAdapter uses that
        // list as its backing list.
        initAdapter(checkList.extraDataJSON.extraData);

        // adapterList takes a copy first because extraDataAdapter.clear() below empties the shared
        // backing list, which is the checklist's extraData itself, and the loop then refills it
        // from the copy. For example, with the plate row plus two entries, clear leaves zero rows
        // and the loop restores all three in the same order.
        adapterList.clear();
        adapterList.addAll(checkList.extraDataJSON.extraData);

        extraDataAdapter.clear();
        for (CheckList.ExtraData data : adapterList) {
            extraDataAdapter.add(data);
        }
        hravListViewInfo.setAdapter(extraDataAdapter);
        extraDataAdapter.notifyDataSetChanged();
    }

    /**
     * Inserts a row with the plate title and config.cin at position 0 so it shows first; nothing
     * is added when cin is null or empty.
     */
    private void addCIN(CheckList checkList){
        if(config.cin == null || config.cin.equals("")){
            return;
        }
        if (checkList == null) {
            return;
        }
        checkList.extraDataJSON.extraData.add(
            0,
            new CheckList.ExtraData(getString(R.string.plate_short_title), config.cin)
        );
    }

    /**
     * Builds a one-button dialog from the alert_dialog_ok layout, with its read checkbox hidden,
     * to tell the user that no data was found for the vehicle.
     */
    private void setMessageDialog(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View msgView = inflater.inflate(R.layout.alert_dialog_ok,null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        TextView msgTitle = (TextView) msgView.findViewById(R.id.adoTextViewTitle);
        TextView msgText = (TextView) msgView.findViewById(R.id.adoTextViewContent);
        CheckBox warnSign = (CheckBox) msgView.findViewById(R.id.adoCheckBoxRead);
        warnSign.setVisibility(View.GONE);
        msgTitle.setText(getString(R.string.no_data_for_vehicle_title));
        msgText.setText(getString(R.string.no_data_for_vehicle_found));

        final Button okBtn = (Button) msgView.findViewById(R.id.adoButtonOk);

        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // OK is the only exit wired here: it leaves for MainActivity, then dismisses the
                // dialog.
                closeForm();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(msgView);
        alertDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * true enables the button and restores its saved background; false disables it and paints it
     * with the inactive color until the next true call.
     */
    private void enableButton(boolean isEnabled) {
        if (isEnabled) {
            hravButtonNext.setEnabled(true);
            hravButtonNext.setBackground(buttonBackground);
        } else {
            hravButtonNext.setEnabled(false);
            hravButtonNext.setBackgroundColor(color);
        }

    }
}
