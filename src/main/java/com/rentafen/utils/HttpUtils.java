package com.rentafen.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * {@link URLConnection} based HTTP utilities.
 * <p/>
 * Technically, HttpUtils is a generic HTTP utilities intended to send/receive data with a RESTful style. So using
 * methods such as {@link #get(Context, String)}, {@link #post(Context, String, Map, Map)} for most RESTful requests
 * are available, and/or even {@link #openConnection(Context, URL, int, int, Map)} can be used to send wide range of
 * HTTP requests.
 */
public final class HttpUtils {
    /**
     * Log tag shared by this class and Response, so all entries from these utilities can be
     * filtered together.
     */
    private static final String TAG = "HttpUtils";

    // Set TRUE to enable debug
    private static boolean DEBUG = true;

    /**
     * Timeouts are in milliseconds, as URLConnection expects.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;
    public static final int TIMEOUT_TEN_SECONDS = 10 * 1000;
    private static final boolean USE_APACHE_HTTP_CLIENT = true;
    /**
     * Set the default size of the io buffer.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";
    /**
     * The boundary written between multipart parts. It is also part of MULTIPART_FORM_DDATA, so
     * the Content-Type header and the body always carry the same value.
     */
    public static final String BOUNDARY = "-----------------------------GMACSv5v5v5v5";
    public static final String MULTIPART_FORM_DDATA = "multipart/form-data; boundary=" + BOUNDARY;
    public static final String CONTENT_TYPE_FORM_DATA = "multipart/form-data";

    public static final String PREFIX = "--";
    public static final String CRLF = "\r\n";

    private static String sDefaultUserAgent = "Gmacs/2.0";

    public static final String K_AUTHORIZATION = "Authorization";
    public static final String K_CONTENT_TYPE = "Content-Type";

    public static final String PROP_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String PROP_VALUE_ACCEPT_ENCODING_IDENTITY = "identity";
    public static final String PROP_FIELD_CONNECTION = "Connection";
    public static final String PROP_FIELD_USER_AGENT = "User-Agent";
    public static final String PROP_VALUE_CONNECTION_CLOSE = "close";
    /**
     * Pseudo-headers: setRequestProperties takes these keys out of a copy of the header map and applies them
     * as URLConnection settings instead of sending them.
     */
    public static final String PROP_USE_CACHES = "UseCaches";
    public static final String PROP_INSTANCE_FOLLOW_REDIRECTS = "InstanceFollowRedirects";
    public static final String PROP_CHUNKED_STREAMING_MODE = "ChunkedStreamingMode";

    /**
     * Stores the HTTP response, including the response code and associated data.
     */
    public static class Response {
        private static final String TAG = "HttpUtils";

        /**
         * Response code for indicating a failed or successful request
         */
        public enum Status {SUCCESS, FAILURE}

        /**
         * The HTTP response code, -1 if not given.
         */
        public final int code;

        /**
         * The HTTP response data, might be {@code null}
         */
        public final String response;

        public final Status status;

        /**
         * Used for failures, so code stays -1 when no HTTP status is known.
         */
        public Response(Status status, String response) {
            this(status, response, -1);
        }

        public Response(Status status, String response, int code) {
            this.code = code;
            this.response = response;
            this.status = status;
        }

        @Override
        public String toString() {
            return "response: " + code + " " + status + "; " + response;
        }
    }

    public static String getDefaultUserAgent(Context context) {
        return sDefaultUserAgent;
    }

    public static Response get(Context context, String baseUrl, Map<String, String> paras,
                               Map<String, String> headers) {
        return get(context, getUrlWithParas(baseUrl, paras), DEFAULT_CONNECT_TIMEOUT,
                DEFAULT_READ_TIMEOUT, headers);
    }

    public static Response get(Context context, String baseUrl, Map<String, String> paras) {
        return get(context, getUrlWithParas(baseUrl, paras), DEFAULT_CONNECT_TIMEOUT,
                DEFAULT_READ_TIMEOUT, Collections.EMPTY_MAP);
    }

    public static Response get(Context context, String urlString) {
        return get(context, urlString, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                Collections.EMPTY_MAP);
    }

    public static Response get(Context context, String urlString, int connectTimeout,
                               int readTimeout) {
        return get(context, urlString, connectTimeout, readTimeout, Collections.EMPTY_MAP);
    }

    public static Response get(Context context, String baseUrl, Map<String, String> paras,
                               int connectTimeout, int readTimeout) {
        return get(context, baseUrl, paras, connectTimeout, readTimeout, Collections.EMPTY_MAP);
    }

    public static Response get(Context context, String baseUrl, Map<String, String> paras,
                               int connectTimeout, int readTimeout, Map<String, String> headers) {
        return get(context, getUrlWithParas(baseUrl, paras), connectTimeout, readTimeout, headers);
    }

    /**
     * Returns SUCCESS with the body for any status below 400, and FAILURE otherwise. Exceptions
     * never escape: every error becomes a FAILURE Response.
     */
    public static Response get(Context context, String urlString, int connectTimeout,
                               int readTimeout, Map<String, String> headers) {
        if (DEBUG) {
            Log.d(TAG, "get: [" + urlString + "] with timeouts: "
                    + connectTimeout + ", " + readTimeout);
        }

        InputStream in = null;
        HttpURLConnection conn = null;
        // Stays 0 when getResponseCode throws. Because 0 is below 400, the success branch then
        // runs, getInputStream usually throws, and the outer catch reports FAILURE with code 0.
        int responseCode = 0;

        try {
            conn = (HttpURLConnection) openConnection(context, urlString, connectTimeout,
                    readTimeout, headers);
            try {
                responseCode = conn.getResponseCode();
            } catch (Throwable t) {
                // 对于degrade网络，可能在此处就抛出IOException
            }
            if (DEBUG) {
                Log.d(TAG, "Response code: " + responseCode
                        + ", message: " + conn.getResponseMessage());
            }

            // For HTTP errors the status is not passed on, so Response.code is -1. The body comes
            // from the error stream. It is null when the read fails, including when getErrorStream
            // returns null.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                in = conn.getErrorStream();
                String str = readTextStreamQuietly(in);
                if (DEBUG) {
                    Log.w(TAG, "Error stream: " + str);
                }
                return new Response(Response.Status.FAILURE, str);
            } else {
                in = conn.getInputStream();
                String str = readTextStream(in);
                return new Response(Response.Status.SUCCESS, str, responseCode);
            }
        } catch (Exception e) {
            // conn is null if openConnection threw, and getResponseMessage can also throw. In both
            // cases the fallback keeps only the exception message.
            try {
                return new Response(Response.Status.FAILURE,
                        e.getMessage() + "; message: " + conn.getResponseMessage(), responseCode);
            } catch (Exception ex) {
                return new Response(Response.Status.FAILURE, e.getMessage());
            }
        } finally {
            // The stream is closed before disconnect, whichever branch returned.
            if (in != null) {
                closeQuietly(in);
            }

            if (conn != null) {
                conn.disconnect();
                // Don't forgot to disabled connection reuse
                disableConnectionReuseIfNecessary();
            }
        }
    }

    public static Response post(Context context, String urlString, Map<String, String> paras) {
        return post(context, urlString, paras, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static Response post(Context context, String urlString, Map<String, String> paras,
                                Map<String, String> headers) {
        return post(context, urlString, paras, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                headers);
    }

    public static Response post(Context context, String urlString, Map<String, String> paras,
                                int connectTimeout, int readTimeout) {
        return post(context, urlString, paras, connectTimeout, readTimeout, Collections.EMPTY_MAP);
    }

    public static Response post(Context context, String urlString, Map<String, String> paras,
                                int connectTimeout, int readTimeout, Map<String, String> headers) {
        // Rejected before any network access. A POST here always needs at least one parameter.
        if (TextUtils.isEmpty(urlString) || paras == null || paras.size() < 1) {
            return new Response(Response.Status.FAILURE, "Illegal arguments");
        }

        if (DEBUG) {
            Log.d(TAG, "post: [" + getUrlWithParas(urlString, paras) + "] with timeouts: "
                    + connectTimeout + ", " + readTimeout);
        }
        InputStream in = null;
        HttpURLConnection conn = null;

        try {
            int responseCode;
            conn = (HttpURLConnection) openConnection(context, urlString, connectTimeout,
                    readTimeout, headers);
            // The method and doOutput must be set before getOutputStream, because that call
            // connects.
            conn.setRequestMethod(REQUEST_METHOD_POST);
            conn.setDoOutput(true);

            // 将参数传递给服务端
            if (headers != null && isMultipartFormData(headers.get(K_CONTENT_TYPE))) {
                // multipart form data
                writeMulitePartDataParams(new DataOutputStream(conn.getOutputStream()), paras);
            } else {
                // default
                conn.getOutputStream().write(getParamsString(paras).getBytes());
            }

            try {
                // getResponseCode sends the request and waits for the reply, so it must come after
                // the body is written.
                responseCode = conn.getResponseCode();
            } catch (Throwable ignored) {
                responseCode = 0;
                if (DEBUG) {
                    Log.d(TAG, "post() failed", ignored);
                }
            }
            if (DEBUG) {
                Log.d(TAG, "Response code: " + responseCode
                        + ", message: " + conn.getResponseMessage());
            }

            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                in = conn.getErrorStream();
                String str = readTextStreamQuietly(in);
                if (DEBUG) {
                    Log.w(TAG, "Error stream: " + str);
                }
                return new Response(Response.Status.FAILURE, str);
            } else {
                in = conn.getInputStream();
                String str = readTextStream(in);
                return new Response(Response.Status.SUCCESS, str, responseCode);
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.w(TAG, "post() failed.", e);
            }
            try {
                // conn.getResponseCode can throw again here. The inner catch then falls back to
                // the message alone.
                return new Response(Response.Status.FAILURE,
                        e.getMessage() + "; message: " + conn.getResponseMessage(),
                        conn.getResponseCode());
            } catch (Exception ex) {
                return new Response(Response.Status.FAILURE, e.getMessage());
            }
        } finally {
            if (in != null) {
                closeQuietly(in);
            }

            if (conn != null) {
                conn.disconnect();

                // Don't forgot to disabled connection reuse
                disableConnectionReuseIfNecessary();
            }
        }
    }

    private static String getUrlWithParas(String baseUrl, Map<String, String> paras) {
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtils.isEmpty(baseUrl) ? "" : baseUrl);

        String temp = getParamsString(paras);
        if (!TextUtils.isEmpty(temp)) {
            sb.append("?").append(temp);
        }
        return sb.toString();
    }

    /**
     * Each entry becomes its own text/plain part, and a closing "--boundary--" line ends the body.
     * Example for {k=v}: "--B", "Content-Disposition: form-data; name=\"k\"", "Content-Type:
     * text/plain", an empty line, "v", then "--B--", each ending in CRLF. Names and values are
     * written as UTF-8.
     */
    private static void writeMulitePartDataParams(DataOutputStream dos, Map<String, String> paras)
            throws IOException {
        if (paras == null || paras.isEmpty()) {
            return;
        }

        for (Iterator<Map.Entry<String, String>> it = paras.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            dos.writeBytes(PREFIX + BOUNDARY + CRLF);
            dos.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF).getBytes("UTF-8"));
            dos.writeBytes("Content-Type: text/plain" + CRLF);
            dos.writeBytes(CRLF);

            dos.write((entry.getValue() + CRLF).getBytes("UTF-8"));
        }
        dos.writeBytes(PREFIX + BOUNDARY + PREFIX + CRLF);
    }

    /**
     * 将所有参数转化成字符串
     */
    private static String getParamsString(Map<String, String> paras) {
        // Returns null rather than "" for no parameters. Callers check for empty before using it.
        if (paras == null || paras.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = paras.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            // Uses the single-argument URLEncoder.encode, which relies on the platform default
            // charset and turns spaces into "+". Pairs follow the map's iteration order.
            sb.append(URLEncoder.encode(entry.getKey())).append("=")
                    .append(URLEncoder.encode(entry.getValue()));
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Get the actual redirected URL of baseUrl with the default user agent.
     * <p/>
     * Refer to: {@link #getFinalRedirectedUrl(String, String)}.
     *
     * @param baseUrl The frequently used url which might has 301/302 jumps to the real media source, such as some short
     *                urls.
     * @return The real url to the media data, or the original url if redirected code was missing.
     */
    public static String getFinalRedirectedUrl(String baseUrl) {
        return getFinalRedirectedUrl(baseUrl, sDefaultUserAgent);
    }

    /**
     * Get the actual redirected URL of baseUrl which might has HTTP 301/302 redirection. All intermediate URLs will be
     * ignored, only the final url is returned for the caller.
     *
     * @param baseUrl The frequently used url which might has 301/302 jumps to the real media source, such as some short
     *                urls.
     * @return The real url to the media data, the original url if redirected code was missing, or {@code null} if
     * the request failed.
     */
    public static String getFinalRedirectedUrl(String baseUrl, String userAgent) {
        if (DEBUG) {
            Log.d(TAG, "Getting final redirected url of " + baseUrl + " ...");
        }

        HttpURLConnection conn = null;
        String finalUrl = baseUrl;
        boolean finished = false;
        Set<String> visited = new HashSet<String>();
        visited.add(baseUrl);
        // Redirects are followed by hand, one request per hop, so each intermediate Location can
        // be inspected. The loop ends on a non-3xx status, an empty Location, or a Location equal
        // to a URL already visited.
        do {
            try {
                conn = (HttpURLConnection) new URL(finalUrl).openConnection();
                if (!TextUtils.isEmpty(userAgent)) {
                    conn.setRequestProperty("User-Agent", userAgent);
                    if (DEBUG) {
                        Log.v(TAG, "User agent: " + conn.getRequestProperties()
                                .get("User-Agent").get(0));
                    }
                }

                // Automatic redirects must stay off. Otherwise getResponseCode would report the
                // status of the last hop and no 3xx would ever be seen.
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (DEBUG) {
                    Log.d(TAG, "\tResponse code: " + responseCode);
                }

                // Redirect: 3xx
                if (responseCode / 100 == 3) {
                    String redirectUrl = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        redirectUrl = new URL(new URL(finalUrl), redirectUrl).toString();
                    }

                    // Stop if 'Location' is the same url or one already visited
                    if (TextUtils.isEmpty(redirectUrl) || finalUrl.equals(redirectUrl)
                            || !visited.add(redirectUrl)) {
                        finished = true;
                    } else {
                        finished = false;
                        finalUrl = redirectUrl;

                        if (DEBUG) {
                            Log.d(TAG, "\tRedirected url: " + finalUrl);
                        }
                    }
                } else {
                    // Not redirected, the current url is the final one
                    finished = true;
                }
            } catch (MalformedURLException e) {
                // Stop with the current url
                finished = true;
            } catch (Throwable t) {
                if (DEBUG) {
                    Log.w(TAG, "Failed to get the redirected url", t);
                }
                // Any other failure, such as a timeout or I/O error, returns null rather than a
                // partial result.
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Don't forgot to disabled connection reuse
                disableConnectionReuseIfNecessary();
            }
        } while (!finished);

        if (DEBUG) {
            Log.d(TAG, "Final redirected url: " + finalUrl);
        }

        return finalUrl;
    }

    /**
     * Sets the basic request properties for the given {@link URLConnection}.
     *
     * @param connectTimeout use default connect timeout if < 0
     * @param readTimeout    use default read timeout if < 0
     */
    public static void setRequestProperties(URLConnection connection, int connectTimeout,
                                            int readTimeout) {
        setRequestProperties(connection, connectTimeout, readTimeout, Collections.EMPTY_MAP);
    }

    /**
     * Sets the basic request properties for the given {@link URLConnection}.
     *
     * @param connectTimeout use default connect timeout if < 0
     * @param readTimeout    use default read timeout if < 0
     * @param headers        request properties, the default user agent is used if none is given
     */
    public static void setRequestProperties(URLConnection connection, int connectTimeout,
                                            int readTimeout, Map<String, String> headers) {
        // Negative values leave the connection's existing timeout in place. Zero is passed on, and
        // URLConnection treats it as no timeout.
        if (connectTimeout >= 0) {
            connection.setConnectTimeout(connectTimeout);
            if (DEBUG) {
                Log.v(TAG, "Connect timeout: " + connectTimeout);
            }
        }

        if (readTimeout >= 0) {
            connection.setReadTimeout(readTimeout);
            if (DEBUG) {
                Log.v(TAG, "Read timeout: " + readTimeout);
            }
        }

        // The key lookup is case-sensitive. A "user-agent" key gets the default sent too, and is
        // then set again by the header loop below.
        if (headers == null || !headers.containsKey(PROP_FIELD_USER_AGENT)) {
            connection.setRequestProperty(PROP_FIELD_USER_AGENT, sDefaultUserAgent);
            if (DEBUG) {
                Log.v(TAG, "Property " + PROP_FIELD_USER_AGENT + ": "
                        + sDefaultUserAgent);
            }
        }

        // Add other headers
        if (headers != null && !headers.isEmpty()) {
            headers = new HashMap<String, String>(headers);
            // Don't set chunked streaming mode for default
            String chunkedStreamingMode = headers.remove(PROP_CHUNKED_STREAMING_MODE);
            // The value must parse as an int, or NumberFormatException propagates to the caller.
            if (chunkedStreamingMode != null) {
                ((HttpURLConnection) connection).setChunkedStreamingMode(
                        Integer.parseInt(chunkedStreamingMode));
                if (DEBUG) {
                    Log.v(TAG, "setChunkedStreamingMode " + chunkedStreamingMode);
                }
            }

            // Don't set cache for default
            String useCaches = headers.remove(PROP_USE_CACHES);
            if (useCaches != null) {
                // parseBoolean treats anything other than "true" (in any case) as false.
                connection.setUseCaches(Boolean.parseBoolean(useCaches));
                if (DEBUG) {
                    Log.v(TAG, "setUseCaches " + useCaches);
                }
            }

            // Follow the redirect
            String instaceFollowRedirects = headers.remove(PROP_INSTANCE_FOLLOW_REDIRECTS);
            if (instaceFollowRedirects != null) {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(
                        Boolean.parseBoolean(instaceFollowRedirects));
                if (DEBUG) {
                    Log.v(TAG, "setInstanceFollowRedirects " + instaceFollowRedirects);
                }
            } else {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
            }

            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> prop : headers.entrySet()) {
                    connection.setRequestProperty(prop.getKey(), prop.getValue());
                    if (DEBUG) {
                        // Credentials are not written to the log
                        Log.v(TAG, "Property " + prop.getKey() + ": "
                                + (K_AUTHORIZATION.equalsIgnoreCase(prop.getKey()) ? "***" : prop.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Opens an {@link HttpURLConnection} for the give URL string, and sets the connect and read timeouts.
     * <p>
     * Note: Any network activities should avoid running on UI thread on Android 4+ devices. Please always keep in
     * mind and ensure your app does not run any network activities on UI thread directly.
     */
    public static URLConnection openConnection(Context context, String urlString, int connectTimeout,
                                               int readTimeout) throws IOException {
        return openConnection(context, urlString, connectTimeout, readTimeout, Collections.EMPTY_MAP);
    }

    /**
     * Opens an {@link HttpURLConnection} for the give URL string, and sets the connect and read timeouts.
     * <p/>
     * Refer to: {@link #openConnection(Context, URL, int, int, Map)}.
     */
    public static URLConnection openConnection(Context context, String urlString, int connectTimeout,
                                               int readTimeout, Map<String, String> headers) throws IOException {
        return openConnection(context, new URL(urlString), connectTimeout, readTimeout, headers);
    }

    /**
     * Opens an {@link HttpURLConnection} for the give URL, and sets the connect and read timeouts.
     * <p/>
     * Refer to: {@link #openConnection(Context, String, int, int, Map)}.
     */
    public static URLConnection openConnection(Context context, URL url, int connectTimeout,
                                               int readTimeout, Map<String, String> headers) throws IOException {
        URLConnection connection = null;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (isMobileDataConnected(info)) {
            if (DEBUG) {
                Log.v(TAG, "Active network info: " + info);
            }

            // Using the HTTP proxy for mobile data connections
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            // A proxy is used only when the active network is mobile data and a default proxy host
            // and port are configured. All other connections go direct.
            if (-1 != proxyPort && !TextUtils.isEmpty(proxyHost)) {
                if (DEBUG) {
                    Log.d(TAG, "Connecting through proxy " + proxyHost + ":" + proxyPort);
                }
                // The default proxy is an HTTP proxy, whatever the URL scheme.
                java.net.Proxy.Type proxyType = java.net.Proxy.Type.HTTP;
                java.net.Proxy proxy = new java.net.Proxy(proxyType,
                        new InetSocketAddress(proxyHost, proxyPort));
                connection = url.openConnection(proxy);
            }
        }

        if (null == connection) {
            connection = url.openConnection();
        }
        // Applied after the connection is created, whether it goes through the proxy or direct,
        // and before it connects.
        setRequestProperties(connection, connectTimeout, readTimeout, headers);
        return connection;
    }

    private static boolean isMultipartFormData(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return false;
        }
        // The prefix must include the boundary, so only bodies this class can write are treated as
        // multipart.
        return contentType.startsWith(MULTIPART_FORM_DDATA);
    }

    /**
     * Reads the input stream and converts it into a {@code String} object, then returns.
     *
     * @param in stream for reading
     */
    public static String readTextStream(InputStream in) throws IOException {
        // Decodes with the platform default charset. Every line, including the last, gets a "\n",
        // so "\r\n" endings become "\n". The stream is not closed here; callers close it.
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line).append("\n");
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            // On OutOfMemoryError an IOException is thrown, so no partial text is returned.
            Log.e(TAG, "readTextStream failed", outOfMemoryError);
            throw (IOException) new IOException("Out of memory").initCause(outOfMemoryError);
        }
        return sb.toString();
    }

    /**
     * @see #readTextStream(InputStream)
     */
    public static String readTextStreamQuietly(InputStream in) {
        // Returns null on any failure, including a null stream, so callers must accept a null
        // body.
        String data = null;
        try {
            data = readTextStream(in);
        } catch (Throwable ignored) {
        }
        return data;
    }

    /**
     * Closes the cursor, if it is not null, quietly.
     *
     * @param c cursor
     */
    public static void closeQuietly(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // No-op
            }
        }
    }

    /**
     * Closes the closeable object quietly, which implement the {@code java.io.Closeable} interface, such as
     * {@link InputStream}, {@code OutputStream}, etc.
     *
     * @param obj stream object
     */
    public static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                // No-op
            }
        }
    }

    /**
     * Gets active network info.
     *
     * @return retrieves details about the network that is currently active and connected, MAYBE {@code null}
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // getActiveNetworkInfo may return null when no network is active. isNetworkConnected
        // handles that case.
        ConnectivityManager cm = getSystemService(context, Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Gets the system service for this context.
     *
     * @param name service name
     * @return The system service
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(Context context, String name) {
        // The application context is used so the lookup does not depend on the lifetime of the
        // passed context.
        return (T) context.getApplicationContext().getSystemService(name);
    }

    /**
     * Determines whether the mobile data network connection is established.
     *
     * @param activeNetwork network info from {@link ConnectivityManager#getActiveNetworkInfo()}
     */
    public static boolean isMobileDataConnected(NetworkInfo activeNetwork) {
        // isNetworkConnected fails first on null info, so getType is never called on null.
        return isNetworkConnected(activeNetwork) && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Determines whether the current network is available.
     *
     * @return TRUE if network is available, FALSE otherwise
     */
    public static boolean isNetworkConnected(Context context) {
        return isNetworkConnected(getActiveNetworkInfo(context));
    }

    /**
     * Determines whether the current network is available.
     *
     * @return TRUE if network is available, FALSE otherwise
     */
    public static boolean isNetworkConnected(NetworkInfo activeNetwork) {
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static void disableConnectionReuseIfNecessary() {
        // Build.VERSION.SDK is a string, so it is parsed. Below Froyo, keep-alive is switched off
        // through a process-wide system property, which affects every later HttpURLConnection in
        // the app.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
