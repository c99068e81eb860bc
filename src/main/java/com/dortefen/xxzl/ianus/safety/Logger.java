/*
 * Logs messages at error level through android.util.Log, but only while the public static enabled
 * flag is true.
 */
package com.dortefen.xxzl.ianus.safety;

import android.util.Log;

/**
 * 日志管理类
 */
public class Logger {

    /**
     * 是否打印日志，true打印，false不打印
     */
    public static boolean enabled = true;

    public static void log(String TAG, String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }
}
