package com.common.gmacs.utils;

import android.content.Context;

/**
 * The app context and screen width the SDK works with.
 */
public class GmacsEnvi {
    public static Context appContext;
    public static int screenWidth;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }
}
