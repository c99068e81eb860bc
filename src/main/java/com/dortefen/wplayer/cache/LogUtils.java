package com.dortefen.wplayer.cache;

import android.util.Log;

/** The player's log. */
class LogUtils {

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
