/*
 * Stands in for the device-profile collector that DaYu uploads to. The form field "key" carries the
 * profile as JSON, AES/CBC encrypted with the key that the code sets (its placeholder) and hex
 * encoded. The collector decrypts it, keeps the profile under a new token and answers the token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DayuServer {

    /** The key that the code encrypts with (CollectConnection). */
    static final byte[] KEY = "ENCRYPT_KEY_HERE".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();
    /** token -> the device profile */
    private static final Map<String, JSONObject> PROFILES = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("collector.example", "/app/collect", DayuServer::collect);
    }

    /** POST key=HEX: {"code":"0","msg","t":token}, or a code other than 0 and no token. */
    private static void collect(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject profile = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("key=")) {
                try {
                    profile = new JSONObject(decrypt(java.net.URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    profile = null;
                }
            }
        }
        if (profile == null || !"3".equals(profile.optString("c0"))) {
            StandInServer.json(ex, 200, new JSONObject().put("code", "1").put("msg", "profile unreadable"));
            return;
        }
        String token = String.format("%032x", new BigInteger(1, bytes()));
        PROFILES.put(token, profile);
        StandInServer.json(ex, 200, new JSONObject().put("code", "0").put("msg", "ok").put("t", token));
    }

    private static byte[] bytes() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
