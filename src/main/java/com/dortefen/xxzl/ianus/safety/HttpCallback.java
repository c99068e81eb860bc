package com.dortefen.xxzl.ianus.safety;

import org.json.JSONObject;

public interface HttpCallback {
    /**
     * data is the parsed JSON body, or null with resp.message telling why.
     */
    void onResponse(HttpRequest request, HttpResponse resp, JSONObject data);
}
