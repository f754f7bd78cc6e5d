package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Part of the backend stand-in (see StandInServer): the work-time app (worktime-app) — customers and their tours,
 * vehicles with their NFC tags, the devices bound to a vehicle (worktime-devices: a device that is not listed is
 * not mobile and has no vehicle), the standstills of each vehicle that still lack a reason, the work states the
 * app sends (kept in the state "worktime-states") and the admin's tour-start corrections (kept on the tour).
 * While the state "worktime-unreachable" is set, work states get no answer, as for a device without network.
 * Seed data: stubs/server/data/worktime-*.json.
 */
public class WorkTimeOperations {
    /** A work start more than this before the tour's planned start is "too early" (result 2). */
    static final long EARLY_START_MS = 60L * 60 * 1000;

    public static void register(StandInServer server) {
        server.on("get-worktime-customers", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray customers = new JSONArray();
            JSONArray seed = server.list("worktime-customers");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject c = seed.getJSONObject(i);
                customers.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
            }
            return CoreOperations.result(CoreOperations.OK).put("customers", customers);
        });
        server.on("get-worktime-tours", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray tours = new JSONArray();
            JSONArray seed = server.list("worktime-tours");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject t = seed.getJSONObject(i);
                if (t.getString("customer").equals(r.param("name"))) {
                    tours.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
                            .put("arrival", t.getString("arrival")));
                }
            }
            return CoreOperations.result(CoreOperations.OK).put("tours", tours);
        });
        server.on("get-mobile-device", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONObject device = device(server, r.param("device_id"));
            return CoreOperations.result(CoreOperations.OK).put("mobile_device", device == null ? 0 : device.getInt("mobile_device"));
        });
        // a scanned tag names its vehicle; without a tag the device's own vehicle
        server.on("get-vehicle-number", r -> {
            if (server.account(r) == null || r.param("nfc") == null) return CoreOperations.result(0);
            String number = "";
            if (r.param("nfc").isEmpty()) {
                JSONObject device = device(server, r.param("device_id"));
                if (device != null) number = device.getString("objectno");
            } else {
                JSONObject vehicle = find(server.list("worktime-vehicles"), "nfc", r.param("nfc"));
                if (vehicle != null) number = vehicle.getString("number");
            }
            return CoreOperations.result(CoreOperations.OK).put("number", number);
        });
        server.on("get-worktime-vehicles", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("vehicles", server.list("worktime-vehicles"));
        });
        // with a tag: the tag is bound to the vehicle (2 when another vehicle has it); without: this device is
        server.on("set-vehicle", r -> {
            JSONObject vehicle = find(server.list("worktime-vehicles"), "number", r.param("objectno"));
            String nfc = r.param("nfc");
            if (server.account(r) == null || vehicle == null || nfc == null) return CoreOperations.result(0);
            if (!nfc.isEmpty()) {
                JSONObject holder = find(server.list("worktime-vehicles"), "nfc", nfc);
                if (holder != null && holder != vehicle) return CoreOperations.result(2);
                vehicle.put("nfc", nfc);
            } else {
                JSONObject device = device(server, r.param("device_id"));
                if (device == null) {
                    device = new JSONObject().put("device_id", r.param("device_id"));
                    server.list("worktime-devices").put(device);
                }
                device.put("objectno", vehicle.getString("number")).put("mobile_device", vehicle.getInt("mobile_device"));
            }
            return CoreOperations.result(CoreOperations.OK);
        });
        server.on("send-worktime-state", r -> {
            if (server.state.containsKey("worktime-unreachable")) return null;
            String state = r.param("state");
            if (server.account(r) == null || state == null || !state.matches("[1-4]") || r.param("time_stamp") == null) {
                return CoreOperations.result(0);
            }
            long time = Long.parseLong(r.param("time_stamp"));
            JSONObject sent = new JSONObject().put("objectno", r.param("objectno")).put("state", Integer.parseInt(state))
                    .put("time_stamp", time).put("tour_name", r.param("tour_name"))
                    .put("latitude", r.param("latitude")).put("longitude", r.param("longitude"));
            DeliveryNoteOperations.stored(server, "worktime-states").put(sent);
            JSONObject tour = find(server.list("worktime-tours"), "name", r.param("tour_name"));
            if (state.equals("1") && tour != null && time < utc(tour.getString("arrival")) - EARLY_START_MS) {
                return CoreOperations.result(2);
            }
            return CoreOperations.result(CoreOperations.OK);
        });
        // the standstills of the vehicle that still need a reason
        server.on("get-worktime-standstills", r -> {
            if (server.account(r) == null || r.param("objectno") == null) return CoreOperations.result(0);
            JSONArray open = new JSONArray();
            JSONArray all = server.list("worktime-standstills");
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                if (s.getString("objectno").equals(r.param("objectno")) && (s.isNull("reason") || s.getString("reason").isEmpty())) {
                    open.put(new JSONObject().put("id", s.getInt("id")).put("from", s.getString("from"))
                            .put("till", s.getString("till")).put("reason", s.opt("reason")));
                }
            }
            return CoreOperations.result(CoreOperations.OK).put("standstills", open);
        });
        // [{"id","reason"}] gives reasons; an entry with "till" also closes the standstill
        server.on("send-worktime-reasons", r -> {
            if (server.account(r) == null || r.param("standstills") == null) return CoreOperations.result(0);
            JSONArray sent = new JSONArray(r.param("standstills"));
            int changed = 0;
            for (int i = 0; i < sent.length(); i++) {
                JSONObject s = sent.getJSONObject(i);
                JSONObject stored = find(server.list("worktime-standstills"), "id", String.valueOf(s.getInt("id")));
                if (stored == null) continue;
                stored.put("reason", s.getString("reason"));
                if (s.has("till")) stored.put("till", s.getString("till"));
                changed++;
            }
            return CoreOperations.result(changed == sent.length() ? CoreOperations.OK : 0);
        });
        server.on("send-worktime-tour-start", r -> {
            JSONObject tour = find(server.list("worktime-tours"), "id", r.param("id"));
            String minutes = r.param("minutes");
            if (server.account(r) == null || tour == null || minutes == null || minutes.isEmpty()) return CoreOperations.result(0);
            tour.put("start_correction", minutes).put("correction_reason", r.param("reason"));
            return CoreOperations.result(CoreOperations.OK);
        });
    }

    static JSONObject device(StandInServer server, String deviceId) throws Exception {
        return find(server.list("worktime-devices"), "device_id", deviceId);
    }

    /** The first entry whose field, read as text, equals the value (tags ignore case), or null. */
    static JSONObject find(JSONArray list, String field, String value) throws Exception {
        if (value == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (String.valueOf(entry.opt(field)).equalsIgnoreCase(value)) return entry;
        }
        return null;
    }

    static long utc(String iso) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(iso).getTime();
    }
}
