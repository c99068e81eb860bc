/*
 * Handles the outcome of a resend in the same way as the first-send callback. It reports an
 * analytics event, then marks the message sent, schedules another attempt 10000 ms later through a
 * SendRetryDelayTask, or marks it failed. The listener is notified only once retrying stops.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.dortefen.wchat.api.Define;
import com.dortefen.wmdalite.api.WmdaLiteAPI;

import java.util.HashMap;

class SendRetryTask implements Runnable {

    final SendRetryCallback owner;

    final Define.ErrorInfo errorInfo;
    final Define.Msg msg;

    SendRetryTask(SendRetryCallback owner, Define.ErrorInfo info, Define.Msg msg) {
        this.owner = owner;
        this.errorInfo = info;
        this.msg = msg;
    }

    @Override
    public void run() {
        GLog.d(owner.manager.logTag, "sendMessageRetry.code=" + errorInfo.getErrorCode() + ",sendMessageRetry.error=" + errorInfo.getErrorMessage());
        // Same test as the first send but without the log-pattern check. Time is still measured
        // from mMsgUpdateTime, so repeated retries stop once totalRetryTime has passed. The 300000
        // ms default leaves room for about thirty 10000 ms delays.
        boolean shouldRetry = ClientManager.getInstance().isLoggedIn()
                && !owner.message.isDeleted
                && errorInfo.getErrorCode() < 40000
                && (System.currentTimeMillis() - owner.message.mMsgUpdateTime < owner.manager.totalRetryTime);//是否需要retry
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("resend", String.valueOf(errorInfo.getErrorCode()));
        map.put("msg", errorInfo.getErrorMessage());
        // Unlike the first-send event, msgtag here is the SDK message type rather than the
        // content's show type.
        map.put("msgtag", String.valueOf(msg.getMsgType()));
        map.put("msgId", String.valueOf(msg.getMsgId()));
        map.put("userId", GmacsUser.getInstance().getUserId());
        map.put("usersource", String.valueOf(GmacsUser.getInstance().getSource()));
        map.put("uuid", msg.c_msg_id);
        if (errorInfo.getErrorCode() == 0) {
            map.put("escape_time", String.valueOf(System.currentTimeMillis() - owner.startTime));
            //补发上报
            WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1006", map);
        } else {
            //发送重试失败上报
            WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1006", map);
        }
        if (errorInfo.getErrorCode() == 0) {//发送成功，更新状态 发送成功
            owner.message.setMsgSendStatus(3);
            owner.manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SENT);
            // Success clears the retry flag so the final result is reported immediately.
            shouldRetry = false;
        } else if (shouldRetry) {//发送失败且满足Retry条件  ，更新状态  正在发送
            owner.message.setMsgSendStatus(1);
            owner.manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SENDING);
            owner.manager.retryHandler.postDelayed(new SendRetryDelayTask(this), 10 * 1000);
        } else {//发送失败
            owner.message.setMsgSendStatus(2);
            owner.manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SEND_FAILED);
        }
        if (!shouldRetry) {
            //重试结束上报
            WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1007", map);
            // The returned ids are copied onto the Message just before the final notification.
            owner.message.mMsgId = msg.getMsgId();
            owner.message.mLinkMsgId = msg.getLinkMsgId();
            owner.manager.notifySendResult(owner.message, owner.listener, errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }
    }
}
