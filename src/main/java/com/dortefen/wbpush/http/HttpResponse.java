/*
 * Outcome of one HTTP exchange: code 0 means HTTP 200, 1 means failure.
 */
package com.dortefen.wbpush.http;

public class HttpResponse {
    public byte[] data;
    public int code = 0;
    public String message = "";
}
