/*
 * Finishes an updateMessage call. On success it copies the stored local id, client message id and
 * message id back onto the Message, then passes the code and message to the callback if one is
 * present.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

class UpdateMessageTask implements Runnable {

    final UpdateMessageCallback owner;

    final Define.ErrorInfo errorInfo;
    final Define.Msg msg;

    UpdateMessageTask(UpdateMessageCallback owner, Define.ErrorInfo info, Define.Msg msg) {
        this.owner = owner;
        this.errorInfo = info;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (errorInfo.getErrorCode() == 0) {
            owner.message.mLocalId = msg.local_id;
            owner.message.mUUID = msg.c_msg_id;
            owner.message.mMsgId = msg.msg_id;
        }
        if (owner.callBack != null) {
            owner.callBack.done(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }
    }
}
