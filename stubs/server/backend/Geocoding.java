package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google's reverse geocoding API (maps/api/geocode/json?latlng=LAT,LON), which the app asks for the
 * place of a position: answers with the nearest town of a small list, in the JSON shape of Google's answer
 * (status, results[0].formatted_address, address_components with the types "locality", "postal_code", "country").
 * A request without a readable latlng gets status INVALID_REQUEST and no results, as Google answers it.
 */
public class Geocoding {
    /** Town, postal code, country, latitude, longitude. */
    private static final Object[][] TOWNS = {
            {"Berlin", "10117", "Deutschland", 52.5200, 13.4050},
            {"Hamburg", "20095", "Deutschland", 53.5511, 9.9937},
            {"München", "80331", "Deutschland", 48.1374, 11.5755},
            {"Köln", "50667", "Deutschland", 50.9375, 6.9603},
            {"Frankfurt am Main", "60311", "Deutschland", 50.1109, 8.6821},
            {"Stuttgart", "70173", "Deutschland", 48.7758, 9.1829},
            {"Leipzig", "04109", "Deutschland", 51.3397, 12.3731},
            {"Nürnberg", "90403", "Deutschland", 49.4521, 11.0767},
            {"Hannover", "30159", "Deutschland", 52.3759, 9.7320},
            {"Wien", "1010", "Österreich", 48.2082, 16.3738},
    };

    public static void register(StandInServer server) {
        server.on("/maps/api/geocode/json", r -> answer(r.param("latlng")));
    }

    static JSONObject answer(String latlng) throws Exception {
        JSONObject answer = new JSONObject().put("results", new JSONArray());
        double lat, lon;
        try {
            String[] parts = latlng.replace('+', ' ').split(",");
            lat = Double.parseDouble(parts[0].trim());
            lon = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return answer.put("status", "INVALID_REQUEST");
        }
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] town : TOWNS) {
            double dLat = lat - (Double) town[3];
            double dLon = (lon - (Double) town[4]) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = town;
            }
        }
        JSONArray components = new JSONArray()
                .put(component((String) nearest[1], "postal_code"))
                .put(component((String) nearest[0], "locality", "political"))
                .put(component((String) nearest[2], "country", "political"));
        JSONObject result = new JSONObject()
                .put("formatted_address", nearest[1] + " " + nearest[0] + ", " + nearest[2])
                .put("address_components", components)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lon)));
        answer.getJSONArray("results").put(result);
        return answer.put("status", "OK");
    }

    private static JSONObject component(String name, String... types) throws Exception {
        JSONArray t = new JSONArray();
        for (String type : types) t.put(type);
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", t);
    }
}
