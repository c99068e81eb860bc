/*
 * Receives the SDK's getHistory result for MessageManager.getHistoryAsync. It posts a
 * GetHistoryTask, carrying the error info, the raw list and the caller's callback, through
 * ClientManager.postTask.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

import java.util.List;

class GetHistoryCallback implements Define.GetHistoryCallback {

    final MessageManager.GetHistoryMsgCb callback;
    final MessageManager manager;

    GetHistoryCallback(MessageManager manager, MessageManager.GetHistoryMsgCb callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void getHistoryCallback(Define.ErrorInfo errorInfo, List<Define.Msg> list) {
        ClientManager.postTask(new GetHistoryTask(this, errorInfo, list));
    }
}
