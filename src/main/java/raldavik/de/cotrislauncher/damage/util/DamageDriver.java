/*
 * Holds one party's driver details and licence data. It supports JSON conversion, a comma-joined
 * text form and a check for any input. The JSON keys are the field names with the same spelling. A
 * key changed on only one side, toJson or fromJson, stops stored data from being read back.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageDriver implements CheckData {

    public String driverName;
    public String driverStreet;
    public String driverZip;
    public String driverCity;
    public String driverDLNr;
    public String driverClass;
    public String driverIssuedThrought;
    public String driverEffictiveFrom;
    public String driverEffictiveUntil;

    /**
     * Arguments are positional in field order, and no defaults apply; each field takes exactly the
     * value passed, null included.
     */
    public DamageDriver(
            String dN,
            String dS,
            String dZ,
            String dC,
            String dDLNr,
            String dCl,
            String dIT,
            String dEF,
            String dEU) {
        this.driverName = dN;
        this.driverStreet = dS;
        this.driverZip = dZ;
        this.driverCity = dC;
        this.driverDLNr = dDLNr;
        this.driverClass = dCl;
        this.driverIssuedThrought = dIT;
        this.driverEffictiveFrom = dEF;
        this.driverEffictiveUntil = dEU;
    }

    /**
     * A single missing key makes the whole result null rather than a partly filled driver.
     */
    public static DamageDriver fromJson(JSONObject json) {
        if (json == null)
            return null;

        try {
            String driverName = json.getString("driverName");
            String driverStreet = json.getString("driverStreet");
            String driverZip = json.getString("driverZip");
            String driverCity = json.getString("driverCity");
            String driverlicenseNr = json.getString("driverDLNr");
            String driverClass = json.getString("driverClass");
            String driverThrough = json.getString("driverIssuedThrought");
            String driverFrom = json.getString("driverEffictiveFrom");
            String driverUntil = json.getString("driverEffictiveUntil");

            return new DamageDriver(driverName, driverStreet, driverZip, driverCity, driverlicenseNr, driverClass, driverThrough, driverFrom, driverUntil);
        } catch (JSONException exp) {
        }
        return null;
    }

    @Override
    public String toString() {
        // The leading "" makes the chain string concatenation, and a null field appears as the
        // text "null". For example, a driver with name "A" and eight empty fields gives "A, , , ,
        // , , , , ".
        return "" + driverName + ", " + driverStreet + ", " + driverZip + ", " + driverCity + ", " + driverDLNr + ", " + driverClass + ", " + driverIssuedThrought + ", " + driverEffictiveFrom + ", " + driverEffictiveUntil;
    }

    /**
     * Returns null when a put fails, whereas DamageAssured.toJson throws instead.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("driverName", this.driverName);
            json.put("driverStreet", this.driverStreet);
            json.put("driverZip", this.driverZip);
            json.put("driverCity", this.driverCity);
            json.put("driverDLNr", this.driverDLNr);
            json.put("driverClass", this.driverClass);
            json.put("driverIssuedThrought", this.driverIssuedThrought);
            json.put("driverEffictiveFrom", this.driverEffictiveFrom);
            json.put("driverEffictiveUntil", this.driverEffictiveUntil);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    @Override
    public boolean isFilled() {
        return !this.driverName.equals("") || !this.driverStreet.equals("") || !this.driverZip.equals("") ||
                !this.driverCity.equals("") || !this.driverDLNr.equals("") ||
                !this.driverClass.equals("") || !this.driverIssuedThrought.equals("") ||
                !this.driverEffictiveFrom.equals("") || !this.driverEffictiveUntil.equals("");
    }
}
