/*
 * Runs a departure check form: it collects toggle buttons from the layout, builds one check value
 * for each button, and validates them when Send is pressed. Driver name and plate arrive
 * asynchronously from the telematics SDK, and the form's listeners are wired only after the driver
 * lookup returns. Each mandatory check must be touched and a signature must be drawn. If any check
 * set to value 1 carries an escalation class, the form stores the highest class in
 * GeigerConfiguration and opens GeigerEscalationActivity. Confirming that screen sends the data
 * through onActivityResult.
 */
package raldavik.de.cotrislauncher.plugins.geiger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.vehicledetails.parcelable.VehicleDetails;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.DepartureControlActivity;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.List;

public class GeigerDepartureControlActivity extends DepartureControlActivity {

    /**
     * Request code for the escalation screen; onActivityResult then sends whenever that screen
     * returns RESULT_OK.
     */
    final private static int ESCALATION_DIALOG_RESULT = 5;

    private EditText adcPlateTextEdit;

    /**
     * Starts true, so Send is refused until signIsChanged is set by a drawn signature.
     */
    boolean signIsNeeded = true;
    boolean signIsChanged = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // is this as activity result (after dialog), then send...
        if (requestCode != 77 && resultCode == RESULT_OK) {
            sendData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees it during its own setup.
        blockOnCreate = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geiger_activity_departure_control);

        // Emptied so the list holds only this layout's buttons; connectData and the Send check
        // index toggleButtons and checkValues in parallel.
        toggleButtons.clear();

        departureMainScrollView = ((ScrollView) findViewById(R.id.departureMainScrollView));

        adcSendButton = (Button) findViewById(R.id.adcSendButton);
        adcNoteEditText = ((EditText) findViewById(R.id.adcNoteEditText));

        // The depth-first order of this walk fixes each button's index, and that index becomes its
        // CheckValue index.
        findAllToggleButtons(departureMainScrollView);

        // preview for signature
        adcSignaturePreview = (ImageView) findViewById(R.id.adcSignaturePreview);

