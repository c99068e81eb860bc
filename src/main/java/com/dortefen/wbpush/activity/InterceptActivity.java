/*
 * Receives a notification tap, reads three string extras from the Intent that started it, and
 * hands them on before the same onCreate finishes the activity. handleIntent turns a missing title
 * or description into empty strings and calls dispatchMessage only when the content extra is
 * non-empty. dispatchMessage decodes the content through PushLog and parses it into a MessageInfo.
 * If that yields nothing, it opens the configured main activity; otherwise it reports the message
 * to Push and runs handleNotificationClick. That last step checks the appid, reports the click,
 * and then starts at most one target: an intent URI, a web URL or the main activity.
 */
package com.dortefen.wbpush.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.json.JsonLogic;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.MessageInfo;

import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * 接收通知点击携带的参数，分发消息后立即关闭。
 */
public class InterceptActivity extends Activity {
    //常量
    private final String contentKey = "custom_content";
    /**
     * Together with the content key above, these name the Intent extras that handleIntent reads.
     */
    private final String titleKey = "custom_title";
    private final String descriptionKey = "custom_description";
    private final String TAG = "InterceptActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // handleIntent runs synchronously before finish, so any activity it starts is launched
        // while this one still exists.
        super.onCreate(savedInstanceState);
        // 1. 接收 intent 内容
        handleIntent();
        // 2. 立即销毁
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 读取 Intent 中的通知内容并分发
     */
    private void handleIntent() {
        // With no Intent, nothing is dispatched and the activity simply finishes.
        Intent intent = getIntent();
        if (intent != null) {
            String content = intent.getStringExtra(contentKey);
            String title = intent.getStringExtra(titleKey);
            String description = intent.getStringExtra(descriptionKey);

            // Missing title and description become empty strings so later calls always get
            // non-null text, while a missing content extra is not replaced and stops dispatch
            // below.
            if (title == null) {
                PushLog.info(TAG, "doDistribute：title == null 已经赋值为 空串");
                title = "";
            }
            if (description == null) {
                PushLog.info(TAG, "doDistribute：des == null 已经赋值为 空串");
                description = "";
            }

            // TextUtils.isEmpty treats null and an empty string alike, so both end here with only
            // a log line.
            if (TextUtils.isEmpty(content)) {
                PushLog.info(TAG, "doDistribute：content为空");
            } else {
                PushLog.info(TAG, "doDistribute-content:" + content + "title : " + title + "Des " + description);
                dispatchMessage(content, title, description);
            }
        }
    }

    private void dispatchMessage(String customContent, String title, String description) {
        // A packageFlag of 0 is treated as not yet resolved, so the first dispatch computes it
        // from the package name and stores it on PushLog for later calls.
        if (PushLog.packageFlag == 0) {
            int flag = PushLog.resolvePackageFlag(PushLog.getPackageName(this), this);
            PushLog.packageFlag = flag;
        }
        MessageInfo info = null;
        // The content is decoded by PushLog before JSON parsing, and any exception from parsing
        // leaves info null, which sends control to the main-activity fallback below.
        if (!TextUtils.isEmpty(customContent)) {
            String content = PushLog.decodeContent(customContent);
            PushLog.info(TAG, "onReceivePassThroughMessage customContent:" + content);
            try {
                info = JsonLogic.parseObject(content, MessageInfo.class);
            } catch (Exception e) {
                PushLog.error(TAG, "onReceivePassThroughMessage parseObject error:");
                info = null;
            }
        }
        // 消息无法解析时打开主页
        if (info == null) {
            PushLog.info(TAG, "onReceivePassThroughMessage customContent is null or format error");
            // An explicit launcher Intent needs both the package name and
            // PushLog.mainActivityName; if either is empty, nothing is opened.
            if (!TextUtils.isEmpty(PushLog.getPackageName(this)) && !TextUtils.isEmpty(PushLog.mainActivityName)) {
                PushLog.info(TAG, "onReceive: MainActivityName");
                Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setClassName(PushLog.getPackageName(this), PushLog.mainActivityName);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            } else {
                PushLog.info(TAG, "onReceive: 条件都没匹配到");
            }
        } else {
            // The arrival is reported to Push before the click handling, and both calls receive
            // the fields of the same parsed MessageInfo.
            Push.getInstance().onMessageArrive(ParameterManager.oppoType, Push.MessageType.Notify,
                    info.msgid, info.customer, info.passthrough, title, description, true,
                    InterceptActivity.this, info.web_uri, info.intent_uri, info.custom_info_type,
                    info.appid);
            handleNotificationClick(InterceptActivity.this, ParameterManager.oppoType, Push.MessageType.Notify,
                    info.msgid, info.customer, info.web_uri, info.intent_uri, info.custom_info_type,
                    info.appid);
        }
    }

