package cn.com.chinatelecom.gateway.lib.util;

import android.content.Context;

import java.util.UUID;

/**
 * The install's guid and secret, kept in the SDK's preferences; the context comes from the first
 * getGuid.
 */
public class DeviceUtil {
    private static Context appContext;

    public static String getGuid(Context context) {
        appContext = context.getApplicationContext();
        return stored(appContext, "key_guid");
    }

    public static String getSecret() {
        return appContext == null ? "" : stored(appContext, "key_secret");
    }

    private static synchronized String stored(Context context, String key) {
        String value = PreferenceStore.getString(context, key, "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString().replace("-", "");
            PreferenceStore.putString(context, key, value);
        }
        return value;
    }
}
