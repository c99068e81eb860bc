package com.dortefen.certify.http;

import org.json.JSONObject;

/** A licence photo on the server: its url, and the review state with the reason of a refusal. */
public class UploadResult extends JsonWrapper {
    public UploadResult(JSONObject object) {
        super(object);
    }

    public String getUrl() {
        return optString("url");
    }

    public String getReason() {
        return optString("reason");
    }

    public int getState() {
        return optInt("state");
    }
}
