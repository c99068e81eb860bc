package com.dortefen.xxzl.vcode;

/**
 * The outcome of a captcha: code 1 with the challenge's responseId and the server's successToken
 * when it was solved, 0 when the answer was wrong or the server failed, -1 when it was cancelled.
 */
public interface CaptchaListener {
    void onFinish(int code, String responseId, String successToken);
}
