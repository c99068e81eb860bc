package cn.com.chinatelecom.gateway.lib.auth;

/**
 * Result of a button login: onClick when the button is tapped, then success with the access token
 * or failure.
 */
public interface LoginListener {
    void onClick();

    void onFail(int code, String msg);

    void onSuccess(int code, String accessToken, String msg);
}
