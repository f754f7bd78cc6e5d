/*
 * Holds one insurer's details as five public fields and converts them to and from a flat JSON
 * object that uses the field names as keys. isFilled reports whether any of the four text fields
 * has content. Both conversions return null instead of throwing when org.json raises an error.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageInsurer implements CheckData {
    public String insurerName = "";
    public String insurerVerNr = "";
    public String insurerGreenCNr = "";
    public String insurerCardValidThru = "";
    public Boolean insurerVDI = false;

    //Konstruktor
    public DamageInsurer(String name, String verNr, String gcNr, String gcValid, Boolean vdi) {
        this.insurerName = name;
        this.insurerVerNr = verNr;
        this.insurerGreenCNr = gcNr;
        this.insurerCardValidThru = gcValid;
        this.insurerVDI = vdi;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("insurerName", insurerName);
            obj.put("insurerVerNr", insurerVerNr);
            obj.put("insurerGreenCNr", insurerGreenCNr);
            obj.put("insurerCardValidThru", insurerCardValidThru);
            obj.put("insurerVDI", insurerVDI);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * getString and getBoolean throw on a missing or unconvertible key, so a single absent key
     * makes the result null rather than a partly filled insurer.
     */
    public static DamageInsurer fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }
        try {
            return new DamageInsurer(
                    jobj.getString("insurerName"), jobj.getString("insurerVerNr"), jobj.getString("insurerGreenCNr"), jobj.getString("insurerCardValidThru"), jobj.getBoolean("insurerVDI")
            );
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The VDI flag is not counted, so an insurer with only that flag set reads as empty. equals is
     * called on each string, so none of them may be null.
     */
    @Override
    public boolean isFilled() {
        return !insurerName.equals("")
                || !insurerVerNr.equals("")
                || !insurerGreenCNr.equals("")
                || !insurerCardValidThru.equals("");
    }
}
