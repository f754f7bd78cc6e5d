/*
 * Drives the start screen of the handover report. Three plate fields build a vehicle id (CIN), and
 * the start buttons open a new form, reload a stored result, or open the dummy form. A list shows
 * stored results that are not yet queued, and checked rows can be sent. Sending runs as a chain:
 * both signatures are checked, the identity, freight and authority document groups are checked,
 * and then each result is uploaded in turn as its element images, its left and right vehicle
 * images, and the result itself. Each upload's callback starts the next step. The steps share
 * state through the inherited config object and through the counter and cursor fields below, so
 * they must run in that order.
 */
package raldavik.de.cotrislauncher.handoverreport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.handoverreport.utils.CheckList;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportConfiguration;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverReportStandardActivity;
import raldavik.de.cotrislauncher.handoverreport.utils.HandoverSavesAdapter;
import raldavik.de.cotrislauncher.worktime.utils.ListViewClickHandler;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverContainer;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverElement;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverGroup;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverImage;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverResult;
import raldavik.de.cotrislauncher.handoverreport.utils.model.HandoverSaveResult;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.Signature;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Receives button clicks through onClick and row clicks from the adapter through getClickHandler,
 * which toggles a row's checked flag.
 */
public class MainActivity extends HandoverReportStandardActivity implements View.OnClickListener, ListViewClickHandler {

    /**
     * Log tag passed to Util.writeLog for sending progress and parse errors.
     */
    private static final String TAG = "HandoverReport";
    
    private Button hramButtonLoad;
    private Button hramButtonSend;
    private Button hramButtonQC;
    private Button hramButtonHO;
    private Button hramButtonRT;
    private Button hramButtonLoadDummy;

    private EditText hramTextViewPlate1;
    private EditText hramTextViewPlate2;
    private EditText hramTextViewPlate3;

    private ListView hramListViewSaves;

    /**
     * Background colour for disabled buttons. onCreate reads it before findViews, which paints the
     * buttons with it.
     */
    private int color;

    private HandoverSavesAdapter handoverSavesAdapter;

    /**
     * The row last tapped in the list, or the stored dummy result after the dummy button.
     * loadConfig copies from it and returns false while it is null.
     */
    private HandoverResult selectedSave;
    /**
     * Set by checkSaves to the stored result that has the same CIN and type and is not queued. The
     * load or overwrite dialog either loads it or deletes its images.
     */
    private HandoverResult existingResult;
    /**
     * Backs the list adapter and is refilled by showSaves. The signature, validation and send
     * steps all walk this list, not the full storage.
     */
    private List<HandoverResult> currentResultList = new ArrayList<HandoverResult>();

    /**
     * Cursor of sendImages across asynchronous callbacks: group index, element index, and image
     * number within the element. Each upload callback resumes from these values.
     */
    private int current_group;
    private int current_element;
    private int current_counter;

    /**
     * Three flags, one per document group type from checkGroupNameForSending: 0 identity, 1
     * freight, 2 authority. prepareData sets a flag when any checked, invalid result lacks that
     * group's documents.
     */
    boolean[] showMessageDialogs;
    /**
     * Which document type the dialog chain is at. It is advanced by the not-needed button, by
     * onActivityResult, and by checkTypeForMessage for unflagged types; above 2 the chain moves on
     * to sendData.
     */
    private int currentCheckType;
    /**
     * Timestamp name made per result in prepareHandoverResult. It is used as the folder name of
     * every uploaded image and as result.name.
     */
    private String sendName;
    /**
     * Number of results started in the current send run. sendHandoverResult compares it with
     * validCounter to decide whether the run is finished.
     */
    private int sentCounter;
    /**
     * Position in currentResultList where sendNextResult looks for the next result to send.
     */
    private int sendIndex;
    /**
     * Set by isValidFile. It serves as the total in the progress text ("x / validCounter") and as
     * the end condition of the send run.
     */
    private int validCounter;

    /**
     * Number of element images countImages found for the current result. sendImages moves on to
     * the vehicle images once sentImagesCounter reaches it.
     */
    private int imageCounter;
    private int sentImagesCounter;

    /**
     * Container of the result being sent, shared by countImages and sendImages.
     */
    private HandoverContainer handoverContainer;

