/*
 * Contact data of one party's policyholder plus a tax flag, convertible to and from JSON. The JSON
 * keys are the field names, and toJson and fromJson must keep the same keys for a round trip to
 * work.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageAssured implements CheckData {

    public String assuredName = "";
    public String assuredStreet = "";
    public String assuredZip = "";
    public String assuredCity = "";
    public String assuredTel = "";
    public Boolean assuredTax = false;

    public DamageAssured(String an, String as, String az, String ac, String at, Boolean atax) {
        this.assuredName = an;
        this.assuredStreet = as;
        this.assuredZip = az;
        this.assuredCity = ac;
        this.assuredTel = at;
        this.assuredTax = atax;
    }

    /**
     * Returns null for null input, and also for any missing key or wrongly typed value. In those
     * cases getString or getBoolean throws a JSONException, which is swallowed, so a partly filled
     * object is never returned.
     */
    public static DamageAssured fromJson(JSONObject json) {
        if (json == null)
            return null;

        try {
            String assuredName = json.getString("assuredName");
            String assuredStreet = json.getString("assuredStreet");
            String assuredZip = json.getString("assuredZip");
            String assuredCity = json.getString("assuredCity");
            String assuredTel = json.getString("assuredTel");
            Boolean assuredTax = json.getBoolean("assuredTax");
            return new DamageAssured(assuredName, assuredStreet, assuredZip, assuredCity, assuredTel, assuredTax);
        } catch (JSONException exp) {
        }
        return null;
    }

    /**
     * Unlike fromJson, this method passes a JSONException on to the caller.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("assuredName", assuredName);
        json.put("assuredStreet", assuredStreet);
        json.put("assuredZip", assuredZip);
        json.put("assuredCity", assuredCity);
        json.put("assuredTel", assuredTel);
        json.put("assuredTax", assuredTax);
        return json;
    }

    @Override
    public boolean isFilled() {
        return !this.assuredName.equals("")
                || !this.assuredStreet.equals("")
                || !this.assuredZip.equals("")
                || !this.assuredCity.equals("")
                || !this.assuredTel.equals("");
    }
}
