// Stand-in for Tencent Bugly's CrashReport (a crash-report service): plain, it only logs what it is given.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.d(TAG, "initCrashReport " + appId);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void putUserData(Context context, String key, String value) {
        Log.d(TAG, "putUserData " + key + "=" + value);
    }

    public static void postCatchedException(Throwable throwable) {
        Log.d(TAG, "postCatchedException", throwable);
    }
}
