package com.dortefen.xxzl.ianus.safety;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Form POSTs to the verification server, off the main thread; the callback runs on the main
 * thread with the decoded JSON body.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void request(String url, HashMap<String, String> form, HttpCallback callback) {
        post(url, form, callback);
    }

    /**
     * callback may be null when the answer does not matter.
     */
    public static void post(final String url, final HashMap<String, String> form, final HttpCallback callback) {
        final HttpRequest request = new FormRequest(url, form);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse resp = new HttpResponse();
                JSONObject json = null;
                try {
                    resp.data = send(request, resp);
                    Object parsed = ResponseParser.parseResponse(Codec.forBody(resp.data).decode(resp.data), "UTF-8");
                    if (parsed instanceof JSONObject) {
                        json = (JSONObject) parsed;
                    } else {
                        resp.message = "HTTP " + resp.code + ": " + parsed;
                    }
                } catch (Exception e) {
                    Logger.log(TAG, url + " " + e);
                    resp.message = String.valueOf(e.getMessage());
                }
                final JSONObject data = json;
                if (callback != null) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(request, resp, data);
                        }
                    });
                }
            }
        });
    }

    private static byte[] send(HttpRequest request, HttpResponse resp) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(request.getMethod());
            for (Object entry : request.getHeaders().entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.getBody());
            }
            resp.code = conn.getResponseCode();
            InputStream in = resp.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** A URL-encoded form. */
    private static class FormRequest extends HttpRequest {
        private final String url;
        private final HashMap<String, String> form;

        FormRequest(String url, HashMap<String, String> form) {
            this.url = url;
            this.form = form;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public byte[] getBody() {
            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, String> e : form.entrySet()) {
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                return sb.toString().getBytes("UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public HashMap getHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            return headers;
        }
    }
}
