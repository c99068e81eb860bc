/*
 * Receives the SDK's show-type-filtered message query for a single talk and hands the error info
 * and raw list to a GetMsgsWithTypeTask via ClientManager.post.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

import java.util.List;

class GetMsgsWithTypeCallback implements Define.getMsgsWithTypeCallback {

    final MessageManager.GetMsgsWithTypeCb callback;
    final MessageManager manager;

    GetMsgsWithTypeCallback(MessageManager manager, MessageManager.GetMsgsWithTypeCb callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void done(Define.ErrorInfo errorInfo, List<Define.Msg> list) {
        ClientManager.post(new GetMsgsWithTypeTask(this, errorInfo, list));
    }
}
