package com.dortefen.certify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import okhttp3.OkHttpClient;

/**
 * Entry of the certification SDK: the app's id, the user it certifies, the shared HTTP client and
 * the start of a certification through TransActivity (result under request code 23000).
 */
public class CertifyApp {

    private static CertifyApp instance;

    public String userId;
    public String appId;
    public String token;
    public String channel;

    private OkHttpClient httpClient;

    public static synchronized CertifyApp getInstance() {
        if (instance == null) {
            instance = new CertifyApp();
        }
        return instance;
    }

    public void init(String appId) {
        this.appId = appId;
    }

    public void config(String appId, String userId, String token) {
        this.appId = appId;
        this.userId = userId;
        this.token = token;
    }

    /** The client sends the user and token as cookies, so the server knows whom a call is for. */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Cookie", "userId=" + userId + "; token=" + token + "; appId=" + appId).build())).build();
        }
        return httpClient;
    }

    /** The login cookie of the user (its token). */
    public String getPPU() {
        return token;
    }

    /** Drops the client; the ids stay for the next certification. */
    public synchronized void destory() {
        httpClient = null;
    }

    public static void startCertify(Activity activity, String certifyType, String url, Bundle bundle) {
        Intent intent = new Intent(activity, TransActivity.class)
                .putExtra("certify", certifyType).putExtra("url", url).putExtra("bundle", bundle);
        activity.startActivityForResult(intent, 23000);
    }
}
