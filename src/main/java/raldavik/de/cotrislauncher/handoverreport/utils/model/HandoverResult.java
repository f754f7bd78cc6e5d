/*
 * Holds one handover report for serialization through MoshiObject. It carries the group container,
 * readings, signatures, note, location and handover type. Transient fields hold in-app state only
 * and are left out of the JSON.
 */
package raldavik.de.cotrislauncher.handoverreport.utils.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class HandoverResult extends MoshiObject {

    /**
     * Kept in memory only and never written to JSON.
     */
    public transient String leftImage, rightImage;

    /**
     * Serialized under the JSON key data rather than the field name.
     */
    @Json(name = "data")
    public HandoverContainer container;

    public String cin;
    public String sign, sign2;
    public String note;

    public String   mileage;
    public String   tread_depth_vl;
    public String   tread_depth_vr;
    public String   tread_depth_hl;
    public String   tread_depth_hr;
    public String   tank_level;

    public String   vehicle_condition;
    public String   vehicle_condition_main;

    public String   handover_type;

    public String   name;

    public boolean  dummy;

    public String   tire_set;
    public String   tire_condition;
    public String   battery;

    public double latitude;
    public double longitude;

    /**
     * UI state flags, transient so they are not saved; they start as false.
     */
    public transient boolean selected = false;
    public transient boolean doNotShow = false;
    public transient boolean checked = false;
    /**
     * Unlike the three flags above, valid is not transient, so it is saved with the report.
     */
    public boolean valid = false;


    /**
     * Parameter order differs from field order. tank_level comes before the tread depths,
     * tire_cond fills tire_condition, and sign2 comes last, so callers must follow this list
     * rather than the fields.
     */
    public HandoverResult(HandoverContainer container,
                          String cin,
                          String sign,
                          String note,
                          String mileage,
                          String tank_level,
                          String tread_depth_vl,
                          String tread_depth_vr,
                          String tread_depth_hl,
                          String tread_depth_hr,
                          String vehicle_condition,
                          String handover_type,
                          String name,
                          boolean dummy,
                          String tire_set,
                          String tire_cond,
                          String battery,
                          double latitude,
                          double longitude,
                          String vehicle_condition_main,
                          String sign2) {
        this.container = container;
        this.cin = cin;
        this.sign = sign;
        this.note = note;
        this.mileage = mileage;
        this.tread_depth_vl = tread_depth_vl;
        this.tread_depth_vr = tread_depth_vr;
        this.tread_depth_hl = tread_depth_hl;
        this.tread_depth_hr = tread_depth_hr;
        this.tank_level = tank_level;
        this.vehicle_condition = vehicle_condition;
        this.handover_type = handover_type;
        this.name = name;
        this.dummy = dummy;
        this.tire_set = tire_set;
        this.tire_condition = tire_cond;
        this.battery = battery;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vehicle_condition_main = vehicle_condition_main;
        this.sign2 = sign2;
    }

}
