// Stand-in for OPPO push's PushManager, under the names the code uses: q is "is push
// supported" (an OPPO-family device), K the instance, a the register call, which hands back a
// register id made from the app key and the device.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static boolean q(Context context) {
        String brand = String.valueOf(Build.BRAND).toLowerCase();
        return brand.equals("oppo") || brand.equals("oneplus") || brand.equals("realme");
    }

    public static a_2 K() {
        return INSTANCE;
    }

    public void a(Context context, String appKey, String appSecret, com.coloros.mcssdk.d.b callback) {
        if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            callback.d(-2, (String) null);
            return;
        }
        callback.d(0, Integer.toHexString((appKey + "/" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)).hashCode()));
    }
}
