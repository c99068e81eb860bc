package com.common.gmacs.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread.
 */
public class GmacsUtils {

    private static final GmacsUtils instance = new GmacsUtils();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static GmacsUtils getInstance() {
        return instance;
    }

    /** At once on the UI thread, else posted to it. */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
