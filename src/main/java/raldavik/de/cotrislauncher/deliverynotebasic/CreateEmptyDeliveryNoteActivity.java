/*
 * Form screen for entering a new delivery note by hand, with text fields for number, order name,
 * customer and mail, plus save, abort and two barcode-scan buttons. Save hands the four field
 * texts to the inherited config via createSelectedDeliveryNoteEmpty and then leaves through
 * onBackPressed, which starts MainActivity and finishes this activity. The two scan buttons set
 * scanOrder before launching a ZXing scan, and onActivityResult reads that flag to decide which
 * field receives the scanned text.
 */
package raldavik.de.cotrislauncher.deliverynotebasic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.deliverynotebasic.utils.DeliveryNoteBasicStandardActivity;
import raldavik.de.cotrislauncher.util.Util;

public class CreateEmptyDeliveryNoteActivity extends DeliveryNoteBasicStandardActivity {

    private static final String TAG = "CreateEmptyDelNote";

    private EditText editDeliveryNumber;
    private EditText editOrderName;
    private EditText editCustomer;
    private EditText editMail;

    private FrameLayout layoutButtonSave;
    private FrameLayout layoutButtonAbort;
    private FrameLayout layoutButtonScan;
    private FrameLayout layoutButtonOrderScan;
    private TextView buttonSave;
    private TextView buttonAbort;
    private ImageView buttonScan;
    private ImageView buttonOrderScan;

    /**
     * Routes the next scan result: true sends it to the order name field, false to the delivery
     * number field. It is written just before each scan starts and read when the result comes
     * back.
     */
    private boolean scanOrder = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_del_note_empty_form);

        // findViews must run before setClickListener, because the listeners are attached to the
        // view fields it fills; reversing the order would throw a NullPointerException.
        findViews();
        setClickListener();
    }

    /**
     * Find the views by findViewById.
     */
    private void findViews() {
        editDeliveryNumber = (EditText) findViewById(R.id.bdnefEditTextNumber);
        editOrderName = (EditText) findViewById(R.id.bdnefEditTextOrder);
        editCustomer = (EditText) findViewById(R.id.bdnefEditTextCustomer);
        editMail = (EditText) findViewById(R.id.bdnefEditTextMail);

        layoutButtonSave = (FrameLayout) findViewById(R.id.bdnefLayoutButtonSave);
        layoutButtonAbort = (FrameLayout) findViewById(R.id.bdnefLayoutButtonAbort);
        layoutButtonScan = (FrameLayout) findViewById(R.id.bdnefLayoutButtonScan);
        layoutButtonOrderScan = (FrameLayout) findViewById(R.id.bdnefLayoutButtonOrderScan);
        buttonSave = (TextView) findViewById(R.id.bdnefTextButtonSave);
        buttonAbort = (TextView) findViewById(R.id.bdnefTextButtonAbort);
        buttonScan = (ImageView) findViewById(R.id.bdnefButtonScan);
        buttonOrderScan = (ImageView) findViewById(R.id.bdnefButtonOrderScan);
    }

    /**
     * Sets the click listener of the buttons.
     */
    private void setClickListener() {
        // The frame layout and the text or image inside it get the same listener, so a tap
        // anywhere in the button area triggers the action.
        layoutButtonSave.setOnClickListener(saveClickListener);
        buttonSave.setOnClickListener(saveClickListener);
        layoutButtonAbort.setOnClickListener(abortClickListener);
        buttonAbort.setOnClickListener(abortClickListener);
        layoutButtonScan.setOnClickListener(scanClickListener);
        buttonScan.setOnClickListener(scanClickListener);
        layoutButtonOrderScan.setOnClickListener(orderScanClickListener);
        buttonOrderScan.setOnClickListener(orderScanClickListener);
    }

    /**
     * Click listener to save the data.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createEmptyDeliveryNote();
        }
    };

    /**
     * Click listener to abort current action.
     */
    View.OnClickListener abortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Click listener to start scanning.
     */
    View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startScan();
        }
    };

    /**
     * Click listener to start order scanning.
     */
    View.OnClickListener orderScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startOrderScan();
        }
    };

    /**
     * Method to be called when home button was clicked.
     */
    @Override
    protected void doHomeButtonClick() {
        onBackPressed();
    }

    /**
     * Go back without saving if back button was pressed.
     */
    @Override
    public void onBackPressed() {
        // Back, abort, home and save all end here: instead of returning to whatever screen came
        // before, a new MainActivity is started and this one finished, so the entered values are
        // kept only if save ran first.
        Intent startMainScreenIntent = new Intent(this, MainActivity.class);
        startActivity(startMainScreenIntent);
        finish();
    }

    /**
     * Creates an empty delivery note.
     */
    private void createEmptyDeliveryNote() {
        // Field texts are passed as they are, empty strings included; nothing is checked before
        // the note is created.
        config.createSelectedDeliveryNoteEmpty(editDeliveryNumber.getText().toString(),
                editOrderName.getText().toString(), editCustomer.getText().toString(), editMail.getText().toString());
        onBackPressed();
    }

    /**
     * Start scanning the delivery note number.
     */
    private void startScan() {
        try {
            // Cleared before every delivery number scan, so a result lands in the number field
            // even if an order scan ran earlier.
            scanOrder = false;
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } catch (Exception ex) {
            // Any exception while starting the scanner is only logged; the form stays open with
            // its fields unchanged.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "integrator scanning: " + ex.getMessage());
        }
    }

    /**
     * Start scanning the order name.
     */
    private void startOrderScan() {
        try {
            scanOrder = true;
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, "integrator scanning: " + ex.getMessage());
        }
    }

    /**
     * Result of the scan.
     * @param requestCode The code of the request.
     * @param resultCode The result from the request.
     * @param intent The intent with the data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results carrying the integrator's request code are handled; any other request code
        // is ignored.
        switch(requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Reached only for RESULT_OK, so a cancelled scan leaves both fields as
                        // they were; the decoded text is read from the "SCAN_RESULT" extra.
                        String data = intent.getStringExtra("SCAN_RESULT");
                        // Example: after the order-scan button is tapped, scanOrder is true and
                        // the scanned text replaces the order name field, while the delivery
                        // number keeps its value.
                        if (scanOrder) {
                            editOrderName.setText(data);
                        } else {
                            editDeliveryNumber.setText(data);
                        }
                        break;
                }
        }
    }
}
