package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the handover report app (handover-report-app).
 * load-check-list answers the check list of a vehicle from stubs/server/data/handover-vehicles.json as
 * {"container":[{"list_data","info_data","extra_data"}],"damages":[…]}, the three check list fields as strings that
 * hold JSON (an unknown plate gets an empty container); send-image and send-data keep what the app uploads in the
 * states "handover-images" and "handover-results". Unknown credentials, an image without content and a result
 * without plate or type are refused (HTTP 500).
 */
public class HandoverOperations {
    /** Registered by full path: departure has its own send-data. */
    static final String PATH = "handover-report-app/";

    public static void register(StandInServer server) {
        server.on(PATH + "load-check-list", r -> {
            checkAccount(server, r);
            JSONArray container = new JSONArray();
            JSONArray damages = new JSONArray();
            JSONArray vehicles = server.list("handover-vehicles");
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject v = vehicles.getJSONObject(i);
                if (!v.getString("cin").equals(r.param("cin"))) continue;
                container.put(new JSONObject()
                        .put("list_data", v.getJSONObject("list_data").toString())
                        .put("info_data", v.getJSONObject("info_data").toString())
                        .put("extra_data", v.getJSONArray("extra_data").toString()));
                damages = v.getJSONArray("damages");
            }
            return new JSONObject().put("container", container).put("damages", damages);
        });
        server.on(PATH + "send-image", r -> {
            checkAccount(server, r);
            JSONObject image = r.data();
            if (image.optString("image").isEmpty() || image.optString("element_name").isEmpty()) {
                throw new IllegalArgumentException("image without content or element");
            }
            JSONArray images = server.list("handover-images");
            images.put(image.put("cin", r.param("cin")).put("handover_type", r.param("handover_type")));
            return new JSONObject().put("result", 1).put("count", images.length());
        });
        server.on(PATH + "send-data", r -> {
            checkAccount(server, r);
            JSONObject result = r.data();
            if (result.optString("cin").isEmpty() || result.optString("handover_type").isEmpty()) {
                throw new IllegalArgumentException("result without plate or type");
            }
            JSONArray results = server.list("handover-results");
            results.put(result);
            return new JSONObject().put("result", 1).put("id", results.length());
        });
    }

    private static void checkAccount(StandInServer server, StandInServer.Request r) throws Exception {
        if (server.account(r) == null) throw new IllegalStateException("unknown account");
    }
}
