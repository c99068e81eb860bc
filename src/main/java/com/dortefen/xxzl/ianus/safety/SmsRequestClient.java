package com.dortefen.xxzl.ianus.safety;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an SMS code for the session. The responseId it returns is what V3CheckClient later
 * derives its payload key from.
 */
public class SmsRequestClient implements SmsRequestApi {
    @Override
    public void request(String sessionId, String mobileNo, final SmsRequestCallback callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("sessionId", sessionId);
        JSONObject json = new JSONObject();
        try {
            json.put("mobileNo", mobileNo);
            json.put("autoSms", true);
            json.put("clientType", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This payload is keyed on sessionId, whereas the later code check is keyed on responseId.
        params.put("data", AesUtils.encrypt(AesUtils.extractKey(sessionId), json.toString()));

        HttpClient.request("https://verifycode.example/captcha/getV3", params, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse resp, JSONObject responseJson) {
                try {
                    if (responseJson != null) {
                        Logger.log("lmq", responseJson.toString());
                        String code = responseJson.getString("code");
                        String msg = responseJson.getString("message");
                        if ("0".equals(code) && responseJson.has("data")) {
                            JSONObject data = responseJson.optJSONObject("data");
                            String flag = data.getString("status");
                            // On success, the message passed back is the server's tip, not the
                            // top-level message.
                            if ("0".equals(flag)) { //请求成功
                                String tip = data.getString("tip");
                                String responseId = data.getString("responseId");
                                callback.onResult(1, tip, responseId);
                            } else {
                                callback.onResult(-2, msg, "");
                            }
                        } else {
                            callback.onResult(-2, msg, "");
                        }
                    } else {
                        callback.onResult(-2, resp.message, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(-2, responseJson.optString("message"), "");
                }
            }
        });
    }
}
