package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the messenger. The drivers the app may write to come from
 * stubs/server/data/messenger-users.json (get-users); each message sent (send-message) is kept in the state
 * "messenger-messages" as {"number","message","from"}.
 */
public class MessengerOperations {

    public static void register(StandInServer server) {
        server.on("apps/get-users", r -> {
            if (server.account(r) == null) return null;
            return new JSONObject().put("userdata", server.list("messenger-users"));
        });
        server.on("apps/messenger/send-message", r -> {
            JSONObject account = server.account(r);
            if (account == null) return null;
            JSONArray users = server.list("messenger-users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("id").equals(r.param("number"))) {
                    synchronized (server.state) {
                        JSONArray messages = (JSONArray) server.state.get("messenger-messages");
                        if (messages == null) {
                            messages = new JSONArray();
                            server.state.put("messenger-messages", messages);
                        }
                        messages.put(new JSONObject().put("number", r.param("number")).put("message", r.param("message"))
                                .put("from", account.getString("username")));
                    }
                    return CoreOperations.result(CoreOperations.OK);
                }
            }
            return CoreOperations.result(0);
        });
    }
}
