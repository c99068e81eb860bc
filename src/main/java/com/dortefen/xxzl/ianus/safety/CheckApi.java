package com.dortefen.xxzl.ianus.safety;

public interface CheckApi {
    void verify(String sessionId, String responseId, String mobileNo,
                String userInput, String channelNo, String serviceName,
                final CheckCallback callback);

    interface CheckCallback {
        /**
         * status is 1 with the success token on success; every failure reported here uses -2 and
         * an empty token.
         */
        void onResult(int status, String message, String token);
    }
}
