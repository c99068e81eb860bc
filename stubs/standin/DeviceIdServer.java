/*
 * Stands in for the device-id server that DeviceIdSDK reports to. It keeps each app's devices: a
 * device is known by the uuid that the app keeps, and gets one id for good; each report updates
 * the device's probes and the users seen on it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class DeviceIdServer {

    /** "appId/uuid" -> {deviceId, probes, users} */
    private static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("deviceid.example", "/device/report", DeviceIdServer::report);
    }

    /** POST {"appId","userId","device":{uuid,...}}: {"code":0,"deviceId"}. */
    private static void report(HttpExchange ex) throws Exception {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject device = body.optJSONObject("device");
        String appId = body.optString("appId");
        if (appId.isEmpty() || device == null || device.optString("uuid").isEmpty()) {
            StandInServer.json(ex, 400, new JSONObject().put("code", 1).put("msg", "appId and device uuid needed"));
            return;
        }
        DEVICES.putIfAbsent(appId + "/" + device.getString("uuid"), new JSONObject()
                .put("deviceId", UUID.randomUUID().toString().replace("-", "")).put("users", new JSONObject()));
        JSONObject record = DEVICES.get(appId + "/" + device.getString("uuid"));
        synchronized (record) {
            record.put("probes", device);
            if (!body.optString("userId").isEmpty()) {
                record.getJSONObject("users").put(body.getString("userId"), System.currentTimeMillis());
            }
        }
        StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("deviceId", record.getString("deviceId")));
    }
}
