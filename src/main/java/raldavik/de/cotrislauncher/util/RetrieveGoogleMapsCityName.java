/*
 * Looks up a place from a geocode URL off the UI thread. doInBackground downloads the JSON from
 * the first URL, and parse reduces the first result to a Place. onPostExecute, back on the UI
 * thread, writes the city into the damage configuration and the address into the digital document
 * configuration, then runs the callback. Each network, HTTP or JSON failure becomes a null Place,
 * which is only logged. As with any AsyncTask, an instance runs once, so each lookup needs a new
 * one.
 */
package raldavik.de.cotrislauncher.util;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import raldavik.de.cotrislauncher.damage.util.DamageReportConfiguration;
import raldavik.de.cotrislauncher.digitaldocument.utils.DigitalDocumentConfiguration;

/**
 * Reverse geocoding: reads the geocode JSON from the given URL and stores the place in the parts
 * that ask for it (damage report: cityName, digital documents: address), then runs onDone.
 * When no place is found nothing is stored and onDone is not run.
 */
public class RetrieveGoogleMapsCityName extends AsyncTask<URL, Void, RetrieveGoogleMapsCityName.Place> {

    private static final String TAG = "RetrieveGoogleMapsCityName";
    /**
     * The limit applies separately to connecting and to reading, so a stalled lookup can take
     * about 30 s before it fails.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Result of the lookup. */
    public static class Place {
        public String address;
        public String city;
    }

    private final Runnable onDone;

    public RetrieveGoogleMapsCityName(Runnable onDone) {
        this.onDone = onDone;
    }

    @Override
    protected Place doInBackground(URL... urls) {
        // Only the first URL is used and any others are ignored.
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        try {
            return parse(new JSONObject(download(urls[0])));
        } catch (IOException | JSONException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Place place) {
        if (place == null) {
            Util.writeLog(Util.LOG_TYPE.WARNING, TAG, "no place found");
            return;
        }
        // Each configuration is updated only when getConfig returns the expected type, so a
        // missing part is skipped without stopping the other.
        ConfigurationPart damage = Configuration.getInstance().getConfig("damage");
        if (damage instanceof DamageReportConfiguration) {
            ((DamageReportConfiguration) damage).cityName = place.city;
        }
        ConfigurationPart document = Configuration.getInstance().getConfig("digitaldocument");
        if (document instanceof DigitalDocumentConfiguration) {
            ((DigitalDocumentConfiguration) document).address = place.address;
        }
        // onDone runs whenever a place was found, even if neither configuration took a value.
        if (onDone != null) {
            onDone.run();
        }
    }

    private static String download(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            // Non-2xx answers are turned into an IOException, so doInBackground logs them and
            // returns null like any other failure.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line breaks, which does not change how the JSON parses.
                    builder.append(line);
                }
            }
            return builder.toString();
        } finally {
            // The connection is released even when the status check or the read throws.
            connection.disconnect();
        }
    }

    /**
     * First result: formatted_address, and the town from the "locality" component (else the
     * formatted address). Null if the answer has no result.
     */
    private static Place parse(JSONObject json) {
        // A missing status counts as OK, so answers without that field are still parsed. A status
        // such as ZERO_RESULTS gives null.
        if (!"OK".equals(json.optString("status", "OK"))) {
            return null;
        }
        JSONArray results = json.optJSONArray("results");
        if (results == null || results.length() == 0) {
            return null;
        }
        JSONObject first = results.optJSONObject(0);
        if (first == null) {
            return null;
        }
        Place place = new Place();
        place.address = first.optString("formatted_address", "");
        place.city = "";
        JSONArray components = first.optJSONArray("address_components");
        if (components != null) {
            // The outer loop stops at the first component whose types contain locality.
            for (int i = 0; i < components.length() && place.city.equals(""); i++) {
                JSONObject component = components.optJSONObject(i);
                if (component == null) {
                    continue;
                }
                JSONArray types = component.optJSONArray("types");
                if (types == null) {
                    continue;
                }
                for (int t = 0; t < types.length(); t++) {
                    if ("locality".equals(types.optString(t))) {
                        place.city = component.optString("long_name", "");
                        break;
                    }
                }
            }
        }
        // Each field falls back to the other. With no locality, city becomes the formatted
        // address; with no formatted_address, address becomes the city. Only when both are empty
        // is there no place.
        if (place.city.equals("")) {
            place.city = place.address;
        }
        if (place.address.equals("")) {
            place.address = place.city;
        }
        if (place.address.equals("")) {
            return null;
        }
        return place;
    }
}
