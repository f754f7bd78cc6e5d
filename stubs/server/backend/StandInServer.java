package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that answers the
 * operations the app sends (one handler per operation, registered by the *Operations classes beside it) from its
 * state, which starts from the seed data in stubs/server/data/. It also serves the update files
 * (update/version.txt, update/version.apk) under /download/. Tests and the start command point the app at it
 * through the network_preferences setting (see NetworkApi).
 */
public class StandInServer {
    public static final File DATA = new File("stubs/server/data");

    /** One operation of the backend: answers a request with a JSON object or array, or null for "not found". */
    public interface Operation {
        Object answer(Request request) throws Exception;
    }

    /** A request as the server received it: operation name, path below /api/, and all parameters. */
    public static class Request {
        public final String path;
        public final String operation;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.operation = path.substring(path.lastIndexOf('/') + 1);
            this.params = params;
        }

        public String param(String key) {
            return params.get(key);
        }

        /** The "data" parameter parsed as a JSON object. */
        public JSONObject data() throws Exception {
            return new JSONObject(params.get("data"));
        }
    }

    private static StandInServer shared;

    private final Map<String, Operation> operations = new HashMap<>();
    /** Every request in the order it came in, so that tests can see what reached the backend. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** The backend's state: the seed data files by name, changed by what the app sends. */
    public final Map<String, Object> state = Collections.synchronizedMap(new HashMap<String, Object>());
    private HttpServer http;

    /** The server of this test run: started once, then shared by every test class. */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer();
            shared.start();
        }
        return shared;
    }

    /** The classes beside this one that register each area's operations (an area not written yet is skipped). */
    private static final String[] AREAS = {"CoreOperations", "BackgroundOperations", "DepartureOperations",
            "LicenseOperations", "OrderManagementOperations", "NavigationOperations", "DigitalDocumentOperations",
            "DeliveryNoteOperations", "DeliveryNoteBasicOperations", "DamageOperations", "MultiboxOperations",
            "ContainerOperations", "WorkTimeOperations", "HandoverOperations", "PackingOperations",
            "BreakMonitoringOperations", "FileExplorerOperations", "KioskModeOperations", "MessengerOperations"};

    public StandInServer() {
        for (String area : AREAS) {
            try {
                Class.forName("backend." + area).getDeclaredMethod("register", StandInServer.class).invoke(null, this);
            } catch (ClassNotFoundException e) {
                // this area has no operations yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers an operation under its name, or under its path below /api/ where two apps use the same name. */
    public void on(String operation, Operation handler) {
        if (operations.put(operation, handler) != null) {
            throw new IllegalStateException("operation registered twice: " + operation);
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String apiUrl() {
        return url() + "api/";
    }

    public String updateUrl() {
        return url() + "download/";
    }

    /** Forgets what the app sent and reloads the seed data. */
    public void reset() {
        received.clear();
        state.clear();
    }

    /** A seed data file (stubs/server/data/NAME.json) as the server's current state. */
    public synchronized Object data(String name) throws Exception {
        Object value = state.get(name);
        if (value == null) {
            String text = new String(Files.readAllBytes(new File(DATA, name + ".json").toPath()), StandardCharsets.UTF_8).trim();
            value = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            state.put(name, value);
        }
        return value;
    }

    public JSONArray list(String name) throws Exception {
        return (JSONArray) data(name);
    }

    /** The requests received for one operation. */
    public List<Request> received(String operation) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.operation.equals(operation)) result.add(r);
            }
        }
        return result;
    }

    /** The account that the request's credentials name, or null when they don't fit one. */
    public JSONObject account(Request request) throws Exception {
        JSONArray accounts = list("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("account").equalsIgnoreCase(String.valueOf(request.param("account")))
                    && a.getString("username").equals(request.param("username"))
                    && a.getString("password").equals(request.param("password"))) {
                return a;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/download/")) {
                File file = new File(DATA, "update/" + path.substring("/download/".length()));
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                Map<String, String> params = new LinkedHashMap<>();
                parse(exchange.getRequestURI().getRawQuery(), params);
                parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
                Request request = new Request(path.replaceFirst("^/api/", ""), params);
                received.add(request);
                Operation operation = operations.get(request.path);
                if (operation == null) operation = operations.get(request.operation);
                if (operation == null) System.out.println("stand-in backend: no operation " + request.path);
                Object answer = operation == null ? null : operation.answer(request);
                if (answer == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
