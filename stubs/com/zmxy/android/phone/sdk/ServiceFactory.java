/*
 * Stands in for the Zhima face SDK (a sign-in service). getMetaInfo describes the device.
 * startService opens the verification URL that the certification server handed out, as the SDK's
 * page would, and answers what that page reports ({"passed":...}); an unreachable page does not
 * pass. The result goes back on the main thread.
 */
package com.zmxy.android.phone.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zmxy.android.phone.sdk.interfaces.ICallback;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    public void startService(Activity activity, final String url, final ICallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new HashMap<>();
                try (InputStream in = new URL(url).openStream()) {
                    JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    result.put("passed", String.valueOf(answer.optBoolean("passed")));
                } catch (Exception e) {
                    result.put("passed", "false");
                    result.put("error", String.valueOf(e));
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        }).start();
    }
}
