package com.dortefen.wmdalite.api;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics entry point; here only the event call that the IM core makes.
 */
public class WmdaLiteAPI {

    private static final String TAG = "WmdaLiteAPI";

    public static void trackEvent(Context context, String eventId, Map<String, String> properties) {
        Log.d(TAG, "trackEvent " + eventId + " " + properties);
    }
}
