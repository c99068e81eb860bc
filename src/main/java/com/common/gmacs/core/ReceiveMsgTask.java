/*
 * Handles one incoming SDK message: it converts it with Message.buildMessage, logs it, and passes
 * it to each registered ReceiveMsgListener while holding the lock on the manager's listener list.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

class ReceiveMsgTask implements Runnable {

    final Define.Msg msg;
    final ReceiveMsgCallback owner;

    ReceiveMsgTask(ReceiveMsgCallback owner, Define.Msg msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        Message message = Message.buildMessage(this.msg);
        GLog.d(owner.manager.logTag, "onReceivedMsg:" + (message != null ? message.toString() : null));
        // Messages that fail to convert or are flagged deleted reach no listener.
        if (message == null || message.isDeleted) {
            return;
        }
        synchronized (owner.manager.receiveListeners) {
            for (MessageManager.ReceiveMsgListener listener : owner.manager.receiveListeners) {
                listener.msgReceived(message);
            }
        }
    }
}
