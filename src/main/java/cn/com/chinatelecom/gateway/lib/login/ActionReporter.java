package cn.com.chinatelecom.gateway.lib.login;

import android.content.Context;

import cn.com.chinatelecom.gateway.lib.request.ApiClient;

import org.json.JSONObject;

/**
 * Sends the SDK's logs on the pool, so reporting never holds up a login.
 */
public class ActionReporter {

    /** A request's outcome: the response log. */
    public static void report(final Context context, final String appId, final String appSecret, final String url, final String code, final String msg, final JSONObject userInfo) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ApiClient.uploadResponseLog(context, appId, appSecret, url, code, msg, userInfo);
            }
        });
    }

    /** A switch or button event: the upload log. */
    public static void report(final Context context, final String appId, final String appSecret, final String isSwitch, final String switchTime, final String message, final String status, final String action, final String buttonMsg, final String accessCode, final String invalidAccessCode, final String elapsed) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ApiClient.uploadLog(context, appId, appSecret, isSwitch, switchTime, buttonMsg, action, status, message, accessCode, invalidAccessCode, elapsed);
            }
        });
    }

    /** A pre-login result: the error log. */
    public static void report(final Context context, final String appId, final String appSecret, final String fun, final String type, final String isAuth, final String successMsg, final String phone, final String isSwitch, final String switchTime, final String failMsg, final String result, final String msg, final String accessCode, final String authType) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ApiClient.uploadErrorLog(context, appId, appSecret, fun, type, isAuth, successMsg, phone, isSwitch, switchTime, failMsg, result, msg, accessCode, authType);
            }
        });
    }
}
