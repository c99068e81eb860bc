/*
 * Handles the broadcast sent when a push notification is clicked. onReceive unpacks the message
 * extras, and handleClick rebuilds a Push.PushMessage and drops it if ParameterManager rejects its
 * appid. Otherwise it hands the message to Push's click callback and then opens a target. Targets
 * are tried in order: intent URI, then web URL, then the app's launcher activity. Navigation is
 * skipped for content type 2 or when PushLog.clickEnabled is false. Both methods catch and log
 * every exception, so nothing propagates back to the system.
 */
package com.dortefen.wbpush.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.parameter.ParameterManager;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

public class NotificationClickedReceiver extends BroadcastReceiver {
    private static String TAG = NotificationClickedReceiver.class.getSimpleName();

    /**
     * Compared case-insensitively with the incoming action; broadcasts with any other action are
     * ignored.
     */
    public static String ACTION_NOTIFICATION_CLICKED = "com.dortefen.wbpush.RECEIVE_NOTIFICATION_CLICKED";


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PushLog.info(TAG, "onReceive intent:" + intent.toString());
            if (ACTION_NOTIFICATION_CLICKED.equalsIgnoreCase(intent.getAction())) {
                new Push.PushMessage();
                String messageID = intent.getStringExtra("message_id");
                String messageContent = intent.getStringExtra("message_content");
                // The content type defaults to 0 when the extra is absent; a value of 2 later
                // suppresses navigation.
                int messageContentType = intent.getIntExtra("message_content_type", 0);
                // The extra must be a Push.MessageType or absent, which gives null. Any other
                // serializable type throws ClassCastException, which the surrounding catch logs.
                Push.MessageType messageType = (Push.MessageType) intent.getSerializableExtra("message_type");
                String pushType = intent.getStringExtra("push_type");
                String intentUrl = intent.getStringExtra("intent_uri");
                String webUrl = intent.getStringExtra("web_uri");
                String appid = intent.getStringExtra("message_appid");
                handleClick(context, pushType, messageType, messageID, messageContent,
                        webUrl, intentUrl, messageContentType, appid);
            }
        } catch (Exception e) {
            PushLog.info(TAG, "onReceive error: " + e.toString());
        }
    }

    /**
     * Builds the message the app callback receives, storing pushType in messageInfos under the key
     * "pushType". The callback runs before any navigation, so the app is notified even when no
     * target can be opened.
     */
    private void handleClick(Context context, String pushType, Push.MessageType messageType, String messageID, String messageContent, String webUrl, String intentUrl, int messageContentType, String appid) {
        try {
            Push.PushMessage pushMessage = new Push.PushMessage();
            pushMessage.messageID = messageID;
            pushMessage.messageContent = messageContent;
            pushMessage.messageContentType = messageContentType;
            pushMessage.messageType = messageType;
            pushMessage.messageInfos = new HashMap<>();
            pushMessage.messageInfos.put("pushType", pushType);
            // When the appid does not match, the method returns before the app callback and before
            // any navigation.
            if (!ParameterManager.getInstance().checkAppIdMatch(context, appid)) {
                PushLog.error(TAG, "messageId: " + pushMessage.messageID + "," +
                        "该消息不进行回调处理，原因appid和服务端提供的不一致!");
                return;
            }
            Push.getInstance().onNotificationMessageClicked(pushMessage);

            // 内容类型为2的消息不做跳转
            if (pushMessage.messageContentType == 2) {
                return;
            }
            PushLog.info(TAG, "onReceive: 开始进行跳转");
            if (!PushLog.clickEnabled) {
                PushLog.info(TAG, "onReceive: 不进入点击");
                return;
            }
            PushLog.info(TAG, "onReceive intentUrl:" + intentUrl + " webUrl:" + webUrl);
            // An intent URI takes priority over a web URL. If it fails to parse or resolve, the
            // method returns without trying the later targets.
            if (!TextUtils.isEmpty(intentUrl)) {
                try {
                    PushLog.info(TAG, "onReceive: URI_INTENT_SCHEME");
                    // Flag value 1 is Intent.URI_INTENT_SCHEME, so intentUrl is read in the
                    // "intent:" URI form.
                    Intent it = Intent.parseUri(intentUrl, 1);
                    // The context here is a receiver's context, not an activity, so a new task is
                    // required to start an activity from it.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PushLog.info(TAG, "onReceive it:" + it.toString() + "intent url:" + intentUrl);
                    PackageManager pkgMgt = context.getPackageManager();
                    // The activity is started only if at least one activity matches the intent;
                    // otherwise the click ends with a log entry.
                    List<ResolveInfo> infos = pkgMgt.queryIntentActivities(it, 0);
                    boolean isEffective = !infos.isEmpty();
                    if (isEffective) {
                        context.startActivity(it);
                    } else {
                        PushLog.info(TAG, "onReceive: 不能进入点击因为SCHEME无效");
                        return;
                    }
                } catch (URISyntaxException e) {
                    PushLog.error(TAG, "onReceive error:" + e.toString());
                    return;
                } catch (IllegalArgumentException e) {
                    PushLog.error(TAG, "onReceive error:" + e.toString());
                    return;
                } catch (ActivityNotFoundException e) {
                    PushLog.error(TAG, "onReceive error ActivityNotFoundException:" + e.toString());
                    return;
                }
            } else if (!TextUtils.isEmpty(webUrl)) {
                try {
                    PushLog.info(TAG, "onReceive: webUrl");
                    Intent it = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(webUrl));
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The stock browser component is tried first. If it does not resolve, clearing
                    // the component lets the system choose any activity that can view the URL. An
                    // ActivityNotFoundException here is not caught by the inner catch and reaches
                    // the outer one.
                    it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    if (it.resolveActivity(context.getPackageManager()) == null) {
                        it.setComponent(null);
                    }
                    context.startActivity(it);
                } catch (IllegalArgumentException e) {
                    PushLog.error(TAG, "onReceive IllegalArgumentException:" + e.toString());
                    return;
                }
            } else if (!TextUtils.isEmpty(PushLog.getMainActivityName(context))
                    && !TextUtils.isEmpty(PushLog.mainActivityClassName)) {
                PushLog.info(TAG, "onReceive: MainActivityName");
                Intent it = new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_LAUNCHER);
                it.setClassName(PushLog.getMainActivityName(context), PushLog.mainActivityClassName);
                // Pushes of type ParameterManager.oppoType get only NEW_TASK. All other types also
                // get RESET_TASK_IF_NEEDED. A null pushType throws here and is logged by the outer
                // catch.
                if (pushType.equalsIgnoreCase(ParameterManager.oppoType)) {

                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(it);
            } else {
                PushLog.info(TAG, "onReceive: 条件都没匹配到");
                return;
            }
        } catch (Exception e) {
            PushLog.info(TAG, "onReceive error: " + e.toString());
        }
    }

}
