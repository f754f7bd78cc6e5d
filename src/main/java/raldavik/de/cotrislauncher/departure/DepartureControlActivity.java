/*
 * Runs a departure check form. onCreate inflates the layout, collects every
 * DepartureMultiStateToggleButton in layout order and binds each one to a CheckValue kept in the
 * shared config, so a non-empty list is reused on the next start. Per-group buttons switch whole
 * runs of toggles, and resetFields says how many toggles each run covers. sendData checks the
 * plate, driver name and signature, then on a worker thread serializes the enabled check values
 * with location, duration, signature and note, and sends them. It then clears the stored form
 * state and returns to MainActivity after two seconds, and the back key is ignored while the send
 * runs.
 */
package raldavik.de.cotrislauncher.departure;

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
import raldavik.de.cotrislauncher.util.Signature;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartureControlActivity extends DepartureStandardActivity {

    /**
     * Filled depth-first by findAllToggleButtons; a toggle's position in this list is the index of
     * its CheckValue and the offset the group buttons use.
     */
    protected List<DepartureMultiStateToggleButton> toggleButtons = new ArrayList<DepartureMultiStateToggleButton>();

    protected List<Button> resetButtons = new ArrayList<Button>();

    /**
     * Toggle count per group, one entry per reset button in the same order; each group starts
     * after the sum of the earlier entries, so the 14 entries span 67 toggles in layout order.
     */
    protected int resetFields[] = {7, 4, 4, 2, 5, 4, 5, 4, 2, 10, 6, 3, 4, 7};

    protected EditText adcDriverNameTextEdit;

    protected EditText adcLicensePlateTextEdit;

    protected Button adcSendButton;

    protected ImageView adcSignaturePreview;

    protected EditText adcNoteEditText;

    /**
     * Stays 0 when no location fix arrives; sendData then sends the literal "0".
     */
    protected double currentLongitude;

    protected double currentLatitude;

    protected String vehicleNumber;

    /**
     * Set while a send is in flight; onBackPressed ignores the back key for that time.
     */
    protected boolean transmissionRunning = false;

    protected ScrollView departureMainScrollView;

    private Handler mHandler = new Handler();

    /**
     * Posted two seconds after a send; it removes any further queued copy of itself, opens
     * MainActivity and closes this screen.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(finishRunnable);
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    };

    /**
     * Clears the stored check values and signature so that the next start of this screen builds a
     * fresh value list in connectData.
     */
    @Override
    protected void onDialogClose() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
        config.checkValues = new ArrayList<CheckValue>();
        config.signatureDeparture = null;
    }

    @Override
    public void onBackPressed() {
        if (transmissionRunning) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        super.setEnterSharedElementCallback(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExtraData();
        // Taken before the blockOnCreate check; sendData measures the form duration from this
        // moment.
        config.startTime = Calendar.getInstance();
        if (blockOnCreate) {
            return;
        }
        setContentView(R.layout.departure_activity_departure_control);
        // Cleared first because findAllToggleButtons only appends.
        toggleButtons.clear();
        departureMainScrollView = (ScrollView) findViewById(R.id.departureMainScrollView);
        adcSendButton = (Button) findViewById(R.id.adcSendButton);
        adcNoteEditText = (EditText) findViewById(R.id.adcNoteEditText);
        // Must run before prepareData, whose connectData and reset buttons index into this list.
        findAllToggleButtons(departureMainScrollView);
        adcSignaturePreview = (ImageView) findViewById(R.id.adcSignaturePreview);

        TextView adcDriverNameTextView = (TextView) findViewById(R.id.adcDriverNameTitle);

        adcDriverNameTextView.setCompoundDrawablesWithIntrinsicBounds(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_account_circle), null, null, null);

        // The order of these fourteen buttons must match resetFields, since connectResetButtons
        // pairs them by position.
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

        adcDriverNameTextEdit = (EditText) findViewById(R.id.adcDriverNameTextEdit);
        adcLicensePlateTextEdit = (EditText) findViewById(R.id.adcLicensePlateTextEdit);
        // The driver name comes from fillDriverInformation and can't be edited here; sendData
        // still rejects it when it is empty.
        adcDriverNameTextEdit.setEnabled(false);

        hideSoftKeyboard();
        fillDriverInformation(adcDriverNameTextEdit, adcLicensePlateTextEdit);
        prepareData();
    }

    /**
     * Binds the toggle state and group buttons, restores or asks for the signature, enables the
     * close confirmation and starts a location request whose result is stored only on success.
     */
    private void prepareData() {
        connectData();
        connectResetButtons();

        // A signature kept in config from an earlier instance is shown again; otherwise a touch
        // icon invites signing.
        if (config.signatureDeparture != null) {
            adcSignaturePreview.setImageBitmap(config.signatureDeparture);
            adcSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            adcSignaturePreview.setImageDrawable(Theme.getThemedColoredDrawable(getBaseContext(), R.drawable.ic_touch_app));
        }

        adcSignaturePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignatureDialog(getString(R.string.signature_title), new StandardActivity.SignatureDialogResult() {
                    @Override
                    public void onResult(Bitmap bmp) {
                        // Stored in config, not only in the view, because sendData checks and
                        // sends the config copy.
                        config.signatureDeparture = bmp;
                        adcSignaturePreview.setImageBitmap(bmp);
                        adcSignaturePreview.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onAborted() {

                    }
                });
            }
        });

        confirmClose = true;
        LocationHelper locationHelper = new LocationHelper(this);
        locationHelper.getLocation(new LocationResultListener() {
            @Override
            public void onResult(boolean success, Location location) {
                if (success) {
                    currentLongitude = location.getLongitude();
                    currentLatitude = location.getLatitude();
                }
            }

            @Override
            public boolean tryOneTime() {
                return false;
            }
        });
    }

    /**
     * Gives each reset button its group's start offset and size as tags. Example: the first button
     * gets start 0 with 7 toggles, the second start 7 with 4, and the third start 11 with 4.
     */
    protected void connectResetButtons() {
        int cnt = 0;
        for (int resetType = 0; resetType < resetButtons.size(); resetType++) {
            final Button b = resetButtons.get(resetType);
            // In portrait the label becomes a check mark; the text labels in the click handler are
            // only set in landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                b.setText("\u2713");
            }
            final int cFields = resetFields[resetType];

            b.setTag(R.string.tagType, cnt);
            b.setTag(R.string.tagValue, cFields);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int start = (int) v.getTag(R.string.tagType);
                    int count = (int) v.getTag(R.string.tagValue);

                    DepartureMultiStateToggleButton elementButton = toggleButtons.get(start);
                    // The first toggle of a group holds the group's on/off state; a click reads
                    // it, flips it and applies the old value to the whole run.
                    boolean activateButtons = elementButton.buttonGroupState;
                    elementButton.buttonGroupState = !elementButton.buttonGroupState;

                    for (int h = start; h < start + count; h++) {
                        DepartureMultiStateToggleButton b2 = toggleButtons.get(h);
                        if (activateButtons) {
                            // Toggles at value 1 are left as they are; the others go to 2 when the
                            // group was marked on, and to 0 otherwise.
                            if (b2.getValue() != 1) {
                                b2.setValue(2);
                            }
                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                b.setText(R.string.all_checked_title);
                            }
                        } else {
                            if (b2.getValue() != 1) {
                                b2.setValue(0);
                            }
                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                b.setText(R.string.not_all_checked_title);
                            }
                        }
                    }
                }
            });

            // Moves the start offset past this group's toggles.
            cnt += cFields;
        }
    }

    /**
     * With an empty config list, it creates one CheckValue per toggle with its position as index,
     * copies the escalation class and must-fill flag, marks hidden (GONE) toggles as disabled and
     * gives each toggle the standard value 2. Otherwise it reattaches the stored values by
     * position and restores each toggle's value, which relies on the list matching the toggles one
     * to one.
     */
    protected void connectData() {
        List<CheckValue> toFillCheckValues = config.checkValues;

        if (config.checkValues.size() == 0) {
            for (int i = 0; i < toggleButtons.size(); i++) {
                DepartureMultiStateToggleButton b = toggleButtons.get(i);
                CheckValue identValue = new CheckValue(i, false);
                identValue.escalation = b.escalationClass;
                identValue.mustFilled = b.mustFilled;
                identValue.enabled = (b.getVisibility() != View.GONE);
                identValue.index = i;
                // toFillCheckValues is the same list object as config.checkValues, so this fills
                // the shared list.
                toFillCheckValues.add(identValue);
                b.identValue = identValue;
                b.setStandardValue(2);
            }
        } else {
            for (int i = 0; i < toggleButtons.size(); i++) {
                DepartureMultiStateToggleButton b = toggleButtons.get(i);
                b.identValue = config.checkValues.get(i);
                b.setValue(b.identValue.value);
            }
        }
    }

    /**
     * Recursive depth-first walk; the children of a toggle are not searched, and toggles are
     * appended in the order they appear in the layout.
     */
    protected void findAllToggleButtons(ViewGroup vg) {
        int size = vg.getChildCount();
        for (int i = 0; i < size; i++) {
            View child = vg.getChildAt(i);

            if (child instanceof DepartureMultiStateToggleButton) {
                DepartureMultiStateToggleButton customToggleButton = (DepartureMultiStateToggleButton) child;
                toggleButtons.add(customToggleButton);
            } else if (child instanceof ViewGroup) {
                findAllToggleButtons((ViewGroup) child);
            }
        }
    }

    /**
     * The checks run in the order plate, driver name, signature; the first one that fails shows a
     * message, scrolls to its field and returns without sending.
     */
    protected void sendData() {
        final String vehiclePlate = config.readPlate(adcLicensePlateTextEdit.getText().toString());

        if (vehiclePlate.equals("")) {
            showMessage(this, getResources().getString(R.string.enter_license_plate), R.drawable.ic_attention);
            scrollTo(adcLicensePlateTextEdit);
            return;
        }
        if (adcDriverNameTextEdit.getText().toString().equals("")) {
            showMessage(this, getResources().getString(R.string.enter_driver_name_title), R.drawable.ic_attention);
            scrollTo(adcDriverNameTextEdit);
            return;
        }
        if (config.signatureDeparture == null) {
            showMessage(this, getResources().getString(R.string.sign_form), R.drawable.ic_attention);
            scrollTo(adcSignaturePreview);
            return;
        }

        // Runs only after all checks pass, on the same bitmap that is encoded below.
        Signature.flipColorWhiteToBlack(config.signatureDeparture);

        // The flag, the disabled button and the overlay keep a second send and back navigation
        // from starting while the thread runs.
        transmissionRunning = true;
        adcSendButton.setEnabled(false);
        toggleLoadingOverlayOutput(getString(R.string.sending_form_title));
        toggleLoadingOverlay(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                List<CheckValue> checkValues = config.checkValues;

                // Only enabled values go into the JSON array, that is toggles that were not GONE
                // when the list was built.
                for (int i = 0; i < toggleButtons.size(); i++) {
                    CheckValue value = checkValues.get(i);
                    if (value.enabled) {
                        jsonArray.put(value.ToJsonObject());
                    }
                }

                Calendar endTime = Calendar.getInstance();

                // Seconds since onCreate. Example: a start at 10:00:00 and an end at 10:03:30
                // differ by 210000 ms, which gives 210.
                long dt = (endTime.getTimeInMillis() - config.startTime.getTimeInMillis()) / 1000;

                String signature = "";
                if (config.signatureDeparture != null) {
                    signature = PhotoHelper.bitmapToBase64(config.signatureDeparture);
                }

                String notes = adcNoteEditText.getText().toString();

                // The result listener is empty, so the steps after this call run the same way
                // whether the operation succeeded or not.
                config.networkExecute(DepartureControlConfiguration.Operations.SEND_DATA, new String[]{
                        "number=" + vehicleNumber, "plate=" + vehiclePlate, "longitude=" + ((currentLongitude == 0) ? "0" : currentLongitude),
                                "latitude=" + ((currentLatitude == 0) ? "0" : currentLatitude), "duration=" + dt, "data=" + jsonArray.toString(), "sign=" + signature,
                                "note=" + notes
                }, true, new NetworkOperation.OperationResultListener() {
                    @Override
                    public void operationExecuted(NetworkOperation o, final boolean succeeded, JSONObject errorInfo) {
                    }
                }, true);

                toggleLoadingOverlay(false);
                transmissionRunning = false;
                // Resets the shared form state so the next form starts fresh, then returns to
                // MainActivity through finishRunnable after 2000 ms.
                config.checkValues = new ArrayList<CheckValue>();
                config.signatureDeparture = null;
                showMessage(DepartureControlActivity.this, getString(R.string.data_saved_departure), R.drawable.ic_success);
                mHandler.postDelayed(finishRunnable, 2000L);
            }
        })).start();
    }

    /**
     * Posting to the scroll view delays the scroll until queued layout work has run; the scroll
     * offset becomes the view's bottom coordinate.
     */
    public void scrollTo(View v) {
        if (v == null) {
            return;
        }
        final View finalView = v;
        departureMainScrollView.post(new Runnable() {
            @Override
            public void run() {
                departureMainScrollView.scrollTo(0, finalView.getBottom());
            }
        });
    }

    /**
     * Reads departure_show_errors when an app configuration exists; without one, error display is
     * off.
     */
    private void setExtraData() {
        if (config.appConfig == null) {
            config.showErrors = false;
        } else {
            config.showErrors = config.appConfig.getBoolean("departure_show_errors");
            if (config.showErrors) {
                Toast.makeText(this, "Fehleranzeige aktiviert standard", Toast.LENGTH_LONG).show();
            }
        }
    }
}
