/*
 * Stands in for the app backend's calls that the chat screen makes. It keeps the customers it has
 * matched (by chat id or device id), the evaluations each customer gave and the building card of
 * each consultant, and answers from them. A customer seen for the first time is matched as a new
 * one; customers coming from a grab, evaluations and building cards are put in by putCustomer,
 * addEvaluation and putLoupanCard (as the backend's other systems would).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ChatServer {

    private static final AtomicLong NEXT_ID = new AtomicLong(1000);
    /** chat id or device id -> userInfo */
    private static final Map<String, JSONObject> CUSTOMERS = new ConcurrentHashMap<>();
    /** customer id -> evaluation rows */
    private static final Map<String, JSONArray> EVALUATIONS = new ConcurrentHashMap<>();
    /** consultant uid -> loupancard */
    private static final Map<String, JSONObject> LOUPAN_CARDS = new ConcurrentHashMap<>();

    static void register() {
        for (String host : new String[]{"kfsbusiness.rentafen.com", "api.kfs.dev.rentafen.test"}) {
            StandInServer.route(host, "/weiliaoke/msg/matchUserInfo.json", ChatServer::matchUserInfo);
            StandInServer.route(host, "/weiliaoke/consultant/loupanCard.json", ChatServer::loupanCard);
            StandInServer.route(host, "/weiliaoke/user/getEvaluation.json", ChatServer::evaluation);
        }
    }

    /** A customer known before the chat (user_type 0: from a grab, with the buildings he asked about). */
    public static void putCustomer(JSONObject userInfo) throws Exception {
        JSONObject info = new JSONObject(userInfo.toString()).put("id", String.valueOf(NEXT_ID.incrementAndGet()));
        for (String key : new String[]{"weiliao_id", "deviceid"}) {
            if (!info.optString(key).isEmpty()) {
                CUSTOMERS.put(info.getString(key), info);
            }
        }
    }

    public static void addEvaluation(String customerId, JSONObject row) throws Exception {
        EVALUATIONS.computeIfAbsent(customerId, k -> new JSONArray()).put(row);
    }

    public static void putLoupanCard(String uid, JSONObject loupancard) {
        LOUPAN_CARDS.put(uid, loupancard);
    }

    /** ...&userChatId&userDeviceId&userSource&replyTime&userName&userImg: {"status":200,"result":{"userInfo":{...}}}. */
    private static void matchUserInfo(HttpExchange ex) throws Exception {
        Map<String, String> query = StandInServer.query(ex);
        String chatId = query.getOrDefault("userChatId", ""), deviceId = query.getOrDefault("userDeviceId", "");
        String key = chatId.isEmpty() ? deviceId : chatId;
        if (key.isEmpty()) {
            StandInServer.json(ex, 200, new JSONObject().put("status", 400).put("msg", "userChatId or userDeviceId needed"));
            return;
        }
        JSONObject info = CUSTOMERS.get(key);
        if (info == null && !deviceId.isEmpty()) {
            info = CUSTOMERS.get(deviceId);
        }
        if (info == null) {
            info = new JSONObject().put("id", String.valueOf(NEXT_ID.incrementAndGet())).put("weiliao_id", chatId)
                    .put("deviceid", deviceId).put("user_type", 1)
                    .put("status", "1").put("push_time", System.currentTimeMillis() / 1000);
            CUSTOMERS.put(key, info);
        }
        StandInServer.json(ex, 200, new JSONObject().put("status", 200).put("result", new JSONObject().put("userInfo", info)));
    }

    /** ...&uid: {"status":200,"result":{"loupancard":{...}}}, or status 404 for a consultant without one. */
    private static void loupanCard(HttpExchange ex) throws Exception {
        JSONObject card = LOUPAN_CARDS.get(StandInServer.query(ex).getOrDefault("uid", ""));
        if (card == null) {
            StandInServer.json(ex, 200, new JSONObject().put("status", 404).put("msg", "no building card"));
        } else {
            StandInServer.json(ex, 200, new JSONObject().put("status", 200).put("result", new JSONObject().put("loupancard", card)));
        }
    }

    /** ...&uid (the customer's id): {"status":200,"result":{"rows":[...]}}. */
    private static void evaluation(HttpExchange ex) throws Exception {
        JSONArray rows = EVALUATIONS.getOrDefault(StandInServer.query(ex).getOrDefault("uid", ""), new JSONArray());
        StandInServer.json(ex, 200, new JSONObject().put("status", 200).put("result", new JSONObject().put("rows", rows)));
    }
}
