// Stand-in for Xiaomi MiPush's client and its cloud: registering hands back a registration id
// made from the app id and the device; a message given to pushMessage while the app is
// registered is broadcast to the app's receiver, as the vendor would deliver it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
    static final String EXTRA_MESSAGE = "mipush_message";
    static final String EXTRA_COMMAND = "mipush_command";
    static final String EXTRA_CLICKED = "mipush_clicked";

    /** package -> registration id */
    private static final Map<String, String> REGISTERED = new HashMap<>();

    public static void registerPush(Context context, String appId, String appKey, PushConfiguration configuration) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            intent.putExtra(EXTRA_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, null, 70000003L, "app id or key missing"));
        } else {
            String regId = digest(appId + "/" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + "/" + context.getPackageName());
            synchronized (REGISTERED) {
                REGISTERED.put(context.getPackageName(), regId);
            }
            intent.putExtra(EXTRA_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L, null));
        }
        context.sendBroadcast(intent);
    }

    public static void unregisterPush(Context context) {
        synchronized (REGISTERED) {
            REGISTERED.remove(context.getPackageName());
        }
    }

    public static String getRegId(Context context) {
        synchronized (REGISTERED) {
            return REGISTERED.get(context.getPackageName());
        }
    }

    /**
     * The vendor cloud's part: delivers a pass-through message (or, with notify, a notification's
     * arrival and then, with clicked, its click). Returns false when the app is not registered.
     */
    public static boolean pushMessage(Context context, MiPushMessage message, boolean notify, boolean clicked) {
        if (getRegId(context) == null) {
            return false;
        }
        Intent intent = new Intent(notify && !clicked ? ACTION_MESSAGE_ARRIVED : ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_CLICKED, clicked);
        context.sendBroadcast(intent);
        return true;
    }

    private static String digest(String text) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return String.format("%064x", new BigInteger(1, sha.digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
