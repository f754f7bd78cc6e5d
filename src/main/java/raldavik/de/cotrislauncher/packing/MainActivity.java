/*
 * Activity that lets a user check branches from loaded data, then lists the packages of the
 * checked branches and confirms each one by barcode scan or cancels it with a reason. One ListView
 * serves both stages: showFlag decides which adapter and item-click listener are attached, and the
 * title, action button and back button all switch on it. The two filter lists are the same objects
 * the adapters were built with, so they are cleared and refilled in place. Scans go through the
 * ZXing IntentIntegrator and return in onActivityResult, where checkAllBarcodeItems decides
 * whether the code is matched against every listed package or only against the package picked from
 * the list.
 */
package raldavik.de.cotrislauncher.packing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.integration.android.IntentIntegrator;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.packing.utils.BranchAndPackagesStorage;
import raldavik.de.cotrislauncher.packing.utils.BranchesListAdapter;
import raldavik.de.cotrislauncher.packing.utils.Packages;
import raldavik.de.cotrislauncher.packing.utils.PackagesListAdapter;
import raldavik.de.cotrislauncher.packing.utils.PackingStandardActivity;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceSpinner;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterfaceText;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends PackingStandardActivity implements View.OnClickListener {

    private static final String TAG = "Packing";

    //0 => Branches; 1 => Packages
    private int showFlag = 0;
    /**
     * Same list object passed to adapter_branches in initializeAdapters, so showBranches clears
     * and refills it instead of reassigning it.
     */
    private List<BranchAndPackagesStorage> filterListBranchAndPackages = new ArrayList<>();
    /**
     * Same list object passed to adapter_packages; showPackages rebuilds it in place, and its
     * positions are what the item-click and scan code index into.
     */
    private List<Packages> filterPackagesList = new ArrayList<>();
    protected BranchesListAdapter adapter_branches;
    protected PackagesListAdapter adapter_packages;
    /**
     * Set when a package row is tapped or a bulk scan matches; read by the single-package scan
     * check, the cancel dialogs and showVehicleNumber.
     */
    private Packages currentPackage;

    /**
     * True when scanning was started from the action button, so a result is matched against the
     * whole list; setMessageScanBarcode sets it back to false for scans started from its dialog.
     */
    private boolean checkAllBarcodeItems = false;
    /**
     * Inverse of the switch: true lists every package, false hides scanned or cancelled ones.
     */
    private boolean showAllPackages = true;
    /**
     * Makes the reasons download happen at most once, so the re-entry in setMessageScanBarcode
     * falls through to the dialog even if all three reason arrays are still null.
     */
    private boolean alreadyLoaded;

    private ImageView pamImageBack;
    private TextView pamTitleListTextView;
    private ImageView pamActualizeImage;
    private ListView pamBranchAndPackagesListView;
    private Button pamShowPackagesButton;
    private SwitchCompat pamShowPackagesSwitch;
    private ConstraintLayout pamSwitchBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_activity_main);
        // findViews must run first because setShowPackagesSwitch and setListener use the view
        // fields; the adapters are built before loading so the load callback's showData can use
        // them.
        findViews();
        setShowPackagesSwitch();

        initializeAdapters();
        setListener();
        loadBranchesAndPackages();
    }

    private void findViews() {

        pamImageBack = findViewById(R.id.pamImageBack);
        pamTitleListTextView = findViewById(R.id.pamTitleListTextView);
        pamActualizeImage = findViewById(R.id.pamActualizeImage);
        pamBranchAndPackagesListView = findViewById(R.id.pamBranchAndPackagesListView);
        pamShowPackagesButton = findViewById(R.id.pamShowPackagesButton);
        pamShowPackagesSwitch = findViewById(R.id.pamShowPackagesSwitch);
        pamSwitchBox = findViewById(R.id.pamSwitchBox);
    }

    private void setListener() {

        pamImageBack.setOnClickListener(this);
        pamActualizeImage.setOnClickListener(this);
        pamShowPackagesButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

            // Dispatch is by view identity against the fields set in findViews.
            if (v == pamActualizeImage) setMsgDlgReloadData();
            else if (v == pamImageBack) onBackPressed();
            else if (v == pamShowPackagesButton) doShowPackagesButtonClick();
    }

    private void loadBranchesAndPackages() {

        // Without a network only a message is shown and the list keeps whatever it showed before.
        if(!sconfig.isAnyNetworkAvailable(this)) {
            showMessage(this, getString(R.string.no_internet_loading_data),R.drawable.failed_icon);
        } else {
            // If we have internet access, synchronize data
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.data_loading));
            // The callback is wrapped in runOnUiThread before touching views; its result flag is
            // not read, and a failed load shows up through the empty-storage check in showBranches
            // or showPackages.
            config.loadBranchesAndPackages(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {runOnUiThread(new Runnable() {@Override public void run() {
                    toggleLoadingOverlay(false);
                    showData();
                }});}});
        }
    }

    private void showData() {

        // Any showFlag value other than 0 or 1 leaves the list unchanged.
        switch(showFlag) {
            case 0:
                showBranches();
                break;
            case 1:
                showPackages();
                break;
        }
    }

    private void showBranches() {

        // With no storage entries a failure message is shown and the current list and listener
        // stay as they were.
        if(config.branchAndPackagesStorages.size() == 0) {
            showMessage(this, getString(R.string.loading_data_failed) ,R.drawable.failed_icon);
            return;
        }

        // The whole storage list is copied in order, so a row position equals the index into
        // filterListBranchAndPackages.
        filterListBranchAndPackages.clear();
        adapter_branches.clear();
        pamBranchAndPackagesListView.setAdapter(adapter_branches);

        for (BranchAndPackagesStorage branchAndPackagesStorage: config.branchAndPackagesStorages) {
            filterListBranchAndPackages.add(branchAndPackagesStorage);
        }

        // Tapping toggles checked on the shared storage object itself, so the selection survives
        // going to the package list and back through resetForm.
        pamBranchAndPackagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BranchAndPackagesStorage branchAndPackagesStorage = filterListBranchAndPackages.get(position);
                if(branchAndPackagesStorage != null) {
                    branchAndPackagesStorage.checked = !branchAndPackagesStorage.checked;
                    adapter_branches.notifyDataSetChanged();
                }
            }
        });

        adapter_branches.notifyDataSetChanged();
    }

    private void showPackages() {

        // The emptiness check looks at the loaded storage, while the loop below reads only the
        // branch copy built by showBranches.
        if(config.branchAndPackagesStorages.size() == 0) {
            showMessage(this, getString(R.string.loading_data_failed) ,R.drawable.failed_icon);
            return;
        }

        filterPackagesList.clear();
        adapter_packages.clear();
        pamBranchAndPackagesListView.setAdapter(adapter_packages);

        // Packages are appended branch by branch in list order; for example two checked branches
        // with 3 and 2 packages give 5 rows when nothing is filtered out.
        for (BranchAndPackagesStorage branchAndPackagesStorage: filterListBranchAndPackages) {
            if(branchAndPackagesStorage.checked) {
                for (Packages packages: branchAndPackagesStorage.packagesList) {
                   if(filterPackage(packages)) filterPackagesList.add(packages);
                }
            }
        }

        // Tapping a package makes it current and opens the scan-or-cancel dialog for it.
        pamBranchAndPackagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPackage = filterPackagesList.get(position);
                setMessageScanBarcode();
            }
        });
        adapter_packages.notifyDataSetChanged();
    }

    private void initializeAdapters() {

        adapter_branches = new BranchesListAdapter(getApplicationContext(),
                R.layout.package_listview_branch, filterListBranchAndPackages);

        adapter_packages = new PackagesListAdapter(getApplicationContext(),
                R.layout.package_listview_package, filterPackagesList);
    }

    /**
     * For example with showAllPackages false a package with scanned true returns false and is left
     * out.
     */
    private boolean filterPackage(Packages packages) {

        if(showAllPackages) return true;
        else return !(packages.scanned || packages.cancelled);
    }

    /**
     * Any exception while starting the scanner is only logged; no message reaches the user.
     */
    private void initializeScanFunction() {

        try {
            IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
            integrator.initiateScan();

        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "integrator scanning: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled scans are ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            boolean success = false;

            // Bulk mode: the first listed package with an equal barcode becomes current and is
            // marked via changeIcon(true, ""); a duplicate barcode further down is never reached.
            if(checkAllBarcodeItems) {
                for (Packages packages: filterPackagesList) {
                    if(packages.barcode.equals(barcode)) {
                        currentPackage = packages;
                        packages.changeIcon(true, "");
                        adapter_packages.notifyDataSetChanged();
                        success = true;
                        break;
                    }
                }
                // An unmatched code ends the loop with a message; the scanner is not reopened.
                if (!success) {
                    showMessage(this, this.getString(R.string.packages_barcode_not_found), R.drawable.failed_icon, 2000);
                    return;
                }

                /* If all objects are scanned, show success message.
                    otherwise show a toast message to start the scan on a new item.
                */
                if(!allItemsScanned()) {
                    // While packages remain open, the plate of the matched package is shown and
                    // showVehicleNumber reopens the scanner, so bulk scanning repeats until
                    // everything listed is done or a code fails to match.
                    Toast.makeText(this, this.getString(R.string.barcode_scan_finished), Toast.LENGTH_LONG).show();
                    showVehicleNumber();

                } else {
                    showMessage(this, this.getString(R.string.packages_scan_finished), R.drawable.ic_success, 1000);
                }

            } else {
                // Single mode compares only against the package picked from the list; with none
                // picked the result is dropped.
                if(currentPackage != null) {

                    // A different code leaves the package untouched and only shows a message.
                    if(currentPackage.barcode.equals(barcode)) {
                        currentPackage.changeIcon(true, "");
                        adapter_packages.notifyDataSetChanged();

                    } else {
                        // Wrong barcode
                        showMessage(this, this.getString(R.string.wrong_package), R.drawable.failed_icon, 2000);
                    }
                }
            }
        }
    }

    /**
     * Checks only the rows currently listed, so packages hidden by the switch are not considered;
     * an empty list returns true.
     */
    private boolean allItemsScanned() {

        for (Packages packages: filterPackagesList) {
            if(!packages.scanned && !packages.cancelled) return false;
        }
        return true;
    }

    /**
     * The plate message and the delay before reopening the scanner both last 4000 ms, so the
     * scanner opens as the message ends.
     */
    private void showVehicleNumber() {

        showMessage(this, this.getString(R.string.plate_short_title) + ": " +
                currentPackage.cin, R.drawable.ic_info, 4000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {@Override public void run() {
                    initializeScanFunction();
                }});
            }
        }, 4000);
    }

    /**
     * Returns to branch mode; showAllPackages and the switch position are kept, so re-entering the
     * package list applies the last filter. Passing false skips the redraw when a reload will
     * redraw anyway.
     */
    private void resetForm(boolean showBranchList) {

        showFlag = 0;
        changeText();
        changeButton();
        setSwitchVisibility(false);
        if(showBranchList) showBranches();
    }

    private void changeButton() {

        // The button opens the package list in mode 0 and starts a bulk scan in mode 1.
        switch(showFlag) {
            case 0:
                pamShowPackagesButton.setText(getString(R.string.show_packages));
                break;
            case 1:
                pamShowPackagesButton.setText(getString(R.string.initialize_scan));
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // In package mode back returns to the branch list instead of leaving the activity.
        switch(showFlag) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                resetForm(true);
                break;
        }
    }

    private void doShowPackagesButtonClick() {

        // The first press moves to the package stage; a second press starts a bulk scan.
        switch(showFlag) {
            case 0:
                showFlag = 1;
                changeButton();
                changeText();
                setSwitchVisibility(true);
                showPackages();
                break;
            case 1:
                // Set before the scanner opens so onActivityResult matches the result against the
                // whole list.
                checkAllBarcodeItems = true;
                initializeScanFunction();
                break;
        }
    }

    private void setMessageScanBarcode() {

        if(currentPackage == null) return;

        // On the first call with no reasons loaded, the download is started and this method
        // re-enters itself on the UI thread once it finishes; alreadyLoaded is set before that
        // callback runs.
        if(!alreadyLoaded && config.reasonsService == null && config.reasonsPickup == null && config.reasonsDelivery == null) {
            config.loadBarcodeReasons(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(boolean result) {runOnUiThread(new Runnable() {@Override public void run() {
                    setMessageScanBarcode();
                }});}});
            alreadyLoaded = true;
            return;
        }
        // Scans started from this dialog check only currentPackage.
        checkAllBarcodeItems = false;
        String text = this.getString(R.string.scan_or_cancel_package);

        final MaterialDialog dialog = new MaterialDialog(MainActivity.this,
                this.getString(R.string.order_package), text,
                this.getString(R.string.cancel_package), this.getString(R.string.scan_package));

        // Order type 1 maps to service reasons, 2 to pickup and 3 to delivery; 0 is treated as 1,
        // and any other value leaves reasons null so the free-text field is used.
        int ordertype = currentPackage != null ? currentPackage.ordertype : 1;
        if(ordertype == 0) ordertype = 1; // workaround if no info is given

        String[] reasons = null;

        // reasons can be different for different order types
        switch (ordertype) {
            case 1: reasons = config.reasonsService; break;
            case 2: reasons = config.reasonsPickup; break;
            case 3: reasons = config.reasonsDelivery; break;
        }

        // An empty array is treated like a missing one, so for example ordertype 2 with no pickup
        // reasons falls back to free text.
        if(reasons != null) {
            if (reasons.length == 0) reasons = null;
        }

        if(reasons == null) {
            dialog.showEditText();

            // scan true opens the scanner; otherwise the text is the cancel reason, an empty one
            // is rejected with a message, and the dialog is dismissed in every case.
            dialog.setDialogInterfaceText(new MaterialDialogInterfaceText() {
                @Override
                public void getText(boolean scan, String text) {
                    if(scan) {
                        if(currentPackage != null) initializeScanFunction();

                    } else {
                        if(currentPackage != null) {
                            if(text.equals("")) {
                                showMessage(MainActivity.this, getString(R.string.reason_missing) ,R.drawable.failed_icon, 2000);
                            } else {
                                // The package is marked cancelled locally with its reason and the
                                // reason is sent with the package barcode.
                                currentPackage.changeIcon(false, text);
                                String barcode = currentPackage.barcode;
                                config.sendBarcodeReason(null, barcode, text);
                                adapter_packages.notifyDataSetChanged();
                            }
                        }
                    }
                    dialog.dismiss();
                }});

        } else {
            dialog.showSpinner(this.getString(R.string.reason_cancel), reasons);

            // Spinner variant with the same scan, cancel and empty-reason handling as the text
            // variant.
            dialog.setDialogInterfaceSpinner(new MaterialDialogInterfaceSpinner() {
                @Override
                public void onItemSelected(boolean scan, String reason) {
                    if(scan) {
                        if(currentPackage != null) initializeScanFunction();

                    } else {
                        if(currentPackage != null) {
                            if(reason.equals("")) {
                                showMessage(MainActivity.this, getString(R.string.reason_missing) ,R.drawable.failed_icon, 2000);
                            } else {
                                currentPackage.changeIcon(false, reason);
                                String barcode = currentPackage.barcode;
                                config.sendBarcodeReason(null, barcode, reason);
                                adapter_packages.notifyDataSetChanged();
                            }
                        }
                    }
                    dialog.dismiss();
                }});
        }

        dialog.setCancelColor(getColor(R.color.raldavikColorRed));
        dialog.show();
    }

    /**
     * The switch box starts hidden; checking the switch hides scanned and cancelled packages, and
     * every toggle rebuilds the package list.
     */
    private void setShowPackagesSwitch() {

        setSwitchVisibility(false);
        pamShowPackagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showAllPackages = !isChecked;
                showPackages();
            }
        });
    }

    private void setSwitchVisibility(boolean visible) {

        // GONE instead of INVISIBLE so the hidden box takes no layout space.
        if(visible) pamSwitchBox.setVisibility(View.VISIBLE);
        else pamSwitchBox.setVisibility(View.GONE);
    }

    private void changeText() {

        switch(showFlag) {
            case 0:
                pamTitleListTextView.setText(this.getString(R.string.branches));
                break;
            case 1:
                pamTitleListTextView.setText(this.getString(R.string.packages));
                break;
        }
    }

    private void setMsgDlgReloadData() {

        String title = this.getString(R.string.load_data);
        String text = this.getString(R.string.load_data_attention);

        final MaterialDialog dialog = new MaterialDialog(MainActivity.this, title,text);

        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean choice) {
                // Confirming resets to branch mode without redrawing, then the load callback
                // redraws through showData, which now shows branches.
                if(choice) {
                    resetForm(false);
                    loadBranchesAndPackages();
                }
                dialog.dismiss();
            }});
        dialog.show();
    }
}
