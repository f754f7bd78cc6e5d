/*
 * Main license-control screen: it reads NFC tag ids and reports them either to the backend or as a
 * text status message, depending on sconfig.transmissionType. In backend mode, onCreate first
 * fetches the driver list (GET_NFC) into config.drivers; each scanned tag id is then stored with
 * STORE_DATA and matched against the cached driver keys to show the driver's name. When no driver
 * has that key, admins are sent to NFCDriversActivity with the key to assign it. Foreground
 * dispatch is switched on in onResume and off in onPause so tags reach onNewIntent while the
 * screen is visible. The photo button leads to LicensePhotoActivity.
 */
package raldavik.de.cotrislauncher.license;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.damage.util.TutorialElement;
import raldavik.de.cotrislauncher.license.utils.Driver;
import raldavik.de.cotrislauncher.license.utils.LicenseControlConfiguration;
import raldavik.de.cotrislauncher.license.utils.LicenseStandardActivity;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.TutorialProgressListener;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends LicenseStandardActivity {

    private static final String TAG = "LicenseMainAct";
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;

    IntentFilter[] readTagFilters;

    private ImageView mainPhotoButtonImageView, mainProgressImageView;
    private TextView mainCurrentProgressTextView, mainDriverName;
    private Button mainAdminButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity_main);
        mainProgressImageView = findViewById(R.id.mainProgressImageView);
        mainCurrentProgressTextView = findViewById(R.id.mainCurrentProgressTextView);
        mainDriverName = findViewById(R.id.mainDriverName);

        mainPhotoButtonImageView = findViewById(R.id.mainPhotoButtonImageView);

        // Swaps the button drawable between the clicked and normal images while it is touched.
        setOnTouchListenerImageView(
                mainPhotoButtonImageView,
                R.drawable.raldavik_button2_clicked,
                R.drawable.raldavik_button2
        );

        mAdapter = NfcAdapter.getDefaultAdapter(this);

        // Without an NFC adapter onCreate stops here, so the driver fetch, the photo button click
        // listener and the tutorial are also skipped.
        if(mAdapter==null){
            return;
        }

        // Targets this same activity with SINGLE_TOP so a discovered tag is delivered to
        // onNewIntent of the running instance instead of starting a new one; FLAG_MUTABLE lets the
        // system add the tag extras to the intent.
        mPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE
        );

        readTagFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        };

        try {
            // In status-message mode no driver list is fetched, because tags are then reported
            // without any driver lookup.
            if(sconfig.transmissionType!= Configuration.TransmissionType.STATUS_MESSAGES) {
                config.networkExecute(
                        LicenseControlConfiguration.Operations.GET_NFC,
                        null,
                        false,
                        new NetworkOperation.OperationResultListener() {
                            @Override
                            public void operationExecuted(NetworkOperation operation, boolean successful, JSONObject result) {
                                try {
                                    // A non-zero "result" field marks a usable response; a failed
                                    // call or a zero result both show the no-connectivity dialog
                                    // on the UI thread.
                                    if (successful && result.getInt("result") != 0) {
                                        final JSONArray jsonArray = result.getJSONArray("data");

                                        // The fetched list replaces the cached drivers entirely,
                                        // and saveContainer persists it so lookups in getTagInfo
                                        // use the latest keys.
                                        config.drivers.clear();

                                        for (int i = 0; i < jsonArray.length(); ++i) {
                                            JSONObject object = (JSONObject) jsonArray.get(i);
                                            Driver driver = new Driver();
                                            driver.fromJson(object);
                                            config.drivers.add(driver);
                                        }


                                        config.saveContainer();
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showNoConnectivityDialog(MainActivity.this);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        },
                        false);
            }
        } catch (Exception e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }

        mainPhotoButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhotoActivity();
            }
        });

        showTutorial();
    }

    public void showTutorial(){

        // The flag is set before the tour starts, so it is shown at most once even if it is left
        // early.
        if(tutorialWatched())return;
        setTutorialWatched(true);

        generateTourGuide(new TutorialProgressListener() {
            @Override
            public void onProgress(int percent) {

            }
        }, new TutorialElement(
                getString(R.string.license_control_title),
                getString(R.string.license_control_nfc),
                mainProgressImageView
        ), new TutorialElement(
                getString(R.string.execution_title),
                getString(R.string.sure_nfc_enabled),
                mainProgressImageView
        )
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mAdapter!=null) {
            // Null filters and tech lists make every discovered tag go to this activity while it
            // is in the foreground.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mAdapter!=null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // turned off here, paired with onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        getTagInfo(intent);
    }

    private void getTagInfo(Intent intent){

        // Intents that carry no tag, such as a plain relaunch, are ignored.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(tag==null)return;

        byte[] id = tag.getId();


        // tag id as colon separated hex bytes
        String content = "";
        // Each byte becomes two uppercase hex digits, with ':' between bytes and none at the end.
        // Example: bytes 0x04, 0xA1, 0x3F give "04:A1:3F"; %02X prints a negative byte as its
        // unsigned value, so 0xA1 is "A1". An empty id gives "".
        for(int i=0; i<id.length; i++){
            content += String.format("%02X", id[i])+(i<id.length-1?":":"");
        }

        if(sconfig.transmissionType!= Configuration.TransmissionType.STATUS_MESSAGES){

            // The id string is copied into a final local so the callbacks below can capture it.
            final String key = content;

            config.networkExecute(
                    LicenseControlConfiguration.Operations.STORE_DATA,
                    new String[]{
                            "nfc_data="+content
                    },
                    false,
                    new NetworkOperation.OperationResultListener() {
                        @Override
                        public void operationExecuted(NetworkOperation operation, boolean successful, JSONObject result) {
                            // The response body is not inspected: any successful call with a
                            // non-null result is followed by a local lookup of the key in the
                            // cached config.drivers.
                            if (successful) {
                                if (result != null) {
                                    boolean success = false;

                                    for(final Driver d:config.drivers){
                                        // Keys are compared exactly, including case and colons;
                                        // the first matching driver wins.
                                        if (d.key.equals(key)) {
                                            success = true;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SetDriverSuccess(d.name);
                                                    config.resetNotification();
                                                }
                                            });
                                            break;
                                        }
                                    }

                                    if(!success) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, getString(R.string.key_not_used_for_driver)+" ["+key+"].", Toast.LENGTH_SHORT).show();
                                                // Only admins are sent on to assign the unknown key;
                                                // the key travels as the "key" extra that
                                                // NFCDriversActivity reads in getKey.
                                                if(sconfig.isAdmin()){
                                                    Intent i = new Intent(MainActivity.this, NFCDriversActivity.class);
                                                    i.putExtra("key", key);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    },
                    false);
        }else{

            // A negative id means no text status message is configured for index 0, which is
            // reported to the user instead of sending.
            long statusMessageId = sconfig.getTextStatusMessageId(0);

            if(statusMessageId>=0) {

                sconfig.sdkHelper.sendStatusMessage(statusMessageId, content, new TomTomSDKHelper.SendMessageTextResultListener() {
                    @Override
                    public void onResult(final TextStatusMessageSendStatus textStatusMessageSendStatus) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(textStatusMessageSendStatus!=null){
                                    // An empty name selects the generic saved message, since no
                                    // driver lookup happens in this mode.
                                    SetDriverSuccess("");

                                }
                            }
                        });
                    }
                }, new TomTomSDKHelper.SendMessageTextErrorListener() {
                    @Override
                    public void onError(final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }else{
                Toast.makeText(MainActivity.this, getString(R.string.license_control_status_id), Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Safe to call from any thread because it posts to the UI thread itself; when already on the
     * UI thread runOnUiThread runs the block at once.
     */
    public void SetDriverSuccess(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!name.equals("")) {
                    // The "%1" placeholder in the string resource is replaced with the driver
                    // name, so a name "X" yields the saved text with "X" in place of "%1".
                    mainCurrentProgressTextView.setText(getString(R.string.data_saved_driver).replace("%1", name));
                } else {
                    mainCurrentProgressTextView.setText(getString(R.string.data_saved));
                }
                mainProgressImageView.setImageDrawable(MainActivity.this.getDrawable(R.drawable.ic_done_green));

                // back to the idle state after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainDriverName.setVisibility(View.GONE);
                        mainCurrentProgressTextView.setText(getString(R.string.please_put_chip));
                        mainProgressImageView.setImageDrawable(MainActivity.this.getDrawable(R.drawable.license_icon));
                    }
                }, 5000);

            }
        });
    }

    @Override
    public void onBackPressed(){
        // Fully qualified because this package has its own MainActivity; back leaves license
        // control for the launcher's main screen.
        Intent i = new Intent(this, raldavik.de.cotrislauncher.MainActivity.class);
        startActivity(i);
        finish();
    }

    private void openPhotoActivity(){

        Intent i = new Intent(this, LicensePhotoActivity.class);
        startActivity(i);
        // This screen is finished, and LicensePhotoActivity returns here with an explicit intent.
        finish();
    }
}
