/*
 * Receives the SDK's batch play-status result for
 * MessageManager.updatePlayStatusBatchByLocalIdAsync and posts an UpdatePlayStatusTask with the
 * error info through ClientManager.post.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

class UpdatePlayStatusCallback implements Define.UpdatePlayStatusBatchByMsgIdCallback {

    final ClientManager.CallBack callback;
    final MessageManager manager;

    UpdatePlayStatusCallback(MessageManager manager, ClientManager.CallBack callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void updatePlayStatusBatchByMsgIdCallback(Define.ErrorInfo errorInfo) {
        ClientManager.post(new UpdatePlayStatusTask(this, errorInfo));
    }
}
