package cn.com.chinatelecom.gateway.lib.model;

/**
 * Network-auth answer: the access token, and the confirm code that binds the device.
 */
public class AuthResultBean {
    public int result = -1;
    public String msg;
    public String accessToken;
    public String confirmCode;
}
