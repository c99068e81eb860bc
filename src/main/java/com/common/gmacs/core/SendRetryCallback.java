package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;

/**
 * Engine result of a retried send, handed to SendRetryTask on the main thread.
 */
class SendRetryCallback implements Define.SendMessageCallback {
    final MessageManager manager;
    final Message message;
    final long startTime;
    final MessageManager.SendIMMsgListener listener;

    SendRetryCallback(MessageManager manager, Message message, long startTime, MessageManager.SendIMMsgListener listener) {
        this.manager = manager;
        this.message = message;
        this.startTime = startTime;
        this.listener = listener;
    }

    @Override
    public void sendMsgCallback(Define.ErrorInfo errorInfo, Define.Msg msg) {
        ClientManager.post(new SendRetryTask(this, errorInfo, msg));
    }
}
