package com.dortefen.wbpush;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wbpush.parameter.bean.DeviceInfo;

import java.util.HashMap;

/**
 * Settings, logging and device helpers of the push SDK.
 */
public class PushLog {
    /** Password of the values kept in the preferences (AesCipher). */
    public static String storageKey = "YOUR_STORAGE_KEY";
    /** Password of the vendor access infos kept in the database (AesCipher). */
    public static String cipherKey = "YOUR_CIPHER_KEY";

    public static boolean isReleaseEnv = true;
    public static boolean debugMode = false;
    /** Whether a notification click opens its link or the app. */
    public static boolean openOnClick = true;
    public static boolean clickEnabled = true;
    public static boolean NOTIFY_TAG = false;
    public static boolean PASS_THROUGH_TAG = true;

    /** 0 until resolvePackageFlag ran: 1 when the app has a launcher activity, -1 when not. */
    public static int packageFlag = 0;
    public static String mainActivityName;
    public static String mainActivityClassName;

    private static final String PREFERENCES = "wbpush";
    private static final String SDK_VERSION = "2.0";

    public static void info(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getSharedPreferences(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The package of the app's launcher activity, which is the app itself. */
    public static String getMainActivityName(Context context) {
        if (packageFlag == 0) {
            packageFlag = resolvePackageFlag(getPackageName(context), context);
        }
        return context.getPackageName();
    }

    /** Finds the launcher activity of pkg and keeps its class name. */
    public static int resolvePackageFlag(String pkg, Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null || launch.getComponent() == null) {
            return -1;
        }
        mainActivityName = launch.getComponent().getClassName();
        mainActivityClassName = mainActivityName;
        return 1;
    }

    /** Notification contents come URL-encoded through an intent; plain JSON passes as it is. */
    public static String decodeContent(String content) {
        return content.trim().startsWith("{") ? content : Uri.decode(content);
    }

    public static String processCustomContent(String content) {
        return decodeContent(content);
    }

    public static DeviceInfo getDeviceInfo(Context context, String appId, String pn) {
        DeviceInfo info = new DeviceInfo();
        info.brand = getBrand();
        info.devtmodel = getDeviceModel();
        info.osver = getOsVersion();
        info.imei = getImei(context);
        info.appid = appId;
        info.pn = TextUtils.isEmpty(pn) ? context.getPackageName() : pn;
        info.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        info.sdkversion = SDK_VERSION;
        try {
            info.appver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            error("PushLog", "getDeviceInfo: " + e.toString());
        }
        return info;
    }

    /** The IMEI when READ_PHONE_STATE is granted, else "". */
    public static String getImei(Context context) {
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                return imei == null ? "" : imei;
            }
        } catch (Exception e) {
            error("PushLog", "getImei: " + e.toString());
        }
        return "";
    }

    /** Whether the user lets the app show notifications. */
    public static boolean getTokenFlag(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return context.getPackageName().equals(process.processName);
            }
        }
        return true;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** A notification of a vendor was clicked: hands it to Push, which reports the click. */
    public static void reportMessage(String pushType, Push.MessageType type, String messageId, String content,
                                     Context context, String webUri, String intentUri, int contentType, String appid) {
        if (!com.dortefen.wbpush.parameter.ParameterManager.getInstance().checkAppIdMatch(context, appid)) {
            error("PushLog", "reportMessage: appid mismatch " + appid);
            return;
        }
        Push.PushMessage message = new Push.PushMessage();
        message.messageID = messageId;
        message.messageContent = content;
        message.messageContentType = contentType;
        message.messageType = type;
        message.messageInfos = new HashMap<>();
        message.messageInfos.put("pushType", pushType);
        message.messageInfos.put("webUri", webUri);
        message.messageInfos.put("intentUri", intentUri);
        Push.getInstance().onNotificationMessageClicked(message);
    }
}
