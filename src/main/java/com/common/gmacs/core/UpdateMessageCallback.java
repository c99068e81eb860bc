/*
 * Receives the SDK's save result for MessageManager.updateMessage and posts an UpdateMessageTask
 * via ClientManager.post, keeping the Message so that its stored ids can be refreshed.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;

class UpdateMessageCallback implements Define.SaveMessageCallback {

    final Message message;
    final ClientManager.CallBack callBack;
    final MessageManager manager;

    UpdateMessageCallback(MessageManager manager, Message message, ClientManager.CallBack callBack) {
        this.manager = manager;
        this.message = message;
        this.callBack = callBack;
    }

    @Override
    public void saveMsgCallback(Define.ErrorInfo errorInfo, Define.Msg msg) {
        ClientManager.post(new UpdateMessageTask(this, errorInfo, msg));
    }
}
