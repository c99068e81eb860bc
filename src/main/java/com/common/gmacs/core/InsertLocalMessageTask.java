/*
 * Completes a local-message insert by updating the caller's Message and notifying the callback.
 */
package com.common.gmacs.core;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

class InsertLocalMessageTask implements Runnable {

    final InsertLocalMessageCallback owner;
    final Define.ErrorInfo errorInfo;
    final Define.Msg msg;

    InsertLocalMessageTask(InsertLocalMessageCallback owner, Define.ErrorInfo info, Define.Msg msg) {
        this.owner = owner;
        this.errorInfo = info;
        this.msg = msg;
    }

    @Override
    public void run() {
        GLog.d(owner.manager.logTag, "saveFakeMsgAsync:errorCode " + errorInfo.getErrorCode() + " errorMessage " + errorInfo.getErrorMessage());
        // Only on success are the local id, message id, update time and client message id copied
        // from the SDK's stored record. On failure those fields stay as they were.
        if (errorInfo.getErrorCode() == 0) {
            owner.message.mLocalId = msg.getLocalId();
            owner.message.mMsgId = msg.getMsgId();
            owner.message.mMsgUpdateTime = msg.getUpdateTime();
            owner.message.mUUID = msg.c_msg_id;
        }
        // The callback receives the same Message object in both outcomes, so callers must check
        // errorCode before trusting its ids.
        if (owner.callback != null) {
            owner.callback.onInsertLocalMessage(errorInfo.getErrorCode(), errorInfo.getErrorMessage(), owner.message);
        }
    }
}
