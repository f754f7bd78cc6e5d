package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the kiosk mode's device management — the inventory of apps a
 * device reports (send-device-apps, kept per device id) and the apps its account allows (get-kiosk-mode-apps: the
 * account's policy from kioskmode-policies.json, for the apps that device reported).
 */
public class KioskModeOperations {

    public static void register(StandInServer server) {
        server.on("send-device-apps", r -> {
            String device = r.param("device_id");
            if (device == null || device.isEmpty()) return new JSONObject().put("result", 0);
            JSONObject devices = devices(server);
            devices.put(device, new JSONArray(r.param("device_apps")));
            return new JSONObject().put("result", 1);
        });
        server.on("get-kiosk-mode-apps", r -> {
            JSONObject account = server.account(r);
            String device = r.param("device_id");
            if (account == null || device == null) return new JSONObject().put("result", 0);
            JSONArray reported = devices(server).optJSONArray(device);
            JSONArray policy = ((JSONObject) server.data("kioskmode-policies")).optJSONArray(account.getString("account"));
            JSONArray data = new JSONArray();
            for (int i = 0; policy != null && i < policy.length(); i++) {
                JSONObject app = policy.getJSONObject(i);
                if (reported == null || contains(reported, app.getString("package_name"))) data.put(app);
            }
            return new JSONObject().put("result", 1).put("data", data);
        });
    }

    private static JSONObject devices(StandInServer server) {
        synchronized (server.state) {
            Object devices = server.state.get("kioskmode-devices");
            if (devices == null) {
                devices = new JSONObject();
                server.state.put("kioskmode-devices", devices);
            }
            return (JSONObject) devices;
        }
    }

    private static boolean contains(JSONArray apps, String packageName) throws Exception {
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("package_name").equals(packageName)) return true;
        }
        return false;
    }
}
