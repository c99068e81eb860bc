package com.dortefen.certify.http;

import org.json.JSONObject;

/**
 * Answer of the real-name submission: the result page's url, or, when the ID number is bound to
 * another account, whether an appeal goes through the complaint form (shen) and the other
 * account's id (tuid).
 */
public class RealNameData extends JsonWrapper {
    public RealNameData(JSONObject object) {
        super(object);
    }

    public String getUrl() {
        return optString("url");
    }

    public boolean getShen() {
        return optBoolean("shen");
    }

    public String getTUID() {
        return optString("tuid");
    }
}