        // Listener: reset all fields
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll1Button)));
        // Fourteen "check all" buttons are collected here; connectResetButtons wires them later in
        // fillCIN.
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll2Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll3Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll4Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll5Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll6Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll7Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll8Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll9Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll10Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll11Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll12Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll13Button)));
        resetButtons.add(((Button) findViewById(R.id.adcCheckAll14Button)));

        // Editor: Driver
        adcDriverNameTextEdit = (EditText) findViewById(R.id.adcDriverNameTextEdit);
        // The base sendData reads the plate from its own field, so it gets this layout's plate field.
        adcLicensePlateTextEdit = adcPlateTextEdit = (EditText) findViewById(R.id.adcPlateTextEdit);
        // The driver name is not typed by the user; it comes from the SDK lookup below.
        adcDriverNameTextEdit.setEnabled(false);
        hideSoftKeyboard();

        // The result may arrive off the UI thread, so it is posted with runOnUiThread. Until this
        // callback runs fillCIN, the Send button, signature preview and check values are not
        // wired.
        sconfig.sdkHelper.getCurrentDriver(new TomTomSDKHelper.DriverTaskResultListener() {

            @Override
            public void onResult(final Driver driver) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (driver != null) {
                            adcDriverNameTextEdit.setText(driver.name);
                        } else {
                            // could not load name (e.g. no internet), so use local
                            adcDriverNameTextEdit.setText(sconfig.loginUser);
                        }

                        // Called only after the name is set, so the whole form setup waits for the
                        // driver lookup, including its failure case.
                        fillCIN();
                    }
                });
            }
        }, null);
    }

    /**
     * Wires the form once the driver is known. It optionally starts the plate lookup, builds the
     * check values, connects reset buttons and the signature preview, enables close confirmation,
     * and installs the validating Send listener.
     */
    private void fillCIN() {
        // if plate is not activated, don't try to get it
        if (sconfig.appConfig.getBoolean("departure_fill_plate") == true) {
            sconfig.sdkHelper.getVehicleDetails(new TomTomSDKHelper.VehicleDetailsTaskResultListener() {

                @Override
                public void onResult(final VehicleDetails vehicleDetails) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CharSequence licensePlateNumber;
                            if (vehicleDetails != null
                                    && (licensePlateNumber = vehicleDetails.licensePlateNumber)
                                    .equals("") == false) {
                                // Only overwrites the plate field when the SDK returned vehicle
                                // details with a plate number; otherwise the field keeps whatever
                                // is already in it.
                                adcPlateTextEdit.setText(licensePlateNumber);
                            }
                        }
                    });
                }
            }, null);
        }

        adcSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        // Edit fields by user
        connectData();

        // Runs after connectData, so the reset buttons act on the freshly built check values.
        connectResetButtons();

        // set preview image icon for sign
        adcSignaturePreview.setImageDrawable(Theme.getThemedColoredDrawable(
                getBaseContext(), R.drawable.ic_touch_app));

        adcSignaturePreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                // An aborted dialog changes nothing, so an earlier signature stays valid.
                showSignatureDialog(getString(R.string.signature_title), new StandardActivity.SignatureDialogResult() {

                    @Override
                    public void onResult(Bitmap bmp) {
                        // store original signature for possible later database storing
                        config.signatureDeparture = bmp;

                        // show signature picture instead of empty image
                        adcSignaturePreview.setImageBitmap(bmp);

                        // mark as changed
                        signIsChanged = true;
                    }

                    @Override
                    public void onAborted() {
                    }
                });
            }
        });

        // Enable close ability
        confirmClose = true;

        // replace the listener with one that validates the fields before sending
        adcSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                List<CheckValue> checkValues = config.checkValues;
                int finalEscalation = 0;

                // check every enabled value for missing mandatory input and find the highest escalation level
                for (int i = 0; i < checkValues.size(); i++) {
                    // checkValues were built from toggleButtons in the same order, so index i
                    // names the same check in both lists.
                    CheckValue cv = checkValues.get(i);

                    // ignore disabled items
                    if (cv.enabled == false) {
                        continue;
                    }

                    // must filled and invalid
                    if (cv.mustFilled && cv.changed == false) {
                        // Toggle button whose index matches this first untouched mandatory check;
                        // the user is pointed at its label and the send stops.
                        DepartureMultiStateToggleButton toggleButton = toggleButtons.get(i);
                        String title = getLabelForButton(toggleButton).getText().toString();

                        Toast.makeText(getBaseContext(), getString(R.string.please_fill_field).replace("%1", title), Toast.LENGTH_SHORT).show();

                        selectField(toggleButton);
                        return;
                    } else {

                        // get escalation level
                        if ((cv.value == 1) && (cv.escalation > finalEscalation)) {
                            // Example: enabled checks (value, escalation) = (1,1), (2,2), (1,2)
                            // give 2. The middle check is skipped because its value is not 1.
                            finalEscalation = cv.escalation;
                        }
                    }
                }

                // note: if sign is needed and is not yet changed/filled
                if (signIsNeeded && !signIsChanged) {
                    // Checked only after every mandatory toggle passes, so a missing field is
                    // reported before a missing signature.
                    String title = getString(R.string.signature_title);
                    Toast.makeText(getBaseContext(), getString(R.string.please_fill_field).replace("%1", title), Toast.LENGTH_SHORT).show();
                    return;
                }

                GeigerConfiguration conf = GeigerConfiguration.getInstance();
                // Stored in the singleton because GeigerEscalationActivity reads its level from
                // there, not from the Intent.
                conf.escalationLevel = finalEscalation;

                // no escalation at level 0
                if (finalEscalation == 0) {
                    sendData();
                } else {

                    // open escalation-dialog
                    startActivityForResult(new Intent(GeigerDepartureControlActivity.this, GeigerEscalationActivity.class), ESCALATION_DIALOG_RESULT);
                }
            }
        });
    }

    // bring the label of the given button into view
    protected void selectField(DepartureMultiStateToggleButton toggleButton) {
        // Asking the label's parent to focus the label scrolls the surrounding ScrollView so the
        // label comes into view.
        TextView label = getLabelForButton(toggleButton);

        final ViewParent viewParent = label.getParent();
        viewParent.requestChildFocus(label, label);
    }

    /**
     * The layout must place each toggle button directly after its label TextView in the same
     * parent. The label is taken as the sibling one index before the button.
     */
    private TextView getLabelForButton(DepartureMultiStateToggleButton toggleButton) {
        ViewGroup checkLayout = (ViewGroup) toggleButton.getParent();

        return (TextView) checkLayout.getChildAt(checkLayout.indexOfChild(toggleButton) - 1);
    }

    @Override
    protected void connectData() {
        // Rebuilt from scratch on each call, so any old values are dropped rather than merged.
        List<CheckValue> checkValues = config.checkValues;

        checkValues.clear();

        for (int i = 0; i < toggleButtons.size(); i++) {
            DepartureMultiStateToggleButton toggle = toggleButtons.get(i);
            CheckValue cv = new CheckValue(i, false);
            cv.escalation = toggle.escalationClass;
            cv.mustFilled = toggle.mustFilled;
            // Buttons hidden with GONE become disabled checks, which the Send validation skips
            // entirely.
            cv.enabled = toggle.getVisibility() != View.GONE;
            cv.index = i;
            checkValues.add(cv);
            // Links the button back to its CheckValue so changes on the button reach the same
            // object the Send check reads.
            toggle.identValue = cv;
            // Every toggle starts at state 2. Only checks later set to 1 count toward escalation.
            toggle.setStandardValue(2);

        }
    }

    /**
     * Recursive depth-first walk that appends buttons in layout order. A toggle button is not
     * searched for children. Each mandatory button's label gets a red background, small padding
     * and new wrap-content margins, so the walk also depends on the label-before-button layout
     * rule.
     */
    @Override
    protected void findAllToggleButtons(ViewGroup group) {
        // collect all toggle buttons by traversing the view tree

        int count = group.getChildCount();

        for (int vg = 0; vg < count; vg++) {
            View v = group.getChildAt(vg);

            if (v instanceof DepartureMultiStateToggleButton) {
                DepartureMultiStateToggleButton topButton = (DepartureMultiStateToggleButton) v;
                toggleButtons.add(topButton);

                // highlight the label of mandatory fields
                if (topButton.mustFilled) {
                    TextView label = getLabelForButton(topButton);

                    Theme.setBackgroundColor(label, Theme.getThemedResource(this, R.attr.ColorRed));
                    label.setTextColor(Theme.getThemedResource(this, R.attr.ColorText2));
                    label.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_small), getResources().getDimensionPixelSize(R.dimen.dimen_small),
                            getResources().getDimensionPixelSize(R.dimen.dimen_small), getResources().getDimensionPixelSize(R.dimen.dimen_small));
                    // Fresh LinearLayout params replace the label's own, so the label's parent is
                    // expected to be a LinearLayout.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dimen_middle), 0, getResources().getDimensionPixelSize(R.dimen.dimen_small));

                    label.setLayoutParams(params);
                }
            } else if (v instanceof ViewGroup) { // descend into layouts containing children
                findAllToggleButtons((ViewGroup) v);
            }
        }
    }
}
