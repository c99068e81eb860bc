/*
 * Stands in for the analytics server. Every call carries the SDK key (Authorization, the same
 * setting as the app's wmdalite_key). It hands each app and device one device id, keeps the
 * batches of events and usage counts sent for a known device id, and shows them on
 * GET /events?devid=.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class WmdaServer {

    static final String KEY = "YOUR_WMDALITE_KEY";
    /** devid -> {"events": [...], "stats": [...]} */
    private static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("wmda.example", "/", WmdaServer::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/events")) {
            JSONObject device = DEVICES.get(String.valueOf(StandInServer.query(ex).get("devid")));
            if (device == null) {
                StandInServer.json(ex, 404, new JSONObject());
                return;
            }
            synchronized (device) {
                StandInServer.json(ex, 200, device);
            }
            return;
        }
        if (!KEY.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.json(ex, 401, new JSONObject().put("msgcode", "1").put("msg", "wrong key"));
            return;
        }
        JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/device/id")) {
            String devid = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(
                    (request.optString("appid") + "/" + request.optString("android_id") + "/" + request.optString("pn"))
                            .getBytes(StandardCharsets.UTF_8)))).substring(0, 20);
            DEVICES.putIfAbsent(devid, new JSONObject().put("events", new JSONArray()).put("stats", new JSONArray()));
            StandInServer.json(ex, 200, new JSONObject().put("msgcode", "0").put("devid", devid));
        } else if (path.equals("/report")) {
            JSONObject device = DEVICES.get(request.optString("devid"));
            if (device == null) {
                // msgcode 2: the batch is not taken
                StandInServer.json(ex, 200, new JSONObject().put("msgcode", "2").put("msg", "unknown device"));
                return;
            }
            synchronized (device) {
                JSONArray events = request.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    device.getJSONArray("events").put(events.getJSONObject(i));
                }
                device.getJSONArray("stats").put(request.getJSONObject("stats"));
            }
            StandInServer.json(ex, 200, new JSONObject().put("msgcode", "0").put("count", request.getJSONArray("events").length()));
        } else {
            StandInServer.json(ex, 404, new JSONObject().put("msgcode", "4").put("msg", "unknown call " + path));
        }
    }
}
