package cn.com.chinatelecom.gateway.lib.auth;

/**
 * Result of a pre-login: the access code and when it expires (ms since the epoch).
 */
public interface PreCodeListener {
    void onFail(int code, String msg);

    void onSuccess(int code, String accessCode, String msg, String operatorType, long expireTime);
}
