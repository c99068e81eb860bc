/*
 * Handles the SDK result of a first send attempt. It reports an analytics event, then chooses
 * among success, a delayed retry and final failure, and updates the in-memory and stored status to
 * match. The listener is told only once no retry is pending. Retries are posted to the manager's
 * retryHandler as a SendMessageRetryTask that holds this callback.
 */
package com.common.gmacs.core;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.StringUtil;
import com.dortefen.wchat.api.Define;
import com.dortefen.wmdalite.api.WmdaLiteAPI;

import java.util.HashMap;
import java.util.regex.Matcher;

class SendMessageCallback implements Define.SendMessageCallback {

    final Message message;
    final MessageManager.SendIMMsgListener listener;
    /**
     * Wall-clock time just before the send call, used for the elapsed time reported on success.
     */
    final long startTime;
    final MessageManager manager;

    SendMessageCallback(MessageManager manager, Message message, long startTime, MessageManager.SendIMMsgListener listener) {
        this.manager = manager;
        this.message = message;
        this.startTime = startTime;
        this.listener = listener;
    }

    @Override
    public void sendMsgCallback(Define.ErrorInfo errorInfo, Define.Msg msg) {


        // The same map is reused for the end-of-retry event further down.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sendmsg", String.valueOf(errorInfo.getErrorCode()));
        map.put("msg", errorInfo.getErrorMessage());
        map.put("msgtag", message.getMsgContent().showType);
        map.put("msgId",String.valueOf(msg.getMsgId()));
        map.put("userId", GmacsUser.getInstance().getUserId());
        map.put("usersource", String.valueOf(GmacsUser.getInstance().getSource()));
        map.put("uuid", msg.c_msg_id);
        if (errorInfo.getErrorCode() == 0) {
            // Added only on success. For example, a send started at t and answered at t+350 ms
            // reports 350.
            map.put("escape_time", String.valueOf(System.currentTimeMillis() - startTime));
            WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1002", map);
        } else {
            WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1002", map);
        }


        GLog.d(manager.logTag, "sendMessage.code=" + errorInfo.getErrorCode() + ",sendMessage.error=" + errorInfo.getErrorMessage());
        IMMessage imMsg = message.getMsgContent();
        Matcher m = null;
        // Only text content is matched against the log pattern, and a full match rules out any
        // retry.
        if ("text".equals(imMsg.showType)) {
            m = StringUtil.getLogPattern().matcher(imMsg.getPlainText());
        }
        // A retry needs all of: a logged-in client, no log-pattern match, a message not deleted,
        // an error code below 40000, and less than totalRetryTime elapsed since mMsgUpdateTime.
        // With the 300000 ms default, a message updated 290 s ago qualifies and one updated 310 s
        // ago does not.
        boolean shouldRetry = ClientManager.getInstance().isLoggedIn()
                && ((m == null || !m.matches()))
                && !message.isDeleted
                && errorInfo.getErrorCode() < 40000
                && (System.currentTimeMillis() - message.mMsgUpdateTime < manager.totalRetryTime);//判断是否需要Retry
        if (errorInfo.getErrorCode() == 0) {//发送成功
            //更新状态  发送成功
            message.setMsgSendStatus(3);
            manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SENT);
            // Success overrides the computed flag, so the result is reported now.
            shouldRetry = false;
        } else if (shouldRetry) {//发送失败且满足Retry条件
            //更新状态  正在发送
            message.setMsgSendStatus(1);
            manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SENDING);
            // The retry runs 10000 ms later on the retry thread. Until then, status 1 and
            // MSG_SENDING stay in place and the listener hears nothing.
            manager.retryHandler.postDelayed(new SendMessageRetryTask(this), 10 * 1000);//retry 延迟时间
        } else {//发送失败
            //更新状态  发送失败
            message.setMsgSendStatus(2);
            manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SEND_FAILED);
        }
        if (!shouldRetry) {//不开始retry就需要通知发送结果
            // 重试结束上报
            WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1007", map);
            // The returned message id and link id are copied only for the final outcome, just
            // before the listener is told.
            message.mMsgId = msg.getMsgId();
            message.mLinkMsgId = msg.getLinkMsgId();
            manager.notifySendResult(message, listener, errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }
    }
}
