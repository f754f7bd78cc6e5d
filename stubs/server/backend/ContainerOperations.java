package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the container app — the containers set down somewhere
 * (no vehicle) and those on a vehicle (cin = its licence plate), seeded from
 * stubs/server/data/container-containers.json. A pick-up puts a container on the sending vehicle, a set-down
 * takes it off at the sent position; a number the server does not know yet is a new container.
 */
public class ContainerOperations {

    public static void register(StandInServer server) {
        // data: the containers set down (pick-up list), data2: those on the asking vehicle (set-down list)
        server.on("get-container", r -> {
            String cin = r.param("cin");
            if (server.account(r) == null || cin == null) return CoreOperations.result(0);
            JSONArray dropped = new JSONArray();
            JSONArray onVehicle = new JSONArray();
            JSONArray containers = server.list("container-containers");
            for (int i = 0; i < containers.length(); i++) {
                JSONObject c = containers.getJSONObject(i);
                JSONObject shown = new JSONObject().put("number", c.getString("number"))
                        .put("longitude", c.getInt("longitude")).put("latitude", c.getInt("latitude"));
                if (c.getString("cin").isEmpty()) {
                    dropped.put(shown);
                } else if (c.getString("cin").equalsIgnoreCase(cin)) {
                    onVehicle.put(shown);
                }
            }
            return CoreOperations.result(CoreOperations.OK).put("data", dropped).put("data2", onVehicle);
        });
        // state 0 = picked up by the vehicle cin, 1 = set down at longitude/latitude (µdeg)
        server.on("send-container", r -> {
            String number = r.param("number");
            String cin = r.param("cin");
            String state = r.param("state");
            if (server.account(r) == null || number == null || number.isEmpty() || cin == null || cin.isEmpty()
                    || !("0".equals(state) || "1".equals(state))) {
                return CoreOperations.result(0);
            }
            JSONArray containers = server.list("container-containers");
            JSONObject container = null;
            for (int i = 0; i < containers.length(); i++) {
                if (containers.getJSONObject(i).getString("number").equals(number)) container = containers.getJSONObject(i);
            }
            if (container == null) {
                container = new JSONObject().put("number", number);
                containers.put(container);
            }
            boolean pickup = state.equals("0");
            container.put("cin", pickup ? cin : "").put("driver", pickup ? r.param("driver") : "");
            if (!pickup || !container.has("longitude")) {
                container.put("longitude", Integer.parseInt(r.param("longitude")))
                        .put("latitude", Integer.parseInt(r.param("latitude")));
            }
            return CoreOperations.result(CoreOperations.OK);
        });
    }
}
