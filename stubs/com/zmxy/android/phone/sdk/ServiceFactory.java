/*
 * Stands in for the Zhima face SDK (a sign-in service). getMetaInfo describes the device; the face
 * check passes when it is given a verification URL that carries its biz number, as the server hands
 * it out, and the result goes back on the main thread.
 */
package com.zmxy.android.phone.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zmxy.android.phone.sdk.interfaces.ICallback;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    public static ServiceFactory build() {
        return new ServiceFactory();
    }

    public String getMetaInfo(Context context) {
        try {
            return new JSONObject().put("deviceType", "android").put("model", Build.MODEL)
                    .put("apdidToken", context == null ? "" : context.getPackageName()).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public void startService(Activity activity, String url, final ICallback callback) {
        final Map<String, String> result = new HashMap<>();
        String bizNo = url == null ? null : Uri.parse(url).getQueryParameter("bizNO");
        result.put("passed", String.valueOf(bizNo != null && !bizNo.isEmpty()));
        result.put("bizNO", String.valueOf(bizNo));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result);
            }
        });
    }
}
