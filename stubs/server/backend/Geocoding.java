/*
 * Answers reverse geocoding with one town from the list, the one with the smallest squared
 * distance, with the longitude difference scaled by the cosine of the latitude, set into Google's
 * answer shape.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): Google's reverse geocoding API
 * (maps/api/geocode/json?latlng=LAT,LNG), answered from a small town list
 * (stubs/server/data/digitaldocument-towns.json) with the town nearest to the given coordinates, in the shape
 * of Google's answer (status, results[].formatted_address, results[].address_components[] with types).
 * Used by the digital documents' position element and the damage report.
 */
public class Geocoding {

    public static void register(StandInServer server) {
        // Only latlng is read and no API key is checked, unlike Google, which refuses a request
        // without a valid key.
        server.on("/maps/api/geocode/json", r -> answer(server, r.param("latlng")));
    }

    static JSONObject answer(StandInServer server, String latlng) throws Exception {
        JSONObject answer = new JSONObject().put("results", new JSONArray());
        String[] parts = latlng == null ? new String[0] : latlng.replace("+", "").trim().split("\\s*,\\s*");
        double lat, lng;
        try {
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            return answer.put("status", "INVALID_REQUEST");
        }
        JSONArray towns = server.list("digitaldocument-towns");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < towns.length(); i++) {
            JSONObject town = towns.getJSONObject(i);
            double dLat = town.getDouble("lat") - lat;
            double dLng = (town.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = town;
            }
        }
        if (nearest == null) return answer.put("status", "ZERO_RESULTS");
        JSONArray components = new JSONArray()
                .put(component(nearest.getString("zip"), "postal_code"))
                .put(component(nearest.getString("name"), "locality", "political"))
                .put(component("Deutschland", "country", "political"));
        answer.getJSONArray("results").put(new JSONObject()
                .put("formatted_address", nearest.getString("zip") + " " + nearest.getString("name") + ", Deutschland")
                .put("address_components", components)
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", nearest.getDouble("lat")).put("lng", nearest.getDouble("lng")))));
        return answer.put("status", "OK");
    }

    private static JSONObject component(String name, String... types) throws Exception {
        JSONArray t = new JSONArray();
        for (String type : types) t.put(type);
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", t);
    }
}
