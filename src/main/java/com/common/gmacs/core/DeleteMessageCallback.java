/*
 * Receives the SDK's delete-by-local-id result and hands it, along with the manager and the
 * caller's callback, to a DeleteMessageTask posted through ClientManager.post.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

class DeleteMessageCallback implements Define.DeleteByMsgIdCallback {

    final ClientManager.CallBack callback;
    final MessageManager manager;

    DeleteMessageCallback(MessageManager manager, ClientManager.CallBack callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void deleteByMsgIdCallback(Define.ErrorInfo error) {
        ClientManager.post(new DeleteMessageTask(this, error));
    }
}
