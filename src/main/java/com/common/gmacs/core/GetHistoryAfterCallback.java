package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

import java.util.List;

/**
 * Engine result of getHistoryAfter, handed to GetHistoryAfterTask on the SDK thread.
 */
class GetHistoryAfterCallback implements Define.GetHistoryCallback {
    final MessageManager.GetHistoryMsgCb callback;
    final MessageManager manager;

    GetHistoryAfterCallback(MessageManager manager, MessageManager.GetHistoryMsgCb callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void getHistoryCallback(Define.ErrorInfo errorInfo, List<Define.Msg> list) {
        ClientManager.postTask(new GetHistoryAfterTask(this, errorInfo, list));
    }
}
