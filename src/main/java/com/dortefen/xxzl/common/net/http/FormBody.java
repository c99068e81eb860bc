package com.dortefen.xxzl.common.net.http;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * The fields of a JSON object as a URL-encoded form body.
 */
public class FormBody {
    private JSONObject fields;

    public FormBody(JSONObject fields) {
        this.fields = fields;
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(fields.optString(key), "UTF-8"));
            }
        }
        return sb.toString().getBytes("UTF-8");
    }
}
