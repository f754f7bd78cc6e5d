package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the packing check's operations — branches with their packages,
 * the reasons for a missing package by order type (with the delivery notes' abort reasons), and the reasons the app sends back, which mark the package
 * cancelled in the stored branches.
 */
public class PackingOperations {

    public static void register(StandInServer server) {
        server.on("get-branches-and-packages", r -> new JSONObject().put("result", 1).put("data", server.list("packing-branches")));
        // one answer for every part that asks: reasons by order type (packing, order management) and the
        // delivery notes' abort reasons
        server.on("get-barcode-reasons", r -> {
            if (server.account(r) == null) return new JSONObject().put("result", 0);
            return new JSONObject(server.data("barcode-reasons").toString()).put("result", 1)
                    .put("delivery_note_reasons", server.list("deliverynote-reasons"));
        });
        server.on("send-missing-barcodes", r -> {
            String barcode = r.param("barcode");
            String reason = r.param("reason");
            if (barcode == null || reason == null || reason.isEmpty()) return new JSONObject().put("result", 0);
            JSONArray branches = server.list("packing-branches");
            int marked = 0;
            for (int i = 0; i < branches.length(); i++) {
                JSONArray packages = branches.getJSONObject(i).getJSONArray("packages");
                for (int j = 0; j < packages.length(); j++) {
                    JSONObject p = packages.getJSONObject(j);
                    if (p.getString("barcode").equals(barcode)) {
                        p.put("cancelled", true).put("scanned", false).put("reason", reason);
                        marked++;
                    }
                }
            }
            return new JSONObject().put("result", marked > 0 ? 1 : 0);
        });
    }
}
