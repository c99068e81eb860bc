package com.dortefen.xxzl.common.net.bean;

import com.dortefen.xxzl.common.utils.LogWritter;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * The fields of a JSON object as multipart/form-data parts.
 */
public class MultipartBody {
    private JSONObject fields;
    private String boundary;

    public MultipartBody(JSONObject fields) {
        this.fields = fields;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sb.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                    .append(fields.optString(key)).append("\r\n");
        }
        sb.append("--").append(boundary).append("--\r\n");
        try {
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            LogWritter.d("MultipartBody", e.toString());
            throw e;
        }
    }
}
