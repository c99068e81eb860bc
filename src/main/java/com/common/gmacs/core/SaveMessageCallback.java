/*
 * Receives the SDK's save result for a new outgoing message. It posts a SaveMessageTask through
 * ClientManager.post, keeping the manager, the caller's Message and its send listener together for
 * the next step.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;

class SaveMessageCallback implements Define.SaveMessageCallback {

    final Message message;
    final MessageManager.SendIMMsgListener listener;
    final MessageManager manager;

    SaveMessageCallback(MessageManager manager, Message message, MessageManager.SendIMMsgListener listener)
    {
        this.manager = manager;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void saveMsgCallback(Define.ErrorInfo errorInfo, Define.Msg msg) {
        ClientManager.post(new SaveMessageTask(this, errorInfo, msg));
    }
}
