/*
 * Screen where the driver records work-time states (work start, break start, break end, work end)
 * and sends each change with a timestamp to the server. The four state buttons are enabled from
 * the current state in the shared config object. That object also holds the vehicle number, the
 * standstill list and the startNFC and loadStandstills flags. Starting work runs loadVehicleState,
 * then startNFC, and may wait for an NFC tag that onNewIntent turns into a vehicle number.
 * Stopping work first reloads standstills; remaining ones are sent as unpaid break or handled in
 * StandstillActivity before WORK_END is sent. While the screen is in front, a repeating handler
 * reloads standstills.
 */
package raldavik.de.cotrislauncher.worktime;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import raldavik.de.cotrislauncher.MainActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.worktime.utils.Standstill;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeControlConfiguration;
import raldavik.de.cotrislauncher.worktime.utils.WorkTimeStandardActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the click listener for all five buttons; onClick tells them apart by comparing the
 * view reference with each field.
 */
public class WorkTimeActivity extends WorkTimeStandardActivity implements View.OnClickListener {

    private static final String TAG = "WorkTimeAct";
    private Button                                 wtaStartWorktimeButton,
            wtaStartBreakWorktimeButton, wtaStopBreakWorktimeButton,
            wtaStopWorktimeButton, wtaButtonStandstills;
    private TextView                               wtaTextViewCurrentCustomer,
            wtaTextViewCurrentTour, wtaTextViewCurrentState,
            wtaTextViewStandstills;
    NfcAdapter                                     mAdapter;
    PendingIntent                                  mPendingIntent;
    protected Intent                               myIntent;
    /**
     * Set from the device clock on each state button press; it is sent with the state and also
     * used as the cutoff time for open standstills.
     */
    private Date                                   timestamp;
    /**
     * Set by doFinish; the standstill runnable checks it on each run and stops rescheduling itself
     * once it is true.
     */
    private boolean                                isFinished;
    IntentFilter[]                                 readTagFilters;

    private Handler standstillsHandler;
    private Runnable runnableStandstills;
    /**
     * 1000 * 60 * 2 = 120000 ms between standstill reloads while work is not ended.
     */
    private static final long STANDSTILLS_HANDLER_DELAY = 1000 * 60 * 2; //2 minutes

    /**
     * Chooses the next screen in doFinish: StandstillActivity when true, otherwise MainActivity if
     * the work-time end check passes.
     */
    private boolean showStandstills;
    private Drawable buttonDrawable;
    private int textColor;
    private int buttonColor;
    /**
     * Read from the extra "from_standard_activity"; when true, onCreate presses stop-work at once
     * and remaining standstills are sent as unpaid break without asking.
     */
    private boolean                                fromMainActivity;
    /**
     * Set only when start is pressed; onNewIntent ignores tags unless it is true and clears it on
     * the first intent, so a second scan is ignored.
     */
    private boolean startWork;

    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity; it
     * is used only for the delayed offline send.
     */
    private Handler mHandler                = new Handler();

