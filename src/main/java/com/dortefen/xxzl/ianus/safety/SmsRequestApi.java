package com.dortefen.xxzl.ianus.safety;

public interface SmsRequestApi {
    void request(String sessionId, String mobileNo, final SmsRequestCallback callback);

    interface SmsRequestCallback {
        void onResult(int status, String message, String responseId);
    }
}
