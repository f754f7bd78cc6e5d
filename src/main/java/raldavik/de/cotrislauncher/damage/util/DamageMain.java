/*
 * Holds the main facts of an accident: day, time and place as strings, two yes/no flags, and a
 * witnesses string. Serializes them to a flat JSON object keyed by field name and rebuilds them
 * with fromJson. isFilled tells whether anything was entered, and serialization errors give null
 * instead of an exception.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageMain implements CheckData {
    public String mainDayOfAccident = "";
    public String mainTimeOfAccident = "";
    public String mainPlaceOfAccident = "";
    public Boolean mainCasualties = false;
    public Boolean mainOtherDamages = false;
    /**
     * Has no default, unlike the other strings, so its only value is the constructor's witnesses
     * argument, and isFilled needs that argument to be non-null.
     */
    public String mainWitnesses;

    //Konstruktor
    public DamageMain(String day, String time, String place, Boolean cas, Boolean damages, String witnesses) {
        this.mainDayOfAccident = day;
        this.mainTimeOfAccident = time;
        this.mainPlaceOfAccident = place;
        this.mainCasualties = cas;
        this.mainOtherDamages = damages;
        this.mainWitnesses = witnesses;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mainDayOfAccident", mainDayOfAccident);
            obj.put("mainTimeOfAccident", mainTimeOfAccident);
            obj.put("mainPlaceOfAccident", mainPlaceOfAccident);
            obj.put("mainCasualties", mainCasualties);
            obj.put("mainOtherDamages", mainOtherDamages);
            // With org.json, putting a null value removes the key, so a null witnesses string
            // leaves no mainWitnesses entry, and fromJson on that object then returns null.
            obj.put("mainWitnesses", mainWitnesses);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    public static DamageMain fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }
        try {
            return new DamageMain(
                    jobj.getString("mainDayOfAccident"),
                    jobj.getString("mainTimeOfAccident"),
                    jobj.getString("mainPlaceOfAccident"),
                    jobj.getBoolean("mainCasualties"),
                    jobj.getBoolean("mainOtherDamages"),
                    jobj.getString("mainWitnesses")
            );
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false, so either flag alone makes the record count
     * as filled. The four strings are dereferenced directly.
     */
    @Override
    public boolean isFilled() {
        return   !mainDayOfAccident.equals("")
                || !mainTimeOfAccident.equals("")
                || !mainPlaceOfAccident.equals("")
                || Boolean.TRUE.equals(mainCasualties)
                || (Boolean.TRUE.equals(mainOtherDamages))
                || !mainWitnesses.equals("");
    }
}
