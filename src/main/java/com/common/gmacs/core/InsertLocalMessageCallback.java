/*
 * Receives the SDK's saveFakeMessage result for MessageManager.insertLocalMessage. It keeps the
 * Message that was built there, so the posted InsertLocalMessageTask can write the stored ids back
 * onto that same object.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;

class InsertLocalMessageCallback implements Define.SaveFakeMsgCallback {

    final Message message;
    final MessageManager.InsertLocalMessageCb callback;
    final MessageManager manager;

    InsertLocalMessageCallback(MessageManager manager, Message message, MessageManager.InsertLocalMessageCb callback) {
        this.manager = manager;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void done(Define.ErrorInfo errorInfo, Define.Msg msg) {
        ClientManager.post(new InsertLocalMessageTask(this, errorInfo, msg));
    }
}
