/*
 * Receives callbacks from the Getui SDK through its GTIntentService base. Pass-through payloads
 * are decoded, passed through PushLog.processCustomContent, parsed as GTMessageInfo, and forwarded
 * to Push.onMessageArrive as PassThrough messages. The client ID is forwarded to
 * Push.onTokenArrive under "gt". Notification arrival and click callbacks only log, and the
 * remaining callbacks do nothing.
 */
package com.dortefen.wbpush.receiver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.json.JsonLogic;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.GTMessageInfo;

public class WBPushIntentService extends GTIntentService {
    public static final String TAG = "WBPushIntentService";

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    /**
     * 接收个推透传消息
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        try {
            byte[] payload = msg.getPayload();
            String taskId = msg.getTaskId();
            String messageId = msg.getMessageId();
            PushLog.info(TAG, "taskid:" + taskId + " messageid:" + messageId);
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String customContent = new String(payload);
            customContent = PushLog.processCustomContent(customContent);
            GTMessageInfo messageInfo = null;

            // Parsing runs only on non-empty processed content. A parse exception is logged and
            // leaves messageInfo null, which selects the fallback call below.
            if (!TextUtils.isEmpty(customContent)) {
                PushLog.info(TAG, "receive payload : " + customContent);
                try {
                    messageInfo = JsonLogic.parseObject(customContent,
                            GTMessageInfo.class);
                } catch (Exception parseException) {
                    PushLog.error(TAG, "parse gt MessageInfo exception: " + parseException.toString());
                }
            }
            // The fallback passes the raw text as the content with the SDK's messageId and
            // PASS_THROUGH_TAG. Title and content are empty, there are no URIs, the content type
            // is 0 and the appid is empty.
            if (messageInfo == null || messageInfo.custom_content == null) {
                PushLog.info(TAG, "gt customContent is null or format error");
                Push.getInstance().onMessageArrive(ParameterManager.getuiType,
                        Push.MessageType.PassThrough, messageId, customContent,
                        PushLog.PASS_THROUGH_TAG, "", "", true, context,
                        null, null, 0, "");
            } else {
                // The parsed path takes the message ID, customer content, URIs, type and appid
                // from custom_content rather than from the SDK message. Title and content come
                // from the outer GTMessageInfo.
                Push.getInstance().onMessageArrive(ParameterManager.getuiType, Push.MessageType.PassThrough,
                        messageInfo.custom_content.msgid, messageInfo.custom_content.customer, messageInfo.custom_content.passthrough
                        , messageInfo.title, messageInfo.content, true, context,
                        messageInfo.custom_content.web_uri, messageInfo.custom_content.intent_uri, messageInfo.custom_content.custom_info_type,
                        messageInfo.custom_content.appid);
            }
        } catch (Exception e) {
            PushLog.error(TAG, "gt passthrough exception: " + e.toString());
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        PushLog.info(TAG, "gt clientid: " + clientid);
        // Passes true, the value XMMessageReceiver uses only when its registration succeeds.
        Push.getInstance().onTokenArrive("gt", clientid, true);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        PushLog.info(TAG, "online = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        if (msg != null) {
            // Uses android.util.Log directly instead of PushLog; no Push callback runs for Getui
            // notification arrivals or clicks.
            Log.d(TAG, "gt onNotificationMessageArrived: " + msg.getContent());
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        if (msg != null) {
            Log.d("PushUtils", "gt onNotificationMessageClicked: " + msg.getContent());
        }
    }

}
