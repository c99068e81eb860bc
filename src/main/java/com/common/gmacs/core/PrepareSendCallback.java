/*
 * Continues the send chain after the content has prepared itself. Code 0 hands the message to
 * MessageManager.sendMessage. Any other code sets status 2, stores MSG_SEND_FAILED and reports
 * errcode and errmsg straight to the listener.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;

class PrepareSendCallback implements ClientManager.CallBack {

    final Message message;
    final MessageManager.SendIMMsgListener listener;
    final MessageManager manager;

    PrepareSendCallback(MessageManager manager, Message message, MessageManager.SendIMMsgListener listener) {
        this.manager = manager;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void done(int errcode, String errmsg) {
        if (errcode == 0) {
            manager.sendMessage(message, listener);
        } else {
            message.setMsgSendStatus(2);
            manager.updateMessageStatus(message, Define.SendStatus.MSG_SEND_FAILED);
            if (listener != null) {
                listener.onSendMessageResult(message, errcode, errmsg);
            }
        }
    }
}
