/*
 * Adapter for the unread-message API's first-unread-page query. It keeps the manager and the
 * caller's GetHistoryMsgCb. On completion it wraps the error info and raw list in a
 * GetFirstUnreadPageTask for ClientManager.postTask.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

import java.util.List;

class GetFirstUnreadPageCallback implements Define.getMsgsCallback {

    final MessageManager.GetHistoryMsgCb callback;
    final MessageManager manager;

    GetFirstUnreadPageCallback(MessageManager manager, MessageManager.GetHistoryMsgCb callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void done(Define.ErrorInfo errorInfo, List<Define.Msg> list) {
        ClientManager.postTask(new GetFirstUnreadPageTask(this, errorInfo, list));
    }
}
