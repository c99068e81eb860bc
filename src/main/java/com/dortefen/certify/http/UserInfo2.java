package com.dortefen.certify.http;

import org.json.JSONObject;

/** The identity a page is given: name and ID number, and whether a face check has passed. */
public class UserInfo2 extends JsonWrapper {
    public UserInfo2(JSONObject object) {
        super(object);
    }

    public String getName() {
        return optString("name");
    }

    public String getIdentityCard() {
        return optString("identityCard");
    }

    /** Whether the user has passed a face check already. */
    public boolean facePass() {
        return optBoolean("facePass");
    }
}
