package com.dortefen.certify.http;

import org.json.JSONObject;

/**
 * The user's state for one certification item, as the item's index answers it; it also carries
 * what the server already knows of the user (name, identityCard), which the page prefills.
 */
public class AuthState extends JsonWrapper {
    public AuthState(JSONObject object) {
        super(object);
    }

    /** 1 = passed. */
    public int getStatus() {
        return optInt("status");
    }

    public int doubt() {
        return optInt("doubt");
    }
}
