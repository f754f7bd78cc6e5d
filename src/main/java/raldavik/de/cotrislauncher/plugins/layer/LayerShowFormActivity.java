/*
 * Shows a multibox form in the layer variant: landscape orientation, a reset button that clears or
 * switches the form, a complaint button for layer accounts, and form submission with extra
 * parameters. The doNotFillForm value captured at creation decides whether sendForm adds the CSV
 * send and mail fields, which getExtraField reads from the selected extra-data row. loadCSVFields
 * finds that row from an order number or opens the row-selection screen, and the alreadyShown flag
 * keeps the lookup from repeating on the call after that screen opens. Close and back defer to the
 * parent only when skip_plugin_params is set; otherwise they just finish.
 */
package raldavik.de.cotrislauncher.plugins.layer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.multibox.SelectExtraFieldActivity;
import raldavik.de.cotrislauncher.multibox.SelectFormActivity;
import raldavik.de.cotrislauncher.multibox.ShowFormActivity;
import raldavik.de.cotrislauncher.multibox.forms.Form;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElement;
import raldavik.de.cotrislauncher.multibox.forms.elements.FormElementBarcode;
import raldavik.de.cotrislauncher.multibox.util.ExtraDataContainer;
import raldavik.de.cotrislauncher.multibox.util.MultiboxConfiguration;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Logger;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import org.json.JSONObject;

public class LayerShowFormActivity extends ShowFormActivity {
    private static final String TAG = "LayerSFA";
    private boolean skipPluginParams;
    private boolean doNotFill1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTutorialWatched(true);
        // Captured before the parent's onCreate and kept for sendForm. performResetButtonClick
        // sets doNotFillForm true before relaunching, so that new instance sends only data and
        // reklamation.
        doNotFill1 = config.doNotFillForm;
        super.onCreate(savedInstanceState);
        loadConfigParams();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (Configuration.getInstance().appConfig != null) {
            // With multibox_reset_data set, saveData is false and onDialogClose resets the form.
            // Without a configuration the parent's saveData value stays.
            saveData = !Configuration.getInstance().appConfig.getBoolean("multibox_reset_data");
        }

        titleView.setVisibility(View.GONE);
        sfResetButton.setVisibility(View.VISIBLE);

