// Stand-in for Getui's PushManager and its cloud: after initialize and registerPushIntentService
// the app's service gets a client id made from the app id (meta-data PUSH_APPID) and the device;
// a message given to pushMessage is started on that service, as the vendor would deliver it.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.igexin.sdk.message.GTTransmitMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushManager {
    static final String EXTRA_CLIENT_ID = "gt_client_id";
    static final String EXTRA_MESSAGE = "gt_message";
    private static final PushManager INSTANCE = new PushManager();

    private boolean initialized;
    private Class<? extends GTIntentService> service;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        initialized = true;
        sendClientId(context);
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        service = serviceClass;
        sendClientId(context);
    }

    public synchronized void stopService(Context context) {
        initialized = false;
    }

    /** The vendor cloud's part; false when the app has not started the SDK. */
    public synchronized boolean pushMessage(Context context, String messageId, byte[] payload) {
        if (!initialized || service == null) {
            return false;
        }
        context.startService(new Intent(context, service).putExtra(EXTRA_MESSAGE,
                new GTTransmitMessage("task-" + messageId, messageId, payload)));
        return true;
    }

    private void sendClientId(Context context) {
        if (!initialized || service == null) {
            return;
        }
        try {
            String appId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String clientId = String.format("%032x", new BigInteger(1, md5.digest((appId + "/"
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .getBytes(StandardCharsets.UTF_8))));
            context.startService(new Intent(context, service).putExtra(EXTRA_CLIENT_ID, clientId));
        } catch (Exception e) {
            android.util.Log.e("PushManager", "no PUSH_APPID meta-data: " + e);
        }
    }
}
