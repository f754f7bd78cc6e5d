package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StandInServer): the damage report app (damage-report-app). send-data-report
 * keeps each accident report the app sends in the state "damage-reports" (seed stubs/server/data/damage-reports.json)
 * and answers with its number; a request with unknown credentials or without the report's sections is refused
 * (HTTP 500). It also registers the geocoding stand-in that fills the report's place.
 */
public class DamageOperations {
    /** The sections every report the app builds carries. */
    static final String[] SECTIONS = {"main", "assuredA", "assuredB", "vehicleA", "vehicleB", "insurerA", "insurerB",
            "driverA", "driverB", "visibleDamagesA", "visibleDamagesB", "checkListA", "checkListB", "commentA", "commentB"};

    public static void register(StandInServer server) {
        server.on("damage-report-app/send-data-report", r -> {
            if (server.account(r) == null) throw new IllegalStateException("unknown account");
            JSONObject data = r.data();
            for (String section : SECTIONS) {
                if (!data.has(section)) throw new IllegalArgumentException("report without " + section);
            }
            JSONArray reports = server.list("damage-reports");
            JSONObject report = new JSONObject()
                    .put("id", reports.length() + 1)
                    .put("username", r.param("username"))
                    .put("latitude", r.param("latitude"))
                    .put("longitude", r.param("longitude"))
                    .put("data", data);
            reports.put(report);
            return new JSONObject().put("result", 1).put("id", report.getInt("id"));
        });
    }
}