    /**
     * 透传通知被点击/反馈
     */
    private void handleNotificationClick(Context context, String pushType, Push.MessageType type, String messageid,
                                         String customContent, String strUri, String intentUri, int customContentType, String appid) {
        try {
            // The click payload carries the push type in messageInfos under the key "pushType".
            Push.PushMessage pushMessage = new Push.PushMessage();
            pushMessage.messageID = messageid;
            pushMessage.messageContent = customContent;
            pushMessage.messageContentType = customContentType;
            pushMessage.messageType = type;
            pushMessage.messageInfos = new HashMap<>();
            pushMessage.messageInfos.put("pushType", pushType);

            // When ParameterManager rejects the appid, the method returns before the click
            // callback and before any launch.
            if (!ParameterManager.getInstance().checkAppIdMatch(context, appid)) {
                PushLog.error(TAG, "messageId: " + pushMessage.messageID + "," + "该消息不进行回调处理，原因appid和服务端提供的不一致!");
                return;
            }

            // The click callback runs before the content-type check, so type-2 messages are still
            // reported as clicked even though nothing is launched for them.
            Push.getInstance().onNotificationMessageClicked(pushMessage);
            /* 内容类型为 2 的消息不进行跳转 */
            if (pushMessage.messageContentType == 2) {
                return;
            }
            PushLog.info(TAG, "onReceive: 开始进行跳转");
            // 当用户设置不跳转界面打开该app时，就点击无效。
            if (PushLog.openOnClick) {
                PushLog.info(TAG, "onReceive intentUrl:" + intentUri + " webUrl:" + strUri);
                // The targets are tried in priority order: a non-empty intent URI wins over a web
                // URL, which wins over the main activity, and only one of them is started.
                if (!TextUtils.isEmpty(intentUri)) {
                    try {
                        PushLog.info(TAG, "onReceive: URI_INTENT_SCHEME");
                        // Clearing the parsed component and selector makes the system resolve the
                        // Intent by its action, data and categories, and queryIntentActivities
                        // confirms that some activity can take it before startActivity is called.
                        Intent it = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                        it.setComponent(null);
                        it.setSelector(null);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PushLog.info(TAG, "onReceive it:" + it.toString() + "intent url:" + intentUri);
                        boolean hasHandler = !context.getPackageManager().queryIntentActivities(it, 0).isEmpty();
                        if (hasHandler) {
                            context.startActivity(it);
                        } else {
                            PushLog.info(TAG, "onReceive: 不能进入点击因为SCHEME无效");
                        }
                    } catch (URISyntaxException e) {
                        PushLog.error(TAG, "onReceive error:" + e.toString());
                    } catch (IllegalArgumentException e) {
                        PushLog.error(TAG, "onReceive error:" + e.toString());
                    } catch (ActivityNotFoundException e) {
                        PushLog.error(TAG, "onReceive error ActivityNotFoundException:" + e.toString());
                    }
                } else if (!TextUtils.isEmpty(strUri)) {
                    try {
                        PushLog.info(TAG, "onReceive: webUrl");
                        // The Intent first names the stock browser component, and if
                        // resolveActivity finds no such activity the component is cleared so any
                        // VIEW handler for the URL can open it.
                        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                        openUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openUrl.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        if (openUrl.resolveActivity(context.getPackageManager()) == null) {
                            openUrl.setComponent(null);
                        }
                        context.startActivity(openUrl);
                    } catch (IllegalArgumentException e) {
                        PushLog.error(TAG, "onReceive IllegalArgumentException:" + e.toString());
                    }
                } else if (!TextUtils.isEmpty(PushLog.getPackageName(context)) && !TextUtils.isEmpty(PushLog.mainActivityName)) {
                    PushLog.info(TAG, "onReceive: MainActivityName");
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mainIntent.setClassName(PushLog.getPackageName(context), PushLog.mainActivityName);
                    // oppo 点击通知的时候使用 Intent.FLAG_ACTIVITY_NEW_TASK打开app
                    if (pushType.equalsIgnoreCase(ParameterManager.oppoType)) {
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                    context.startActivity(mainIntent);
                } else {
                    PushLog.info(TAG, "onReceive: 条件都没匹配到");
                }
            } else {
                PushLog.info(TAG, "onReceive: 不进入点击");
            }

        } catch (Exception e) {
            // Any other exception in click handling is logged at info level and swallowed, so
            // onCreate still reaches finish.
            PushLog.info(TAG, "onReceive error: " + e.toString());
        }
    }
}
