/*
 * Moshi-mapped tour with id, name and an arrival timestamp, which it formats as a local clock time
 * for display.
 */
package raldavik.de.cotrislauncher.worktime.utils;

import raldavik.de.cotrislauncher.util.MoshiObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Tour extends MoshiObject {
    public int id;
    public String name;
    public String arrival;

    public String getName() {
        return name;
    }

    /**
     * Produces name | Startzeit: HH:mm Uhr. An empty or unparsable arrival leaves the time between
     * the labels empty.
     */
    public String getNameAndTime() {
        return name + " | Startzeit: " + getArrivalTime() + " Uhr";
    }

    /**
     * Parses arrival as UTC and formats it as HH:mm in the device's default time zone. Null, empty
     * or unparsable input yields an empty string.
     */
    private String getArrivalTime() {
        if(arrival != null && !arrival.equals("")) {
            // The quoted Z matches only a literal trailing Z, so a timestamp carrying a numeric
            // offset fails to parse.
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date parsedDate = iso8601Format.parse(arrival);
                String sParsedTime = dateFormat.format(parsedDate);
                return sParsedTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
        return "";
    }
}
