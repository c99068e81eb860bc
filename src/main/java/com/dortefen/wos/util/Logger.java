package com.dortefen.wos.util;

import android.util.Log;

import com.dortefen.wos.api.UploadConfig;

/**
 * Logs only while WUploadManager.setOpenLog(true) is on.
 */
public class Logger {

    public static void log(String tag, String msg) {
        if (UploadConfig.isDebugEnabled()) {
            Log.d(tag, msg);
        }
    }
}
