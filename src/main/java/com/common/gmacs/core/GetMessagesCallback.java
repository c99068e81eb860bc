/*
 * Receives the SDK's batch lookup-by-local-id result for MessageManager.getMessagesAsync, reusing
 * the SDK's history-callback interface. It posts a GetMessagesTask carrying the error info and raw
 * messages through ClientManager.postTask.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

import java.util.List;

class GetMessagesCallback implements Define.GetHistoryCallback {

    final MessageManager.GetHistoryMsgCb callback;
    final MessageManager manager;

    GetMessagesCallback(MessageManager manager, MessageManager.GetHistoryMsgCb callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void getHistoryCallback(Define.ErrorInfo errorInfo, List<Define.Msg> list) {
        ClientManager.postTask(new GetMessagesTask(this, errorInfo, list));
    }
}
