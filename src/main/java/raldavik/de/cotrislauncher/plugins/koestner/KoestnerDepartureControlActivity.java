/*
 * Runs one vehicle departure check form: it collects every multi-state toggle in the layout, binds
 * each to a CheckValue held in the shared config, and lets whole sections be switched at once by
 * the per-section buttons. On send, the plate, driver name and signature are checked first, then
 * the enabled values, elapsed time, location, signature and note go out through
 * config.networkExecute on a background thread. The toggle order found in the layout is the key
 * that ties toggleButtons, config.checkValues and the resetFields ranges together, so all three
 * must stay aligned.
 */
package raldavik.de.cotrislauncher.plugins.koestner;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.SharedElementCallback;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureControlConfiguration;
import raldavik.de.cotrislauncher.departure.util.DepartureMultiStateToggleButton;
import raldavik.de.cotrislauncher.departure.util.DepartureStandardActivity;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.LocationHelper;
import raldavik.de.cotrislauncher.util.LocationResultListener;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KoestnerDepartureControlActivity extends DepartureStandardActivity{

    // Layout
    protected ScrollView departureMainScrollView;
    protected Button adcSendButton;
    protected EditText adcNoteEditText;
    protected ImageView adcSignaturePreview;

    private EditText adcLicensePlatTextEdit;
    protected EditText adcDriverNameTextEdit;

    /**
     * Filled depth-first in layout order by findAllToggleButtons; position i here is the same
     * index as config.checkValues.get(i).
     */
    protected List<DepartureMultiStateToggleButton> toggleButtons = new ArrayList<>();
    protected List<Button> resetButtons = new ArrayList<>();

    // resetFields is used for storing the number of elements which is in each
    // category with the position concurrence to the allButtons, toggleButton Chain
    protected int[] resetFields = {7, 4, 4, 2, 5, 4, 5, 4, 2, 10, 6, 2, 2, 7};

    // Data
    protected String vehicleNumber;
    /**
     * Created on the activity's thread, so finishRunnable is posted back to that thread even when
     * it is scheduled from the send thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set while a send is in progress so that onBackPressed ignores the back key.
     */
    protected boolean transmissionRunning = false;

    /**
     * Runs 2000 ms after a completed send. It removes any other pending copy of itself, then opens
     * MainActivity and closes this form.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(finishRunnable);
            Intent intent;
            intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onDialogClose(){
        finish();
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);

        config.checkValues = new ArrayList<>();
        config.signatureDeparture = null;
    }

    @Override
    public void onBackPressed()
    {
         // Transmission prohibits closing of the activity
        if(transmissionRunning) {
            // returning here keeps the activity open while the back button is pressed
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        super.setEnterSharedElementCallback(callback);
    }

    /**
     * These stay 0 unless the location lookup in prepareData succeeds, and sendData then sends
     * them as "0".
     */
    protected double currentLongitude, currentLatitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first so that config.showErrors is set before anything else uses config.
        setExtraData();

        // Start time of the process
        config.startTime = Calendar.getInstance();

        // When blocked, only the start time is recorded; no layout is set and none of the setup
        // below runs.
        if(blockOnCreate)
            return;

        setContentView(R.layout.koestner_departure_activity_departure_control);

        toggleButtons.clear();
        departureMainScrollView = findViewById(R.id.departureMainScrollView);

        adcSendButton = findViewById(R.id.adcSendButton);
        adcNoteEditText = findViewById(R.id.adcNoteEditText);

        // Must run before prepareData, because connectData and connectResetButtons index into
        // toggleButtons.
        findAllToggleButtons(departureMainScrollView);
        adcSignaturePreview = findViewById(R.id.adcSignaturePreview);
        ((TextView)findViewById(R.id.adcDriverNameTitle)).setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_account_circle), null, null, null);

        // Buttons for filling all values
        resetButtons.add((Button) findViewById(R.id.adcCheckAll1Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll2Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll3Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll4Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll5Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll6Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll7Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll8Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll9Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll10Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll11Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll12Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll13Button));
        resetButtons.add((Button) findViewById(R.id.adcCheckAll14Button));

        adcSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        adcDriverNameTextEdit = findViewById(R.id.adcDriverNameTextEdit);
        adcLicensePlatTextEdit = findViewById(R.id.adcLicensePlateTextEdit);
        // The name field is read-only here and is filled only by fillDriverInformation.
        adcDriverNameTextEdit.setEnabled(false);

        hideSoftKeyboard();

        // Autofill for Name and Tag
        fillDriverInformation(adcDriverNameTextEdit, adcLicensePlatTextEdit);

        prepareData();
    }

    /**
     * Binds the stored values to the toggles, wires the section buttons, shows the saved signature
     * or a placeholder, and starts a single location lookup.
     */
    private void prepareData(){

        connectData();
        connectResetButtons();

        if(config.signatureDeparture != null){
            adcSignaturePreview.setImageBitmap(config.signatureDeparture);
            adcSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
        }else{
            adcSignaturePreview.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app));
        }

        adcSignaturePreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new signature replaces config.signatureDeparture, so it survives until
                // onDialogClose or a completed send clears it. Aborting leaves the old one in
                // place.
                showSignatureDialog(getString(R.string.signature_title), new StandardActivity.SignatureDialogResult() {
                    public void onResult(Bitmap bitmap) {
                        config.signatureDeparture = bitmap;
                        adcSignaturePreview.setImageBitmap(bitmap);
                        adcSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onAborted() {

                    }
                });
            }
        });

        // Set after the form is wired up so that closing from here asks for confirmation.
        confirmClose = true;

        LocationHelper locationHelper = new LocationHelper(this);
        locationHelper.getLocation(new LocationResultListener() {
            @Override
            public boolean tryOneTime() {
                return false;
            }

            @Override
            public void onResult(boolean success, Location location) {
                if(success) {
                    currentLongitude = location.getLongitude();
                    currentLatitude = location.getLatitude();
                }
            }
        });
    }

    /**
     * Gives each section button its range of toggles: tagType holds the start index and tagValue
     * holds the count. The start is the running sum of the earlier resetFields entries, so button
     * 3 gets start 11 (7+4) and count 4.
     */
    protected void connectResetButtons(){
        // Setup of the resetToggles
        int resetCounterTotal = 0;
        for(int i = 0; i < resetButtons.size(); i++) {
            final Button b = resetButtons.get(i);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the label is only a check mark. The checked and not-checked titles
                // are used only in landscape.
                b.setText("\u2713");
            }

            int resetCounterAdd = resetFields[i];
            b.setTag(R.string.tagType, resetCounterTotal);
            b.setTag(R.string.tagValue, resetCounterAdd);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The range is read back from the tags rather than captured, so the click
                    // handler depends only on the view it was attached to.
                    int resetCounter = (int) v.getTag(R.string.tagType);
                    int resetCounterAdd = (int) v.getTag(R.string.tagValue);

                    DepartureMultiStateToggleButton toggleButton = toggleButtons.get(resetCounter);

                    // Only the first toggle in the section holds the group state. It is read
                    // before being flipped, so a section whose stored state is true sets its
                    // toggles to 2 on this click and then flips to false, and the next click sets
                    // them to 0.
                    boolean btnIsChecked = toggleButton.buttonGroupState;

                    toggleButton.buttonGroupState = !toggleButton.buttonGroupState;

                    for(int j = resetCounter; j < resetCounter+resetCounterAdd; j++) {
                        DepartureMultiStateToggleButton toggleButton2 = toggleButtons.get(j);

                        if(btnIsChecked)
                        {
                            // Wenn man auf Ja schaltet, bleiben nicht standard Werte bestehen
                            if (toggleButton2.getValue() != 1)
                                toggleButton2.setValue(2);

                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                b.setText(R.string.all_checked_title);
                            }
                        }
                        else
                        {
                            // Toggles whose value is 1 are never changed by a section button in
                            // either direction.
                            if (toggleButton2.getValue() != 1)
                                toggleButton2.setValue(0);

                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                b.setText(R.string.not_all_checked_title);
                            }
                        }
                    }
                }
            });
            resetCounterTotal += resetCounterAdd;
        }
    }

    /**
     * On the first open there are no stored values, so one CheckValue is created per toggle with
     * its index, escalation class, required flag and whether it is visible; each toggle then
     * starts at 2. Otherwise the stored values are rebound by position, so the stored list must
     * hold at least one entry per toggle.
     */
    protected void connectData(){
        List<CheckValue> checkValues = config.checkValues;

        // If no values are stored yet
        if(config.checkValues.size() == 0) {
            for (int i = 0; i < toggleButtons.size(); i++) {
                DepartureMultiStateToggleButton tb = toggleButtons.get(i);
                CheckValue val = new CheckValue(i, false);
                val.escalation = tb.escalationClass;
                val.mustFilled = tb.mustFilled;
                // A toggle hidden with GONE keeps its CheckValue but is marked disabled, and
                // sendData leaves it out of the data it sends.
                val.enabled = tb.getVisibility() != View.GONE;
                val.index = i;
                checkValues.add(val);

                tb.identValue = val;
                tb.setStandardValue(2);
            }
        }else{
            // Restore values automatically
            for(int i = 0; i < toggleButtons.size(); i++){
                DepartureMultiStateToggleButton tb = toggleButtons.get(i);
                tb.identValue = config.checkValues.get(i);
                tb.setValue(tb.identValue.value);
            }
        }
    }

    /**
     * Walks the view tree recursively, depth-first. A toggle's children are not searched, and the
     * visiting order becomes each toggle's index.
     */
    protected void findAllToggleButtons(ViewGroup v)
    {
        for(int i = 0; i < v.getChildCount(); i++)
        {
            View sv = v.getChildAt(i);

            if(sv instanceof DepartureMultiStateToggleButton)
            {
                DepartureMultiStateToggleButton btn = (DepartureMultiStateToggleButton)sv;

                toggleButtons.add(btn);
            }
            else if(sv instanceof ViewGroup)
            {
                findAllToggleButtons((ViewGroup)sv);
            }
        }
    }

    /**
     * The three required checks run in order: plate, then driver name, then signature. The first
     * one that fails shows a message, scrolls to its field and stops, so only one problem is
     * reported per tap.
     */
    protected void sendData()
    {
        // Check license plate "required"
        String licensePlate = config.readPlate(adcLicensePlatTextEdit.getText().toString());

        // An empty readPlate result counts as no plate entered.
        if(config.readPlate(adcLicensePlatTextEdit.getText().toString()).equals(""))
        {
            showMessage(this, getResources().getString(R.string.enter_license_plate), R.drawable.ic_attention);
            scrollTo(adcLicensePlatTextEdit);
            return;
        }

        // Check name "required"
        if(adcDriverNameTextEdit.getText().toString().equals(""))
        {
            showMessage(this, getResources().getString(R.string.enter_driver_name_title), R.drawable.ic_attention);
            scrollTo(adcDriverNameTextEdit);
            return;
        }

        // Check signature "required"
        if(config.signatureDeparture == null)
        {
            showMessage(this, getResources().getString(R.string.sign_form), R.drawable.ic_attention);
            scrollTo(adcSignaturePreview);
            return;
        }

        // Blocks the back key and a second tap on the send button while the thread below is
        // running.
        transmissionRunning = true;
        adcSendButton.setEnabled(false);

        toggleLoadingOverlayOutput(getString(R.string.sending_form_title));
        toggleLoadingOverlay(true);

        final String finalLicensePlate = licensePlate;
        new Thread(new Runnable() {
            public void run() {

                JSONArray resultArray = new JSONArray();

                List<CheckValue> checkValues = config.checkValues;

                // The loop runs over the toggle count but reads config.checkValues, so both lists
                // must have the same order. Disabled values are skipped.
                for(int i = 0; i < toggleButtons.size(); i++){
                    CheckValue checkValue = checkValues.get(i);

                    if(!checkValue.enabled)
                        continue;

                    JSONObject obj = checkValue.ToJsonObject();
                    resultArray.put(obj);
                }

                // Calculate elapsed
                Calendar endTime = Calendar.getInstance();
                long milliDiff  = endTime.getTimeInMillis() - config.startTime.getTimeInMillis();
                // Whole seconds since onCreate, with the remainder dropped: 95,400 ms gives 95.
                long diff_in_seconds  = milliDiff / 1000;

                String signatureBase64 = "";
                if(config.signatureDeparture != null)
                {
                    signatureBase64 = PhotoHelper.bitmapToBase64(config.signatureDeparture);
                }

                String noteText = adcNoteEditText.getText().toString();

                // A coordinate of exactly 0.0 is sent as the string "0" rather than "0.0". Any
                // other value is sent as the double's text, for example 11.5 gives
                // "longitude=11.5".
                config.networkExecute(DepartureControlConfiguration.Operations.SEND_DATA,
                        new String[]{
                                "number=" + vehicleNumber,
                                "plate=" + finalLicensePlate,
                                "longitude=" + (currentLongitude != 0 ? currentLongitude : "0"),
                                "latitude=" + (currentLatitude != 0 ? currentLatitude : "0"),
                                "duration=" + diff_in_seconds,
                                "data=" + resultArray.toString(),
                                "sign=" + signatureBase64,
                                "note=" + noteText
                        }, true, new NetworkOperation.OperationResultListener() {
                            @Override
                            public void operationExecuted(NetworkOperation operation, boolean success, JSONObject jObject) {
                            }

                }, true);

                // Everything from here on runs right after networkExecute returns, since the
                // result listener above does nothing.
                toggleLoadingOverlay(false);

                // Transmission finished
                transmissionRunning = false;

                // Clear data to transmit
                config.checkValues = new ArrayList<>();
                config.signatureDeparture = null;

                showMessage(KoestnerDepartureControlActivity.this, getString(R.string.data_saved), R.drawable.ic_success);

                mHandler.postDelayed(finishRunnable, 2000);

            }
        }).start();
    }

    /**
     * The scroll is posted so that it runs after pending layout, and it scrolls to the view's
     * bottom coordinate. A null view is ignored.
     */
    public void scrollTo(final View v)
    {
        if(v == null)
            return;

        departureMainScrollView.post(new Runnable() {
            @Override
            public void run() {
                departureMainScrollView.scrollTo(0, v.getBottom());
            }

        });
    }

    /**
     * Reads whether error display is on from the app configuration. With no configuration loaded,
     * it is turned off.
     */
    private void setExtraData()
    {
        // This only works if config to app is loaded
        if(config.appConfig == null){
             config.showErrors = false;
            return;
        }

        config.showErrors = config.appConfig.getBoolean("departure_show_errors");
        if(config.showErrors)
            Toast.makeText(this, "Fehleranzeige aktiviert BEISPIELFIRMA", Toast.LENGTH_LONG).show();
    }
}
