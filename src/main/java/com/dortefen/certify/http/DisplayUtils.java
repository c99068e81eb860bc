package com.dortefen.certify.http;

import android.content.Context;

/** Unit conversion for the certification views. */
public class DisplayUtils {

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
