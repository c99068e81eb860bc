package com.dortefen.certify.http;

import org.json.JSONObject;

/**
 * Base of the server's JSON beans. toString gives the JSON text, so a bean can travel as a string
 * ("q") and be read back on the next page.
 */
public class JsonWrapper {
    protected final JSONObject object;

    public JsonWrapper(JSONObject object) {
        this.object = object == null ? new JSONObject() : object;
    }

    public String optString(String key) {
        return object.optString(key);
    }

    public int optInt(String key) {
        return object.optInt(key);
    }

    public boolean optBoolean(String key) {
        return object.optBoolean(key);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
