package cn.com.chinatelecom.gateway.lib.util;

import android.content.Context;

/**
 * The SDK's preferences ("ctg_sdk").
 */
public class PreferenceStore {
    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences("ctg_sdk", Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences("ctg_sdk", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
