package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the digital documents app (documents-app) — the forms
 * (stubs/server/data/digitaldocument-forms.json), the filled-in documents to complete
 * (digitaldocument-documents.json, all, by vehicle or by tour) and the sending of a document, which is kept in
 * the state "digitaldocument-sent" and takes the document it was filled from off the open list. Also registers
 * the geocoding stand-in (Geocoding), which the position element asks.
 */
public class DigitalDocumentOperations {

    public static void register(StandInServer server) {
        Geocoding.register(server);
        server.on("get-document-forms", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("data", server.list("digitaldocument-forms"));
        });
        server.on("get-documents", r -> documents(server, r, null, null));
        server.on("get-documents-by-vehicle", r -> documents(server, r, "vehicle", r.param("vehicle")));
        server.on("get-documents-by-tour", r -> documents(server, r, "tour", r.param("tour")));
        server.on("send-digital-document", r -> {
            if (server.account(r) == null || r.param("data") == null) return CoreOperations.result(0);
            JSONArray forms = r.data().getJSONArray("digitalDocumentForms");
            if (forms.length() != 1) return CoreOperations.result(0);
            int id = Integer.parseInt(r.param("id"));
            JSONArray open = server.list("digitaldocument-documents");
            for (int i = open.length() - 1; i >= 0; i--) {
                if (open.getJSONObject(i).getInt("data_id") == id) open.remove(i);
            }
            sent(server).put(new JSONObject().put("id", id).put("form", forms.getJSONObject(0))
                    .put("issue", r.param("issue")).put("order_id", r.param("order_id")));
            return CoreOperations.result(CoreOperations.OK);
        });
    }

    /** The documents sent so far, each {id, form, issue, order_id}. */
    public static JSONArray sent(StandInServer server) {
        synchronized (server.state) {
            Object sent = server.state.get("digitaldocument-sent");
            if (sent == null) server.state.put("digitaldocument-sent", sent = new JSONArray());
            return (JSONArray) sent;
        }
    }

    /** The open documents, all of them or those whose field (vehicle or tour) has the given value. */
    private static JSONObject documents(StandInServer server, StandInServer.Request r, String field, String value) throws Exception {
        if (server.account(r) == null) return CoreOperations.result(0);
        JSONArray all = server.list("digitaldocument-documents");
        JSONArray data = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject document = all.getJSONObject(i);
            if (field == null || document.getString(field).equals(value)) data.put(document);
        }
        return CoreOperations.result(CoreOperations.OK).put("data", data);
    }
}
