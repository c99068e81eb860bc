package com.dortefen.xxzl.ianus.safety;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The callback argument is never invoked. A successful body is handed to
 * SignatureConfig.saveConfig.
 */
public class StoreCodeClient implements StoreCodeApi {
    @Override
    public void fetchCode(String storeId, StoreCodeCallback callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("storeId", storeId);
        params.put("clientType", "2");
        HttpClient.request("https://verifycode.example/captcha/gc", params, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse resp, JSONObject responseJson) {
                if (responseJson != null) {
                    Logger.log("liminqi", responseJson.toString());
                    // optInt returns 0 for a missing code, so a body with data but no code still
                    // counts as success.
                    if (responseJson.optInt("code") == 0 && responseJson.has("data")) {
                        String newEt = responseJson.optString("data");
                        // params never holds a "sign" entry, so oldEt is always null here.
                        String oldEt = params.get("sign");
                        SignatureConfig.getInstance().saveConfig(oldEt, newEt);
                    }
                }
            }
        });
    }
}
