package com.dortefen.xxzl.deviceid.utils;

import android.content.Context;

/**
 * Holds the application context that DeviceIdSDK.init hands in.
 */
public class AppContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        AppContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean hasPermission(String permission) {
        return context != null && PermissionUtils.hasPermission(context, permission);
    }
}
