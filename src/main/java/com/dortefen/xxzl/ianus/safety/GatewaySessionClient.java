package com.dortefen.xxzl.ianus.safety;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks for a gateway session for the given store, app and level. On success it reports sessionId,
 * smsValid and gatewayChannel.
 */
public class GatewaySessionClient implements GatewaySessionApi {

    @Override
    public void query(String storeId, String serviceName, String channelNo, final GatewaySessionCallback callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("storeId", storeId);
        // serviceName is sent as appId and channelNo as level.
        params.put("appId", serviceName);
        params.put("clientType", "2");
        params.put("level", channelNo);
        HttpClient.request("https://verifycode.example/captcha/gwsession", params, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse resp, JSONObject responseJson) {

                if (responseJson != null) {
                    Logger.log("lmq", responseJson.toString());
                    String code = responseJson.optString("code");
                    String msg = responseJson.optString("message");
                    // Opt getters are used, so missing fields inside data become "" or false
                    // instead of throwing.
                    if ("0".equals(code) && responseJson.has("data")) {
                        JSONObject data = responseJson.optJSONObject("data");
                        String sessionId = data.optString("sessionId");
                        boolean smsValid =  data.optBoolean("smsValid");
                        String gatewayChannel = data.optString("gatewayChannel");
                        // The body argument carries gatewayChannel. It is null on every failure
                        // path.
                        callback.onResult(1, "", sessionId, smsValid, gatewayChannel);
                    } else {
                        callback.onResult(-2, msg, "", false, null);
                    }
                } else {
                    callback.onResult(-2, resp.message, "", false, null);
                }
            }
        });
    }

}
