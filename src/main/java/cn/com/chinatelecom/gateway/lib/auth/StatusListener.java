package cn.com.chinatelecom.gateway.lib.auth;

/**
 * Result of a number-status check: the masked phone number of the line.
 */
public interface StatusListener {
    void onFail(int code, String msg);

    void onSuccess(int code, String msg, String desenPhone, String operatorType);
}
