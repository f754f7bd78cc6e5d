package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the forms app (path forms-app/) — form list, extra-data tables
 * (all of them when any changed since a time stamp; by order, tour or vehicle), extended forms and the upload of
 * filled forms — answered from stubs/server/data/multibox-forms.json, multibox-extradata.json and
 * multibox-extended.json. Sent forms are kept in the state under "multibox-sent".
 */
public class MultiboxOperations {

    public static void register(StandInServer server) {
        server.on("get-forms", r -> {
            String account = account(server, r);
            if (account == null) return null;
            return new JSONObject().put("data", forms(server.list("multibox-forms"), account, null, null));
        });
        server.on("get-extradata-new", r -> {
            String account = account(server, r);
            if (account == null) return null;
            String since = r.param("timestamp") != null ? r.param("timestamp") : r.param("last_changed");
            long from = since == null || since.isEmpty() ? -1 : Long.parseLong(since);
            // The app replaces all of its tables with the answer: all of the account's tables when any changed.
            JSONArray container = new JSONArray();
            long newest = from;
            JSONArray tables = server.list("multibox-extradata");
            for (int i = 0; i < tables.length(); i++) {
                JSONObject t = tables.getJSONObject(i);
                if (t.getString("account").equalsIgnoreCase(account)) {
                    container.put(table(t, t.getJSONArray("data")));
                    newest = Math.max(newest, t.getLong("changed"));
                }
            }
            // Nothing new since the time stamp the app holds (or no tables at all): 2 = unchanged.
            if (newest == from) return new JSONObject().put("result", 2);
            return new JSONObject().put("result", 1).put("timestamp", String.valueOf(newest)).put("container", container);
        });
        server.on("get-extradata-by-order", r -> {
            String account = account(server, r);
            if (account == null) return null;
            JSONArray rows = new JSONArray();
            JSONObject found = null;
            JSONArray tables = server.list("multibox-extradata");
            for (int i = 0; i < tables.length(); i++) {
                JSONObject t = tables.getJSONObject(i);
                JSONArray match = rows(t, account, "Auftragsnummer", r.param("orderno"));
                if (match.length() > 0) {
                    found = t;
                    rows = match;
                }
            }
            if (found == null) return new JSONObject().put("result", 2);
            return table(found, rows).put("timestamp", String.valueOf(found.getLong("changed")));
        });
        server.on("get-extradata-by-tour", r -> byColumn(server, r, "Tour", r.param("tour")));
        server.on("get-extradata-by-vehicle", r -> byColumn(server, r, "Fahrzeug", r.param("vehicle")));
        server.on("get-extended-form", r -> {
            String account = account(server, r);
            if (account == null) return null;
            return new JSONObject().put("data", forms(server.list("multibox-extended"), account, r.param("form_id"), r.param("key_value")));
        });
        server.on("forms-app/send-data", r -> {
            String account = account(server, r);
            if (account == null) return null;
            JSONObject form = r.data();
            // Only forms the account has (or their extended versions) are taken.
            String id = String.valueOf(form.getInt("id"));
            boolean known = false;
            for (String list : new String[]{"multibox-forms", "multibox-extended"}) {
                JSONArray forms = server.list(list);
                for (int i = 0; i < forms.length(); i++) {
                    JSONObject f = forms.getJSONObject(i);
                    if (f.getString("account").equalsIgnoreCase(account) && String.valueOf(f.getInt("id")).equals(id)) known = true;
                }
            }
            if (!known) return new JSONObject().put("result", 0);
            JSONObject entry = new JSONObject().put("account", account).put("form", form);
            for (String extra : new String[]{"csv_senden", "csv_mail", "reklamation"}) {
                if (r.param(extra) != null) entry.put(extra, r.param(extra));
            }
            sent(server).put(entry);
            return new JSONObject().put("result", 1);
        });
    }

    /** The forms the app has sent so far, oldest first: {"account", "form", and the Layer fields when sent}. */
    public static JSONArray sent(StandInServer server) {
        synchronized (server.state) {
            Object sent = server.state.get("multibox-sent");
            if (sent == null) {
                sent = new JSONArray();
                server.state.put("multibox-sent", sent);
            }
            return (JSONArray) sent;
        }
    }

    private static String account(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject a = server.account(r);
        return a == null ? null : a.getString("account");
    }

    /** The account's forms from a list as the app reads them (id, users, extended, data); parent/key filter the extended list. */
    private static JSONArray forms(JSONArray list, String account, String parent, String key) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            if (!f.getString("account").equalsIgnoreCase(account)) continue;
            if (parent != null && !(String.valueOf(f.getInt("parent")).equals(parent) && f.getString("key_value").equals(key))) continue;
            JSONObject form = new JSONObject(f.toString());
            form.remove("account");
            form.remove("parent");
            form.remove("key_value");
            result.put(form);
        }
        return result;
    }

    private static JSONObject table(JSONObject t, JSONArray rows) throws Exception {
        return new JSONObject().put("header", t.getJSONArray("header")).put("keys", t.getJSONArray("keys")).put("data", rows);
    }

    /** The rows of an account's table whose column has the value (none when the table lacks the column). */
    private static JSONArray rows(JSONObject t, String account, String column, String value) throws Exception {
        JSONArray rows = new JSONArray();
        if (!t.getString("account").equalsIgnoreCase(account)) return rows;
        int index = -1;
        JSONArray header = t.getJSONArray("header");
        for (int i = 0; i < header.length(); i++) {
            if (header.getString(i).equals(column)) index = i;
        }
        if (index < 0) return rows;
        JSONArray data = t.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONArray(i).getString(index).equals(value)) rows.put(data.getJSONArray(i));
        }
        return rows;
    }

    /** Tour or vehicle data: 1 with the matching rows of each table, 0 when none match. */
    private static JSONObject byColumn(StandInServer server, StandInServer.Request r, String column, String value) throws Exception {
        String account = account(server, r);
        if (account == null) return null;
        JSONArray container = new JSONArray();
        long newest = -1;
        JSONArray tables = server.list("multibox-extradata");
        for (int i = 0; i < tables.length(); i++) {
            JSONObject t = tables.getJSONObject(i);
            JSONArray match = rows(t, account, column, value);
            if (match.length() > 0) {
                container.put(table(t, match));
                newest = Math.max(newest, t.getLong("changed"));
            }
        }
        if (container.length() == 0) return new JSONObject().put("result", 0);
        return new JSONObject().put("result", 1).put("timestamp", String.valueOf(newest)).put("container", container);
    }
}
