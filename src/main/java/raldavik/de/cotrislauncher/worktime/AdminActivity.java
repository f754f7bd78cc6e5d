/*
 * Admin screen for correcting the start time of the tour chosen in MainActivity. onCreate runs a
 * fixed order: it binds views, caches button styles, attaches listeners and reloads the selected
 * customer and tour names from config. It then sets the button state, resolves the matching Tour
 * object by name and fills the labels. The later steps read what earlier ones produced:
 * enableButton needs the cached styles, and getTourStart needs selectedTour. The send button is
 * enabled only while the start field has text, and it sends the entered start, the tour id and the
 * reason through config. Success, back and a missing tour all return to a fresh MainActivity.
 */
package raldavik.de.cotrislauncher.worktime;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.worktime.utils.Tour;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeStandardActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AdminActivity extends WorkTimeStandardActivity implements View.OnClickListener {

    private TextView waaTextViewCurrentCustomer;
    private TextView waaTextViewCurrentTour;
    private TextView waaTextViewCurrentTourStart;
    private EditText waaEditTextTourStart;
    private EditText waaEditTextReason;
    private Button waaButtonTourStart;

    /**
     * Cached once in setColors, so setButtons can style the button on every keystroke without
     * reloading resources.
     */
    private int buttonColor;
    private Drawable buttonDrawable;

    /**
     * Stays null when the config names no tour or no stored tour has that name; sendTourStart
     * treats null as nothing to update.
     */
    private Tour selectedTour;

    private Handler mHandler = new Handler();

    /**
     * Removes its own pending posts before leaving, so a second success within the delay cannot
     * start MainActivity twice.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(finishRunnable);
            doFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worktime_activity_admin);

        findViews();
        setColors();
        setListener();
        loadConfigData();
        setButtons();
        setSelectedTour();
        setTextViews();
    }

    private void setListener() {
        waaButtonTourStart.setOnClickListener(this);

        waaEditTextTourStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the button on every edit, so clearing the field disables sending
                // immediately.
                setButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void loadConfigData() {
        config.loadSelectedCustomer();
        config.loadSelectedTour();
    }

    private void findViews() {
        waaTextViewCurrentCustomer = findViewById(R.id.waaTextViewCurrentCustomer);
        waaTextViewCurrentTour = findViewById(R.id.waaTextViewCurrentTour);
        waaTextViewCurrentTourStart = findViewById(R.id.waaTextViewCurrentTourStart);
        waaEditTextTourStart = findViewById(R.id.waaEditTextTourStart);
        waaEditTextReason = findViewById(R.id.waaEditTextReason);
        waaButtonTourStart = findViewById(R.id.waaButtonTourStart);
    }

    @Override
    public void onClick(View v) {
        if (v == waaButtonTourStart) {
            sendTourStart();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; doFinish then starts MainActivity, because the picker
        // finished itself when opening this screen.
        super.onBackPressed();
        doFinish();
    }

    private void doFinish() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void setTextViews() {
        // "%1" is replaced by plain string substitution, not by format arguments, so the resource
        // text must contain that literal token.
        waaTextViewCurrentCustomer.setText(getString(R.string.current_customer).replace("%1", config.selectedCustomer));
        waaTextViewCurrentTour.setText(getString(R.string.current_tour).replace("%1", config.selectedTour));
        waaTextViewCurrentTourStart.setText(getString(R.string.current_tour_start).replace("%1", getTourStart()));
    }

    private void setColors() {
        buttonColor = getResources().getColor(R.color.raldavik_inactive_button);
        buttonDrawable = getDrawable(R.drawable.raldavik_button2_normal);
    }

    private void setButtons() {
        // Only the exact empty string disables the button; a field holding only spaces still
        // enables it.
        waaButtonTourStart.setEnabled(!waaEditTextTourStart.getText().toString().equals(""));
        enableButton(waaButtonTourStart, waaButtonTourStart.isEnabled());
    }

    /**
     * Enabled buttons get the cached drawable and disabled ones a flat inactive color, so the
     * state is visible as well as enforced.
     */
    private void enableButton(Button button, boolean enable) {
        button.setEnabled(enable);
        if (enable) {
            button.setBackground(buttonDrawable);
        } else {
            button.setBackgroundColor(buttonColor);
        }
    }

    private void sendTourStart() {
        // Without a resolved tour there is no id to send, so the screen closes without a network
        // call.
        if (selectedTour == null) {
            doFinish();
            return;
        }

        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.updating_tour_start));

        // Arguments after the listener are the raw start text, the tour id as a string and the
        // reason, which may be empty.
        config.sendTourStart(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                // The result is applied through runOnUiThread because it hides the overlay and
                // shows messages, which must happen on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleLoadingOverlay(false);
                        if (success) {
                            showMessage(AdminActivity.this, getString(R.string.data_saved_tour_start), R.drawable.ic_success, 1000);
                            // Waits 1500 ms, longer than the 1000 ms message, so the confirmation
                            // is seen before the screen closes; on failure the user stays to
                            // retry.
                            mHandler.postDelayed(finishRunnable, 1500);
                        } else {
                            showMessage(AdminActivity.this, getString(R.string.data_saving_failed), R.drawable.failed_icon, 1000);
                        }
                    }
                });
            }
        }, waaEditTextTourStart.getText().toString(), Integer.toString(selectedTour.id), waaEditTextReason.getText().toString());
    }

    private String getTourStart() {
        if (selectedTour != null) {
            return formatDate(selectedTour.arrival);
        }
        return "";
    }

    /**
     * Parses the server value as UTC and formats it in the device's default zone, so "T08:30:00"
     * appears as 10:30 on a UTC+2 device. Null, empty or unparsable input yields an empty string.
     * Trailing text after the seconds is ignored by DateFormat.parse(String).
     */
    private String formatDate(String serverDate) {
        if ((serverDate != null) && (!serverDate.equals(""))) {
            try {
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return outputFormat.format(inputFormat.parse(serverDate));
            } catch (ParseException e) {
                return "";
            }
        }
        return "";
    }

    private void setSelectedTour() {
        // Early returns leave selectedTour at its current value, which is null on first creation.
        if ((config.selectedTour == null) || (config.selectedTour.equals(""))) {
            return;
        }

        if ((config.tourStorage == null) || (config.tourStorage.tourList == null)
                || (config.tourStorage.tourList.size() == 0)) {
            return;
        }

        for (Tour tour : config.tourStorage.tourList) {
            // Matches by exact, case-sensitive name, and the first tour with that name wins.
            if (tour.name.equals(config.selectedTour)) {
                selectedTour = tour;
                return;
            }
        }

        selectedTour = null;
    }


}
