package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the backend stand-in (see StandInServer): the launcher's own operations — login, NFC login, register,
 * password reset, voucher, contact request, driving-licence tag and log upload — answered from the accounts in
 * stubs/server/data/accounts.json. A driving-licence tag is matched against the drivers in license-drivers.json (the
 * list get-nfc serves) and recorded as the last check in license_checks.json.
 */
public class CoreOperations {
    static final int OK = 1;

    public static void register(StandInServer server) {
        server.on("login", r -> login(server, server.account(r)));
        server.on("login-nfc", r -> {
            JSONArray accounts = server.list("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                if (a.optString("nfc").equalsIgnoreCase(r.param("nfc"))) {
                    JSONObject answer = login(server, a);
                    if (answer.getInt("result") == OK) {
                        answer.put("account", a.getString("account"));
                        answer.put("username", a.getString("username"));
                        answer.put("password", a.getString("password"));
                    }
                    return answer;
                }
            }
            return result(0);
        });
        server.on("register", r -> {
            JSONObject packet = r.data();
            JSONArray accounts = server.list("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("account").equalsIgnoreCase(packet.getString("account"))) {
                    return result(2);
                }
            }
            if (!packet.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}")) {
                return result(3);
            }
            JSONObject account = new JSONObject()
                    .put("account", packet.getString("account"))
                    .put("username", packet.getString("username"))
                    .put("password", packet.getString("password"))
                    .put("email", packet.getString("email"))
                    .put("permissions", server.list("accounts").getJSONObject(0).getString("permissions"))
                    .put("config", new JSONObject())
                    .put("trial_end", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L)));
            accounts.put(account);
            return result(OK).put("permissions", account.getString("permissions"));
        });
        server.on("reset-password", r -> {
            String mail = r.data().getString("mail");
            JSONArray accounts = server.list("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).optString("email").equalsIgnoreCase(mail)) return result(OK);
            }
            return result(0);
        });
        // A voucher is a licence key: none is made, so every code is refused.
        server.on("send-voucher", r -> result(0));
        server.on("contact", r -> result(server.account(r) == null ? 0 : OK));
        server.on("driving-license", r -> {
            JSONObject account = server.account(r);
            String tag = r.param("nfc_data");
            if (account == null || tag == null || tag.isEmpty()) return result(0);
            JSONArray drivers = server.list("license-drivers");
            for (int i = 0; i < drivers.length(); i++) {
                if (!drivers.getJSONObject(i).optString("nfc_id").equalsIgnoreCase(tag)) continue;
                // the check is recorded as the account's last one, which get-send-time answers from
                JSONArray checks = server.list("license_checks");
                for (int j = 0; j < checks.length(); j++) {
                    JSONObject check = checks.getJSONObject(j);
                    if (check.getString("account").equalsIgnoreCase(account.getString("account"))
                            && check.getString("username").equals(account.getString("username"))) {
                        check.put("last_check", new SimpleDateFormat(BackgroundOperations.DATE).format(new Date()));
                    }
                }
                return result(OK);
            }
            return result(0);
        });
        server.on("send-log", r -> result(r.param("data") == null ? 0 : OK));
    }

    /**
     * The login answer for an account: 1 with permissions and config (with trial_date, the trial's end, for a trial
     * account), 2 when its trial has ended, else 0.
     */
    static JSONObject login(StandInServer server, JSONObject account) throws Exception {
        if (account == null) return result(0);
        String trialEnd = account.optString("trial_end", "");
        JSONObject config = account.getJSONObject("config");
        if (!trialEnd.isEmpty()) {
            Date end = new SimpleDateFormat("yyyy-MM-dd").parse(trialEnd);
            if (end.before(new Date())) return result(2);
            config = new JSONObject(config.toString()).put("trial_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(end));
        }
        return result(OK)
                .put("permissions", account.getString("permissions"))
                .put("config", config.toString());
    }

    static JSONObject result(int result) throws Exception {
        return new JSONObject().put("result", result);
    }
}
