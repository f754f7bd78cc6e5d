/*
 * Lets the user choose one driver, or all drivers, and send them a text message. onCreate binds
 * the views, registers the two buttons and loads drivers: if the configuration's cached list is
 * empty it shows a loading overlay, fetches the users over the network, stores them and builds the
 * rows; otherwise it builds rows straight from the cache. Choosing a driver through onSelect, or
 * pressing the all-drivers button, hides the list and shows the compose panel. Sending goes
 * through the configuration, then after a short delay the app returns to the launcher's main
 * screen.
 */
package raldavik.de.cotrislauncher.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.messenger.utils.Driver;
import raldavik.de.cotrislauncher.messenger.utils.DriverOnClickListener;
import raldavik.de.cotrislauncher.messenger.utils.MessengerConfiguration;
import raldavik.de.cotrislauncher.messenger.utils.MessengerStandardActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Sends a message to a driver
 */
public class MainActivity extends MessengerStandardActivity implements DriverOnClickListener, View.OnClickListener {

    private LinearLayout mamDriverList, mamScrollView, mamSendMessage;
    private ScrollView mamScrollViewContainer;
    private Button mamSendButton, mamAllDriversButton;
    private EditText mamTextMessage;
    private TextView mamDriverListTitle, mamDriverNameText;
    /**
     * Holds the driver chosen in onSelect, and stays null until then. It is read only when
     * sendAllDrivers is false.
     */
    private Driver driver = null;
    /**
     * Set by the all-drivers button and cleared by onSelect, so the last choice wins.
     */
    private boolean sendAllDrivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_activity_main);

        findViews();
        setListener();
        loadData();
    }

    private void findViews() {
        mamDriverList = findViewById(R.id.mamDriverList);
        mamDriverListTitle = findViewById(R.id.mamDriverListTitle);
        mamScrollViewContainer = findViewById(R.id.mamScrollViewContainer);
        mamScrollView = findViewById(R.id.mamScrollView);
        mamSendMessage = findViewById(R.id.mamSendMessage);
        mamTextMessage = findViewById(R.id.mamTextMessage);
        mamSendButton = findViewById(R.id.mamSendButton);
        mamAllDriversButton = findViewById(R.id.mamAllDriversButton);
        mamDriverNameText = findViewById(R.id.mamDriverNameText);
    }

    private void setListener() {
        mamSendButton.setOnClickListener(this);
        mamAllDriversButton.setOnClickListener(this);
    }

    private void loadData() {

        // Drivers are fetched only when none are cached; a list filled earlier is reused without a
        // network call.
        if (config.drivers.size() == 0) {
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.loading_drivers_msg_text));

            // The view changes inside the callback are posted with runOnUiThread, so they run on
            // the UI thread whichever thread delivers the result.
            config.networkExecute(MessengerConfiguration.Operations.GET_USERS, null, false, new NetworkOperation.OperationResultListener() {
                @Override
                public void operationExecuted(NetworkOperation operation, boolean success, JSONObject data) {

                    // On failure the overlay is hidden but no rows are built, so the list stays
                    // empty.
                    if (!success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleLoadingOverlay(false);
                            }
                        });
                        return;
                    }

                    // The data is stored before generateVisual is posted, so the rows are built
                    // from config.drivers after it has been filled.
                    config.saveData(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generateVisual();
                            toggleLoadingOverlay(false);
                        }
                    });

                }
            }, false);
        } else {
            generateVisual();
        }
    }

    private void generateVisual() {
        // Each driver builds its own row with this activity as context. Rows are appended without
        // clearing, so a second call would add duplicates.
        for (Driver driver : config.drivers) {
            LinearLayout layout = driver.generateVisual(this);
            mamScrollView.addView(layout);
        }
    }

    @Override
    public void onSelect(Driver driver) {
        this.driver = driver;
        sendAllDrivers = false;
        setVisibility();
    }

    @Override
    public void onBackPressed() {
        // When the list is showing, the default back action runs. The panels are switched either
        // way, so from the compose panel Back returns to the driver list.
        if (mamDriverList.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }

        mamSendMessage.setVisibility(View.GONE);
        mamDriverList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        if (v == mamSendButton) {

            // Empty text sends nothing and keeps the screen open.
            if (mamTextMessage.getText().toString().equals(""))
                return;

            if (sendAllDrivers) {
                // Each cached driver gets its own sendMessage call with the same text.
                for (Driver drivers : config.drivers) {
                    sendMessage(drivers.number);
                }
            } else {
                sendMessage(driver.number);
            }

            doFinish();

        } else if (v == mamAllDriversButton) {
            sendAllDrivers = true;
            setVisibility();
        }
    }

    /**
     * Used by both selection paths. The label reads the driver string, a colon and the driver's
     * name, or the all-drivers string when sendAllDrivers is true.
     */
    private void setVisibility() {
        mamDriverList.setVisibility(View.GONE);

        if (!sendAllDrivers) {
            mamDriverNameText.setText(getString(R.string.driver) + ": " + driver.name);
        } else {
            mamDriverNameText.setText(getString(R.string.send_all_drivers));
        }

        mamSendMessage.setVisibility(View.VISIBLE);
    }

    private void sendMessage(String number) {
        config.sendMessage(number, mamTextMessage.getText().toString());
    }

    /**
     * Shows the sent notice, then after 2000 ms a Timer thread starts the launcher's root
     * MainActivity, finishes this one and cancels the timer so its thread ends.
     */
    private void doFinish(){
        showMessage(this, getString(R.string.message_sent));

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this, raldavik.de.cotrislauncher.MainActivity.class));
                finish();
                timer.cancel();
            }
        }, 2000L);
    }
}
