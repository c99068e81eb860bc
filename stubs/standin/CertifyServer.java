/*
 * Stands in for the certification server (authcenter.example/authcenter/...). It keeps, per user
 * (the userId of the request's cookie), the state of each certification item and the real-name
 * record. The real-name submission checks the ID number (date and check character) and that no
 * other user holds it, records it, and names a result page that reports the outcome to the page's
 * script through certify.finish(result, msg).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CertifyServer {

    static final int NOT_LOGGED_IN = 401;
    static final int IDCARD_MORE = 600001;
    static final int BAD_INPUT = 600002;

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /** userId -> item path -> state (0 none, 1 passed) */
    private static final Map<String, Map<String, Integer>> STATES = new ConcurrentHashMap<>();
    /** userId -> {name, identityCard} */
    private static final Map<String, JSONObject> REAL_NAMES = new ConcurrentHashMap<>();
    /** identityCard -> userId */
    private static final Map<String, String> ID_OWNERS = new ConcurrentHashMap<>();
    /** result ticket -> userId */
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("authcenter.example", "/authcenter/", CertifyServer::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().split("/");  // "", authcenter, item, call
        String item = path.length > 2 ? path[2] : "", call = path.length > 3 ? path[3] : "";
        if (call.equals("result")) {
            result(ex);
            return;
        }
        String user = cookie(ex, "userId");
        if (user == null || user.isEmpty() || user.equals("null")) {
            answer(ex, NOT_LOGGED_IN, "未登录", new JSONObject());
        } else if (call.equals("index") || call.equals("getAuthState")) {
            JSONObject data = new JSONObject(item.equals("realname") && REAL_NAMES.containsKey(user)
                    ? REAL_NAMES.get(user).toString() : "{}");
            answer(ex, 0, "", data.put("status", state(user, item)));
        } else if (item.equals("realname") && call.equals("auth")) {
            realName(ex, user, form(ex));
        } else {
            StandInServer.json(ex, 404, new JSONObject().put("status", 404).put("msg", "no such call"));
        }
    }

    private static void realName(HttpExchange ex, String user, Map<String, String> form) throws Exception {
        String name = form.getOrDefault("name", "").trim(), id = form.getOrDefault("identityCard", "").toUpperCase();
        String owner = ID_OWNERS.get(id);
        if (name.length() < 2 || !validId(id)) {
            answer(ex, BAD_INPUT, "姓名或身份证号不正确", new JSONObject());
        } else if (owner != null && !owner.equals(user)) {
            answer(ex, IDCARD_MORE, "该身份证已认证过其他账号，是否本人操作？", new JSONObject().put("shen", true).put("tuid", owner));
        } else {
            ID_OWNERS.put(id, user);
            REAL_NAMES.put(user, new JSONObject().put("name", name).put("identityCard", id));
            STATES.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put("realname", 1);
            String ticket = UUID.randomUUID().toString();
            TICKETS.put(ticket, user);
            answer(ex, 0, "", new JSONObject().put("url", "https://authcenter.example/authcenter/realname/result?ticket=" + ticket));
        }
    }

    /** The result page: its script reports 0 when the ticket's user has passed, else 1. */
    private static void result(HttpExchange ex) throws Exception {
        String user = TICKETS.get(String.valueOf(StandInServer.query(ex).get("ticket")));
        boolean passed = user != null && state(user, "realname") == 1;
        String html = "<html><body><p>" + (passed ? "认证成功" : "认证未通过") + "</p><script>certify.finish("
                + (passed ? 0 : 1) + ",'" + (passed ? "ok" : "failed") + "');</script></body></html>";
        StandInServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static int state(String user, String item) {
        return STATES.getOrDefault(user, Map.of()).getOrDefault(item, 0);
    }

    private static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static void answer(HttpExchange ex, int status, String msg, JSONObject data) throws Exception {
        StandInServer.json(ex, 200, new JSONObject().put("status", status).put("msg", msg).put("data", data));
    }

    private static String cookie(HttpExchange ex, String name) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String pair : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange ex) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