    private Runnable messageRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worktime_activity_work_time);

        // Must run before startStandstillHandler, which returns without scheduling anything if the
        // handler is still null.
        initializeHandler();

        getExtras();
        findViews();
        setColors();
        setListener();
        // Loads the selected customer and tour before setTextViews writes them into the labels.
        loadConfigData();
        setButtons();
        setTextViews();
        initNFC();
        setActivity();

        startStandstillHandler();


        // Enables loadStandstills; the first handler run is posted with a 1 s delay, so the flag
        // is already set when that run happens.
        config.loadStandstills = true;

        if (fromMainActivity) {
            // Acts like a press of stop-work so the finish flow (standstill reload, then
            // prepareFinish) starts as soon as the screen opens.
            onClick(wtaStopWorktimeButton);
        }
    }

    /**
     * Without extras, fromMainActivity keeps its default of false.
     */
    private void getExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.fromMainActivity = extras.getBoolean("from_standard_activity");
        }
    }

    private void setColors() {
        buttonColor = getResources().getColor(R.color.raldavik_inactive_button);
        buttonDrawable = getDrawable(R.drawable.raldavik_button2_normal);
    }

    private void findViews() {
        wtaStartWorktimeButton            = (Button)findViewById(R.id.wtaStartWorktimeButton);
        wtaStartBreakWorktimeButton       = (Button)findViewById(R.id.wtaStartBreakWorktimeButton);
        wtaStopBreakWorktimeButton        = (Button)findViewById(R.id.wtaStopBreakWorktimeButton);
        wtaStopWorktimeButton             = (Button)findViewById(R.id.wtaStopWorktimeButton);
        wtaButtonStandstills              = (Button)findViewById (R.id.wtaButtonStandstills);
        wtaTextViewCurrentCustomer        = (TextView)findViewById(R.id.wtaTextViewCurrentCustomer);
        wtaTextViewCurrentTour            = (TextView)findViewById(R.id.wtaTextViewCurrentTour);
        wtaTextViewCurrentState           = (TextView) findViewById(R.id.wtaTextViewCurrentState);
        wtaTextViewStandstills            =(TextView)findViewById(R.id.wtaTextViewStandstills);


        setTextColor();
    }

    private void setTextColor() {
        // Captures the layout's default text colour before anything changes it, so
        // setTextViewColors can restore it on the standstill label.
        textColor = wtaTextViewCurrentCustomer.getCurrentTextColor();
    }

    private void setListener() {
        wtaStartWorktimeButton.setOnClickListener(this);
        wtaStopBreakWorktimeButton.setOnClickListener(this);
        wtaStopWorktimeButton.setOnClickListener(this);
        wtaStartBreakWorktimeButton.setOnClickListener(this);
        wtaButtonStandstills.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When offline and no vehicle number is stored, every button, including the standstill
        // button, is refused with a message.
        if (!sconfig.isAnyNetworkAvailable(this)) {
            if (config.vehicleNumber == null || config.vehicleNumber.equals("")) {
                showMessage(this, getString(R.string.no_vehicle_set) + "\n" + getString(R.string.no_local_data_found), R.drawable.failed_icon, 4000);
                return;
            }
        }

        if (v == wtaStartWorktimeButton) {
            // Offline on the first use, start is refused with a dialog; a start while online
            // records that the first time has passed.
            if (!sconfig.isAnyNetworkAvailable(this)) {
                if (config.isFirstTime()) {
                    showMsgDlgFirstTime();
                    return;
                }
            } else {
                config.saveFirstTime();
            }

            setTimeStamp();
            startWork = true;

            //checks server and then passes to startNFC()
            loadVehicleState();

            return;
        } else if (v == wtaStopWorktimeButton) {
            setTimeStamp();

            // With true, the reload ends in prepareFinish, which decides between sending WORK_END
            // and handling leftover standstills.
            loadStandstills(true);

            return;
        } else if (v == wtaStartBreakWorktimeButton) {
            setTimeStamp();
            // The last position is sent before GPS stops, so the break begins at the final known
            // location.
            sendLastPosition();
            stopGPSService();
            config.workState = WorkTimeControlConfiguration.WorkState.BREAK_START;

        } else if (v == wtaStopBreakWorktimeButton) {
            setTimeStamp();
            setGPSOn();
            config.workState = WorkTimeControlConfiguration.WorkState.BREAK_END;

        } else if (v == wtaButtonStandstills) {
            showStandstills();
            return;
        }

        // Only the break buttons reach this point; it sends the new state and then redraws buttons
        // and labels.
        sendData();
        setButtons();
        setTextViews();
    }

    /**
     * Saves the state locally before any network call, so it is kept even when sending fails. The
     * server gets the state as its ordinal plus one, so the first enum constant is sent as "1".
     */
    private void sendData() {
        config.saveWorkState();

        // Offline path: a warning is shown, and after 500 ms the send is still attempted with its
        // result ignored; WORK_END then flushes open standstills and logs out.
        if (!sconfig.isAnyNetworkAvailable(this)) {
            showMessage(this, getString(R.string.work_time_no_connection), R.drawable.ic_attention, 4000);
            setButtons();
            messageRunnable = new Runnable() {
                @Override
                public void run() {

                    // Drops any other pending post of the same runnable, so this delayed send runs
                    // once per posting.
                    mHandler.removeCallbacks(messageRunnable);
                    config.sendWorktimeState(
                            new NetworkOperation.OperationDoneListener() {
                                @Override
                                public void operationExecuted(boolean success) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            },
                            config.vehicleNumber,
                            Integer.toString(config.workState.ordinal()+1),
                            timestamp);
                    if (config.workState == WorkTimeControlConfiguration.WorkState.WORK_END) {
                        sendOpenStandstills();
                        doLogout(true, true);
                    } else {
                        setTextViews();
                    }
                }
            };
            mHandler.postDelayed(messageRunnable, 500);
        } else {
            // A weak connection only shows a warning; the send still goes ahead.
            if (!sconfig.isStrongInternetConnectionAvailable(this)) {
                showConnectivityMessageLow(this);
            }

            // For WORK_END the overlay stays visible after the send, and sendOpenStandstills hides
            // it once the standstills are handled.
            toggleLoadingOverlay(true);
            toggleLoadingOverlayOutput(getString(R.string.sending_worktime_state));

            setTextViews();
            setButtons();
            config.sendWorktimeState(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(final boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(config.workState == WorkTimeControlConfiguration.WorkState.WORK_END) {
                                sendOpenStandstills();
                                doLogout(true, true);
                            } else {
                                toggleLoadingOverlay(false);
                                // A result state of 2 after a non-final send opens the too-early
                                // dialog.
                                if (config.currentWorkTimeResultState == 2) {
                                    showTooEarlyMsgDlg();
                                }
                            }
                        }
                    });
                }
            }, config.vehicleNumber, Integer.toString(config.workState.ordinal()+1), timestamp);

        }
    }

    /**
     * Builds the open standstills up to the current timestamp in milliseconds. A result of "" or
     * "[]" means nothing is open: the local open list is cleared and the screen finishes without a
     * network call. Otherwise the screen finishes in the send callback, whether or not the send
     * succeeded.
     */
    private void sendOpenStandstills() {

        toggleLoadingOverlayOutput(getString(R.string.sending_standstills));
        String sendString = config.prepareStandstills("", Long.toString(timestamp.getTime()), true);
        if (sendString.equals("") || sendString.equals("[]")) {
            config.removeStandstillsOpen();
            toggleLoadingOverlay(false);
            doFinish();
        } else {
            config.sendStandstills(new NetworkOperation.OperationDoneListener() {
                        @Override
                        public void operationExecuted(boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoadingOverlay(false);
                                    doFinish();
                                }
                            });
                        }
                    },
                    new String[]{"standstills=" + sendString}, true);
        }
    }

    /**
     * Back goes through doFinish, so the standstill handler is stopped and the next screen is
     * chosen the same way as after a send.
     */
    @Override
    public void onBackPressed() {
        doFinish();
    }

    /**
     * Disables all buttons first, then enables only those valid for the state; for example
     * BREAK_START leaves only stop-break enabled. The standstill button is enabled only when a
     * list exists and is non-empty; passing false prevents any dialog here.
     */
    private void setButtons() {
        enableButton(wtaStartWorktimeButton, false);
        enableButton(wtaStopWorktimeButton, false);
        enableButton(wtaStartBreakWorktimeButton, false);
        enableButton(wtaStopBreakWorktimeButton, false);
        enableButton(wtaButtonStandstills, !checkStandstills(false));
        switch(config.workState) {
            case WORK_START:
                enableButton(wtaStopWorktimeButton, true);
                enableButton(wtaStartBreakWorktimeButton, true);
                break;
            case WORK_END:
                enableButton(wtaStartWorktimeButton, true);
                break;
            case BREAK_START:
                enableButton(wtaStopBreakWorktimeButton, true);
                break;
            case BREAK_END:
                enableButton(wtaStartBreakWorktimeButton, true);
                enableButton(wtaStopWorktimeButton, true);
                break;
        }
    }

    private void enableButton(Button button, boolean enable) {
        button.setEnabled(enable);

        // Enabled buttons get the normal drawable and disabled ones a flat inactive colour, so the
        // state can be seen as well as felt.
        if(enable) {
            button.setBackground(buttonDrawable);
        } else {
            button.setBackgroundColor(buttonColor);
        }
    }

    private void setTextViews() {
        // The "%1" placeholder is replaced as literal text rather than by format(), so the
        // resource strings must contain exactly "%1".
        wtaTextViewCurrentCustomer.setText(getString(R.string.current_customer).replace("%1", config.selectedCustomer));
        wtaTextViewCurrentTour.setText(getString (R.string.current_tour).replace("%1", config.selectedTour));
        // Counts 0 when no standstill list is available.
        int standstills = config.standstillListNotAvailable() ? 0 : config.standstillStorage.standstillList.size();

        setTextViewColors();
        wtaTextViewStandstills.setText(getString(R.string.standstills_available).replace("%1", Integer.toString(standstills)));
        if(config.workState==WorkTimeControlConfiguration.WorkState.WORK_END) {
            wtaTextViewCurrentState.setText("");
        } else {
            // current_state_array is indexed by enum ordinal, so its order must match the
            // WorkState declaration order.
            wtaTextViewCurrentState.setText(getString(R.string.current_state).replace("%1", getResources().getStringArray(R.array.current_state_array)[config.workState.ordinal()]));
        }
    }

    private void setTextViewColors() {
       // The label turns red whenever a list is available, even an empty one; otherwise it goes
       // back to the captured default colour.
       if (config.standstillListNotAvailable()) {
           wtaTextViewStandstills.setTextColor(textColor);
       } else {
           wtaTextViewStandstills.setTextColor(getColor(R.color.raldavikColorRed));
       }
    }

    /*
     * NFC
     */
    protected void initNFC() {

        // With no adapter, a toast is shown and mPendingIntent stays null; onResume and onPause
        // then skip foreground dispatch.
        mAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mAdapter == null) {
            Toast.makeText(getBaseContext(), getString(R.string.no_nfc_support_title), Toast.LENGTH_SHORT).show();
            return;
        }

        // Relaunches this same class with SINGLE_TOP, so a scanned tag is delivered to the running
        // instance through onNewIntent; FLAG_MUTABLE lets the NFC system add the tag extras to the
        // intent.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

    readTagFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!startWork) {
            return;
        }
        startWork = false;

        // Clears the scan prompt flag so that later setGPSOn calls start services instead of
        // asking for a scan again.
        config.startNFC = false;

        toggleLoadingOverlay(false);

        myIntent = intent;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // startWork has already been cleared here, so an intent with no tag means start must be
        // pressed again.
        if (tag == null ) {
            return;
        }

        byte[] tagId = tag.getId();
        String nfcId = "";
        // Formats each id byte as two uppercase hex digits joined by colons; for example bytes
        // 0x04 and 0xA1 give "04:A1", because %X on a Byte treats it as unsigned.
        for (int i = 0; i < tagId.length; i++) {

            nfcId += String.format("%02X", tagId[i]) +
                    (i < tagId.length - 1 ? ":" : "");
        }
        // The server resolves the tag id to a vehicle number; only a successful result with a
        // non-empty number starts work and the GPS service.
        config.loadVehicleNumber(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success || (config.vehicleNumber == null || config.vehicleNumber.equals(""))) {
                            showMsgDlgNFCNotFound();
                            return;
                        }

                        setWorkStart();
                        startServices();
                    }
                });
            }
        }, nfcId);
        // Shows the tag id at once, before the vehicle lookup has finished.
        Toast.makeText(this, nfcId, Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdapter != null) {
            // With null filters and tech lists, every tag scanned while this screen is in front is
            // delivered to it.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground,
            // which is why it is paired with onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Online, the vehicle state is fetched for this device id; on failure the overlay is hidden
     * and work does not start, and on success startNFC runs. Offline, startNFC runs directly.
     */
    private void loadVehicleState() {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.loading_vehicle_data));

        if (sconfig.isAnyNetworkAvailable(this)) {
            config.loadVehicleState(new NetworkOperation.OperationDoneListener() {
                @Override
                public void operationExecuted(final boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!success) {
                                showMessage(WorkTimeActivity.this, getString(R.string.operation_failed), R.drawable.failed_icon);
                                toggleLoadingOverlay(false);
                            } else {
                                startNFC();
                            }
                        }
                    });
                }
            }, sharedConfig.deviceId);
        } else {
            startNFC();
        }
    }

    private void startNFC() {
        // Offline, work starts at once without waiting for a tag; mobile devices still turn GPS
        // on, which may show the scan prompt.
        if(!sconfig.isAnyNetworkAvailable(this)) {
            // No Internet
            if (config.isMobileDevice) {
                setGPSOn();
            } else {
                stopGPSService();
            }
            setWorkStart();
        } else {
            // Non-mobile devices load the vehicle number without a scanned tag
            if(!config.isMobileDevice) {
                // An empty id is passed, and work starts in the callback whatever the result of
                // the lookup.
                config.loadVehicleNumber(new NetworkOperation.OperationDoneListener() {
                    @Override
                    public void operationExecuted(boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleLoadingOverlay(false);
                                stopGPSService();
                                setWorkStart();
                            }
                        });
                    }
                }, "");
            } else {
                toggleLoadingOverlay(false);
                // Mobile devices online rely on setGPSOn: if the scan prompt flag is set, work
                // start then comes from onNewIntent after a tag is read.
                setGPSOn();
            }
        }
    }

    /**
     * Marks the screen finished and stops the handler before leaving; finish() is called on every
     * path, even when no next screen is started.
     */
    private void doFinish() {
        isFinished = true;
        finishStandstillHandler();
        if (this.showStandstills) {
            Intent intent = new Intent(this, StandstillActivity.class);
            startActivity(intent);
        } else {
            if(config.checkWorkTimeEnd(this)) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }

        finish();
    }

    private void setWorkStart() {
        config.workState = WorkTimeControlConfiguration.WorkState.WORK_START;
        sendData();
    }

    private void loadConfigData() {
        config.loadSelectedCustomer();
        config.loadSelectedTour();
    }

    /*
     * GPS
     */

    private void setGPSOn() {
        try {
            // While config.startNFC is set, a cancelable overlay asks for a tag scan instead of
            // starting services.
            if (config.startNFC) {
                toggleLoadingOverlay(true);
                setToggleLoadingOverlayCancelable();
                toggleLoadingOverlayOutput(getString(R.string.please_scan_nfc));
            } else if (config.isMobileDevice) {
                startServices();
                if(sconfig.debugMode) {
                    Toast.makeText(this, "device is mobile device", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            // Any exception here is only logged, so a GPS start failure does not stop the state
            // change.
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }

    private void startServices() {
        config.startGPSService(getBaseContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1000, services start unless the result was cancelled, and the service
        // message flag is reset either way.
        if (requestCode == 1000) {
            if (resultCode != RESULT_CANCELED) {
                startServices();
            }
            setMessageShownService(false);
        }
    }

    private void showStandstills() {
        this.showStandstills = true;
        doFinish();
    }

    /**
     *
     * @param showDialog whether to handle remaining standstills when there are any
     * @return boolean is true when there are no standstills to be marked
     */
    private boolean checkStandstills(boolean showDialog) {

        if(this.config.standstillListNotAvailable()) {
            return true;
        }

        // With showDialog true, a non-empty list is either sent straight away as unpaid break
        // (when opened from MainActivity) or brought to the user in a dialog.
        if (this.config.standstillStorage.standstillList.size() > 0) {
            if(showDialog) {
                if(this.fromMainActivity) {
                    sendUnpaidBreakStandstills();
                } else {
                    showMsgDlgStandstills();
                }
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * No remaining standstills sends WORK_END. Otherwise the screen is redrawn while the dialog or
     * unpaid-break send runs; that send ends in loadStandstills(true), which comes back here, so
     * the cycle repeats until the reloaded list is empty.
     */
    private void prepareFinish() {
        boolean allChecked = checkStandstills(true);
        if(allChecked) {
            finishWork();

        } else {
            setButtons();
            setTextViews();

        }
    }

    private void finishWork() {
        config.workState = WorkTimeControlConfiguration.WorkState.WORK_END;
        // GPS stops before WORK_END is sent.
        stopGPSService();
        sendData();
    }

    private void loadStandstills(final boolean finishing) {
        // Without a vehicle number nothing is loaded, but a finishing call still continues to
        // prepareFinish with the local list.
        if (config.vehicleNumber == null || config.vehicleNumber.equals("")) {
            config.logEvent("WorkTimeActivity => loadStandstills => no vehicle number found");
            if (finishing) {
                prepareFinish();
            }
            return;
        }

        // While this flag is false the call does nothing, not even a finishing prepareFinish;
        // onCreate sets it to true.
        if(!config.loadStandstills) {
            return;
        }

        // Offline, the locally held list is used as is.
        if(!sconfig.isAnyNetworkAvailable(this)) {
            config.logEvent("WorkTimeActivity => loadStandstills => no internet connection");
            if (finishing) {
                prepareFinish();
            } else {
                setButtons();
                setTextViews();
            }
            return;
        }

        if (!sconfig.isStrongInternetConnectionAvailable(this)) {
            config.logEvent("WorkTimeActivity => loadStandstills => internet connection is low!");
        }

        // The success flag is ignored; the UI is refreshed or finishing continues with whatever
        // list is now stored.
        config.loadStandstills(new NetworkOperation.OperationDoneListener() {
            @Override
            public void operationExecuted(boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing) {
                            setButtons();
                            setTextViews();
                        } else {
                            prepareFinish();
                        }
                    }
                });
            }
        });
    }

    private void initializeHandler() {
        // The runnable runs on the thread of the inherited handlerLooper, not necessarily on the
        // thread of mHandler.
        standstillsHandler = new Handler(handlerLooper);
    }

    private void startStandstillHandler() {
        if (standstillsHandler == null) {
            return;
        }
        // Clears any pending run first, so calling this again (for example from
        // handleForegrounded) does not schedule a second chain.
        finishStandstillHandler();

        long standstillsDelay = 1000;
        // The runnable is created once and reused, so removeCallbacks in finishStandstillHandler
        // always matches the instance that was posted.
        if(runnableStandstills == null) {
            runnableStandstills = new Runnable() {
                @Override
                public void run()
                {
                    // Each run reschedules itself: 120000 ms after a load, or 60000 ms while the
                    // state is WORK_END. Started at t=0, the first load runs at 1 s and the next
                    // at 121 s.
                    long standstillsDelay = STANDSTILLS_HANDLER_DELAY;

                    Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startStandstillHandler do stuff");

                    if (isFinished) {
                        finishStandstillHandler();
                        return;
                    }

                    // cancel loading if WorkState.WORK_END is set
                    if(WorkTimeActivity.this.config.workState == WorkTimeControlConfiguration.WorkState.WORK_END) {
                        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startStandstillHandler worktime state is WORK_END => skip loading standstills");
                        if(WorkTimeActivity.this.sconfig.debugMode) {
                            Toast.makeText(WorkTimeActivity.this, "startStandstillHandler worktime state is WORK_END => skip loading standstills", Toast.LENGTH_LONG).show();
                        }
                        config.logEvent("worktime state is WORK_END => skip loading standstills");
                        standstillsDelay = 1000 * 60;

                    } else {
                        Util.writeLog(Util.LOG_TYPE.INFO, "handler", "startStandstillHandler loading standstills");
                        if (WorkTimeActivity.this.sconfig.debugMode) {
                            Toast.makeText(WorkTimeActivity.this, "startStandstillHandler loading standstills", Toast.LENGTH_LONG).show();
                        }
                        loadStandstills(false);
                    }

                    if (standstillsHandler != null) {
                        standstillsHandler.postDelayed(this, standstillsDelay);
                    } else {
                        finishStandstillHandler();
                    }
                }
            };
        }

        if (standstillsHandler != null) {
            standstillsHandler.postDelayed(runnableStandstills, standstillsDelay);
        } else {
            finishStandstillHandler();
        }
    }

    private void finishStandstillHandler() {

        if (standstillsHandler == null) {
            return;
        }

        try {
            Util.writeLog(Util.LOG_TYPE.INFO, "handler", "finishStandstillHandler");
            if (this.sconfig.debugMode) {
                Toast.makeText(WorkTimeActivity.this, "finishStandstillHandler", Toast.LENGTH_LONG).show();
            }
            // Only removes pending runs; a run already in progress still reschedules itself unless
            // isFinished is set.
            standstillsHandler.removeCallbacks(runnableStandstills);
        } catch (Exception ex) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        finishStandstillHandler();
        super.onDestroy();
    }

    @Override
    protected void handleBackgrounded() {
        super.handleBackgrounded();
        // Reloading pauses while the app is in the background and restarts with a 1 s delay when
        // it returns.
        finishStandstillHandler();
    }

    @Override
    protected void handleForegrounded() {
        super.handleForegrounded();
        startStandstillHandler();
    }

    @Override
    protected void doHomeButtonClick() {
        finishStandstillHandler();
        super.doHomeButtonClick();
    }

    private void stopGPSService() {
        config.stopGPSService();
    }

    private void sendLastPosition() {
        config.sendLastPosition();
    }

    private void setTimeStamp() {
        // Called at the start of each button action, so the timestamp is the press time, not the
        // time of sending.
        this.timestamp = Calendar.getInstance().getTime();
    }

    private void setActivity() {
        // Gives the shared config a reference to this activity.
        this.config.mActivity = this;
    }

    private void setMessageShownService(boolean shown) {
        config.setMessageShownService(shown);
    }


    /*
     *
     * Message boxes
     */

    private void showMsgDlgStandstills() {
        final String title = getString(R.string.standstills);
        final String msg   = getString(R.string.remaining_standstills_new);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);

        // Yes sends the standstills as unpaid break; no acts like a press of the standstill
        // button, which opens StandstillActivity.
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean result) {
                dialog.dismiss();
                if (result == true) {
                    sendUnpaidBreakStandstills();
                } else {
                    onClick(wtaButtonStandstills);

                }
            }
        });

        dialog.show();
    }

    /**
     * This overload takes no argument and only marks items; it does not count them.
     */
    private void checkStandstills() {
        if(this.config.standstillListNotAvailable()) {
            return;
        }

        // standstills without a reason are marked for sending
        for (Standstill standstill : this.config.standstillStorage.standstillList) {
            // Items with a null or empty reason are marked for sending, and items that already
            // have a reason are unmarked.
            standstill.checked = standstill.reason == null || standstill.reason.equals("");
        }
    }

    private void sendUnpaidBreakStandstills() {
        toggleLoadingOverlay(true);
        toggleLoadingOverlayOutput(getString(R.string.sending_standstills));
        // Uses the last entry of the reasons array; with five entries that is index 4.
        String reason = getResources().getStringArray(R.array.standstill_reasons)[getResources().getStringArray(R.array.standstill_reasons).length-1];
        checkStandstills();
        String sendString = config.prepareStandstills(reason, "", false);
        // Nothing left to send clears the local list; both this path and the send callback reload
        // with finishing set, which returns to prepareFinish.
        if (sendString.equals("") || sendString.equals("[]")) {
            config.removeStandstills();
            toggleLoadingOverlay(false);
            loadStandstills(true);
        } else {
            config.sendStandstills(new NetworkOperation.OperationDoneListener() {
                        @Override
                        public void operationExecuted(boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoadingOverlay(false);
                                    loadStandstills(true);
                                }
                            });
                        }
                    },
                    new String[]{"standstills=" + sendString}, false);
        }
    }

    private void showMsgDlgFirstTime() {
        final String title = getString(R.string.worktime_start_title);
        final String msg   = getString(R.string.work_time_first_time);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);
        // The dialog has only a confirm button; choosing it just closes the dialog, and work does
        // not start.
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean result) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showTooEarlyMsgDlg() {
        final String title = getString(R.string.worktime_start_title);
        final String msg   = getString(R.string.work_time_start_too_early);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean result) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            Toast.makeText(getBaseContext(), "Dialog konnte nicht angezeigt werden!", Toast.LENGTH_LONG).show();
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, ex.getMessage());
        }

    }

    private void showMsgDlgNFCNotFound() {
        final String title = getString(R.string.worktime_start_title);
        final String msg   = getString(R.string.worktime_nfc_not_found);
        final MaterialDialog dialog = new MaterialDialog(this, title, msg);
        // This dialog appears after a tag lookup fails; work is not started.
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean result) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
