/*
 * Driver record with number, name, leader, NFC id and app user id. It round-trips through JSON and
 * can add itself as a row to a LinearLayout. fromJson and toJson use the same five keys, with
 * appnumber stored as app_user_id. generateVisual inflates a row that shows appnumber and name and
 * offers an optional delete action.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCDriver {
    public String number;
    public String name;
    public String leader;
    public String nfcid;
    public String appnumber;

    /**
     * Stores the arguments as given; sUserId becomes appnumber.
     */
    public NFCDriver(String sNumber, String sName, String sLeader, String sId, String sUserId) {
        number = sNumber;
        name = sName;
        leader = sLeader;
        nfcid = sId;
        appnumber = sUserId;
    }

    /**
     * Returns null for a null object or when any of the five keys is missing, so callers must
     * check the result for null.
     */
    public static NFCDriver fromJson(JSONObject object) {
        if (object == null)
            return null;

        try {
            return new NFCDriver(object.getString("number")
                    , object.getString("name")
                    , object.getString("leader")
                    , object.getString("nfcid")
                    , object.getString("app_user_id"));
        } catch (JSONException exception) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Joins number, name, leader, nfcid and appnumber in constructor order, separated by a
        // comma and a space; null fields appear as the text null.
        return number + ", " + name + ", " + leader + ", " + nfcid + ", " + appnumber;
    }

    /**
     * Writes the same keys that fromJson reads; put with a null value leaves that key absent. A
     * JSONException yields null.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("number", number);
            object.put("name", name);
            object.put("leader", leader);
            object.put("nfcid", nfcid);
            object.put("app_user_id", appnumber);
        } catch (JSONException exception) {
            return null;
        }

        return object;
    }

    public LinearLayout generateVisual(Activity activity, LinearLayout parentLayout,
                                boolean bHideDeleteButton, View.OnClickListener clickListener) {
        // Inflating with a null root drops the layout root's own layout parameters; the params set
        // below replace them.
        LinearLayout newTourItem = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.worktime_visual_user_layout, null);

        // The row is attached to parentLayout here, so the returned view is already in the
        // hierarchy and must not be added again.
        parentLayout.addView(newTourItem);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves a 10-pixel gap above each row.
        params.setMargins(0, 10, 0, 0);
        newTourItem.setLayoutParams(params);

        ImageView tourIcon = (ImageView) newTourItem.findViewById(R.id.vuIconImageView);
        TextView tourName = (TextView) newTourItem.findViewById(R.id.vuNameTextView);
        TextView tourDelete= (TextView) newTourItem.findViewById(R.id.vuDeleteTextView);

        if (bHideDeleteButton) {
            // INVISIBLE keeps the delete view's space so rows stay aligned; the click listener is
            // still attached below.
            tourDelete.setVisibility(View.INVISIBLE);
        }

        // Shows appnumber, not number, before the name.
        tourName.setText(appnumber + ", " + name);
        tourDelete.setOnClickListener(clickListener);

        return newTourItem;
    }
}