        try {
            // A RuntimeException from the account check is logged, and the complaint button keeps
            // its default visibility.
            if (Configuration.getInstance().isAccount("layer")) {
                sfComplaintButton.setVisibility(View.VISIBLE);
            }
        } catch (RuntimeException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
        sfResetButton.setText("Formular leeren");

        // Routes the reset button to this class's performResetButtonClick, replacing any earlier
        // listener.
        sfResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performResetButtonClick();
            }
        });
    }

    @Override
    protected void sendForm(JSONObject jsonResult) {
        String[] params;
        String complaintPreference = "";
        if (complaint) {
            complaintPreference = "reklamation=1";
        } else {
            complaintPreference = "reklamation=0";
        }
        // Example: with doNotFill1 false and complaint set, the params are data=<json>,
        // csv_senden=<Senden value>, csv_mail=<Emailadresse value>, reklamation=1. With doNotFill1
        // true only data and reklamation are sent. A missing extra field gives an empty value such
        // as "csv_mail=".
        if (doNotFill1) {
            params = new String[2];
            params[0] = "data=" + jsonResult.toString();
            params[1] = complaintPreference;
        } else {
            params = new String[4];
            String sendString = "csv_senden=" + getExtraField("Senden");
            String emailString = "csv_mail=" + getExtraField("Emailadresse");
            params[0] = "data=" + jsonResult.toString();
            params[1] = sendString;
            params[2] = emailString;
            params[3] = complaintPreference;
        }
        config.networkExecute(MultiboxConfiguration.Operations.SEND_FORM, params, true, new NetworkOperation.OperationResultListener() {
            @Override
            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject data) {
            }
        }, true);
    }


    private String getExtraField(String keyvalue) {
        String value = "";
        // Uses the first container whose header holds the key and reads that column from
        // extraDataRow. The loop stops there even if no row is selected, and the result is "" when
        // nothing matches.
        if (config.extraDataContainerAll.extraDataContainers != null && config.extraDataContainerAll.extraDataContainers.size() != 0) {
            for (ExtraDataContainer edc : config.extraDataContainerAll.extraDataContainers) {
                int index = edc.getHeaderIndex(keyvalue);
                if (index < 0) continue;
                if (config.extraDataRow != null) {
                    value = config.extraDataRow[index];
                }
                break;
            }
        }
        return value;
    }

    @Override
    public void loadCSVFields(String orderNumber) {
        // The flag is set when the row-selection screen opens below. The next call clears it and
        // returns without any lookup.
        if (config.alreadyShown) {
            config.alreadyShown = false;
            return;
        }
        // Launches from order management first load their order data through
        // get_data_ordermanagement.
        if (fromOrdermanagement && !ordermanagementOrdernr.equals("")) {
            get_data_ordermanagement(ordermanagementOrdernr);
        }


        Form form = config.currentForm;
        // A null number keeps the previous extraOrderNumber.
        if (orderNumber != null) config.extraOrderNumber = orderNumber;
        for (ExtraDataContainer edc : config.extraDataContainerAll.extraDataContainers) {
            // A container is used only when the form has a CSV field and the container has a
            // primary field and at least one value.
            if (form.hasCSVField && edc.primaryField != null && edc.values != null && edc.values.size() != 0) {
                // An already selected row is reused. Otherwise, with no order number, the user
                // picks a row, and request code 2 identifies that result.
                if (config.extraDataRow != null) {
                    connectToFields(config.extraDataRow, edc);
                    break;
                } else if (orderNumber == null) {
                    config.alreadyShown = true;
                    Intent intent = new Intent(LayerShowFormActivity.this, SelectExtraFieldActivity.class);
                    startActivityForResult(intent, 2);
                    break;
                } else if (edc.primaryField[0].equals("Auftragsnummer")) {
                    if (edc.primaryField.length == 1) {
                        config.extraDataRow = edc.findRow("Auftragsnummer", orderNumber);
                        if (config.extraDataRow != null) {
                            Logger.getInstance().log("Row found by layer 'Auftragsnummer'", Logger.LogLevel.VERBOSE);
                            connectToFields(config.extraDataRow, edc);
                        } else {
                            config.extraDataRow = edc.findRowReverse("Auftragsnummern", orderNumber, false, "\n");
                            if (config.extraDataRow != null) {
                                Logger.getInstance().log("Row found by layer 'Auftragsnummern'", Logger.LogLevel.VERBOSE);
                                connectToFields(config.extraDataRow, edc);
                            } else {
                                Logger.getInstance().log("No row found by layer '" + orderNumber + "'", Logger.LogLevel.NORMAL);
                            }
                        }
                    } else {
                        // With more than one primary field the selection screen opens and the
                        // method returns; alreadyShown is not set in this case.
                        config.extraOrderNumber = orderNumber;
                        Intent intent = new Intent(LayerShowFormActivity.this, SelectExtraFieldActivity.class);
                        startActivityForResult(intent, 2);
                        return;
                    }
                } else {
                    Intent intent = new Intent(LayerShowFormActivity.this, SelectExtraFieldActivity.class);
                    startActivityForResult(intent, 2);
                    break;
                }
            }
        }
    }


    @Override
    public void onClose() {
        // Without skip_plugin_params the parent's close handling is bypassed: a saved message is
        // shown and the screen finishes.
        if (skipPluginParams) {
            super.onClose();
        } else {
            showMessage(LayerShowFormActivity.this, getString(R.string.data_saved));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as onClose.
        if (skipPluginParams) {
            super.onBackPressed();
        } else {
            this.finish();
        }
    }

    @Override
    protected boolean checkFilledFields(Form form) {
        // The message is assumed needed and is turned off if any element of type 4 or 5 is filled;
        // the parent then runs with that flag.
        doShowMessage = true;
        for (FormElement element : form.elements) { //check if some fields are filled
            if (element.type == 4 || element.type == 5) {
                if (element.isFilled()) { //one filled element of these types suppresses the message
                    doShowMessage = false;
                    break;
                }
            }
        }
        return super.checkFilledFields(form);
    }

    @Override
    protected void onDialogClose() {
        // Returns when already finishing, so repeated dialog closes do not open form selection
        // twice.
        if (isFinishing()) return;
        if (config.currentForm == null) {
            finish();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        finish();
        // The form is reset only after finish() and only when saveData is false. The selection
        // screen then opens with the from_navigation flag passed on.
        if (!saveData) config.currentForm.reset();
        Intent newIntent = new Intent(this, SelectFormActivity.class);
        newIntent.putExtra("from_navigation", fromNavigation);
        startActivity(newIntent);
    }


    private void loadConfigParams() {
        if (Configuration.getInstance().appConfig != null) {
            skipPluginParams = Configuration.getInstance().appConfig.getBoolean("skip_plugin_params").booleanValue();
        }
    }

    /**
     * Override button click to trigger the barcode element headed 'lieferscheinnummer'.
     */
    @Override
    protected void performButtonClick() {
        // Every element headed "lieferscheinnummer", ignoring case, is clicked as a barcode
        // element. A failed cast or null heading is logged, and the loop goes on to the next
        // element.
        if (config.currentForm == null) return;
        for (FormElement element : config.currentForm.elements) {
            try {
                if (element.heading.equalsIgnoreCase("lieferscheinnummer")) {
                    ((FormElementBarcode) element).performClick();
                }
            } catch (RuntimeException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }


    }

    /**
     * For layer accounts, opens the empty 'layer_test2' form instead of the parent behaviour.
     */
    @Override
    protected void performResetButtonClick() {
        try {
            if (Configuration.getInstance().isAccount("layer")) {
                // If layer_test2 is missing, only an error is logged and the current form stays
                // open.
                if(config.getFormByName("layer_test2") != null) {
                    // Set before the relaunch, so the new instance captures it in onCreate and
                    // sends without the CSV fields.
                    config.doNotFillForm = true;
                    config.currentForm = config.getFormByName("layer_test2");
                    config.currentForm.reset();
                    startActivity(new Intent(this, LayerShowFormActivity.class));
                    this.finish();
                } else {
                    Logger.getInstance().log("LayerShowFormActivity => layer_test2 form not available", Logger.LogLevel.ERROR);
                }
            } else {
                super.performResetButtonClick();
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, including one from the account check, is logged and the click
            // does nothing further.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }
}
