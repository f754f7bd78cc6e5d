/*
 * Holds one driver's name and NFC key, converts them to and from a JSON object keyed "username"
 * and "nfc_id", and inflates a row view whose combine button hands the driver back to
 * NFCDriversActivity.
 */
package raldavik.de.cotrislauncher.license.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.license.NFCDriversActivity;
import raldavik.de.cotrislauncher.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver {
    private static final String TAG = "util.Driver";
    public String name;
    public String key;

    public void fromJson(JSONObject obj) {
        try {
            // Fields are read in order, so if "nfc_id" is missing the name is already set, the key
            // keeps its old value, and the error is only logged.
            name = obj.getString("username");
            key = obj.getString("nfc_id");
        } catch(JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        }
    }

    public JSONObject  toJson() {
        JSONObject obj = new JSONObject();

        try {
            // Null fields are written as empty strings, so a fresh Driver yields
            // {"username":"","nfc_id":""}.
            obj.put("username", (name == null) ? "" : name);
            obj.put("nfc_id", (key == null) ? "" : key);
            return obj;
        } catch( JSONException e) {
            return null;
        }
    }

    public LinearLayout generateVisual(final NFCDriversActivity nfcDriversActivity) {
        LayoutInflater inflater = nfcDriversActivity.getLayoutInflater();
        LinearLayout result = (LinearLayout)inflater.inflate(R.layout.license_activity_driver, null);

        ((TextView)result.findViewById(R.id.ladDriverName)).setText(name);
        ((TextView)result.findViewById(R.id.ladDriverNFC)).setText(key);

        Button bc = result.findViewById(R.id.ladButtonCombine);
        bc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Driver.this is the enclosing record, not the clicked view.
                nfcDriversActivity.onCombine(Driver.this);
            }
        });

        return result;
    }
}
