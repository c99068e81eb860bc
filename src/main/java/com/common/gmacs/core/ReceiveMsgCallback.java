package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

/**
 * A message the engine received, handed to ReceiveMsgTask on the main thread.
 */
class ReceiveMsgCallback implements Define.ReceiveMsgCallback {
    final MessageManager manager;

    ReceiveMsgCallback(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public void receiveMsgCallback(Define.Msg msg) {
        ClientManager.post(new ReceiveMsgTask(this, msg));
    }
}
