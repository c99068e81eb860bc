// Stand-in for the Baidu map SDK's SDKInitializer: plain, it only logs.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
    public static void initialize(Context context) {
        Log.d("SDKInitializer", "initialize " + context.getPackageName());
    }
}
