package com.zenvelor.core;

import android.content.Context;

/**
 * 保存SDK使用的Application上下文。
 */
public class AndroidGlobalResource {
    private static Context applicationContext;

    public static void registerApplication(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
