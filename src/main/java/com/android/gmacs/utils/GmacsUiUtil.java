package com.android.gmacs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the class names of the app's main, browser and chat screens and builds the Intents that
 * open them.
 */
public class GmacsUiUtil {
    private static final String TAG = "GmacsUiUtil";
    public static final String EXTRA_TALK_TYPE = "talkType";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_USER_SOURCE = "userSource";
    public static final String EXTRA_DEVICE_ID = "deviceId";

    private static String appMainClassName;
    private static String browserClassName = "com.android.gmacs.activity.GmacsWebViewActivity";
    private static String chatClassName = "com.android.gmacs.activity.GmacsChatActivity";

    public static void setAppMainClassName(String className) {
        appMainClassName = className;
    }

    public static void setBrowserClassName(String className) {
        browserClassName = className;
    }

    public static void setChatClassName(String className) {
        chatClassName = className;
    }

    /**
     * An Intent for the chat screen with the other user of the talk.
     */
    public static Intent createToChatActivity(Context context, int talkType, String otherId, String deviceId, int otherSource) {
        Intent intent = new Intent();
        intent.setClassName(context, chatClassName);
        intent.putExtra(EXTRA_TALK_TYPE, talkType);
        intent.putExtra(EXTRA_USER_ID, otherId);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_USER_SOURCE, otherSource);
        return intent;
    }

    /**
     * Opens the browser screen with the bundle's extra_url and extra_title.
     */
    public static void startBrowserActivity(Activity activity, Bundle bundle) {
        Log.d(TAG, "startBrowserActivity: " + browserClassName);
        Intent intent = new Intent();
        intent.setClassName(activity, browserClassName);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
