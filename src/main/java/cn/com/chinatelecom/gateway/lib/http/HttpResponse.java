package cn.com.chinatelecom.gateway.lib.http;

public class HttpResponse {
    public int statusCode;
    public String body;
    public String error;
}
