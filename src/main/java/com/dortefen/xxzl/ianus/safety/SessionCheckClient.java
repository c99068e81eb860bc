package com.dortefen.xxzl.ianus.safety;

import android.util.Log;

import com.dortefen.xxzl.ianus.Ianus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the user's code against the session endpoint. The payload key is derived from the signed
 * sessionId, and storeId is sent alongside.
 */
public class SessionCheckClient implements CheckApi {
    @Override
    public void verify(String sessionId, String responseId, String mobileNo, String userInput, String channelNo, String serviceName, final CheckCallback callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("responseId", responseId);
        params.put("storeId", Ianus.getInstance().getStoreId());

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

        // The AES key depends only on sessionId: it is run through encode, and the middle part of
        // the result is used as the key.
        String signEnData = SignatureConfig.getInstance().encode(sessionId);
        String mdSrckey = AesUtils.extractMiddleKey(signEnData);
        // The encrypted JSON goes into the data param. The session and response ids stay in plain
        // form beside it.
        String enCodeData = AesUtils.encrypt(mdSrckey, json.toString());
        params.put("data", enCodeData);
        Logger.log("lmq", "sessionId==" + sessionId + "responseId==" + responseId
                + "mobileNo==" + mobileNo + "userInput==" + userInput + "data==" + params.get("data"));
        HttpClient.request("https://verifycode.example/captcha/checkSession", params, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse resp, JSONObject responseJson) {
                try {
                    if (responseJson != null) {
                        Log.e("lmqhyt", "code==" + responseJson.optString("code") + "message==" + responseJson.optString("message"));
                        String code = responseJson.getString("code");
                        String msg = responseJson.getString("message");
                        // Success needs both the outer code and the inner status to be "0". Any
                        // other body reports -2 with the server message.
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
                        // Without a parsed body, the HTTP response message is reported instead.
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
