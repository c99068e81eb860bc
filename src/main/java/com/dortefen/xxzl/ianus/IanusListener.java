package com.dortefen.xxzl.ianus;

/**
 * The verification's outcome: the session and the success token, or a code and message.
 */
public interface IanusListener {
    void onFailed(int code, String msg);

    void onSuccess(String sessionId, String token);
}
