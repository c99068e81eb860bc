/*
 * On a successful save it copies the stored ids onto the Message and starts the send. On failure
 * it only marks the message failed.
 */
package com.common.gmacs.core;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

class SaveMessageTask implements Runnable {

    final SaveMessageCallback owner;
    final Define.ErrorInfo errorInfo;
    final Define.Msg msg;

    SaveMessageTask(SaveMessageCallback owner, Define.ErrorInfo info, Define.Msg msg) {
        this.owner = owner;
        this.errorInfo = info;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (errorInfo.getErrorCode() == 0) {
            GLog.d(owner.manager.logTag, "saveMessage.mMsgUpdateTime:" + owner.message.mMsgUpdateTime);
            owner.message.mLocalId = msg.local_id;
            owner.message.mMsgId = msg.msg_id;
            owner.message.mMsgUpdateTime = msg.update_time;
            owner.message.setMsgSendStatus(1);
            owner.message.mUUID = msg.c_msg_id;
            //保存成功后开始发送
            owner.manager.updateSdkMessageStatus(msg,Define.SendStatus.MSG_SENDING);
            owner.manager.prepareAndSend(owner.message, owner.listener);
        } else {
            owner.message.setMsgSendStatus(2);
            owner.message.mMsgUpdateTime = System.currentTimeMillis();
            owner.message.mUUID = msg.c_msg_id;
        }
        // This runs after prepareAndSend has started, so an immediate result such as the
        // content-overflow failure reaches the listener before onAfterSaveMessage.
        if (owner.listener != null) {
            owner.listener.onAfterSaveMessage(owner.message, errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }
    }
}