    /**
     * The colour must be read before findViews, which paints the buttons with it. clearData resets
     * the shared config before the stored results and the dummy form are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.handover_report_activity_main);

        //set color
        Resources res = getResources();
        color =  res.getColor(R.color.raldavik_inactive_button);

        findViews();
        setListener();

        clearData();

        loadSaves();
        loadDummyForm();
    }

    /**
     * load all available saves to be displayed in list view.
     */
    private void loadSaves() {
        // Storage is read on a worker thread, and the list and send button are updated back on the
        // UI thread, because views may only be changed there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                config.loadHandoverSavesStorage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // showSaves runs first because it sets each result's checked flag, which
                        // enableSendButton counts.
                        showSaves();
                        enableSendButton();
                    }
                });

            }
        }).start();
    }

    /**
     * initalize adapter for list view.
     */
    private void initAdapter(List<HandoverResult> list) {
        // Built over the list passed in by showSaves, which is currentResultList. The click
        // handler lets row widgets report their position to getClickHandler.
        handoverSavesAdapter = new HandoverSavesAdapter(getApplicationContext(), R.layout.handover_listview_saves, list);
        handoverSavesAdapter.setListViewClickHandler(this);
    }

    /**
     * initialize all needed listeners.
     */
    private void setListener() {
        hramButtonLoad.setOnClickListener(this);
        hramButtonSend.setOnClickListener(this);
        hramButtonQC.setOnClickListener(this);
        hramButtonHO.setOnClickListener(this);
        hramButtonRT.setOnClickListener(this);
        hramButtonLoadDummy.setOnClickListener(this);

        hramListViewSaves.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row only selects it for the load button. Ticking it for sending goes
                // through the adapter's handler and setChecked.
                selectedSave = (HandoverResult) Objects.requireNonNull(handoverSavesAdapter.getItem(i));

                hramButtonLoad.setEnabled((selectedSave != null));
                if (hramButtonLoad.isEnabled()) {
                    hramButtonLoad.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
                }
                setSelection();
            }
        });

        // Any change in one of the three plate fields re-evaluates the QC, HO and RT buttons.
        TextWatcher listener = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enableButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        hramTextViewPlate1.addTextChangedListener(listener);
        hramTextViewPlate2.addTextChangedListener(listener);
        hramTextViewPlate3.addTextChangedListener(listener);
    }

    /**
     * enable or diasble the buttons based on the input of the number plate.
     */
    private void enableButtons() {
        // Enabled only when all three plate fields hold text. For example, "AB", "" and "12" leave
        // the three start buttons disabled and grey.
        boolean enable = true;

        if (hramTextViewPlate1.getText().toString().equals("")) {
            enable = false;
        }
        if (hramTextViewPlate2.getText().toString().equals("")) {
            enable = false;
        }
        if (hramTextViewPlate3.getText().toString().equals("")) {
            enable = false;
        }

        hramButtonQC.setEnabled(enable);
        hramButtonHO.setEnabled(enable);
        hramButtonRT.setEnabled(enable);

        if (enable) {
            hramButtonHO.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
            hramButtonQC.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
            hramButtonRT.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
        } else {
            hramButtonHO.setBackgroundColor(color);
            hramButtonQC.setBackgroundColor(color);
            hramButtonRT.setBackgroundColor(color);
        }
    }

    /**
     * enable or disable the send button based on the current selection of the list view.
     */
    private void enableSendButton() {
        // Enabled when isValidFile counts at least one result; otherwise the button is disabled
        // and grey.
        if (isValidFile()) {
            hramButtonSend.setEnabled(true);
            hramButtonSend.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
        } else {
            hramButtonSend.setEnabled(false);
            hramButtonSend.setBackgroundColor(color);
        }
    }

    /**
     * check current list view to find handover selected for send.
     * @return - true if at least one handover selected for send, else false
     */
    private boolean isValidFile() {
        // The counter is reset on every call, because the send run later uses it as its total.
        validCounter = 0;
        for (HandoverResult result : currentResultList) {
            if (result == null) {
                continue;
            }
            // && binds tighter than ||, so this reads as (valid, not the dummy and not queued) or
            // checked. A checked result counts even when invalid, queued or the dummy.
            if (result.valid && !result.cin.equals(HandoverReportConfiguration.dummyCin) && !config.resultInSendingList(result.cin, result.handover_type) || result.checked) {
                validCounter++;
            }
        }
        return validCounter > 0;
    }

    /**
     * update adapter data after selecting an item in the list view.
     */
    private void setSelection() {
        // Nothing happens on an empty list or with no selection.
        if (handoverSavesAdapter.getCount() == 0) {
            return;
        }
        if (selectedSave == null) {
            return;
        }
        for (int i = 0; i < handoverSavesAdapter.getCount(); ++i) {
            HandoverResult result = Objects.requireNonNull(handoverSavesAdapter.getItem(i));
            // Compared by reference, so exactly the tapped object is marked and all others are
            // unmarked.
            result.selected = (result == selectedSave);
        }
        handoverSavesAdapter.notifyDataSetChanged();
    }

    /**
     * set or unset checked for vehicle.
     * @param position - index of entry in the list view
     */
    private void setChecked(int position) {
        if (handoverSavesAdapter.getCount() == 0) {
            return;
        }

        HandoverResult result = handoverSavesAdapter.getItem(position);
        if (result == null) {
            return;
        }
        // A quickcheck result can be ticked or unticked only while it is valid; otherwise a toast
        // explains why. Every other type toggles freely.
        if (result.handover_type.equals("quickcheck")) {
            if (!result.valid) {
                Toast.makeText(this, getString(R.string.quick_check_invalid), Toast.LENGTH_LONG).show();
            } else {
                result.checked = !result.checked;
            }
        } else {
            result.checked = !result.checked;
        }
        handoverSavesAdapter.notifyDataSetChanged();
        // Ticking changes the count of sendable results, so the send button is re-evaluated.
        enableSendButton();
    }

    /**
     * link displayed widgets to private flags
     */
    private void findViews() {
        hramTextViewPlate1 = findViewById(R.id.hramTextViewPlate1);
        hramTextViewPlate2 = findViewById(R.id.hramTextViewPlate2);
        hramTextViewPlate3 = findViewById(R.id.hramTextViewPlate3);

        hramListViewSaves = findViewById(R.id.hramListViewSaves);

        hramButtonLoad = findViewById(R.id.hramButtonLoad);
        hramButtonSend = findViewById(R.id.hramButtonSend);
        hramButtonQC = findViewById(R.id.hramButtonQC);
        hramButtonHO = findViewById(R.id.hramButtonHO);
        hramButtonRT = findViewById(R.id.hramButtonRT);
        hramButtonLoadDummy = findViewById(R.id.hramButtonLoadDummy);

        // Load, HO, RT, QC and the dummy button start grey. The send button gets its look from
        // enableSendButton.
        hramButtonLoad.setBackgroundColor(color);
        hramButtonHO.setBackgroundColor(color);
        hramButtonRT.setBackgroundColor(color);
        hramButtonQC.setBackgroundColor(color);
        hramButtonLoadDummy.setBackgroundColor(color);

    }

    @Override
    public void onClick(View view) {
        // Starting a new form needs a network connection. The CIN comes from the plate fields and
        // the handover type from the pressed button's tag.
        if (view == hramButtonHO || view == hramButtonQC || view == hramButtonRT) {
            if (!isNetworkAvailable()) {
                showMessage(this, getString(R.string.no_internet_handover), R.drawable.ic_attention, 4000);
                return;
            }
            config.isDummy = false;
            config.cin = getCIN();
            config.handover_type = view.getTag().toString();
            config.saveLoaded = false;
            // If a matching stored result exists, the user chooses between loading and overwriting
            // it. Otherwise the vehicle screen opens with an empty form.
            if (checkSaves()) {
                setMessageDialog();
            } else {
                startActivity(new Intent(this, VehicleAcitivity.class));
                finish();
            }
        }
        // Returns silently when no row is selected. With a network and a non-dummy result the
        // vehicle screen opens; otherwise the info screen opens.
        if (view == hramButtonLoad) {
            if (!loadConfig()) {
                return;
            }
            if (isNetworkAvailable() && !config.isDummy) {
                startActivity(new Intent(this, VehicleAcitivity.class));
            } else {
                startActivity(new Intent(this, InfoActivity.class));
            }
            finish();
        }
        // Needs a stored dummy result and three filled plate fields. The dummy is loaded as the
        // selected save and then gets the typed CIN.
        if (view == hramButtonLoadDummy) {
            selectedSave = getDummySave();
            if (selectedSave == null) {
                showMessage(this, getString(R.string.dummy_form_not_found), R.drawable.ic_attention, 3000);
            } else {
                if (!checkCin()) {
                    showMessage(this, getString(R.string.please_enter_cin), R.drawable.ic_attention, 3000);
                    return;
                }
                if (!loadConfig()) {
                    return;
                }
                // This must come after loadConfig, which copies the dummy's own CIN and dummy flag
                // into config and would otherwise override them.
                config.cin = getCIN();
                config.isDummy = true;
                setMessageDialogHandover();
            }
        }
        // Sending begins with the check of the first signature (index 0).
        if (view == hramButtonSend) {
            checkSignature(0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * create CIN for vehicle based on the number plate inputs.
     */
    private String getCIN() {
        // Joins the plate parts as "part1-part2 part3"; for example "B", "XY" and "123" give "B-XY
        // 123".
        return hramTextViewPlate1.getText().toString()+"-"+hramTextViewPlate2.getText().toString()+" "+hramTextViewPlate3.getText().toString();
    }

    /**
     * update content of list view with all handover results available in storage.
     */
    private void showSaves() {
        // Rebuilds the list from storage on each call, so entries removed from the sending list
        // reappear after a reload.
        currentResultList.clear();
        initAdapter(currentResultList);

        if (config.handoverSavesStorage.results.size() > 0) {
            for (HandoverResult result : config.handoverSavesStorage.results) {
                if (result == null) {
                    continue;
                }
                // The dummy and results already in the sending list are not shown.
                if (!result.cin.equals(HandoverReportConfiguration.dummyCin) && !config.resultInSendingList(result.cin, result.handover_type)) {
                    currentResultList.add(result);
                }
                // Every stored result, including hidden ones, starts ticked exactly when it is
                // valid.
                result.checked = result.valid;
            }
        }

        hramListViewSaves.setAdapter(handoverSavesAdapter);
        handoverSavesAdapter.notifyDataSetChanged();
    }

    /**
     * load the currently selected vehicle into the config.
     */
    private boolean loadConfig() {
        if (selectedSave == null) {
            return false;
        }
        // Marks the form as loaded from a save and copies every stored field into the shared
        // config that the follow-up screens read.
        config.saveLoaded = true;
        config.isDummy = selectedSave.dummy;
        config.cin = selectedSave.cin;
        config.infoData.mileage = selectedSave.mileage;
        config.infoData.vehicle_condition = selectedSave.vehicle_condition;
        // The category slot is filled from vehicle_condition_main.
        config.infoData.category = selectedSave.vehicle_condition_main;
        config.infoData.tread_depth_vl = selectedSave.tread_depth_vl;
        config.infoData.tread_depth_vr = selectedSave.tread_depth_vr;
        config.infoData.tread_depth_hl = selectedSave.tread_depth_hl;
        config.infoData.tread_depth_hr = selectedSave.tread_depth_hr;
        config.infoData.tank_level = selectedSave.tank_level;
        config.infoData.battery = selectedSave.battery;
        config.infoData.tire_set = selectedSave.tire_set;
        config.infoData.tire_condition = selectedSave.tire_condition;
        config.loadSignature(selectedSave);
        config.loadSignature2(selectedSave);
        config.note = selectedSave.note;
        config.handover_type = selectedSave.handover_type;
        config.loadedHandoverContainer = selectedSave.container;

        return true;
    }

    /**
     * check if a handover with selected type already available in storage.
     */
    private boolean checkSaves() {
        // The first non-null stored result with the same CIN and type that is not queued becomes
        // existingResult.
        for (HandoverResult result : config.handoverSavesStorage.results) {
            if (result == null) {
                continue;
            }
            if (result.cin.equals(config.cin) && result.handover_type.equals(config.handover_type) && !config.resultInSendingList(result.cin, result.handover_type)) {
                existingResult = result;
                return true;
            }
        }
        return false;
    }

    /**
     * create dialog and set the proper actions based on selection after detecting a vehicle.
     */
    private void setMessageDialog() {
        // Loading reuses the stored result. Overwriting deletes its images and continues with an
        // empty form, because onClick already set saveLoaded to false.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_save, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        TextView addTextViewTitle = dialogView.findViewById(R.id.addTextViewTitle);
        TextView addTextViewContent = dialogView.findViewById(R.id.addTextViewContent);

        addTextViewTitle.setText(getString(R.string.form_already_exists_title));
        addTextViewContent.setText(getString(R.string.form_already_exists));

        Button addButtonLoadSave = dialogView.findViewById(R.id.addButtonLoadSave);
        Button addButtonOverwriteSave = dialogView.findViewById(R.id.addButtonOverwriteSave);

        addButtonLoadSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSave = existingResult;
                loadConfig();
                startActivity( new Intent(MainActivity.this, VehicleAcitivity.class));
                finish();
                alertDialog.dismiss();
            }
        });

        addButtonOverwriteSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must run before existingResult is cleared, because deleteAllImages reads it.
                deleteAllImages();
                existingResult = null;
                startActivity( new Intent(MainActivity.this, VehicleAcitivity.class));
                finish();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * remove all data for config
     */
    private void clearData() {
        // Resets every field that the follow-up screens read, so nothing from an earlier run
        // carries over.
        config.saveLoaded = false;
        config.isDummy = false;
        config.cin = "";
        config.imageLeft = null;
        config.imageRight = null;

        config.infoData.mileage = "";
        config.infoData.vehicle_condition = "";
        config.infoData.category = "";
        config.infoData.tire_condition = "";
        config.infoData.tire_set = "";
        config.infoData.tread_depth_vl = "";
        config.infoData.tread_depth_vr = "";
        config.infoData.tread_depth_hl = "";
        config.infoData.tread_depth_hr = "";
        config.infoData.tank_level = "";

        config.signatureHandoverReport = null;
        config.signatureHandoverReport2 = null;

        config.note = "";

        config.handover_type = "";
        config.loadedHandoverContainer = null;
        config.savedDamagesLoaded = false;
        config.imagesSaved = false;
        config.alreadyLoaded = false;
    }

    /**
     * load dummy form from server.
     */
    private void loadDummyForm() {
        // The dummy button is enabled at once if a dummy is already stored. The server's check
        // list for the dummy CIN may then rebuild the dummy and enable the button again.
        HandoverResult dummy = getDummySave();
        if (dummy != null) {
            hramButtonLoadDummy.setEnabled(true);
            hramButtonLoadDummy.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
        }
        if (!config.standardReceived) {
            config.standardReceived = true;
        }
        config.loadCheckList(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                // On failure nothing happens, and an already stored dummy stays usable.
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views and storage are changed on the UI thread after a non-empty
                            // check list arrived.
                            if (checkDummySave()) {
                                checkAndAddDummy();
                                hramButtonLoadDummy.setEnabled(true);
                                hramButtonLoadDummy.setBackground(getDrawable(R.drawable.raldavik_button2_normal));
                            }
                        }
                    });
                }
            }
        }, HandoverReportConfiguration.dummyCin);
    }

    /**
     * check if a dummy form found in downloaded data.
     */
    private boolean checkDummySave() {
        if (config.currentCheckListStorage.currentCheckList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * return handover result for dummy form if available.
     * @return - handover result with cin for dummy form if exist
     */
    private HandoverResult getDummySave() {
        // Returns the first stored result with the dummy CIN, or null.
        for (HandoverResult result : config.handoverSavesStorage.results) {
            if (result.cin.equals(HandoverReportConfiguration.dummyCin)) {
                return result;
            }
        }
        return null;
    }

    /**
     *  check if existing dummy form must be updated.
     */
    private void checkAndAddDummy() {
        // Uses only the first check list. Its info data replaces config.infoData, and its
        // list_data is parsed into the container.
        if (config.currentCheckListStorage.currentCheckList.size() == 0) {
            return;
        }
        CheckList list = config.currentCheckListStorage.currentCheckList.get(0);
        if (list == null) {
            return;
        }
        list.setInfoData();
        config.infoData = list.infoDataJSON.infoData;
        HandoverContainer container = null;
        try {
            // If parsing throws an IOException, the error is logged and the dummy is built with a
            // null container.
            container = (HandoverContainer) HandoverContainer.load(list.list_data, HandoverContainer.class);
        } catch (IOException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

        // Every value comes from the check list's info data and the current config; signatures,
        // note and the remaining empty fields stay empty.
        HandoverResult dummy = new HandoverResult(
                container,
                HandoverReportConfiguration.dummyCin,
                "",
                "",
                config.infoData.mileage,
                config.infoData.tank_level,
                config.infoData.tread_depth_vl,
                config.infoData.tread_depth_vr,
                config.infoData.tread_depth_hl,
                config.infoData.tread_depth_hr,
                config.infoData.vehicle_condition,
                config.handover_type,
                "",
                false,
                config.infoData.tire_set,
                config.infoData.tire_condition,
                config.infoData.battery,
                config.latitude,
                config.longitude,
                config.infoData.category,
                "");
        // Tracks the position of the stored dummy so it can be replaced in place.
        int index = 0;

        for (HandoverResult result : config.handoverSavesStorage.results) {
            if (result.cin.equals(HandoverReportConfiguration.dummyCin)) {
                // Replacing returns at once, so only the append path below calls
                // saveHandoverSavesStorage.
                config.handoverSavesStorage.results.set(index, dummy);
                return;
            }
            index++;
        }
        config.handoverSavesStorage.results.add(dummy);
        config.saveHandoverSavesStorage();
    }

    /**
     * open the dialog to define the type of dummy format to be loaded.
     */
    private void setMessageDialogHandover() {
        // The chosen type is written to config and the info screen opens; the dummy's data is
        // already in config through loadConfig.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_handover, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        TextView adhTextViewTitle = dialogView.findViewById(R.id.adhTextViewTitle);
        TextView adhTextViewContent = dialogView.findViewById(R.id.adhTextViewContent);

        adhTextViewTitle.setText(getString(R.string.select_dummy_form_title));
        adhTextViewContent.setText(getString(R.string.select_dummy_form));

        Button adhButtonQuickcheck = dialogView.findViewById(R.id.adhButtonQuickcheck);
        Button adhButtonHandover = dialogView.findViewById(R.id.adhButtonHandover);

        adhButtonQuickcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                config.handover_type = "quickcheck";
                startActivity( new Intent(MainActivity.this, InfoActivity.class));
                finish();
                alertDialog.dismiss();
            }
        });

        adhButtonHandover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                config.handover_type = "handover";
                startActivity( new Intent(MainActivity.this, InfoActivity.class));
                finish();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * check if text fields of number plate contain some text.
     */
    private boolean checkCin() {
        // Same rule as enableButtons: every plate field must hold text.
        if (hramTextViewPlate1.getText().toString().equals("")) {
            return false;
        } else if (hramTextViewPlate2.getText().toString().equals("")) {
            return false;
        } else //noinspection RedundantIfStatement
            if (hramTextViewPlate3.getText().toString().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * delete all images saved for a vehicle.
     */
    private void deleteAllImages() {
        // Deletes the stored images of every element of existingResult, keyed by element name
        // followed by group name. Nothing happens without an existing result.
        if (existingResult == null) {
            return;
        }
        for (HandoverGroup group : existingResult.container.groups) {
            for (HandoverElement element : group.elements) {
                config.deleteImages(element.name + group.name);
            }
        }
    }

    /**
     * check if for every checked handover in list view a signature is available. if not, ask for the signature.
     * @param sgn - index of the signature
     */
    private void checkSignature(int sgn) {

        // Only checked, invalid results are tested, and only for signature sgn. The loop stops at
        // the first result that lacks it.
        boolean valid = true;
        for (HandoverResult result : currentResultList) {
            if (!result.checked) {
                continue;
            }
            if (!result.valid) {
                valid = checkValidation(-1, result, sgn);
                if (!valid) {
                    break;
                }
            }
        }
        // A missing signature opens the dialog that asks for it. Otherwise signature 0 leads to
        // the check of signature 1, and signature 1 leads on to prepareData.
        if (!valid) {
            setMsgDlgSignature(sgn);
        } else {
            if (sgn == 0) {
                checkSignature(1);
            } else if (sgn == 1) {
                prepareData();
            }
        }
    }

    /**
     * check each vehicle if it has valid data.
     */
    private void prepareData() {
        // showMessageDialogs collects the missing documents of every checked, invalid result, so
        // the dialogs that follow ask for each document that any of them lacks. The loop stops at
        // the first result that lacks all three documents.
        showMessageDialogs = new boolean[3];
        for (HandoverResult result : currentResultList) {
            if (!result.checked) {
                continue;
            }
            if (!result.valid) {
                boolean[] missing = checkData(result);
                for (int i = 0; i < 3; i++) {
                    showMessageDialogs[i] = showMessageDialogs[i] || missing[i];
                }
                if (missing[0] && missing[1] && missing[2]) {
                    break;
                }

                // A result becomes valid only when none of the three documents is missing. For
                // example, missing {false, true, false} flags freight and leaves valid false.
                result.valid = (!missing[0] && !missing[1] && !missing[2]);
            }
        }
        // The dialog chain always starts at identity.
        currentCheckType = 0;
        checkTypeForMessage();
    }

    /**
     * set message dialog for data control for vehicle.
     */
    private void setMsgDlgCheckType() {
        // Shows the dialog for the current document type. "%1" in the missing-data text is
        // replaced by the type name.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_handover_checktype, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        TextView ahcTextViewTitle = dialogView.findViewById(R.id.ahcTextViewTitle);
        TextView ahcTextViewContent = dialogView.findViewById(R.id.ahcTextViewContent);

        String checkTypeName = "";
        String message = "";

        switch (currentCheckType) {
            case 0:
                checkTypeName = getString(R.string.identity);
                message = getString(R.string.handover_missing_data).replace("%1", checkTypeName);
                break;
            case 1:
                checkTypeName = getString(R.string.freight);
                message = getString(R.string.handover_missing_data).replace("%1", checkTypeName);
                break;
            case 2:
                checkTypeName = getString(R.string.authority);
                message = getString(R.string.handover_missing_data).replace("%1", checkTypeName);
                break;
        }

        ahcTextViewTitle.setText(checkTypeName);
        ahcTextViewContent.setText(message);

        Button ahcButtonNotNeeded = dialogView.findViewById(R.id.ahcButtonNotNeeded);
        Button ahcButtonTakePicture = dialogView.findViewById(R.id.ahcButtonTakePicture);

        ahcButtonNotNeeded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the group as not needed for every checked, non-quickcheck stored result,
                // then moves to the next type.
                setNotNeededForGroup(currentCheckType);
                alertDialog.dismiss();
                currentCheckType++;
                checkTypeForMessage();
            }
        });

        ahcButtonTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the detail screen to take a picture; the chain continues in
                // onActivityResult.
                startDetailActivity();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    private void checkTypeForMessage() {
        // Unflagged types are skipped recursively. For example, flags {false, true, false} skip
        // identity, show freight, then skip authority after it and call sendData.
        if (currentCheckType <= 2) {
            if (showMessageDialogs[currentCheckType]) {
                setMsgDlgCheckType();
            } else {
                currentCheckType++;
                checkTypeForMessage();
            }
        } else {
            sendData();
        }
    }

    private boolean[] checkData(HandoverResult result) {
        // A group raises the flag of its type when it has neither images nor the not-needed mark.
        // Groups with other names are ignored.
        boolean[] flag = new boolean[3];
        for (HandoverGroup group : result.container.groups) {
            int type = checkGroupNameForSending(group.name);
            if (type == 0 || type == 1 || type == 2) {
                if (!group.hasImages && !group.notNeeded) {
                    flag[type] = true;
                }
            }
        }
        return flag;
    }

    private int checkGroupNameForSending(String name) {
        // Maps the fixed group names to document indexes 0, 1 and 2. null and any other name give
        // -1.
        if (name == null) {
            return -1;
        }
        switch(name) {
            case "Personalausweis":
                return 0;
            case "Frachtbrief":
                return 1;
            case "Vollmacht":
                return 2;
        }
        return -1;
    }

    private void sendData() {
        // Resets the run's counters and shows the overlay. The first result is sent from a worker
        // thread.
        sentCounter = 0;
        sendIndex = 0;

        toggleLoadingOverlay(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
               sendNextResult();
            }
        }).start();
    }

    private void sendNextResult() {
        // Entries that are unchecked, invalid, the dummy or already queued are skipped.
        while (sendIndex < currentResultList.size() && skipResult(currentResultList.get(sendIndex))) {
            sendIndex++;
        }
        if (sendIndex < currentResultList.size()) {
            // The post-increment makes the next call continue after this result.
            HandoverResult result = currentResultList.get(sendIndex++);
            handoverContainer = result.container;
            // This must run before countImages, because it sets sendName and adds the result to
            // the sending list.
            prepareHandoverResult(result);
            // Clears each element's in-memory image list before sending; the images to send are
            // read from config storage by key.
            for (HandoverGroup group : handoverContainer.groups) {
                for (HandoverElement element : group.elements) {
                    if (element.checkValue.imageList != null) {
                        element.checkValue.imageList.clear();
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Progress shows as "title current / total", for example "… 2 / 3" with
                    // validCounter 3.
                    sentCounter++;
                    toggleLoadingOverlayOutput(getString(R.string.send_form_title) + " " + sentCounter + " / " + validCounter);
                }
            });

            countImages(sendName, result);

        } else {
            // Reached when no sendable result is left at or after sendIndex.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleLoadingOverlay(false);
                    Toast.makeText(MainActivity.this, getString(R.string.no_valid_data_found), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private boolean skipResult(HandoverResult result) {
        // A result is skipped when it is null, unticked, invalid, the dummy, or already in the
        // sending list.
        return result == null || !result.checked || !result.valid || result.cin.equals(HandoverReportConfiguration.dummyCin) || config.resultInSendingList(result.cin, result.handover_type);
    }

    private void countImages(String name, HandoverResult result) {
        // Counts the stored images of every element whose check value is 1, for both the result's
        // own key and the empty CIN and type key.
        imageCounter = 0;
        sentImagesCounter = 0;
        current_counter = 0;
        for (HandoverGroup group : handoverContainer.groups) {
            for (HandoverElement element : group.elements) {
                // For elements with any other value in a quickcheck, the stored images for the
                // current values are deleted and nothing is counted.
                if (element.checkValue.value != 1) {
                    if (config.handover_type.equals("quickcheck")) {
                        config.deleteImagesByCurrentValues(element.name + group.name, result.cin, result.handover_type);
                    }
                    continue;
                }
                int index = 0;
                // Image numbers start at 0 and counting stops at the first empty string. For
                // example, images 0 and 1 stored under the CIN and image 0 stored under the empty
                // key give a count of 3.
                while(!config.getImage(element.name + group.name + index, result.cin, result.handover_type).equals("")) {
                    index++;
                    imageCounter++;
                }
                index = 0;
                while(!config.getImage(element.name + group.name + index, "", "").equals("")) {
                    index++;
                    imageCounter++;
                }
            }
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "imageCounter = " + imageCounter);
        // With no element images the chain goes straight to the vehicle images.
        if (imageCounter == 0) {
            sendLeftImage(name, result);
        } else {
            sendImages(name, 0, 0, result);
        }
    }

    /**
     * send the images one at a time, continuing at the given group and element after each upload.
     */
    private void sendImages(String name, int group_index_start, int element_index_start, HandoverResult result) {

        // Groups before the resume group are skipped.
        current_group = 0;
        for (HandoverGroup group : handoverContainer.groups) {
            if (current_group < group_index_start) {
                current_group++;
                continue;
            }
            current_element = 0;
            for (HandoverElement element : group.elements) {
                if (current_element < element_index_start) {
                    current_element++;
                    continue;
                }
                if (element.checkValue.value != 1) {
                    if (config.handover_type.equals("quickcheck")) {
                        config.deleteImagesByCurrentValues(element.name + group.name, result.cin, result.handover_type);
                    }
                    current_element++;
                    continue;
                }

                // When neither store has an image for current_counter, this element is done and
                // the image number restarts at 0 for the next element.
                String img = config.getImage(element.name + group.name + current_counter, result.cin, result.handover_type);
                if (img.equals("") && config.getImage(element.name + group.name + current_counter, "", "").equals("")) {
                    current_counter = 0;
                    current_element++;
                    continue;
                }

                HandoverImage image = new HandoverImage();
                image.element_name = element.name;
                image.group_name = group.name;
                image.name = name;
                image.cin = result.cin;
                // The image stored under the result's CIN and type is preferred; the one under the
                // empty key is the fallback.
                image.image = config.getImage(element.name + group.name + current_counter, result.cin, result.handover_type);
                if (image.image.equals("")) {
                    image.image = config.getImage(element.name + group.name + current_counter, "", "");
                }
                // The uploaded index is 1-based, so stored image 0 is sent as index 1.
                image.index = current_counter + 1;
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "send image " + name + " " + element.name);
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "sentImagesCounter = " + sentImagesCounter);
                config.sendImage(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean success) {
                        sentImagesCounter++;
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "sentImagesCounter = " + sentImagesCounter);
                        // A failed upload ends the run for this result. Otherwise sendLeftImage
                        // starts once as many images were sent as were counted.
                        if (!success) {
                            sendImageFailed(result);
                        } else if (sentImagesCounter >= imageCounter) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "starting function send data");
                            sendLeftImage(name, result);
                        } else if (success) {
                            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "send image operation worked");
                            // The next image of the same element is tried; current_group and
                            // current_element still point at it.
                            current_counter++;
                            sendImages(name, current_group, current_element, result);
                        }
                    }
                }, image, result);
                // Only one upload is started per call; the rest is driven by its callback.
                return;
            }
            element_index_start = 0;
            current_group++;
        }
        Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "no more groups found. Starting function send data");
        // Reached when every group has been passed without finding another image.
        sendLeftImage(name, result);
    }

    /**
     * end the run after a failed image upload. The result leaves the sending list, so the reloaded
     * list shows it again and it can be sent again.
     */
    private void sendImageFailed(HandoverResult result) {
        config.removeFromSendingList(result.cin, result.handover_type);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggleLoadingOverlay(false);
                loadSaves();
                Toast.makeText(MainActivity.this, getString(R.string.data_not_send), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Order: left vehicle image, right vehicle image, then the result. Each step runs only if the
     * upload before it succeeded; a failed upload ends the run through sendImageFailed.
     */
    private void sendLeftImage(String foldername, HandoverResult result) {
        HandoverImage image = new HandoverImage();
        // The vehicle image is the Base64 string loaded by prepareHandoverResult and is always
        // sent as index 1.
        image.element_name = "left";
        image.name = foldername;
        image.image = result.leftImage;
        image.index = 1;
        config.sendImage(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                if (success) {
                    sendRightImage(foldername, result);
                } else {
                    sendImageFailed(result);
                }
            }
        }, image, result);
    }

    private void sendRightImage(String foldername, final HandoverResult result) {
        HandoverImage image = new HandoverImage();
        // Same as the left image, and on success the result itself is sent next.
        image.element_name = "right";
        image.name = foldername;
        image.image = result.rightImage;
        image.index = 1;
        config.sendImage(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                if (success) {
                    sendHandoverResult(result);
                } else {
                    sendImageFailed(result);
                }
            }
        }, image, result);
    }

    private void sendHandoverResult(final HandoverResult result) {
        // The run continues whether or not this upload succeeded.
        config.sendData(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The run ends when as many results were started as isValidFile counted.
                        // Otherwise the next result is sent, now from the UI thread.
                        if (sentCounter >= validCounter) {
                            toggleLoadingOverlay(false);
                            loadSaves();
                        } else {
                            sendNextResult();
                        }
                    }
                });
            }
        }, result);
    }

    private void prepareHandoverResult(HandoverResult result) {

        // One name per result, in the pattern year-month-day_hour-minute-second_millisecond. All
        // images of the result share it.
        sendName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());

        // A stored signature is loaded as a bitmap, made mutable if needed, colour-flipped, and
        // written back into result.sign as Base64.
        if (result.sign != null && !result.sign.equals("")) {
            Bitmap bitmap = config.loadSignature(result.sign);
            if (!bitmap.isMutable()) {
                bitmap = Util.convertToMutable(bitmap);
            }
            Signature.flipColorWhiteToBlack(bitmap);
            String sign = PhotoHelper.bitmapToBase64(bitmap);
            result.sign = sign;
        }

        if (result.sign2 != null && !result.sign2.equals("")) {
            Bitmap bitmap = config.loadSignature(result.sign2);
            if (!bitmap.isMutable()) {
                bitmap = Util.convertToMutable(bitmap);
            }
            Signature.flipColorWhiteToBlack(bitmap);
            String sign = PhotoHelper.bitmapToBase64(bitmap);
            result.sign2 = sign;
        }

        // The vehicle images are stored under CIN plus handover type plus "image_left" or
        // "image_right".
        result.leftImage = config.loadImageByNameBase64(result.cin + result.handover_type + "image_left", false);
        result.rightImage = config.loadImageByNameBase64(result.cin + result.handover_type + "image_right", false);

        HandoverSaveResult saveResult = new HandoverSaveResult();
        saveResult.cin = result.cin;
        saveResult.handover_type = result.handover_type;

        // Queuing the result makes skipResult, isValidFile, showSaves and checkSaves leave it out.
        config.sendingList.add(saveResult);
        result.name = sendName;

        result.doNotShow = true;
    }

    @Override
    public void getClickHandler(int position) {
        // The adapter reports a row position, and that row's checked flag is toggled.
        setChecked(position);
    }

    private void startDetailActivity() {
        // The detail screen is prepared with the name of the current document type and opened with
        // request code 1. Its return continues the chain.
        String checkTypeName = "";
        switch (currentCheckType) {
            case 0:
                checkTypeName = getString(R.string.identity);
                break;
            case 1:
                checkTypeName = getString(R.string.freight);
                break;
            case 2:
                checkTypeName = getString(R.string.authority);
                break;
        }
        config.fillCurrentValues(checkTypeName, null);
        Intent intent = new Intent(this, HandoverDetailActivity.class);
        intent.putExtra("from", "auto_generated");
        startActivityForResult(intent, 1);
    }

    private HandoverGroup getHandoverGroupByName(HandoverResult result, String group_name) {
        // Returns null when the result, its container or a group with that exact name is missing.
        if (result == null) {
            return null;
        }
        if (result.container == null) {
            return null;
        }
        for (HandoverGroup group : result.container.groups) {
            if (group.name.equals(group_name)) {
                return group;
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request and result code leads here. New damages are copied in when the detail screen
        // flagged them, and then the chain moves to the next document type.
        super.onActivityResult(requestCode, resultCode, data);

        if (config.refreshDamages) {
            refreshDamages();
        }

        currentCheckType++;
        checkTypeForMessage();
    }

    private void refreshDamages() {
        // Nothing is added without an element from the detail screen.
        if (config.autoGeneratedElement == null) {
            return;
        }
        for (HandoverResult result : config.handoverSavesStorage.results) {
            // Only checked, non-quickcheck stored results get the element, in the group that
            // matches currentCheckType by its string-resource name.
            if (!result.checked || result.handover_type.equals("quickcheck")) {
                continue;
            }
            HandoverGroup group = null;
            switch (currentCheckType) {
                case 0:
                    group = getHandoverGroupByName(result, getString(R.string.identity));
                    break;
                case 1:
                    group = getHandoverGroupByName(result, getString(R.string.freight));
                    break;
                case 2:
                    group = getHandoverGroupByName(result, getString(R.string.authority));
                    break;
            }
            // Each result gets its own copy, so no two groups share one element or its photo list.
            HandoverElement clone = duplicateHandoverElement(config.autoGeneratedElement);
            if (clone == null || group == null) {
                continue;
            }
            group.elements.add(clone);
            // Validity is recomputed with both signatures required.
            result.valid = checkValidation(currentCheckType, result, 2);
        }

    }

    private void setNotNeededForGroup(int checkType) {
        // Same result filter as refreshDamages. Marking the group not needed and without images
        // makes checkData stop flagging it.
        for (HandoverResult result : config.handoverSavesStorage.results) {
            if (!result.checked || result.handover_type.equals("quickcheck")) {
                continue;
            }
            HandoverGroup group = null;
            switch (checkType) {
                case 0:
                    group = getHandoverGroupByName(result, getString(R.string.identity));
                    break;
                case 1:
                    group = getHandoverGroupByName(result, getString(R.string.freight));
                    break;
                case 2:
                    group = getHandoverGroupByName(result, getString(R.string.authority));
                    break;
            }
            if (group == null) {
                continue;
            }
            group.notNeeded = true;
            group.hasImages = false;
            result.valid = checkValidation(checkType, result, 2);
        }
    }

    private HandoverElement duplicateHandoverElement(HandoverElement element) {
        // Returns null for a null element or a null check value.
        if (element == null || element.checkValue == null) {
            return null;
        }
        HandoverElement clone = new HandoverElement(element.name);
        // A new CheckValue is built and its fields copied one by one. Each photo is cloned and
        // null photos are dropped.
        clone.checkValue = new CheckValue(element.checkValue.index, false);
        clone.checkValue.reason = element.checkValue.reason;
        clone.checkValue.category = element.checkValue.category;
        clone.checkValue.sub_category = element.checkValue.sub_category;
        clone.checkValue.value = element.checkValue.value;
        for (VisualPhoto photo : element.checkValue.images) {
            if (photo == null) {
                continue;
            }
            clone.checkValue.images.add(photo.clone());
        }
        return clone;
    }

    private boolean checkValidation(int groupId, HandoverResult result, int sgn) {

        boolean validData = false;

        // For the authority type or a negative type, only the signatures count: sgn 0 checks the
        // first, 1 the second, 2 both. Any other sgn gives false.
        if (groupId == 2 || groupId < 0) {
            if (sgn == 0) {
                validData = (result.sign != null && !result.sign.equals(""));
            } else if (sgn == 1) {
                validData = (result.sign2 != null && !result.sign2.equals(""));
            } else if (sgn == 2) {
                validData = (result.sign != null && !result.sign.equals("")) && (result.sign2 != null && !result.sign2.equals(""));
            }
        } else {
            // For identity or freight, the result stays invalid while any later document type is
            // still flagged. For example, type 0 with flags {_, false, true} returns false.
            for (int i = groupId + 1; i <= 2; i++) {
                if (showMessageDialogs[i]) {
                    return false;
                }
            }

            switch (sgn) {
                case 0:
                    validData = result.sign != null && !result.sign.equals("");
                    break;
                case 1:
                    validData = result.sign2 != null && !result.sign2.equals("");
                    break;
                case 2:
                    validData = (result.sign != null && !result.sign.equals("")) && (result.sign2 != null && !result.sign2.equals(""));
                    break;
            }
        }

        return validData;
    }

    private void setMsgDlgSignature(int sgn) {
        // A plain OK dialog with its read checkbox hidden. OK opens the signature pad for
        // signature sgn.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_ok, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        TextView adoTextViewTitle = dialogView.findViewById(R.id.adoTextViewTitle);
        TextView adoTextViewContent = dialogView.findViewById(R.id.adoTextViewContent);

        CheckBox adoCheckBoxRead = dialogView.findViewById(R.id.adoCheckBoxRead);
        adoCheckBoxRead.setVisibility(View.GONE);

        adoTextViewTitle.setText(getString(R.string.signature_title));
        adoTextViewContent.setText(getString(R.string.handover_signature));

        Button adoButtonOk = dialogView.findViewById(R.id.adoButtonOk);
        adoButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignature(sgn);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    private void showSignature(int sgn) {

        // The title gets the suffix of the first or second signature.
        String title = getString(R.string.signature_title);
        switch (sgn) {
            case 0:
                title += " " + getString(R.string.handover_signature_1_title);
                break;
            case 1:
                title += " " + getString(R.string.handover_signature_2_title);
                break;
        }

        showSignatureDialog(title, new StandardActivity.SignatureDialogResult() {
            @Override
            public void onResult(Bitmap bm) {
                switch (sgn) {
                    case 0:
                        // The drawn bitmap is kept in config and then copied into the results that
                        // lack it.
                        config.signatureHandoverReport = bm;
                        break;
                    case 1:
                        config.signatureHandoverReport2 = bm;
                        break;
                }
                setSignatureForResults(sgn);
            }

            @Override
            public void onAborted() {
                // Aborting skips further signature questions and goes straight to the document
                // checks.
                Toast.makeText(MainActivity.this, getString(R.string.handover_missing_data), Toast.LENGTH_LONG).show();
                prepareData();
            }
        });
    }

    private void setSignatureForResults(int sgn) {
        sentCounter = 0;

        toggleLoadingOverlayOutput(getString(R.string.handover_set_signature));
        toggleLoadingOverlay(true);
        // Encoding runs on a worker thread behind the overlay. A null bitmap leaves the text
        // empty, which checkValidation treats as missing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sign = "";
                switch (sgn) {
                    case 0:
                        if (config.signatureHandoverReport != null) {
                            sign = PhotoHelper.bitmapToBase64(config.signatureHandoverReport);
                        }
                        for (HandoverResult result : currentResultList) {
                            // Only checked, invalid results that lack this signature get it;
                            // existing signatures are kept.
                            if (!result.checked || result.valid) {
                                continue;
                            }
                            if (!checkValidation(-1, result, sgn)) {
                                result.sign = sign;
                            }
                        }
                        break;
                    case 1:
                        if (config.signatureHandoverReport2 != null) {
                            sign = PhotoHelper.bitmapToBase64(config.signatureHandoverReport2);
                        }
                        for (HandoverResult result : currentResultList) {
                            if (!result.checked || result.valid) {
                                continue;
                            }
                            if (!checkValidation(-1, result, sgn)) {
                                result.sign2 = sign;
                            }
                        }
                        break;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleLoadingOverlay(false);
                        // Signature 0 leads to the check of signature 1, and signature 1 leads to
                        // the document checks.
                        switch (sgn) {
                            case 0:
                                checkSignature(1);
                                break;
                            case 1:
                                prepareData();
                                break;
                        }
                    }
                });
            }
        }).start();
    }
}
