package com.dortefen.wbpush.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS settings of the push connections: the platform's trust and host name checks.
 */
public class SslHelper {
    public static final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /** null keeps the connection's default socket factory. */
    public static SSLContext getSslContext() {
        return null;
    }
}
