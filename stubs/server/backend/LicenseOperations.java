package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the driving-licence check (apps/driving-license). The drivers
 * with their NFC tags come from stubs/server/data/license-drivers.json; a tag bound to a driver (send-nfc) is kept
 * there and served back by get-nfc, and uploaded licence photos are kept in the state "license-images" by side.
 * The scan itself (apps/driving-license) is answered by CoreOperations.
 */
public class LicenseOperations {
    static final String PATH = "apps/driving-license/";

    public static void register(StandInServer server) {
        server.on(PATH + "get-nfc", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("data", server.list("license-drivers"));
        });
        server.on(PATH + "send-nfc", r -> {
            if (server.account(r) == null) return null;
            JSONArray drivers = server.list("license-drivers");
            for (int i = 0; i < drivers.length(); i++) {
                JSONObject driver = drivers.getJSONObject(i);
                if (driver.getString("username").equals(r.param("name")) && r.param("key") != null && !r.param("key").isEmpty()) {
                    driver.put("nfc_id", r.param("key"));
                    return CoreOperations.result(CoreOperations.OK);
                }
            }
            return CoreOperations.result(0);
        });
        // A refused upload (unknown credentials) is answered with no JSON at all, so the app keeps it queued.
        server.on(PATH + "send-images", r -> {
            if (server.account(r) == null) return null;
            String type = r.param("type");
            String data = r.param("data");
            if (!("front".equals(type) || "back".equals(type)) || data == null || data.isEmpty()) {
                return CoreOperations.result(0);
            }
            synchronized (server.state) {
                JSONObject images = (JSONObject) server.state.get("license-images");
                if (images == null) {
                    images = new JSONObject();
                    server.state.put("license-images", images);
                }
                images.put(type, data);
            }
            return CoreOperations.result(CoreOperations.OK);
        });
    }
}
