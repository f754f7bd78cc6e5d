package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the customer addresses of the navigation and order apps
 * (get-address, from stubs/server/data/navigation-addresses.json) and the order creation app's send-order, which
 * keeps each order the driver sends (state "navigation-orders") after checking its address fields.
 */
public class NavigationOperations {
    static final int OK = 1;

    public static void register(StandInServer server) {
        server.on("get-address", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return new JSONObject().put("userdata", server.list("navigation-addresses"));
        });
        server.on("send-order", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            for (String key : new String[]{"street", "zip", "city", "order_date"}) {
                if (r.param(key) == null || r.param(key).trim().isEmpty()) return CoreOperations.result(0);
            }
            JSONObject order = new JSONObject();
            for (String key : new String[]{"address_number", "street", "zip", "city", "type", "order_date", "order_text"}) {
                order.put(key, r.param(key) == null ? "" : r.param(key));
            }
            JSONArray orders = (JSONArray) server.state.computeIfAbsent("navigation-orders", k -> new JSONArray());
            orders.put(order);
            return CoreOperations.result(OK).put("order", orders.length());
        });
    }
}
