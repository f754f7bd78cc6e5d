package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Part of the backend stand-in (see StandInServer): the tour management operations of the order management app
 * (path tourmanagement-app) — vehicles, tours, orders ("parts") of a tour, the current and the next order, order
 * states sent by the driver, order files, the reasons given for packages and new tours by date — answered from
 * stubs/server/data/ordermanagement-*.json. The states the app sends are written into the orders, so later answers
 * (and a vehicle's current order) follow them.
 */
public class OrderManagementOperations {
    static final int OK = 1;

    public static void register(StandInServer server) {
        server.on("get-order-states", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray states = ((JSONObject) server.data("ordermanagement-states")).getJSONArray("states");
            return states.length() == 0 ? CoreOperations.result(2)
                    : CoreOperations.result(OK).put("states", states.toString());
        });
        server.on("get-tv-vehicle", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray vehicles = new JSONArray();
            JSONArray seed = server.list("ordermanagement-vehicles");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject vehicle = new JSONObject(seed.getJSONObject(i).toString());
                JSONObject active = activeOrder(server, vehicle.getInt("id"));
                vehicle.put("order", active == null ? "" : active.getString("id"));
                vehicle.put("tour", active == null ? "" : active.getString("tour_id"));
                vehicles.put(vehicle);
            }
            return new JSONObject().put("vehicles", vehicles);
        });
        server.on("get-tv-tours", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return new JSONObject().put("tours", toursOf(server, r.param("vehicle"), null));
        });
        server.on("get-tv-tour-by-date", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return new JSONObject().put("part", toursOf(server, r.param("vehicle"), r.param("time")));
        });
        server.on("get-tv-parts-by-tourid", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray parts = new JSONArray();
            JSONArray all = server.list("ordermanagement-parts");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("tour_id").equals(r.param("tourid"))) parts.put(answer(all.getJSONObject(i)));
            }
            return new JSONObject().put("parts", parts);
        });
        server.on("get-tv-part-by-order", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONObject part = part(server, r.param("order"));
            if (part == null || !part.getString("tour_id").equals(r.param("tour"))) return parts(null);
            return parts(part);
        });
        // The next open order of the same tour after the given one; result 0 when there is none.
        server.on("get-next-tv-part", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONObject current = part(server, r.param("order"));
            if (current == null) return parts(null);
            JSONArray all = server.list("ordermanagement-parts");
            boolean after = false;
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (p == current) {
                    after = true;
                } else if (after && p.getString("tour_id").equals(current.getString("tour_id"))
                        && Integer.parseInt(p.getString("state")) < 301) {
                    return parts(p);
                }
            }
            return parts(null);
        });
        server.on("set-tv-status", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONObject part = part(server, r.param("order"));
            String state = r.param("state");
            if (part == null || state == null || !state.matches("\\d+")) return CoreOperations.result(0);
            part.put("state", state);
            return CoreOperations.result(OK);
        });
        server.on("get-orderfiles-id", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray ids = new JSONArray();
            JSONArray files = server.list("ordermanagement-files");
            for (int i = 0; i < files.length(); i++) {
                if (files.getJSONObject(i).getString("ordernr").equals(r.param("ordernr"))) ids.put(files.getJSONObject(i).getInt("id"));
            }
            return new JSONObject().put("id", ids);
        });
        server.on("get-orderfiles", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray ids = new JSONArray(r.param("ids"));
            JSONArray result = new JSONArray();
            JSONArray files = server.list("ordermanagement-files");
            for (int i = 0; i < files.length(); i++) {
                for (int k = 0; k < ids.length(); k++) {
                    if (files.getJSONObject(i).getInt("id") == ids.getInt(k)) result.put(files.getJSONObject(i));
                }
            }
            return new JSONObject().put("files", result);
        });
        // Keeps every reason the driver gave for a package that could not be scanned.
        server.on("send-barcode-reason", r -> {
            if (server.account(r) == null || part(server, r.param("part_id")) == null
                    || isEmpty(r.param("barcode")) || isEmpty(r.param("reason"))) {
                return CoreOperations.result(0);
            }
            JSONArray reasons = (JSONArray) server.state.computeIfAbsent("ordermanagement-barcode-reasons", k -> new JSONArray());
            reasons.put(new JSONObject().put("part_id", r.param("part_id")).put("barcode", r.param("barcode")).put("reason", r.param("reason")));
            return CoreOperations.result(OK);
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** An order of the seed data (the live object) by id, or null. */
    public static JSONObject part(StandInServer server, String id) throws Exception {
        JSONArray all = server.list("ordermanagement-parts");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    /** The answer of get-tv-part-by-order and get-next-tv-part: the order in "part", result 1, or an empty list and 0. */
    private static JSONObject parts(JSONObject part) throws Exception {
        JSONArray list = new JSONArray();
        if (part != null) list.put(answer(part));
        return new JSONObject().put("part", list).put("result", part == null ? 0 : OK);
    }

    /** An order as the app reads it: extradata, data and importer are strings that hold JSON. */
    private static JSONObject answer(JSONObject part) throws Exception {
        JSONObject copy = new JSONObject(part.toString());
        for (String key : new String[]{"extradata", "data", "importer"}) {
            copy.put(key, part.has(key) ? part.get(key).toString() : "{}");
        }
        return copy;
    }

    /** The tours of a vehicle; with a time ("yyyy-MM-ddTHH:mm:ssZ"), only those that start from then on. */
    private static JSONArray toursOf(StandInServer server, String vehicle, String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray result = new JSONArray();
        JSONArray tours = server.list("ordermanagement-tours");
        for (int i = 0; i < tours.length(); i++) {
            JSONObject tour = tours.getJSONObject(i);
            if (!tour.getString("vehicle_id").equals(vehicle)) continue;
            if (time != null && format.parse(tour.getString("date")).before(format.parse(time))) continue;
            result.put(tour);
        }
        return result;
    }

    /** The order a vehicle is working on: an order of one of its tours in a started state (201..299). */
    private static JSONObject activeOrder(StandInServer server, int vehicleId) throws Exception {
        JSONArray all = server.list("ordermanagement-parts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            int state = Integer.parseInt(p.getString("state"));
            if (state < 201 || state > 299) continue;
            JSONArray tours = server.list("ordermanagement-tours");
            for (int k = 0; k < tours.length(); k++) {
                if (String.valueOf(tours.getJSONObject(k).getInt("id")).equals(p.getString("tour_id"))
                        && tours.getJSONObject(k).getString("vehicle_id").equals(String.valueOf(vehicleId))) {
                    return p;
                }
            }
        }
        return null;
    }
}
