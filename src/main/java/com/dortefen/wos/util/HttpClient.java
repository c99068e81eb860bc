/*
 * Runs blocking HTTP GET and POST requests over HttpURLConnection and turns every outcome,
 * exceptions included, into a Response2 instead of throwing. Both request paths open the
 * connection through openUrl and createConnection, which use a mobile proxy when one is set;
 * applyConnectionSettings then applies timeouts and request properties. doPost writes either a
 * URL-encoded form or a multipart body, chosen by the Content-Type property. Codes of 400 and
 * above read the error stream into a FAILURE, lower codes read the body into a SUCCESS, and the
 * finally blocks close the stream and disconnect.
 */
package com.dortefen.wos.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wos.api.UploadConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class HttpClient {
    private static final String TAG = "[WUpload]";

    /**
     * Read once when the class loads, so later changes to the debug setting do not affect logging
     * here.
     */
    private static boolean debug = UploadConfig.isDebugEnabled();

    public static String httpScheme = "http://";

    private static final String POST = "POST";

    private static String userAgent = "Gmacs/2.0";

    /**
     * Result of one request; statusCode is -1 when no code could be read, for example when the
     * connection was never opened.
     */
    public static class Response2 {
        public static enum Status {
            SUCCESS, FAILURE
        }

        public final int statusCode;
        public final String body;
        public final Status status;

        public Response2(Status status, String body) {
            this(status, body, -1);
        }

        public Response2(Status status, String body, int code) {
            statusCode = code;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return "response: " +statusCode + " " + status +"; "+ body;
        }
    }

    public static Response2 get(Context context, String url) {
        return doGet(context, url, 30 * 1000, 30 * 1000, Collections.EMPTY_MAP);
    }

    /**
     * The params map goes to openUrl as request properties, so its entries become headers, not
     * query parameters.
     */
    public static Response2 doGet(Context context, String url, int connectTmo, int readTmo, Map<String, String> params) {
        if (debug) {
            Log.d(TAG, "get: [" + url + "] with timeouts: " + connectTmo + ", " + readTmo);
        }
        HttpURLConnection conn = null;
        Response2 response;
        InputStream is = null;
        int code = 0;
        try {
            conn = (HttpURLConnection) openUrl(context, url, connectTmo, readTmo, params);
            try {
                code = conn.getResponseCode();
            } catch (Throwable t) {
                throw new IOException(t.getMessage());
            }
            if (debug) Log.d(TAG, "Response code: " + code
                    + ", message: " + conn.getResponseMessage());

            // Error bodies use the safe reader, which returns null instead of throwing, so a
            // missing error stream leaves body null.
            if (code >= 400) {
                // error
                is = conn.getErrorStream();
                String error = IoUtils.readTextStreamSafe(is);
                if (debug) Log.w(TAG, "Error stream: " + error);
                response = new Response2(Response2.Status.FAILURE, error, code);
            } else {
                is = conn.getInputStream();
                String body = IoUtils.readTextStream(is);
                response = new Response2(Response2.Status.SUCCESS, body, code);
            }

        } catch (Exception e) {
            // If openUrl failed, conn is still null, so getResponseMessage throws and the fallback
            // keeps only the exception message with code -1; otherwise code holds its last value,
            // or 0 if the status was never read.
            String msg = e.getMessage();
            try {
                msg += "; message: " + conn.getResponseMessage();
                response = new Response2(Response2.Status.FAILURE, msg, code);
            } catch (Exception ex) {
                response = new Response2(Response2.Status.FAILURE, msg);
            }
        } finally {
            if (is != null) {
                IoUtils.closeQuietly(is);
            }
            if (conn != null) {
                conn.disconnect();
                disableKeepAliveForOldSdk();
            }
        }

        return response;
    }

    public static Response2 post(Context context, String url, Map<String, String> params, Map<String, String> headers) {
        return doPost(context, url, params, 30 * 1000, 30 * 1000, headers);
    }

    public static Response2 doPost(Context context, String url, Map<String, String> params,
                                  int connectTmo, int readTmo, Map<String, String> prop) {
        // A null or empty params map is rejected first, so every POST that goes out has at least
        // one field.
        if (TextUtils.isEmpty(url) || params == null || params.size() < 1) {
            return new Response2(Response2.Status.FAILURE, "Illegal arguments");
        }

        if (debug) {
            // The query built here is only logged; the fields travel in the request body.
            Log.d(TAG, "post: [" + buildUrl(url, params) + "] with timeouts: " + connectTmo + ", " + readTmo);
        }

        HttpURLConnection conn = null;
        Response2 response;
        InputStream is = null;
        int code = 0;
        try {
            conn = (HttpURLConnection) openUrl(context, url, connectTmo, readTmo, prop);
            conn.setRequestMethod(POST);
            conn.setDoOutput(true);

            // Multipart is used only when Content-Type starts with the exact string isMultipart
            // checks; applyConnectionSettings does not remove Content-Type from prop, so it is
            // still there at this point.
            if (prop != null && isMultipart(prop.get("Content-Type"))) {
                writeMultipart(new DataOutputStream(conn.getOutputStream()), params);
            } else {
                // After URL encoding the form is ASCII, so the default charset used by getBytes
                // does not change it.
                conn.getOutputStream().write(encodeForm(params).getBytes());
            }

            try {
                code = conn.getResponseCode();
            } catch (Throwable t) {
                if (debug) {
                    Log.d(TAG, "post() failed", t);
                }
                throw new IOException(t.getMessage());
            }

            if (debug) Log.d(TAG, "Response code: " + code
                    + ", message: " + conn.getResponseMessage());

            if (code >= 400) {
                // error
                is = conn.getErrorStream();
                String error = IoUtils.readTextStreamSafe(is);
                if (debug) Log.w(TAG, "Error stream: " + error);
                response = new Response2(Response2.Status.FAILURE, error, code);
            } else {
                is = conn.getInputStream();
                String body = IoUtils.readTextStream(is);
                response = new Response2(Response2.Status.SUCCESS, body, code);
            }

        } catch (Exception e) {
            if (debug) {
                Log.w(TAG, "post() failed.", e);
            }

            String msg = e.getMessage();
            try {
                // Unlike doGet, this asks for the status code again, so a response that arrived
                // before the failure keeps its real code; a null conn drops the code to -1.
                response = new Response2(Response2.Status.FAILURE, msg + "; message: " + conn.getResponseMessage(), conn.getResponseCode());
            } catch (Exception ex) {
                response = new Response2(Response2.Status.FAILURE, msg);
            }
        } finally {
            if (is != null) {
                IoUtils.closeQuietly(is);
            }
            if (conn != null) {
                conn.disconnect();
                disableKeepAliveForOldSdk();
            }
        }

        return response;
    }

    /**
     * Returns url, or "" when url is empty, followed by ?query when params encode to anything; a
     * null or empty map leaves the url unchanged.
     */
    private static String buildUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(url) ? "" : url);

        String query = encodeForm(params);
        if (!TextUtils.isEmpty(query)) {
            sb.append("?").append(query);
        }

        return sb.toString();
    }

    /**
     * Writes each entry as a text/plain form-data part and then the closing delimiter, and writes
     * nothing for a null or empty map. writeBytes sends only the low byte of each char, so names
     * and part headers go out one byte per char while values are UTF-8. The delimiter lines must
     * stay in step with the boundary that isMultipart matches.
     */
    private static void writeMultipart(DataOutputStream out, Map<String, String> params) throws IOException {
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                out.writeBytes("-------------------------------GMACSv5v5v5v5\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
                out.writeBytes("Content-Type: text/plain\r\n");
                out.writeBytes("\r\n");
                out.write((entry.getValue() + "\r\n").getBytes("UTF-8"));
            }

            out.writeBytes("-------------------------------GMACSv5v5v5v5--\r\n");
        }
    }

    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order; a map that yields a
     * to "x y" and then b to "1" gives a=x+y&b=1, and a null or empty map gives null.
     */
    private static String encodeForm(Map<String, String> params) {
        String s = null;
        if (params != null && params.size() != 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<String,String>> itr = params.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String,String> entry = itr.next();
                sb.append(URLEncoder.encode(entry.getKey()))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue()));

                if (itr.hasNext()) {
                    sb.append("&");
                }
            }

            s = sb.toString();
        }

        return s;
    }

    /**
     * Negative timeouts keep the connection defaults. ChunkedStreamingMode, UseCaches and
     * InstanceFollowRedirects are removed from prop and applied as connection settings, so a map
     * holding them must be mutable and is changed for the caller. Every entry that remains is sent
     * as a request header, and the casts expect an HTTP or HTTPS URL.
     */
    public static void applyConnectionSettings(URLConnection conn, int connectTmo, int readTmo,
                                                Map<String, String> prop) {
        if (connectTmo >= 0) {
            conn.setConnectTimeout(connectTmo);
            if (debug) Log.v(TAG, "Connect timeout: " + connectTmo);
        }
        if (readTmo >= 0) {
            conn.setReadTimeout(readTmo);
            if (debug) Log.v(TAG, "Read timeout: " + readTmo);
        }

        // default user agent
        if (prop == null || !prop.containsKey("User-Agent")) {
            conn.setRequestProperty("User-Agent", userAgent);
            if (debug) Log.v(TAG, "Property User-Agent: " + userAgent);
        }

        if (prop != null && !prop.isEmpty()) {

            String value = prop.remove("ChunkedStreamingMode");
            if (value != null) {
                ((HttpURLConnection) conn).setChunkedStreamingMode(Integer.parseInt(value));
                if (debug) Log.v(TAG, "setChunkedStreamingMode " + value);
            }
            value = prop.remove("UseCaches");
            if (value != null) {
                conn.setUseCaches(Boolean.parseBoolean(value));
            if (debug) Log.v(TAG, "setUseCaches " + value);
            }
            value = prop.remove("InstanceFollowRedirects");
            // When the key is absent, redirects are switched on explicitly, but only when prop is
            // non-empty; with no properties the connection keeps its default.
            if (value != null) {
                ((HttpURLConnection) conn).setInstanceFollowRedirects(Boolean.parseBoolean(value));
                if (debug) Log.v(TAG, "setInstanceFollowRedirects " + value);
            } else {
                ((HttpURLConnection) conn).setInstanceFollowRedirects(true);
            }

            // The Keep-Alive header is added only when at least one entry is left after the
            // control keys are removed.
            if (!prop.isEmpty()) {
                for (Map.Entry<String, String> param : prop.entrySet()) {
                    conn.setRequestProperty(param.getKey(), param.getValue());
                    if (debug) Log.v(TAG, "Property " + param.getKey() + ": " + param.getValue());
                }
                // 设置一个请求头，让服务端知道连接要保持着
                conn.setRequestProperty("Connection", "Keep-Alive");
            }
        }
    }

    public static URLConnection openUrl(Context context, String url, int connectTmo, int readTmo,
                                        Map<String, String> prop) throws IOException {
            return createConnection(context, new URL(url), connectTmo, readTmo, prop);
    }

    public static URLConnection createConnection(Context context, URL url, int connectTmo, int readTmo, Map<String, String> prop) throws IOException {
        URLConnection conn = null;

        NetworkInfo active = NetworkUtils.getActiveNetworkInfo(context);

        // On a mobile network with a system proxy host and port both set, the request goes through
        // that HTTP proxy; in every other case a direct connection is opened.
        if (NetworkUtils.isMobile(active)) {
            if (debug) {
                Log.v(TAG, "Active network info: " + active);
            }
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            if (-1 != proxyPort && !TextUtils.isEmpty(proxyHost)) {
                if (debug) Log.d(TAG, "Connecting through proxy " + proxyHost + ":" + proxyPort);
                java.net.Proxy.Type type = java.net.Proxy.Type.HTTP;
                conn = url.openConnection(new java.net.Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
            }
        }

        if (null == conn) {
            conn = url.openConnection();
        }

        applyConnectionSettings(conn, connectTmo, readTmo, prop);

        return conn;
    }

    private static boolean isMultipart(String contentType) {
        return !TextUtils.isEmpty(contentType) && contentType.startsWith("multipart/form-data; boundary=-----------------------------GMACSv5v5v5v5");
    }

    private static void disableKeepAliveForOldSdk() {
        // Build.VERSION.SDK is the API level as a string; below 8 this sets http.keepAlive to
        // false for the whole process after each disconnect.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
