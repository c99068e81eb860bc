/*
 * Stands in for the telecom gateway's servers (id6.me, open.e.189.cn, opendata.e.189.cn). It knows
 * the apps that the verification server's config hands out (app id and secret), checks each
 * request's HMAC sign and decrypts its parameters with the app's secret. A pre-login gives the
 * line (the device's number, which the cellular network knows, not the app) an access code; network auth trades that code once for an access token; both stay known here, so the
 * verification server can tell whose number a token stands for. It keeps the SDK's logs and
 * serves the web login page and the server time.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CtgServer {

    /** How long an access code lasts, in seconds. */
    private static final int CODE_SECONDS = 600;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** appId -> secret */
    static final Map<String, String> APPS = new ConcurrentHashMap<>();
    /** access code -> {appId, number, expiry ms} */
    private static final Map<String, String[]> ACCESS_CODES = new ConcurrentHashMap<>();
    /** access token -> number */
    private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> CONFIRM_CODES = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> LOGS = new CopyOnWriteArrayList<>();

    static void register() {
        StandInServer.route("id6.me", "/openapi/networkauth/preGetMobile.do", CtgServer::preGetMobile);
        StandInServer.route("open.e.189.cn", "/api/oauth2/networkauth/networkAuth.do", CtgServer::networkAuth);
        StandInServer.route("open.e.189.cn", "/api/clientSuit/bindUserDeviceInfo.do", CtgServer::bind);
        StandInServer.route("open.e.189.cn", "/openapi/special/getTimeStamp.do", (ex) -> StandInServer.send(ex, 200,
                "text/plain", Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)));
        StandInServer.route("open.e.189.cn", "/api/logbox/oauth2/58/autoLogin.do", CtgServer::loginPage);
        StandInServer.route("open.e.189.cn", "/openapi/tysuit/", CtgServer::log);
        StandInServer.route("open.e.189.cn", "/api/clientSuit/uploadResponseLog.do", CtgServer::log);
        StandInServer.route("opendata.e.189.cn", "/api/oauth2/tysuit/uploadLog.do", CtgServer::log);
    }

    /** The number that a pre-login's access code or a network auth's token stands for, or null. */
    static String numberOf(String token) {
        String[] code = token == null ? null : ACCESS_CODES.get(token);
        if (code != null && Long.parseLong(code[2]) > System.currentTimeMillis()) {
            return code[1];
        }
        return token == null ? null : ACCESS_TOKENS.get(token);
    }

    /** paras: paramKey (JSON: key, ...) and paramStr, the request fields under that key. */
    private static void preGetMobile(HttpExchange ex) throws Exception {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> paras = paras(form, true);
        if (paras == null) {
            result(ex, -10001, "app unknown or sign wrong", null, null);
            return;
        }
        JSONObject paramKey = new JSONObject(paras.getOrDefault("paramKey", "{}"));
        String key = paramKey.optString("key");
        Map<String, String> fields = form(aes(Cipher.DECRYPT_MODE, key, paras.getOrDefault("paramStr", "")));
        String number = String.valueOf(StandInServer.line()).replaceFirst("^\\+?86", "");
        if (!number.matches("1\\d{10}")) {
            result(ex, -8001, "no number for this line", null, null);
            return;
        }
        String accessCode = randomHex();
        ACCESS_CODES.put(accessCode, new String[]{form.get("appId"), number,
                Long.toString(System.currentTimeMillis() + CODE_SECONDS * 1000L)});
        JSONObject data = new JSONObject().put("accessCode", accessCode).put("operatorType", "CT")
                .put("expiredTime", CODE_SECONDS).put("number", number.substring(0, 3) + "****" + number.substring(7))
                .put("bussinessType", fields.get("bussinessType"));
        result(ex, 0, "success", data, key);
    }

    /** Trades a live access code of the same app, once, for an access token. */
    private static void networkAuth(HttpExchange ex) throws Exception {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> paras = paras(form, true);
        if (paras == null) {
            result(ex, -10001, "app unknown or sign wrong", null, null);
            return;
        }
        String number = numberOf(paras.get("accessCode"));
        String[] code = ACCESS_CODES.remove(String.valueOf(paras.get("accessCode")));
        if (number == null || code == null || !code[0].equals(form.get("appId"))) {
            result(ex, -10002, "access code invalid or expired", null, null);
            return;
        }
        String accessToken = randomHex();
        String confirmCode = randomHex();
        ACCESS_TOKENS.put(accessToken, number);
        CONFIRM_CODES.put(confirmCode, number);
        result(ex, 0, "success", new JSONObject().put("accessToken", accessToken).put("confirmCode", confirmCode),
                paras.get("encryptKey"));
    }

    private static void bind(HttpExchange ex) throws Exception {
        Map<String, String> paras = paras(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), false);
        if (paras == null || CONFIRM_CODES.remove(String.valueOf(paras.get("confirmCode"))) == null) {
            result(ex, -10003, "confirm code invalid", null, null);
        } else {
            result(ex, 0, "success", null, null);
        }
    }

    private static void log(HttpExchange ex) throws Exception {
        Map<String, String> paras = paras(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), false);
        if (paras == null) {
            result(ex, -10001, "app unknown or sign wrong", null, null);
        } else {
            paras.put("path", ex.getRequestURI().getPath());
            LOGS.add(paras);
            result(ex, 0, "success", null, null);
        }
    }

    /** The login page, for a signed query of a known app. */
    private static void loginPage(HttpExchange ex) throws Exception {
        Map<String, String> query = StandInServer.query(ex);
        boolean signed = paras(query, false) != null;
        String page = signed ? "<html><body><h3>天翼账号登录</h3><form><input name=\"mobile\"/></form></body></html>"
                : "<html><body>app unknown or sign wrong</body></html>";
        StandInServer.send(ex, signed ? 200 : 403, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The request's paras (decrypted when encrypted), or null when the app or sign is wrong. */
    private static Map<String, String> paras(Map<String, String> form, boolean encrypted) throws Exception {
        String secret = APPS.get(String.valueOf(form.get("appId")));
        String paras = form.getOrDefault("paras", "");
        if (secret == null || !hmac(secret, form.get("appId") + form.get("clientType") + form.get("format") + paras
                + form.get("timeStamp") + form.get("version")).equals(form.get("sign"))) {
            return null;
        }
        return form(encrypted ? aes(Cipher.DECRYPT_MODE, secret, paras) : paras);
    }

    private static void result(HttpExchange ex, int result, String msg, JSONObject data, String key) throws Exception {
        JSONObject json = new JSONObject().put("result", result).put("msg", msg);
        if (data != null) {
            json.put("data", aes(Cipher.ENCRYPT_MODE, key, data.toString()));
        }
        StandInServer.json(ex, 200, json);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The SDK's AES: MD5 of the key as key and IV, cipher text as lower-case hex. */
    private static String aes(int mode, String key, String text) throws Exception {
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"), new IvParameterSpec(raw));
        if (mode == Cipher.ENCRYPT_MODE) {
            return hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] in = new byte[text.length() / 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
    }

    private static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }
}
