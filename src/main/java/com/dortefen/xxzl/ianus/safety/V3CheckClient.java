package com.dortefen.xxzl.ianus.safety;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the same request fields and result mapping as SessionCheckClient, but sends no storeId and
 * takes the payload key from responseId.
 */
public class V3CheckClient implements CheckApi {
    @Override
    public void verify(String sessionId, String responseId, String mobileNo, String userInput, String channelNo, String serviceName, final CheckCallback callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("responseId", responseId);

        JSONObject json = new JSONObject();
        try {
            json.put("mobileNo", mobileNo);
            Logger.log("lmq", mobileNo + "==============shoujiah====");
            json.put("userInput", userInput);
            json.put("channel", channelNo);
            json.put("accessToken", serviceName);
            json.put("appClient", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("lmq", json.toString());
        // The key comes from responseId, so the responseId returned by SmsRequestClient must be
        // passed in unchanged.
        params.put("data", AesUtils.encrypt(AesUtils.extractKey(responseId), json.toString()));
        Logger.log("lmq", "sessionId==" + sessionId + "responseId==" + responseId
                + "mobileNo==" + mobileNo + "userInput==" + userInput + "data==" + params.get("data"));
        HttpClient.request("https://verifycode.example/captcha/checkV3", params, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse resp, JSONObject responseJson) {
                try {
                    if (responseJson != null) {
                        Log.e("lmqhyt", "code==" + responseJson.optString("code") + "message==" + responseJson.optString("message"));
                        String code = responseJson.getString("code");
                        String msg = responseJson.getString("message");
                        // The callback gets 1 only when the outer code and the inner status are
                        // both "0". Every other case gets -2 and an empty token.
                        if ("0".equals(code) && responseJson.has("data")) {
                            JSONObject data = responseJson.optJSONObject("data");
                            String flag = data.getString("status");
                            if ("0".equals(flag)) { //验证成功，返回successToken
                                String token = data.getString("successToken");
                                callback.onResult(1, msg, token);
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
