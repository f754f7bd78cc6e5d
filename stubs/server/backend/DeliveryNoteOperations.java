package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the delivery note app (deliverynote-app) — the notes
 * (stubs/server/data/deliverynote-notes.json, all, by vehicle or by tour), the sending of a filled-in note (kept
 * in the state "deliverynote-sent", the note leaves the open list). Their abort reasons (deliverynote-reasons.json)
 * come with get-barcode-reasons (PackingOperations). Also the vehicle and tour lists of the list screens'
 * tabs (util.listdata, apps/get-vehicles and apps/get-tours), taken from the order management's
 * vehicles and tours (ordermanagement-vehicles.json, ordermanagement-tours.json).
 */
public class DeliveryNoteOperations {

    public static void register(StandInServer server) {
        server.on("get-delivery-notes", r -> notes(server, r, null, null));
        server.on("get-delivery-notes-by-vehicle", r -> notes(server, r, "vehicle", r.param("vehicle_nr")));
        server.on("get-delivery-notes-by-tour", r -> notes(server, r, "tour", r.param("tour")));
        server.on("apps/get-vehicles", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray vehicles = new JSONArray();
            JSONArray all = server.list("ordermanagement-vehicles");
            for (int i = 0; i < all.length(); i++) {
                JSONObject v = all.getJSONObject(i);
                vehicles.put(new JSONObject().put("number", v.getString("number")).put("cin", v.getString("cin")));
            }
            return CoreOperations.result(CoreOperations.OK).put("data", vehicles);
        });
        server.on("apps/get-tours", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONArray tours = new JSONArray();
            JSONArray all = server.list("ordermanagement-tours");
            for (int i = 0; i < all.length(); i++) tours.put(all.getJSONObject(i).getString("name"));
            return CoreOperations.result(CoreOperations.OK).put("data", tours);
        });
        server.on("send-delivery-notes", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            JSONObject note = take(server.list("deliverynote-notes"), "id", r.param("id"));
            if (note == null) return CoreOperations.result(0);
            JSONObject sent = new JSONObject().put("id", note.getInt("id"))
                    .put("table_row_data", new JSONArray(r.param("table_row_data")))
                    .put("extra_data", new JSONArray(r.param("extra_data")))
                    .put("signature_data", new JSONArray(r.param("signature_data")))
                    .put("photo_data", new JSONArray(r.param("photo_data")))
                    .put("issue", r.param("issue"))
                    .put("lat", Double.parseDouble(r.param("lat")))
                    .put("lng", Double.parseDouble(r.param("lng")));
            stored(server, "deliverynote-sent").put(sent);
            return CoreOperations.result(CoreOperations.OK);
        });
    }

    /** A list kept only in the server's state (what the app sent), created empty. */
    static JSONArray stored(StandInServer server, String name) {
        synchronized (server.state) {
            Object list = server.state.get(name);
            if (list == null) server.state.put(name, list = new JSONArray());
            return (JSONArray) list;
        }
    }

    /** Removes and returns the entry whose int field has the given value, or null. */
    static JSONObject take(JSONArray list, String field, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (String.valueOf(entry.getInt(field)).equals(value)) {
                list.remove(i);
                return entry;
            }
        }
        return null;
    }

    private static JSONObject notes(StandInServer server, StandInServer.Request r, String field, String value) throws Exception {
        if (server.account(r) == null) return CoreOperations.result(0);
        JSONArray all = server.list("deliverynote-notes");
        JSONArray data = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject note = all.getJSONObject(i);
            if (field == null || note.getString(field).equals(value)) data.put(note);
        }
        return CoreOperations.result(CoreOperations.OK).put("data", data);
    }
}
