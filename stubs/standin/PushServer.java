/*
 * Stands in for the push server. Each app (app id -> app key, the same settings as the app's)
 * posts JSON encrypted with AES/CBC (key = IV = the key's first 16 characters): a request under
 * key version it has not been given, or that does not read, is answered with a new session key
 * ({"msgcode":"-100"}, the reversed key and version encrypted with the app key, hex), under which
 * the client sends it again. The server hands out device ids with the vendor channels the device can use, keeps each
 * device's tokens, user, alias, alive time and arrival/click reports, and shows a device's record
 * on GET /device?devid=.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PushServer {

    /** app id -> app key */
    static final Map<String, String> APPS = Map.of("YOUR_APP_ID", "YOUR_PUSH_APP_KEY");
    /** vendor -> {accessid, accesskey}, as the vendors' consoles give them to the push server */
    private static final Map<String, String[]> VENDORS = Map.of(
            "mi", new String[]{"YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY"},
            "oppo", new String[]{"YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET"},
            "gt", new String[]{"YOUR_GETUI_APP_ID", "YOUR_GETUI_APP_KEY"});

    private static final SecureRandom RANDOM = new SecureRandom();
    /** "appid/version" -> session key */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    /** devid -> the device's record */
    private static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("wpush.example", "/", PushServer::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/device")) {
            JSONObject device = DEVICES.get(String.valueOf(StandInServer.query(ex).get("devid")));
            if (device == null) {
                StandInServer.json(ex, 404, reply("2", "unknown device"));
                return;
            }
            synchronized (device) {
                StandInServer.json(ex, 200, device);
            }
            return;
        }
        String appId = String.valueOf(ex.getRequestHeaders().getFirst("appid"));
        String appKey = APPS.get(appId);
        String kv = String.valueOf(ex.getRequestHeaders().getFirst("kv"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (appKey == null) {
            StandInServer.json(ex, 200, reply("1", "unknown app " + appId));
            return;
        }
        JSONObject request = null;
        try {
            request = new JSONObject(new String(cipher(Cipher.DECRYPT_MODE, KEYS.get(appId + "/" + kv), body), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // no key of that version, or not readable with it: a new key is handed out
        }
        if (request == null) {
            int version = KEYS.size() + 1;
            byte[] random = new byte[8];
            RANDOM.nextBytes(random);
            String key = HexFormat.of().formatHex(random);
            KEYS.put(appId + "/" + version, key);
            String reversed = new StringBuilder(key + version).reverse().toString();
            StandInServer.json(ex, 200, reply("-100", "new key").put("data",
                    HexFormat.of().formatHex(cipher(Cipher.ENCRYPT_MODE, appKey, reversed.getBytes(StandardCharsets.UTF_8)))));
            return;
        }
        if (!appId.equals(request.optString("appid"))) {
            StandInServer.json(ex, 200, reply("1", "the request is for another app"));
        } else if (path.equals("/device/id")) {
            deviceId(ex, request);
        } else {
            JSONObject device = DEVICES.get(request.optString("devid"));
            if (device == null) {
                StandInServer.json(ex, 200, reply("2", "unknown device"));
                return;
            }
            synchronized (device) {
                if (path.equals("/device/token")) {
                    JSONArray tokens = request.getJSONArray("token_list");
                    for (int i = 0; i < tokens.length(); i++) {
                        device.getJSONObject("tokens").put(tokens.getJSONObject(i).getString("type"),
                                tokens.getJSONObject(i).getString("token"));
                    }
                } else if (path.equals("/device/user")) {
                    device.put("userid", request.getString("userid")).put("source", request.optString("source"));
                } else if (path.equals("/device/alias")) {
                    device.put("alias", request.getString("alias"));
                } else if (path.equals("/report/alive")) {
                    device.put("alive", request.getString("time"));
                } else if (path.equals("/report/message")) {
                    device.getJSONArray("reports").put(new JSONObject().put("msgid", request.getString("msgid"))
                            .put("op", request.getString("op")).put("pushtype", request.getString("pushtype")));
                } else {
                    StandInServer.json(ex, 404, reply("4", "unknown call " + path));
                    return;
                }
            }
            StandInServer.json(ex, 200, reply("0", "ok"));
        }
    }

    /** One id per app and device; the channels follow the device's brand, Getui on every device. */
    private static void deviceId(HttpExchange ex, JSONObject request) throws Exception {
        JSONObject info = request.getJSONObject("info");
        String devid = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(
                (request.getString("appid") + "/" + info.optString("android_id") + "/" + info.optString("pn"))
                        .getBytes(StandardCharsets.UTF_8)))).substring(0, 24);
        DEVICES.putIfAbsent(devid, new JSONObject().put("devid", devid).put("appid", request.getString("appid"))
                .put("tokens", new JSONObject()).put("userid", "").put("alias", "").put("reports", new JSONArray()));
        JSONObject device = DEVICES.get(devid);
        JSONArray push = new JSONArray();
        String brand = info.optString("brand").toLowerCase();
        for (String type : new String[]{brand.equals("xiaomi") ? "mi" : null, brand.equals("oppo") ? "oppo" : null, "gt"}) {
            if (type != null) {
                push.put(new JSONObject().put("type", type).put("accessid", VENDORS.get(type)[0])
                        .put("accesskey", VENDORS.get(type)[1]));
            }
        }
        StandInServer.json(ex, 200, reply("0", "ok").put("devid", devid)
                .put("binduser", !device.getString("userid").isEmpty()).put("push", push));
    }

    private static JSONObject reply(String code, String desc) throws Exception {
        return new JSONObject().put("msgcode", code).put("msgdesc", desc);
    }

    private static byte[] cipher(int mode, String password, byte[] data) throws Exception {
        byte[] key = password.substring(0, 16).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }
}
