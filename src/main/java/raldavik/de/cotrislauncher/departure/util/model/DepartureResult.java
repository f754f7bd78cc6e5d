/*
 * Bundles a filled-in DepartureForm with plate, coordinates, duration, sign, note and number for
 * serialization; the form is written under the JSON key data.
 */
package raldavik.de.cotrislauncher.departure.util.model;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;

public class DepartureResult extends MoshiObject {
    public String plate;
    public double longitude;
    public double latitude;
    @Json(name = "data")
    public DepartureForm form;
    public long duration;
    public String sign;
    public String note;
    public String number;

    /**
     * The comment argument is stored in the note field.
     */
    public DepartureResult(DepartureForm form, String plate, double longitude,
                           double latitude, long duration, String sign, String comment, String number) {
        this.form = form;
        this.plate = plate;
        this.longitude = longitude;
        this.latitude = latitude;
        this.duration = duration;
        this.sign = sign;
        this.note = comment;
        this.number = number;
    }
}
