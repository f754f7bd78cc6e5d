/*
 * Holds a vehicle's brand, type and CIN and converts them to and from a flat JSON object keyed by
 * field name. isFilled reports whether any of the three is non-empty. Conversion errors and null
 * input give null.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageVehicle implements CheckData {
    /**
     * No defaults, so all three must be non-null before isFilled runs, because it calls equals on
     * each.
     */
    public String vehicleBrand;
    public String vehicleTyp;
    public String vehicleCIN;

    //Konstruktor
    public DamageVehicle(String brand, String type, String cin) {
        this.vehicleBrand = brand;
        this.vehicleTyp = type;
        this.vehicleCIN = cin;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // org.json's put drops a null value, and fromJson then returns null for an object
            // missing that key.
            obj.put("vehicleBrand", vehicleBrand);
            obj.put("vehicleTyp", vehicleTyp);
            obj.put("vehicleCIN", vehicleCIN);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    public static DamageVehicle fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }
        try {
            return new DamageVehicle(
                    jobj.getString("vehicleBrand"), jobj.getString("vehicleTyp"), jobj.getString("vehicleCIN")
            );
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean isFilled() {
        return !vehicleBrand.equals("") || !vehicleTyp.equals("") || !vehicleCIN.equals("");
    }
}
