package com.dortefen.xxzl.common.net.http;

/**
 * A failed request's status code and body.
 */
public class HttpResponse {
    public int code;
    public String data;

    public HttpResponse(int code, String data) {
        this.code = code;
        this.data = data;
    }
}
