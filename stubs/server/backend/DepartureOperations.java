package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the departure check's operations (path departure-control-app).
 * load-container hands out the account's forms and the damages known per plate (stubs/server/data/
 * departure-container.json); save-container replaces the forms with the posted ones; send-data (fixed checklist)
 * and send-data-pro (dynamic form) keep each check in departure-checks, and a pro check's defects become stored
 * damages of its plate, which the next load-container hands out.
 */
public class DepartureOperations {

    public static void register(StandInServer server) {
        server.on("load-container", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("data", server.data("departure-container"));
        });
        server.on("save-container", r -> {
            if (server.account(r) == null || r.param("data") == null) return CoreOperations.result(0);
            JSONArray forms = r.data().getJSONArray("forms");
            ((JSONObject) server.data("departure-container")).put("forms", forms);
            return CoreOperations.result(CoreOperations.OK);
        });
        server.on("departure-control-app/send-data", r -> {
            if (server.account(r) == null || empty(r.param("plate")) || empty(r.param("sign"))) {
                return CoreOperations.result(0);
            }
            JSONObject check = new JSONObject()
                    .put("plate", r.param("plate"))
                    .put("driver", r.param("username"))
                    .put("note", r.param("note"))
                    .put("duration", Long.parseLong(r.param("duration")))
                    .put("data", new JSONArray(r.param("data")));
            server.list("departure-checks").put(check);
            return CoreOperations.result(CoreOperations.OK);
        });
        server.on("send-data-pro", r -> {
            if (server.account(r) == null || r.param("data") == null) return CoreOperations.result(0);
            JSONObject result = r.data();
            if (empty(result.optString("plate")) || empty(result.optString("sign"))) return CoreOperations.result(0);
            server.list("departure-checks").put(result);
            JSONArray damages = ((JSONObject) server.data("departure-container")).getJSONArray("damages");
            JSONArray groups = result.getJSONObject("data").getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONArray elements = groups.getJSONObject(g).getJSONArray("elements");
                for (int e = 0; e < elements.length(); e++) {
                    JSONObject element = elements.getJSONObject(e);
                    JSONObject value = element.optJSONObject("checkValue");
                    if (value != null && value.optInt("value") == 1) {
                        damages.put(new JSONObject().put("damage", element.getString("name"))
                                .put("note", value.optString("reason")).put("plate", result.getString("plate")));
                    }
                }
            }
            return CoreOperations.result(CoreOperations.OK);
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
