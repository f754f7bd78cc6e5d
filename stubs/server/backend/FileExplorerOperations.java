package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the file explorer's FTP access per account, from
 * stubs/server/data/fileexplorer-ftp.json — the login of the account's FTP server (get-ftp-login; the port of the
 * server a test runs is only known then, so the test puts it into this state) and the top-level folders the account
 * may see (get-ftp-directories).
 */
public class FileExplorerOperations {

    public static void register(StandInServer server) {
        server.on("get-ftp-login", r -> {
            JSONObject ftp = ftp(server, r);
            if (ftp == null || !ftp.has("login")) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("login", ftp.getJSONObject("login"));
        });
        server.on("get-ftp-directories", r -> {
            JSONObject ftp = ftp(server, r);
            if (ftp == null) return CoreOperations.result(0);
            return CoreOperations.result(CoreOperations.OK).put("rights", ftp.optJSONArray("rights") == null ? new JSONArray() : ftp.getJSONArray("rights"));
        });
    }

    /** The FTP access of the account the request's credentials name, or null. */
    static JSONObject ftp(StandInServer server, StandInServer.Request request) throws Exception {
        JSONObject account = server.account(request);
        if (account == null) return null;
        return ((JSONObject) server.data("fileexplorer-ftp")).optJSONObject(account.getString("account"));
    }
}
