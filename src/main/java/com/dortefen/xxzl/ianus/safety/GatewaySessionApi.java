package com.dortefen.xxzl.ianus.safety;

public interface GatewaySessionApi {

    void query(String storeId, String serviceName, String channelNo, GatewaySessionCallback callback);

    interface GatewaySessionCallback {
        void onResult(int status, String message, String sessionId, boolean smsValid, String body);
    }
}
