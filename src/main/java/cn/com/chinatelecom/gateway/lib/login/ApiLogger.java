package cn.com.chinatelecom.gateway.lib.login;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.gateway.lib.http.HttpResponse;
import cn.com.chinatelecom.gateway.lib.request.ApiClient;
import cn.com.chinatelecom.gateway.lib.util.LogUtil;

/**
 * Logs the gateway's answers and keeps the server clock's offset, so request time stamps follow
 * the server.
 */
public class ApiLogger {
    private static final String TAG = ApiLogger.class.getSimpleName();
    private static long offset;

    public static void recordResponse(Context context, HttpResponse response) {
        if (response != null) {
            LogUtil.log(TAG, response.statusCode + " " + (response.body != null ? response.body : response.error));
        }
    }

    public static long getTimeStamp(Context context) {
        return System.currentTimeMillis() + offset;
    }

    /**
     * Asks the server's time on the pool; a body that is no number keeps the offset.
     */
    public static void syncTime(final Context context) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String body = ApiClient.fetchServerTime(context);
                if (!TextUtils.isEmpty(body) && TextUtils.isDigitsOnly(body.trim())) {
                    offset = Long.parseLong(body.trim()) - System.currentTimeMillis();
                }
            }
        });
    }
}
