package com.dortefen.xxzl.ianus.safety;

/**
 * HTTP status, raw body and, on error, what went wrong.
 */
public class HttpResponse {
    public int code;
    public byte[] data;
    public String message;
}
