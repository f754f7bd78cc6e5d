/*
 * Reads a JSON array into a list of SignatureData entries when the object is constructed. It takes
 * the index, value and is_mandatory keys from each element. An element that throws a JSONException
 * is logged and skipped.
 */
package raldavik.de.cotrislauncher.deliverynote.forms;

import raldavik.de.cotrislauncher.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureDataList {

    private static final String TAG = "SignatureDataList";

    public List<SignatureData> signatureDataList = new ArrayList<>();

    public SignatureDataList(JSONArray signatureDataArray) {
        buildList(signatureDataArray);
    }

    private void buildList(JSONArray signatureDataArray) {
        for (int i = 0; i < signatureDataArray.length(); i++) {
            try {
                JSONObject jObj = (JSONObject) signatureDataArray.get(i);
                // is_mandatory is read as an int, and only the value 1 marks the entry as
                // mandatory. Any other value, such as 0, 2 or -1, gives false.
                signatureDataList.add(new SignatureData(jObj.getInt("index"), jObj.getString("value"), jObj.getInt("is_mandatory") == 1));
            } catch (JSONException e) {
                Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            }
        }
    }
}
