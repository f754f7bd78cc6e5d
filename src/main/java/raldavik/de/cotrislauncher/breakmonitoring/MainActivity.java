/*
 * Shows a break warning with a confirm button, and on confirm reports the break as a status
 * message through the device SDK helper. eventString is filled from a confirmation template in
 * which %1 becomes a driver or account name and %2 a timestamp. When the driver option is on, the
 * name comes from an asynchronous driver lookup or from the editable field. After a status message
 * is sent, two text message reloads remove the 15 and 30 messages in turn, and then the screen
 * closes. A repeating handler refreshes the warning text, and back, home and backgrounding all end
 * in onBackPressed.
 */
package raldavik.de.cotrislauncher.breakmonitoring;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.telematics.proconnectsdk.commons.driver.parcelable.Driver;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextMessage;
import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import org.json.JSONObject;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.breakmonitoring.util.BreakMonitoringStandardActivity;
import raldavik.de.cotrislauncher.breakmonitoring.util.TextMessageReceivedListener;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.interfaces.TextMessagesLoadedListener;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialog;
import raldavik.de.cotrislauncher.util.materialdialog.MaterialDialogInterface;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

/**
 * Listens for its own button clicks, for incoming text messages registered through config, and for
 * reload completions registered through sconfig.
 */
public class MainActivity extends BreakMonitoringStandardActivity implements View.OnClickListener, TextMessageReceivedListener,
        TextMessagesLoadedListener {

    private static final String TAG = "BreakMonitoring";

    //views
    private Button bcamButtonConfirm;
    private TextView bcamTextViewWarning;
    private ImageView bcamImageViewWarning;
    private FrameLayout bcamFrameLayoutWarning;

    private LinearLayout bcamLayoutDriverName;
    private EditText bcamDriverNameTextEdit;

    private Handler textMessageHandler = new Handler();
    /**
     * Created once and kept, so finishTextMessageHandler removes the same instance that was
     * posted.
     */
    private Runnable textMessageRunnable;

    /**
     * Stays null until a branch of buildEventString sets it; on the lookup path that happens only
     * later, in the driver callback.
     */
    private String eventString;
    private boolean useTomTomDriver;
    /**
     * True only when useTomTomDriver is true; sendStatusMessage then takes the name from the edit
     * field.
     */
    private boolean readDriverName = false;
    private String driverName = "";

    /**
     * Allows one repeat of the driver lookup after a first timeout. It is cleared by any first
     * error and never set back.
     */
    private boolean retry = true;
    /**
     * Drives the delete chain in textMessagesLoaded: 15 deletes the 15 messages, 30 deletes the 30
     * messages, and 0 ignores reloads.
     */
    private int deleteType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.break_monitoring_activity_main);

        // Views must exist first, and loadConfig must run before showDriverNameField and
        // buildEventString because both read useTomTomDriver.
        setViews();
        loadConfig();
        showDriverNameField();
        setImageSize();
        setListener();
        setText();
        startHandler();
        buildEventString();
        config.setTextMessageReceivedListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == bcamButtonConfirm) {
            sendStatusMessage();
        }
    }

    private void setViews() {
        bcamButtonConfirm = (Button) findViewById(R.id.bcamButtonConfirm);
        bcamTextViewWarning = (TextView) findViewById(R.id.bcamTextViewWarning);
        bcamImageViewWarning = (ImageView) findViewById(R.id.bcamImageViewWarning);
        bcamFrameLayoutWarning = (FrameLayout) findViewById(R.id.bcamFrameLayoutWarning);
        bcamLayoutDriverName = (LinearLayout) findViewById(R.id.bcamLayoutDriverName);
        bcamDriverNameTextEdit = (EditText) findViewById(R.id.bcamDriverNameTextEdit);
    }

    private void setListener() {
        bcamButtonConfirm.setOnClickListener(this);
    }

    /**
     * The warning shows the incoming text only when it matches the 15 or 30 string, and otherwise
     * the default. The 10 s refresh in startHandler later replaces it with setText's value.
     */
    public void broadCastTextMessageReceived(TextMessage textMessage) {
        if(sconfig.getTextMessageText(getString(R.string.break_monitoring_15), textMessage)  || sconfig.getTextMessageText(getString(R.string.break_monitoring_30), textMessage)) {
            bcamTextViewWarning.setText(textMessage.textMessage);
        }
        else {
            bcamTextViewWarning.setText(getString(R.string.break_monitoring_text));
        }
    }

    private void buildEventString() {
        if(useTomTomDriver) {
            // On the call from onCreate, driverName is still "", so the lookup runs. On the call
            // from sendStatusMessage, the name typed in the field makes this branch build
            // eventString at once.
            if(!driverName.equals("")) {
                eventString = getString(R.string.break_monitoring_confirmed).replace("%1", driverName).replace("%2", sconfig.getCurrentTimeStamp());
            }
            else {
                toggleLoadingOverlay(true);
                toggleLoadingOverlayOutput(getString(R.string.loading_drivers_msg_text));

                sconfig.sdkHelper.getCurrentDriver(new TomTomSDKHelper.DriverTaskResultListener() {
                    @Override
                    public void onResult(final Driver driver) {
                        toggleLoadingOverlay(false);

                        // With a null driver or name, only the overlay is hidden; eventString
                        // stays as it was and the field stays editable.
                        if(driver != null && driver.name != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    bcamDriverNameTextEdit.setText(driver.name);
                                    // The field now holds driver.name, so a later confirm reads
                                    // that same name back into driverName.
                                    bcamDriverNameTextEdit.setEnabled(false);
                                    eventString = getString(R.string.break_monitoring_confirmed).replace("%1", driver.name).replace("%2", sconfig.getCurrentTimeStamp());
                                    hideSoftKeyboard();
                                }
                            });
                        }
                    }
                }, new TomTomSDKHelper.DriverTaskErrorListener() {
                    @Override
                    public void onError(final String error) {
                        toggleLoadingOverlay(false);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // on the first timeout, try once more
                                if(retry) {
                                    // Cleared before the error is checked, so any first error uses
                                    // up the retry. For example, a first "Timeout" runs the lookup
                                    // again, and a second timeout shows the dialog.
                                    retry = false;

                                    // The match ignores case because the error text is lowercased
                                    // first.
                                    if (error.toLowerCase().contains("timeout")) {
                                        Toast.makeText(MainActivity.this, "timeout -> retry", Toast.LENGTH_SHORT).show();
                                        buildEventString();
                                    }
                                    else {
                                        showMsgDlgNoDriverFound();
                                    }
                                }
                                else {
                                    showMsgDlgNoDriverFound();
                                }
                            }
                        });
                    }
                });
            }
        }
        else {
            // Without the driver option, the account username fills the %1 slot.
            eventString = getString(R.string.break_monitoring_confirmed).replace("%1", sconfig.sharedConfiguration.accountUsername).replace("%2", sconfig.getCurrentTimeStamp());
        }
    }

    private void logClickEvent() {
        // Called from sendStatusMessage once the name is accepted and eventString is built. The
        // result is ignored.
        networkApi.execute("send-log", true, new String[]{"data=" + buildLogMessage(eventString)}, true, true, "", "forms_app", null);
    }

    /**
     * JSONObject.quote adds the surrounding quotes and escapes the text, so a"b becomes
     * {"messages":"a\"b"}.
     */
    private String buildLogMessage(String sourceString) {
        return "{\"messages\":" + JSONObject.quote(sourceString) + "}";
    }

    private void sendStatusMessage() {
        if(readDriverName) {
            driverName = bcamDriverNameTextEdit.getText().toString();

            // An empty name stops the confirm before anything is logged or sent; the dialog asks
            // for a name.
            if(driverName.equals("")) {
                showMsgDlgNoDriverFound();
                return;
            }

            // driverName is non-empty at this point, so buildEventString takes its synchronous
            // branch and refreshes eventString with the typed name.
            buildEventString();
        }
        // The log request is sent whether or not the status message below can be sent.
        logClickEvent();

        if(sconfig.isTomTom() && !sconfig.disableSDK) {
            long statusMsgId = sconfig.getTextStatusMessageId(4);
            // A negative id means no matching status message was found, and nothing is sent.
            if(statusMsgId >= 0) {
                sconfig.sdkHelper.sendStatusMessage(statusMsgId, eventString, new TomTomSDKHelper.SendMessageTextResultListener() {
                    public void onResult(TextStatusMessageSendStatus textStatusMessageSendStatus) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoring -> MainActivity -> sendStatusMessage -> status message sent");
                                sconfig.setTextMessagesLoadedListener(MainActivity.this);
                                // Set before loadTextMessages, so the resulting textMessagesLoaded
                                // call starts the delete chain.
                                deleteType = 15;
                                sconfig.loadTextMessages();
                            }
                        });
                    }
                }, new TomTomSDKHelper.SendMessageTextErrorListener() {
                    public void onError(String errorMessage) {
                        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoring -> MainActivity -> sendStatusMessage -> error: " + errorMessage);
                        // A failed send closes the screen at once, without deleting any messages.
                        onBackPressed();
                    }
                });
            }
            else {
                // In this branch and the next the screen stays open, and only a log line is
                // written.
                Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoring -> MainActivity -> sendStatusMessage -> status message id not found");
            }
        }
        else {
            Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "BreakMonitoring -> MainActivity -> sendStatusMessage -> no tomtom device");
        }
    }

    private void setText()
    {
        // An empty configured text falls back to the built-in warning string.
        if(sconfig.breakMonitoringText.equals(""))
        {
            bcamTextViewWarning.setText(getString(R.string.break_monitoring_text));
        }
        else
        {
            bcamTextViewWarning.setText(sconfig.breakMonitoringText);
        }
    }

    private void startHandler()
    {
        // The null checks keep a single handler and runnable, so a second call only posts the
        // existing runnable again.
        if(textMessageHandler == null)
        {
            textMessageHandler = new Handler();
        }

        if(textMessageRunnable == null)
        {
            textMessageRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    setText();
                    // Reschedules itself every 10 s until finishTextMessageHandler removes it.
                    textMessageHandler.postDelayed(textMessageRunnable, 10000);
                }
            };
        }

        // The first refresh runs 1 s after the start.
        textMessageHandler.postDelayed(textMessageRunnable, 1000);
    }

    private void finishTextMessageHandler() {
        if(textMessageHandler != null)
        {
            textMessageHandler.removeCallbacks(textMessageRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        sconfig.breakMonitoringButtonShown = false;
        // The refresh is stopped before finishing, so setText cannot run on the closed screen.
        finishTextMessageHandler();
        finish();
        leaveLauncher();
    }

    @Override
    protected void doHomeButtonClick() {
        onBackPressed();
    }

    @Override
    public void textMessagesLoaded(boolean success) {
        // This is the first step of the chain started after sending: it deletes the 15 messages
        // and reloads, and that reload's callback arrives with deleteType 30. The success value is
        // not checked.
        if(deleteType == 15) {
            sconfig.deleteTextMessages(getString(R.string.break_monitoring_15));
            deleteType = 30;
            sconfig.loadTextMessages();
        }
        else if(deleteType == 30){
            sconfig.deleteTextMessages(getString(R.string.break_monitoring_30));
            // deleteType is set back to 0 before leaving, so later reloads are ignored.
            deleteType = 0;
            onBackPressed();
        }
    }

    private void setImageSize()
    {
        // Posted so that the view has been measured. The minimum width then equals the measured
        // height, which makes the image at least as wide as it is tall.
        bcamImageViewWarning.post(new Runnable() {
            @Override
            public void run() {
                bcamImageViewWarning.setMinimumWidth(bcamImageViewWarning.getMeasuredHeight());
            }
        });
    }

    @Override
    protected void handleBackgrounded() {
        onBackPressed();
    }

    private void loadConfig() {
        // All three conditions must hold: the config flag is on, the device check passes, and the
        // SDK is not disabled.
        useTomTomDriver = sconfig.appConfig.getBoolean("break_monitoring_use_tomtom_driver") && sconfig.isTomTom() && !sconfig.disableSDK;
    }

    private void showMsgDlgNoDriverFound() {
        String dialogTitle = getString(R.string.enter_driver_name_title);
        String dialogMessage = getString(R.string.driver_no_sdk_break_monitoring);

        // Offers only an accept button that closes the dialog; the user then enters a name in the
        // field.
        final MaterialDialog dialog = new MaterialDialog(this, dialogTitle, dialogMessage);
        dialog.setAccept(getString(R.string.confirm_title));
        dialog.removeCancelButton();
        dialog.setDialogInterface(new MaterialDialogInterface() {
            @Override
            public void onChoiceMade(boolean result) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDriverNameField() {
        // The field is only ever shown, never hidden, so readDriverName stays false when the
        // driver option is off.
        if(useTomTomDriver) {
            bcamLayoutDriverName.setVisibility(View.VISIBLE);
            readDriverName = true;
        }
    }
}
