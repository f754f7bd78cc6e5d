package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Part of the backend stand-in (see StandInServer): what the app's background parts send — GPS positions and
 * standstills of a vehicle (kept in the state lists "positions" and "standstills"), the driving-licence check's
 * due date (from stubs/server/data/license_checks.json: last check plus the account's interval) and the PDF
 * viewer's edited documents (kept in "pdf_documents"). send-log is answered by CoreOperations.
 */
public class BackgroundOperations {
    static final String DATE = "dd.MM.yyyy";

    public static void register(StandInServer server) {
        server.on("send-tv-position", r -> store(server, "positions", r, "vehicle", "longitude", "latitude", "timestamp"));
        server.on("send-worktime-standstill", r -> store(server, "standstills", r, "objectno", "longitude", "latitude", "timestamp"));
        server.on("apps/driving-license/get-send-time", r -> {
            JSONObject account = server.account(r);
            JSONArray checks = server.list("license_checks");
            for (int i = 0; account != null && i < checks.length(); i++) {
                JSONObject check = checks.getJSONObject(i);
                if (check.getString("account").equalsIgnoreCase(account.getString("account"))
                        && check.getString("username").equals(account.getString("username"))) {
                    SimpleDateFormat format = new SimpleDateFormat(DATE);
                    Calendar next = Calendar.getInstance();
                    next.setTime(format.parse(check.getString("last_check")));
                    next.add(Calendar.DAY_OF_MONTH, check.getInt("interval_days"));
                    return CoreOperations.result(CoreOperations.OK)
                            .put("timestamp", check.getString("last_check"))
                            .put("next_timestamp", format.format(next.getTime()));
                }
            }
            return CoreOperations.result(0).put("timestamp", "").put("next_timestamp", "");
        });
        server.on("send-pdf-document", r -> {
            if (server.account(r) == null || r.param("data") == null) return CoreOperations.result(0);
            JSONObject document = r.data();
            if (document.optString("name").isEmpty() || document.optJSONArray("images") == null
                    || document.getJSONArray("images").length() == 0) {
                return CoreOperations.result(0);
            }
            list(server, "pdf_documents").put(document);
            return CoreOperations.result(CoreOperations.OK);
        });
    }

    /** Keeps a request's required fields in a state list; refuses one that lacks any of them. */
    private static JSONObject store(StandInServer server, String list, StandInServer.Request r, String... fields) throws Exception {
        if (server.account(r) == null) return CoreOperations.result(0);
        JSONObject entry = new JSONObject();
        for (String field : fields) {
            String value = r.param(field);
            if (value == null || value.isEmpty()) return CoreOperations.result(0);
            entry.put(field, value);
        }
        list(server, list).put(entry);
        return CoreOperations.result(CoreOperations.OK);
    }

    /** A list that lives only in the server's state (no seed file), created empty on first use. */
    static JSONArray list(StandInServer server, String name) {
        synchronized (server.state) {
            Object value = server.state.get(name);
            if (value == null) {
                value = new JSONArray();
                server.state.put(name, value);
            }
            return (JSONArray) value;
        }
    }
}
