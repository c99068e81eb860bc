/*
 * Holds one queued POST: the target URL, the plain-text body to encrypt, one extra header
 * name/value pair, and the callback. Values are set once in the constructor and only read
 * afterwards.
 */
package com.dortefen.wbpush.http;

public class HttpRequest {

    private String url;
    private HttpCallback callback;
    private String data;
    private String headerName;
    private String headerValue;

    public HttpRequest(String url, HttpCallback callback, String data, String headerName, String headerValue) {
        this.url = url;
        this.callback = callback;
        this.data = data;
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    public String getUrl() {
        return url;
    }

    public HttpCallback getCallback() {
        return callback;
    }

    public String getData() {
        return data;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }
}
