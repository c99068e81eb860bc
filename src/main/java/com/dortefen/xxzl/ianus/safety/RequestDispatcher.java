/*
 * Gives the app one entry point for its verification server calls. Each request method builds a
 * fresh client object and passes the arguments and callback straight through, so this class keeps
 * no request state. Its only shared state is the application context, which getInstance stores
 * whenever it gets a non-null context and hasPermission reads. The instance is created once, on
 * first use, through the holder class.
 */
package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.content.pm.PackageManager;

public class RequestDispatcher {
    private Context appContext;

    /**
     * The holder class is loaded on the first getInstance call, which creates the instance exactly
     * once under the JVM's class-initialization locking.
     */
    private static class DispatcherHolder {
        private static RequestDispatcher INSTANCE = new RequestDispatcher();
    }

    /**
     * @param context when not null, its application context is kept
     * @return RequestDispatcher
     */
    public static RequestDispatcher getInstance(Context context) {
        // A null context leaves the stored context unchanged, so code without a context can reach
        // an instance set up earlier.
        if (context != null) {
            DispatcherHolder.INSTANCE.appContext = context.getApplicationContext();
        }
        return DispatcherHolder.INSTANCE;
    }

    public static boolean hasPermission(String permission) {
        // Needs an earlier getInstance call with a non-null context; otherwise getContext returns
        // null and the next line throws NullPointerException.
        RequestDispatcher dispatcher = RequestDispatcher.getInstance(null);
        Context context = dispatcher.getContext();
        PackageManager packageManager = context.getPackageManager();
        // Checks the app's own package, so the result says whether this app currently holds the
        // permission.
        int status = packageManager.checkPermission(permission, context.getPackageName());
        return (status == PackageManager.PERMISSION_GRANTED);
    }


    public Context getContext() {
        return appContext;
    }

    public void reportEvent(String code) {
        StoreCodeClient storeCodeClient = new StoreCodeClient();
        // The callback is null, so the outcome is never observed.
        storeCodeClient.fetchCode(code, null);
    }

    public void fetchToken(String sessionId, String value, SmsRequestApi.SmsRequestCallback callback) {
        SmsRequestClient smsRequest = new SmsRequestClient();
        // Sends the session id and the entered value through SmsRequestClient; the callback
        // receives a code, a message and a response id.
        smsRequest.request(sessionId, value, callback);
    }

    public void checkPhoneNumber(String sessionId, String appId, String value,
                                 GatewaySessionApi.GatewaySessionCallback callback) {
        GatewaySessionClient checkPhoneNumClient = new GatewaySessionClient();
        checkPhoneNumClient.query(sessionId, appId, value, callback);
    }

    public void verifySms(String sessionId, String appId, String phone, String code, CheckApi.CheckCallback callback) {
        V3CheckClient v3CheckClient = new V3CheckClient();
        // Passes the fixed value "sms" and an empty string after the entered code.
        v3CheckClient.verify(sessionId, appId, phone, code, "sms", "", callback);
    }

    public void verifyCode(String sessionId, String appId, String phone, String successChannel, String token, CheckApi.CheckCallback callback) {
        SessionCheckClient sessionCheckClient = new SessionCheckClient();
        // Passes an empty string where verifySms passes the code, followed by the carrier channel
        // and token.
        sessionCheckClient.verify(sessionId, appId, phone, "", successChannel, token, callback);
    }

}
