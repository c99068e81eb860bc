/*
 * Sends usage events to a collection endpoint through HttpClient. Each public report method builds
 * the base fields from the VerifyManager singleton, adds a dataType code from "1" to "6" and a
 * nested data object holding two event fields. It then posts the whole object as a JSON string in
 * a single form field named "data". A JSONException while building is printed and the event is
 * dropped, and the post passes no callback, so delivery results are never seen.
 */
package com.dortefen.xxzl.ianus.safety;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsReporter {
    /**
     * appId takes VerifyManager's token and level takes its errorCode. JSONObject.put removes a
     * key when given a null value, so a missing token or sessionId leaves that key out.
     */
    private static JSONObject buildBaseParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("appId", VerifyManager.getInstance().getToken());
        params.put("sessionId", VerifyManager.getInstance().getSessionId());
        params.put("level", VerifyManager.getInstance().getErrorCode());
        return params;
    }

    private static void post(String data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("data", data);
        HttpClient.post("https://verifycode.example/captcha/dc", params, null);
    }

    public static void reportState(String channel, String stateCode) {
        try {
            // For example, with errorCode 440, reportState("ty", "0") posts a JSON object with
            // level 440, dataType "1" and data {"channel":"ty","stateCode":"0"}, alongside appId
            // and sessionId.
            JSONObject params = buildBaseParams();
            params.put("dataType", "1");
            JSONObject data = new JSONObject();
            data.put("channel", channel);
            data.put("stateCode", stateCode);
            params.put("data", data);
            post(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataType "2" marks a channel start; the timestamp arrives already formatted as a string.
     */
    public static void reportChannelStart(String channel, String timestamp) {
        try {
            JSONObject params = buildBaseParams();
            params.put("dataType", "2");
            JSONObject data = new JSONObject();
            data.put("channel", channel);
            data.put("timestamp", timestamp);
            params.put("data", data);
            post(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataType "3" marks a channel end; VerifyManager passes channel "1" and
     * System.currentTimeMillis() as a string.
     */
    public static void reportChannelEnd(String channel, String timestamp) {
        try {
            JSONObject params = buildBaseParams();
            params.put("dataType", "3");
            JSONObject data = new JSONObject();
            data.put("channel", channel);
            data.put("timestamp", timestamp);
            params.put("data", data);
            post(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataType "4"; VerifyManager passes the error code as showType and the elapsed milliseconds
     * as time.
     */
    public static void reportShowTime(String showType, String time) {
        try {
            JSONObject params = buildBaseParams();
            params.put("dataType", "4");
            JSONObject data = new JSONObject();
            data.put("showType", showType);
            data.put("time", time);
            params.put("data", data);
            post(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataType "5", with the same showType and time shape as reportShowTime.
     */
    public static void reportShowDuration(String showType, String time) {
        try {
            JSONObject params = buildBaseParams();
            params.put("dataType", "5");
            JSONObject data = new JSONObject();
            data.put("showType", showType);
            data.put("time", time);
            params.put("data", data);
            post(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataType "6", with the same showType and time shape as reportShowTime.
     */
    public static void reportShowResult(String showType, String time) {
        try {
            JSONObject params = buildBaseParams();
            params.put("dataType", "6");
            JSONObject data = new JSONObject();
            data.put("showType", showType);
            data.put("time", time);
            params.put("data", data);
            post(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
