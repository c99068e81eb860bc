package com.common.gmacs.utils;

import android.util.Log;

/**
 * The SDK's log.
 */
public class GLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
