package com.dortefen.certify.http;

import org.json.JSONObject;

/** The corporate account's state as its index answers it: {status, msg, body}. */
public abstract class AuthStatusResponse extends JsonWrapper {
    public AuthStatusResponse(JSONObject object) {
        super(object);
    }

    public int getStatus() {
        return optInt("status");
    }

    public String getMsg() {
        return optString("msg");
    }
}
