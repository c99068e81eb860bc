package com.dortefen.xxzl.deviceid.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ids of this device that outlive the app's runs, in SharedPreferences "deviceid".
 */
public class IdStorage {
    private static final String PREFS = "deviceid";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUuid(Context context) {
        return prefs(context).getString("uuid", null);
    }

    public static void saveUuid(Context context, String uuid) {
        prefs(context).edit().putString("uuid", uuid).apply();
    }

    public static void saveDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString("deviceId", deviceId).apply();
    }
}
