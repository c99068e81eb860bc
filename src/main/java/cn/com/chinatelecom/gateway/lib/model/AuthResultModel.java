package cn.com.chinatelecom.gateway.lib.model;

/**
 * The result that the web login hands back to CtgAuth.
 */
public class AuthResultModel {
    public int result;
    public String msg;
    public String accessToken;
}
