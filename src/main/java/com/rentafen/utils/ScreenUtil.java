package com.rentafen.utils;

import android.content.Context;

/**
 * Screen measures.
 */
public class ScreenUtil {

    /** The status bar's height in pixels, 0 when the system does not give it. */
    public static int getFullScreenBar(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
