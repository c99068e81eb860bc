package com.dortefen.certify.http;

import org.json.JSONObject;

/** The pay page's start: its hint, the identity already proved and whether one is (pass). */
public class CertifyInfo extends JsonWrapper {
    public CertifyInfo(JSONObject object) {
        super(object);
    }

    public String getHint() {
        return optString("hint");
    }

    public String getName() {
        return optString("name");
    }

    public String getIdentityCard() {
        return optString("identityCard");
    }

    public boolean isPass() {
        return optBoolean("pass");
    }
}
