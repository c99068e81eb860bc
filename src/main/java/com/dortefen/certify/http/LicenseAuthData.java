package com.dortefen.certify.http;

import org.json.JSONObject;

/** Answer of the licence form when a captcha is asked for: the captcha session. */
public class LicenseAuthData extends JsonWrapper {
    public LicenseAuthData(JSONObject object) {
        super(object);
    }

    public String getSessionId() {
        return optString("sessionId");
    }
}
