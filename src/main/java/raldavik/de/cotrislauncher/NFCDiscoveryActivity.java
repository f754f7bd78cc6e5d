/*
 * Handles a discovered NFC tag when the "license" configuration part is enabled. It formats the
 * tag id as colon-separated uppercase hex. Depending on transmissionType, it sends that id either
 * as a text status message through sdkHelper or as a "driving-license" network request. The saved
 * message is shown and the screen finishes right after dispatch, without waiting for either
 * result.
 */
package raldavik.de.cotrislauncher;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Toast;

import com.obsatro.telematics.proconnectsdk.commons.textmessage.parcelable.TextStatusMessageSendStatus;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.network.NetworkOperation;
import raldavik.de.cotrislauncher.util.tomtom.TomTomSDKHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCDiscoveryActivity extends StandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcdiscovery);

        // requireNonNull throws a NullPointerException when the map has no "license" part.
        if(!Objects.requireNonNull(Configuration.getInstance().configurationParts.get("license")).enabled) {
            this.finish();
            return;
        }

        // An intent without a tag closes the screen without sending anything.
        Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(tag == null) {
            finish();
            return;
        }

        byte[] tagID = tag.getId();

        StringBuilder tagIDString= new StringBuilder();
        // Two hex digits per byte, with colons only between bytes: bytes 0x04, 0xA1, 0x3F become
        // "04:A1:3F".
        for (int i = 0; i < tagID.length; i++)
        {
            tagIDString.append(String.format("%02X", tagID[i]));
            tagIDString.append(i < tagID.length - 1 ? ":" : "");
        }

        Configuration config = Configuration.getInstance();

        if(config.transmissionType == Configuration.TransmissionType.STATUS_MESSAGES) {
            long statusID = config.getTextStatusMessageId(0);
            // A negative id skips sending and shows a toast asking for the status id.
            if(statusID >= 0) {
                sconfig.sdkHelper.sendStatusMessage(
                        statusID,
                        tagIDString.toString(),
                        new TomTomSDKHelper.SendMessageTextResultListener() {
                            @Override
                            public void onResult(TextStatusMessageSendStatus status) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        },
                        new TomTomSDKHelper.SendMessageTextErrorListener() {
                            @Override
                            public void onError(String description) {
                                // The SDK callback may arrive off the UI thread, so the toast is
                                // posted to it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NFCDiscoveryActivity.this, description, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
            }
            else {
                Toast.makeText(this, getString(R.string.license_control_status_id), Toast.LENGTH_LONG).show();
            }
        }
        else {
                // Sends the tag id as the form field "nfc_data=<hex id>".
                config.networkApi.execute(
                    "driving-license",
                    true,
                    new String[]{
                        "nfc_data=" + tagIDString
                    },
                    false,
                    true,
                    "",
                        "driving_license_app",
                        new NetworkOperation.OperationResultListener() {
                            @Override
                            public void operationExecuted(NetworkOperation op, boolean success, JSONObject jsonMessage) {
                                if(success) {
                                    try {
                                        jsonMessage.getInt("result");
                                    } catch (JSONException e) {

                                    }
                                }
                            }
                        }
                );
        }
        // Runs on every path after the tag was read, including when no status id was set, and
        // before any asynchronous result arrives.
        this.showMessage(this, getString(R.string.data_license_saved));
        this.finish();
    }

}
