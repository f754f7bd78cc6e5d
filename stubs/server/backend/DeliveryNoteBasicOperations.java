package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the basic delivery note app (deliverynote-basic) — the notes
 * as page images (stubs/server/data/deliverynotebasic-notes.json), the template for an empty note
 * (deliverynotebasic-config.json; without one the request is refused) and the sending of a signed note (kept in
 * the state "deliverynotebasic-sent"; a note from the list leaves it, an empty one, id 0, is new).
 */
public class DeliveryNoteBasicOperations {

    public static void register(StandInServer server) {
        server.on("get-delivery-notes-basic", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("data", server.list("deliverynotebasic-notes"));
        });
        server.on("get-delivery-notes-basic-config", r -> {
            JSONObject template = (JSONObject) server.data("deliverynotebasic-config");
            if (server.account(r) == null || template.length() == 0) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("data", template);
        });
        server.on("send-delivery-notes-basic", r -> {
            if (server.account(r) == null) return CoreOperations.result(0);
            String images = r.param("images");
            if (images == null || images.isEmpty()) return CoreOperations.result(0);
            String id = r.param("id");
            if (!id.equals("0") && DeliveryNoteOperations.take(server.list("deliverynotebasic-notes"), "id", id) == null) {
                return CoreOperations.result(0);
            }
            JSONObject sent = new JSONObject().put("id", Integer.parseInt(id))
                    .put("pages", images.split(",").length)
                    .put("images", new JSONArray(images.split(",")))
                    .put("photos", new JSONArray(r.param("photos")))
                    .put("fb_reason", r.param("fb_reason"))
                    .put("custom_response", r.param("custom_response"))
                    .put("mail", r.param("mail"))
                    .put("customer", r.param("customer"))
                    .put("order_name", r.param("order_name"));
            DeliveryNoteOperations.stored(server, "deliverynotebasic-sent").put(sent);
            return CoreOperations.result(CoreOperations.OK);
        });
    }
}
