package com.dortefen.certify.http;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the user, app, token and channel of the running certification in preferences. */
public class CertifyConfig {

    private static CertifyConfig instance;

    private final SharedPreferences preferences;

    private CertifyConfig(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("certify_config", Context.MODE_PRIVATE);
    }

    public static synchronized CertifyConfig getInstance(Context context) {
        if (instance == null) {
            instance = new CertifyConfig(context);
        }
        return instance;
    }

    public void setUserId(String userId) {
        preferences.edit().putString("userId", userId).apply();
    }

    public void setAppId(String appId) {
        preferences.edit().putString("appId", appId).apply();
    }

    public void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public void setChannel(String channel) {
        preferences.edit().putString("channel", channel).apply();
    }
}
