/*
 * Stands in for the verification-code server (verifycode.example/captcha). A store's config (gc)
 * hands out the carrier SDK credentials, encrypted under the key that the SDK derives from the
 * store id, and makes the telecom app known to the gateway stand-in. gwsession opens a session
 * per store and level, with the store's SMS backup (on unless its console, /console/sms, turns it
 * off) and the gateway of the line's carrier, which the network tells; getV3 sends a six-digit code for a number of the session (the text that
 * would go out is kept in the outbox, GET /sms/outbox?mobile=, as a phone would receive it);
 * checkV3 checks the code typed back; checkSession checks a typed number against the number that
 * a carrier token stands for. Both checks answer a success token. dc keeps the reports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class IanusServer {

    /** Wrong codes allowed for one sent code. */
    private static final int MAX_TRIES = 5;
    private static final long CODE_MS = 5 * 60 * 1000L;

    /** storeId -> sdkConfig */
    private static final Map<String, JSONArray> STORES = new ConcurrentHashMap<>();
    /** stores whose console turned the SMS backup off */
    private static final Set<String> NO_SMS = ConcurrentHashMap.newKeySet();
    /** sessionId -> {storeId, level} */
    private static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();
    /** responseId -> sent code */
    private static final Map<String, Sms> CODES = new ConcurrentHashMap<>();
    /** mobile -> last text sent */
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    private static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<>();

    private static final class Sms {
        String sessionId;
        String mobile;
        String code;
        long sentAt;
        int tries;
    }

    static void register() {
        String host = "verifycode.example";
        StandInServer.route(host, "/captcha/gc", IanusServer::config);
        StandInServer.route(host, "/captcha/gwsession", IanusServer::session);
        StandInServer.route(host, "/captcha/getV3", IanusServer::sendCode);
        StandInServer.route(host, "/captcha/checkV3", IanusServer::checkCode);
        StandInServer.route(host, "/captcha/checkSession", IanusServer::checkSession);
        StandInServer.route(host, "/captcha/dc", (ex) -> {
            REPORTS.add(new JSONObject(form(ex).get("data")));
            StandInServer.json(ex, 200, new JSONObject().put("code", "0").put("message", "ok"));
        });
        StandInServer.route(host, "/console/sms", (ex) -> {
            Map<String, String> query = StandInServer.query(ex);
            if ("false".equals(query.get("valid"))) {
                NO_SMS.add(String.valueOf(query.get("storeId")));
            } else {
                NO_SMS.remove(String.valueOf(query.get("storeId")));
            }
            StandInServer.json(ex, 200, new JSONObject().put("code", "0").put("message", "ok"));
        });
        StandInServer.route(host, "/sms/outbox", (ex) -> StandInServer.send(ex, 200, "text/plain; charset=utf-8",
                OUTBOX.getOrDefault(String.valueOf(StandInServer.query(ex).get("mobile")), "").getBytes(StandardCharsets.UTF_8)));
    }

    /** The store's carrier credentials, made on its first call; the cookie's key is the store's own. */
    private static void config(HttpExchange ex) throws Exception {
        String storeId = form(ex).get("storeId");
        if (storeId == null || storeId.isEmpty()) {
            answer(ex, "1", "storeId missing", null);
            return;
        }
        JSONArray sdkConfig = STORES.get(storeId);
        if (sdkConfig == null) {
            String tyId = CtgServer.randomHex().substring(0, 10);
            String tySecret = CtgServer.randomHex();
            CtgServer.APPS.put(tyId, tySecret);
            sdkConfig = new JSONArray().put(new JSONObject().put("type", "ty").put("appId", tyId).put("appKey", tySecret))
                    .put(new JSONObject().put("type", "yd").put("appId", CtgServer.randomHex().substring(0, 12))
                            .put("appKey", CtgServer.randomHex()));
            STORES.put(storeId, sdkConfig);
        }
        String cookie = aes(Cipher.ENCRYPT_MODE, middleKey(storeId, ""), new JSONObject().put("sdkConfig", sdkConfig).toString());
        StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("message", "ok").put("data", cookie));
    }

    /** A session for a configured store; SMS backs up the carrier check unless the store turned it off. */
    private static void session(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        if (!STORES.containsKey(String.valueOf(form.get("storeId")))) {
            answer(ex, "1", "store unknown", null);
            return;
        }
        String sessionId = CtgServer.randomHex();
        SESSIONS.put(sessionId, new String[]{form.get("storeId"), form.get("level")});
        String number = String.valueOf(StandInServer.line()).replaceFirst("^\\+?86", "");
        answer(ex, "0", "ok", new JSONObject().put("sessionId", sessionId)
                .put("smsValid", !NO_SMS.contains(form.get("storeId"))).put("gatewayChannel", channel(number)));
    }

    /**
     * The gateway for the line's carrier, by the number's prefix: the telecom gateway ("ty") for
     * China Telecom, China Mobile's SSO ("yd") for China Mobile and China Unicom, none for others.
     */
    private static String channel(String number) {
        if (number.matches("1(33|49|53|62|7[347]|8[019]|9[0139])\\d{8}")) {
            return "ty";
        }
        boolean mobile = number.matches("1(3[4-9]|4[78]|5[0-27-9]|65|7[28]|8[2-478]|9[578])\\d{8}");
        boolean unicom = number.matches("1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}");
        return mobile || unicom ? "yd" : "";
    }

    private static void sendCode(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String sessionId = String.valueOf(form.get("sessionId"));
        JSONObject data = SESSIONS.containsKey(sessionId) ? decrypt(sessionId.substring(0, 16), form.get("data")) : null;
        String mobile = data == null ? "" : data.optString("mobileNo");
        if (data == null) {
            answer(ex, "1", "session unknown", null);
        } else if (!mobile.matches("1\\d{10}")) {
            answer(ex, "2", "手机号格式错误", null);
        } else {
            Sms sms = new Sms();
            sms.sessionId = sessionId;
            sms.mobile = mobile;
            sms.code = String.format("%06d", (int) (Long.parseLong(CtgServer.randomHex().substring(0, 8), 16) % 1000000));
            sms.sentAt = System.currentTimeMillis();
            String responseId = CtgServer.randomHex();
            CODES.put(responseId, sms);
            OUTBOX.put(mobile, sms.code);
            answer(ex, "0", "ok", new JSONObject().put("status", "0").put("responseId", responseId)
                    .put("tip", "验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7)));
        }
    }

    /** The typed code of the same session and number, before it expires or runs out of tries. */
    private static void checkCode(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String responseId = String.valueOf(form.get("responseId"));
        Sms sms = CODES.get(responseId);
        JSONObject data = sms == null ? null : decrypt(responseId.substring(0, 16), form.get("data"));
        if (data == null || !sms.sessionId.equals(form.get("sessionId"))) {
            answer(ex, "1", "验证码已失效", null);
        } else if (System.currentTimeMillis() - sms.sentAt > CODE_MS || ++sms.tries > MAX_TRIES) {
            CODES.remove(responseId);
            answer(ex, "1", "验证码已失效", null);
        } else if (!sms.mobile.equals(data.optString("mobileNo")) || !sms.code.equals(data.optString("userInput"))) {
            answer(ex, "3", "验证码错误", null);
        } else {
            CODES.remove(responseId);
            answer(ex, "0", "ok", new JSONObject().put("status", "0").put("successToken", CtgServer.randomHex()));
        }
    }

    /**
     * The carrier's number: "ty" tokens are the gateway's access codes or tokens, "yd" tokens carry
     * the line in Base64. A typed number must be that number.
     */
    private static void checkSession(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String sessionId = String.valueOf(form.get("sessionId"));
        String[] session = SESSIONS.get(sessionId);
        JSONObject data = session == null || !session[0].equals(form.get("storeId")) ? null
                : decrypt(middleKey(session[0], sessionId), form.get("data"));
        if (data == null) {
            answer(ex, "1", "session unknown", null);
            return;
        }
        String token = data.optString("accessToken");
        String number = null;
        if ("ty".equals(data.optString("channel"))) {
            number = CtgServer.numberOf(token);
        } else if (data.optString("channel").startsWith("yd") && token.startsWith("yd")) {
            try {
                number = new String(Base64.getUrlDecoder().decode(token.substring(2)), StandardCharsets.UTF_8)
                        .replaceFirst("^\\+?86", "");
            } catch (IllegalArgumentException e) {
                number = null;
            }
        }
        String mobile = data.optString("mobileNo");
        if (number == null) {
            answer(ex, "4", "运营商凭证无效", null);
        } else if (!mobile.isEmpty() && !mobile.equals(number)) {
            answer(ex, "5", "手机号与本机号码不一致", null);
        } else {
            answer(ex, "0", "ok", new JSONObject().put("status", "0").put("successToken", CtgServer.randomHex()));
        }
    }

    private static void answer(HttpExchange ex, String code, String message, JSONObject data) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        if (data != null) {
            json.put("data", data);
        }
        StandInServer.json(ex, 200, json);
    }

    /** The SDK's key: characters 8 to 24 of MD5 hex of "storeId:value". */
    private static String middleKey(String storeId, String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((storeId + ":" + value).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.substring(8, 24);
    }

    private static JSONObject decrypt(String key, String data) {
        try {
            return new JSONObject(aes(Cipher.DECRYPT_MODE, key, data));
        } catch (Exception e) {
            return null;
        }
    }

    /** The SDK's AES: the 16-character key as key and IV, cipher text as upper-case hex. */
    private static String aes(int mode, String key, String text) throws Exception {
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"), new IvParameterSpec(raw));
        if (mode == Cipher.ENCRYPT_MODE) {
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        }
        byte[] in = new byte[text.length() / 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
