/*
 * Wraps a JSON object and reads its rid field as a string through the inherited optString.
 */
package com.dortefen.certify.http;

import org.json.JSONObject;

public class JsonResponse extends JsonWrapper {
    public JsonResponse(JSONObject object) {
        super(object);
    }

    public String rid() {
        return optString("rid");
    }
}
