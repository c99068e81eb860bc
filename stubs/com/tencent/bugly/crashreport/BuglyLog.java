// Stand-in for Tencent Bugly's BuglyLog (a crash-report service's remote log): plain, it logs locally.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
