/*
 * Receives MiPush SDK callbacks through PushMessageReceiver and forwards them to Push tagged with
 * ParameterManager.miType. The three message callbacks share one pattern. They remember the topic
 * or alias, run the content through PushLog.processCustomContent and try to parse it as
 * MessageInfo. Then they call Push.onMessageArrive with either the parsed fields or the raw
 * message as a fallback; clicks are also sent to PushLog.reportMessage. Command results only
 * update the m* fields and write logs. The register result delivers the registration ID or an
 * error code to Push. Every callback catches and logs its own exceptions.
 */
package com.dortefen.wbpush.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.R;
import com.dortefen.wbpush.json.JsonLogic;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.MessageInfo;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class XMMessageReceiver extends PushMessageReceiver {
    /**
     * Set only by a successful register result. It is also passed to Push.onTokenArrive on
     * failure, when it holds whatever an earlier success on this instance stored, or null.
     */
    private String mRegId;
    /**
     * mTopic and mAlias are updated both from incoming messages and from command results. Within
     * this class they are used only in log text.
     */
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mEndTime;
    private String mStartTime;
    private String mMessage;
    private long mResultCode = -1L;
    private String mReason;
    private String mCommand;

    private static String TAG = XMMessageReceiver.class.getSimpleName();

    /**
     * 接收透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context mContext, MiPushMessage mMessage) {
        try {
            PushLog.info(TAG, "onReceivePassThroughMessage is called. " + mMessage.toString());
            // The formatted resource string is used only for logging.
            String log = mContext.getString(R.string.wpush_recv_passthrough_message, mMessage.getContent());
            PushLog.info(TAG, "onReceivePassThroughMessage log:" + log);
            // Topic wins over alias: when a message carries both, only mTopic changes.
            if (!TextUtils.isEmpty(mMessage.getTopic())) {
                mTopic = mMessage.getTopic();
            } else if (!TextUtils.isEmpty(mMessage.getAlias())) {
                mAlias = mMessage.getAlias();
            }

            String content = mMessage.getContent();
            MessageInfo messageInfo = null;
            if (!TextUtils.isEmpty(content)) {
                // processCustomContent runs only on non-empty content. A parse failure leaves
                // messageInfo null and selects the fallback.
                content = PushLog.processCustomContent(content);
                PushLog.info(TAG, "onReceivePassThroughMessage customContent:" + content);
                try {
                    messageInfo = JsonLogic.parseObject(content, MessageInfo.class);
                } catch (Exception e) {
                    PushLog.error(TAG, "XMMessageReceiver onReceivePassThroughMessage parseObject error:");
                }
            }
            // The fallback first reports the message ID to Push.onNotificationMessageClicked. It
            // then passes mMessage.toString() as the content, with PASS_THROUGH_TAG, the SDK title
            // and description, no URIs, type 0 and an empty appid.
            if (messageInfo == null) {
                PushLog.info(TAG, "onReceivePassThroughMessage customContent is null or format error");
                Push.getInstance().onNotificationMessageClicked(mMessage.getMessageId());
                Push.getInstance().onMessageArrive(ParameterManager.miType,
                        Push.MessageType.PassThrough, mMessage.getMessageId(), mMessage.toString(),
                        PushLog.PASS_THROUGH_TAG, mMessage.getTitle(), mMessage.getDescription(), true,
                        mContext, null, null, 0, "");
            } else {
                // The parsed path takes the ID, content, pass-through text, URIs, type and appid
                // from MessageInfo. Title and description still come from the SDK message.
                Push.getInstance().onMessageArrive(ParameterManager.miType, Push.MessageType.PassThrough, messageInfo.msgid,
                        messageInfo.customer, messageInfo.passthrough, mMessage.getTitle(), mMessage.getDescription(),
                        true, mContext, messageInfo.web_uri, messageInfo.intent_uri, messageInfo.custom_info_type, messageInfo.appid);
            }
        } catch (Exception e) {
            PushLog.error(TAG, "onReceivePassThroughMessage error: " + e.toString());
        }
    }

    /**
     * 当通知栏消息被点击的时候调用
     */
    @Override
    public void onNotificationMessageClicked(Context mContext,
                                             MiPushMessage mMessage) {
        // Parses the content the same way as the pass-through handler, but marks the message as
        // Notify with NOTIFY_TAG. Each branch also reports the click through
        // PushLog.reportMessage, using the same ID, content and targets it gave Push.
        try {
            PushLog.info(TAG, "onNotificationMessageClicked is called. " + mMessage.toString());
            if (!TextUtils.isEmpty(mMessage.getTopic())) {
                mTopic = mMessage.getTopic();
            } else if (!TextUtils.isEmpty(mMessage.getAlias())) {
                mAlias = mMessage.getAlias();
            }

            String content = mMessage.getContent();
            MessageInfo messageInfo = null;
            if (!TextUtils.isEmpty(content)) {
                content = PushLog.processCustomContent(content);
                PushLog.info(TAG, "onNotificationMessageClicked customContent:" + content);
                try {
                    messageInfo = JsonLogic.parseObject(content, MessageInfo.class);
                } catch (Exception e) {
                    PushLog.error(TAG, "XMMessageReceiver onNotificationMessageClicked parseObject error:");
                }
            }
            if (messageInfo == null) {
                PushLog.info(TAG, "onNotificationMessageClicked customContent is null or format error");
                Push.getInstance().onMessageArrive(ParameterManager.miType,
                        Push.MessageType.Notify, mMessage.getMessageId(), mMessage.toString(),
                        PushLog.NOTIFY_TAG, mMessage.getTitle(), mMessage.getDescription(), true, mContext, null, null, 0, "");
                // The fallback report carries the raw message text as content, with no URIs, type
                // 0 and an empty appid, matching the onMessageArrive call above.
                PushLog.reportMessage(ParameterManager.miType, Push.MessageType.Notify,
                        mMessage.getMessageId(), mMessage.toString(), mContext, null, null, 0, "");
            } else {
                Push.getInstance().onMessageArrive(ParameterManager.miType, Push.MessageType.Notify, messageInfo.msgid,
                        messageInfo.customer, messageInfo.passthrough, mMessage.getTitle(), mMessage.getDescription(),
                        true, mContext, messageInfo.web_uri, messageInfo.intent_uri, messageInfo.custom_info_type, messageInfo.appid);
                PushLog.reportMessage(ParameterManager.miType, Push.MessageType.Notify,
                        messageInfo.msgid, messageInfo.customer, mContext, messageInfo.web_uri, messageInfo.intent_uri, messageInfo.custom_info_type, messageInfo.appid);
            }
        } catch (Exception e) {
            PushLog.error(TAG, "onNotificationMessageClicked error: " + e.toString());
        }
    }

    /**
     * 当通知栏消息到达的时候调用
     */
    @Override
    public void onNotificationMessageArrived(Context mContext,
                                             MiPushMessage mMessage) {
        // Same parsing and Push.onMessageArrive calls as the click handler, but without
        // reportMessage, so an arrival is only handed to Push.
        try {
            PushLog.info(TAG, "onNotificationMessageArrived is called. " + mMessage.toString());
            if (!TextUtils.isEmpty(mMessage.getTopic())) {
                mTopic = mMessage.getTopic();
            } else if (!TextUtils.isEmpty(mMessage.getAlias())) {
                mAlias = mMessage.getAlias();
            }

            String content = mMessage.getContent();
            MessageInfo messageInfo = null;
            if (!TextUtils.isEmpty(content)) {
                content = PushLog.processCustomContent(content);
                PushLog.info(TAG, "onNotificationMessageArrived customContent:" + content);
                try {
                    messageInfo = JsonLogic.parseObject(content, MessageInfo.class);
                } catch (Exception e) {
                    PushLog.error(TAG, "XMMessageReceiver onNotificationMessageArrived parseObject error:");
                }
            }
            if (messageInfo == null) {
                PushLog.info(TAG, "onNotificationMessageArrived customContent is null or format error");
                Push.getInstance().onMessageArrive(ParameterManager.miType,
                        Push.MessageType.Notify, mMessage.getMessageId(), mMessage.toString(),
                        PushLog.NOTIFY_TAG, mMessage.getTitle(), mMessage.getDescription(), true
                        , mContext, null, null, 0, "");
            } else {
                Push.getInstance().onMessageArrive(ParameterManager.miType, Push.MessageType.Notify, messageInfo.msgid,
                        messageInfo.customer, messageInfo.passthrough, mMessage.getTitle(), mMessage.getDescription(),
                        true, mContext, messageInfo.web_uri, messageInfo.intent_uri, messageInfo.custom_info_type, messageInfo.appid);
            }
        } catch (Exception e) {
            PushLog.error(TAG, "onNotificationMessageArrived error: " + e.toString());
        }
    }

    @Override
    public void onCommandResult(Context mContext,
                                MiPushCommandMessage mMessage) {
        try {
            PushLog.info(TAG, "onCommandResult is called. " + mMessage.toString());
            String command = mMessage.getCommand();
            List<String> arguments = mMessage.getCommandArguments();
            // cmdArg1 and cmdArg2 are the first and second command arguments, or null when the
            // list is missing or too short. For example, accept-time with arguments [a, b] stores
            // a in mStartTime and b in mEndTime.
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                    .get(0) : null);
            String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
                    .get(1) : null);
            String log = "";
            if ("register".equals(command)) {
                // This callback only logs a failed register command; a successful registration is
                // handled in onReceiveRegisterResult.
                if (mMessage.getResultCode() != 0L) {
                    log = mContext.getString(R.string.wpush_register_fail);
                    PushLog.error(TAG, "COMMAND_REGISTER fail:" + log);
                }
            } else if ("subscribe-topic".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    mTopic = cmdArg1;
                    log = mContext.getString(R.string.wpush_subscribe_topic_success,
                            mTopic);
                } else {
                    log = mContext.getString(R.string.wpush_subscribe_topic_fail,
                            mMessage.getReason());
                }

            } else if ("unsubscibe-topic".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    // The success message uses the stored mTopic rather than cmdArg1, and mTopic
                    // is left unchanged.
                    log = mContext.getString(R.string.wpush_unsubscribe_topic_success,
                            mTopic);
                } else {
                    log = mContext.getString(R.string.wpush_unsubscribe_topic_fail,
                            mMessage.getReason());
                }
            } else if ("set-alias".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    mAlias = cmdArg1;
                    log = mContext.getString(R.string.wpush_set_alias_success, mAlias);
                } else {
                    log = mContext.getString(R.string.wpush_set_alias_fail,
                            mMessage.getReason());
                }
            } else if ("unset-alias".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    // As with set-alias, a successful result stores cmdArg1 in mAlias.
                    mAlias = cmdArg1;
                    log = mContext.getString(R.string.wpush_unset_alias_success, mAlias);
                } else {
                    log = mContext.getString(R.string.wpush_unset_alias_fail,
                            mMessage.getReason());
                }
            } else if ("set-account".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    mAccount = cmdArg1;
                    log = mContext.getString(R.string.wpush_set_account_success,
                            mAccount);
                } else {
                    log = mContext.getString(R.string.wpush_set_account_fail,
                            mMessage.getReason());
                }
            } else if ("unset-account".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    mAccount = cmdArg1;
                    log = mContext.getString(R.string.wpush_unset_account_success,
                            mAccount);
                } else {
                    log = mContext.getString(R.string.wpush_unset_account_fail,
                            mMessage.getReason());
                }
            } else if ("accept-time".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    mStartTime = cmdArg1;
                    mEndTime = cmdArg2;
                    log = mContext.getString(R.string.wpush_set_accept_time_success,
                            mStartTime, mEndTime);
                } else {
                    log = mContext.getString(R.string.wpush_set_accept_time_fail,
                            mMessage.getReason());
                }
            } else {
                // An unrecognized command is logged as an error with its reason, and is then
                // logged again at info level below.
                log = mMessage.getReason();
                PushLog.error(TAG, "onCommandResult faild:" + getSimpleDate() + " log:" + log);
            }
            // Every branch, success or failure, ends here with the chosen text and a timestamp
            // from getSimpleDate.
            PushLog.info(TAG, "onCommandResult " + getSimpleDate() + " log:" + log);
        } catch (Exception e) {
            PushLog.error(TAG, "onCommandResult error: " + e.toString());
        }
    }

    @Override
    public void onReceiveRegisterResult(Context mContext,
                                        MiPushCommandMessage mMessage) {
        // On a successful register command, the first argument becomes mRegId and is delivered to
        // Push.onTokenArrive with true. On failure, or for any other command, the result code is
        // mapped by ErrorHelper.toErrorCode and sent to Push.onError with its message. Then
        // onTokenArrive is called with false and the previously stored mRegId.
        try {
            PushLog.info(TAG, "onReceiveRegisterResult is called. " + mMessage.toString());
            String command = mMessage.getCommand();
            List<String> arguments = mMessage.getCommandArguments();
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                    .get(0) : null);
            String log = "";
            if ("register".equals(command)) {
                if (mMessage.getResultCode() == 0L) {
                    mRegId = cmdArg1;
                    log = mContext.getString(R.string.wpush_register_success);
                    Push.getInstance().onTokenArrive("mi", mRegId, true);
                    PushLog.info(TAG, "onReceiveRegisterResult " + log);
                } else {
                    // The failure text is the register-fail resource string followed directly by
                    // the SDK's reason.
                    log = mContext.getString(R.string.wpush_register_fail) + mMessage.getReason();
                    int code = ErrorHelper.toErrorCode(mMessage.getResultCode());
                    Push.getInstance().onError(code, ErrorHelper.getInstance().getErrorMessage(mContext, code));
                    Push.getInstance().onTokenArrive("mi", mRegId, false);
                    PushLog.error(TAG, "onReceiveRegisterResult fail" + log);
                }
            } else {
                log = mMessage.getReason();
                int code = ErrorHelper.toErrorCode(mMessage.getResultCode());
                Push.getInstance().onError(code, ErrorHelper.getInstance().getErrorMessage(mContext, code));
                Push.getInstance().onTokenArrive("mi", mRegId, false);
                PushLog.error(TAG, "onReceiveRegisterResult error" + log);
            }
        } catch (Exception e) {
            PushLog.error(TAG, "onReceiveRegisterResult error: " + e.toString());
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getSimpleDate() {
        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }
}
