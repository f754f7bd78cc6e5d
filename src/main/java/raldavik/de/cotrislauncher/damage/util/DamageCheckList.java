/*
 * Holds seventeen yes/no flags for one party's checklist, with JSON conversion and a check for
 * whether any flag is set. The JSON keys are exactly the field names vehicle1 to vehicle17. toJson
 * and fromJson must use the same keys for a round trip to work. The fields are boxed Boolean
 * values. They default to false, but the constructor copies whatever it receives.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageCheckList implements CheckData {
    /**
     * Each flag keeps the same number in the constructor, in its JSON key and in isFilled.
     */
    public Boolean vehicle1 = false;
    public Boolean vehicle2 = false;
    public Boolean vehicle3 = false;
    public Boolean vehicle4 = false;
    public Boolean vehicle5 = false;
    public Boolean vehicle6 = false;
    public Boolean vehicle7 = false;
    public Boolean vehicle8 = false;
    public Boolean vehicle9 = false;
    public Boolean vehicle10 = false;
    public Boolean vehicle11 = false;
    public Boolean vehicle12 = false;
    public Boolean vehicle13 = false;
    public Boolean vehicle14 = false;
    public Boolean vehicle15 = false;
    public Boolean vehicle16 = false;
    public Boolean vehicle17 = false;

    /**
     * Arguments are positional: the n-th argument goes to vehicleN, so swapping two arguments
     * silently swaps two answers.
     */
    public DamageCheckList(
            Boolean vehicle1,
            Boolean vehicle2,
            Boolean vehicle3,
            Boolean vehicle4,
            Boolean vehicle5,
            Boolean vehicle6,
            Boolean vehicle7,
            Boolean vehicle8,
            Boolean vehicle9,
            Boolean vehicle10,
            Boolean vehicle11,
            Boolean vehicle12,
            Boolean vehicle13,
            Boolean vehicle14,
            Boolean vehicle15,
            Boolean vehicle16,
            Boolean vehicle17) {
        this.vehicle1 = vehicle1;
        this.vehicle2 = vehicle2;
        this.vehicle3 = vehicle3;
        this.vehicle4 = vehicle4;
        this.vehicle5 = vehicle5;
        this.vehicle6 = vehicle6;
        this.vehicle7 = vehicle7;
        this.vehicle8 = vehicle8;
        this.vehicle9 = vehicle9;
        this.vehicle10 = vehicle10;
        this.vehicle11 = vehicle11;
        this.vehicle12 = vehicle12;
        this.vehicle13 = vehicle13;
        this.vehicle14 = vehicle14;
        this.vehicle15 = vehicle15;
        this.vehicle16 = vehicle16;
        this.vehicle17 = vehicle17;
    }

    /**
     * All 17 keys must be present and readable as booleans. If one is missing, getBoolean throws
     * and the whole result is null. For example, a JSON object holding only vehicle1 to vehicle16
     * gives null, not a list with vehicle17 set to false.
     */
    public static DamageCheckList fromJson(JSONObject json) {
        if (json == null)
            return null;

        try {
            Boolean v1 = json.getBoolean("vehicle1");
            Boolean v2 = json.getBoolean("vehicle2");
            Boolean v3 = json.getBoolean("vehicle3");
            Boolean v4 = json.getBoolean("vehicle4");
            Boolean v5 = json.getBoolean("vehicle5");
            Boolean v6 = json.getBoolean("vehicle6");
            Boolean v7 = json.getBoolean("vehicle7");
            Boolean v8 = json.getBoolean("vehicle8");
            Boolean v9 = json.getBoolean("vehicle9");
            Boolean v10 = json.getBoolean("vehicle10");
            Boolean v11 = json.getBoolean("vehicle11");
            Boolean v12 = json.getBoolean("vehicle12");
            Boolean v13 = json.getBoolean("vehicle13");
            Boolean v14 = json.getBoolean("vehicle14");
            Boolean v15 = json.getBoolean("vehicle15");
            Boolean v16 = json.getBoolean("vehicle16");
            Boolean v17 = json.getBoolean("vehicle17");

            // The primitive results of getBoolean are autoboxed into the constructor's Boolean
            // parameters.
            return new DamageCheckList(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17);
        } catch (JSONException exp) {
        }
        return null;
    }

    /**
     * Returns null instead of throwing when a put fails, so callers must check the result.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("vehicle1", this.vehicle1);
            json.put("vehicle2", this.vehicle2);
            json.put("vehicle3", this.vehicle3);
            json.put("vehicle4", this.vehicle4);
            json.put("vehicle5", this.vehicle5);
            json.put("vehicle6", this.vehicle6);
            json.put("vehicle7", this.vehicle7);
            json.put("vehicle8", this.vehicle8);
            json.put("vehicle9", this.vehicle9);
            json.put("vehicle10", this.vehicle10);
            json.put("vehicle11", this.vehicle11);
            json.put("vehicle12", this.vehicle12);
            json.put("vehicle13", this.vehicle13);
            json.put("vehicle14", this.vehicle14);
            json.put("vehicle15", this.vehicle15);
            json.put("vehicle16", this.vehicle16);
            json.put("vehicle17", this.vehicle17);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    @Override
    public boolean isFilled() {
        // Returns true when at least one flag differs from false. If only vehicle5 is true, the
        // chain checks vehicle1 to vehicle4, stops at vehicle5 and returns true. If all seventeen
        // flags are false, it returns false. equals is called on each flag that is reached, so
        // those flags must be non-null.
        return !this.vehicle1.equals(false) ||
                !this.vehicle2.equals(false) ||
                !this.vehicle3.equals(false) ||
                !this.vehicle4.equals(false) ||
                !this.vehicle5.equals(false) ||
                !this.vehicle6.equals(false) ||
                !this.vehicle7.equals(false) ||
                !this.vehicle8.equals(false) ||
                !this.vehicle9.equals(false) ||
                !this.vehicle10.equals(false) ||
                !this.vehicle11.equals(false) ||
                !this.vehicle12.equals(false) ||
                !this.vehicle13.equals(false) ||
                !this.vehicle14.equals(false) ||
                !this.vehicle15.equals(false) ||
                !this.vehicle16.equals(false) ||
                !this.vehicle17.equals(false);
    }
}
