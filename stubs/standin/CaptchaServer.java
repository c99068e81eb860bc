/*
 * Stands in for the captcha server of Captcha.showCode. A challenge for a session is a sum to
 * work out; each challenge takes one answer. The right answer earns a success token, kept for
 * the session until the licence submission spends it (spend).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CaptchaServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** responseId -> {sessionId, answer} */
    private static final Map<String, String[]> CHALLENGES = new ConcurrentHashMap<>();
    /** sessionId -> success token */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("verifycode.example", "/captcha/question", CaptchaServer::question);
        StandInServer.route("verifycode.example", "/captcha/check", CaptchaServer::check);
    }

    /** sessionId: {"code":0,"responseId","question"}. */
    private static void question(HttpExchange ex) throws Exception {
        String sessionId = form(ex).get("sessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            StandInServer.json(ex, 400, new JSONObject().put("code", 1).put("msg", "sessionId needed"));
            return;
        }
        int a = 1 + RANDOM.nextInt(20), b = 1 + RANDOM.nextInt(20);
        String responseId = UUID.randomUUID().toString();
        CHALLENGES.put(responseId, new String[]{sessionId, String.valueOf(a + b)});
        StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("responseId", responseId)
                .put("question", a + " + " + b + " = ?"));
    }

    /** sessionId, responseId, answer: {"code":0,"successToken"}, or code 1 for a wrong or spent challenge. */
    private static void check(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String[] challenge = CHALLENGES.remove(String.valueOf(form.get("responseId")));
        if (challenge == null || !challenge[0].equals(form.get("sessionId"))
                || !challenge[1].equals(String.valueOf(form.get("answer")).trim())) {
            StandInServer.json(ex, 200, new JSONObject().put("code", 1).put("msg", "wrong answer"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(challenge[0], token);
        StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("successToken", token));
    }

    /** True once for the success token that a right answer of this session earned. */
    static boolean spend(String sessionId, String token) {
        return token != null && TOKENS.remove(sessionId, token);
    }

    private static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
