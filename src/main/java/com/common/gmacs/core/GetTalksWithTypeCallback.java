/*
 * Receives the SDK's multi-talk show-type search result for
 * MessageManager.getMessagesByShowTypeForTalks. It forwards the error info and the
 * GlobalSearchedTalk list to a GetTalksWithTypeTask via ClientManager.post.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.bean.GlobalSearchedTalk;

import java.util.List;

class GetTalksWithTypeCallback implements Define.getTalksWithTypeCallback {

    final MessageManager.GetTalksWithTypeCb callback;
    final MessageManager manager;

    GetTalksWithTypeCallback(MessageManager manager, MessageManager.GetTalksWithTypeCb callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void done(Define.ErrorInfo errorInfo, List<GlobalSearchedTalk> talks) {
        ClientManager.post(new GetTalksWithTypeTask(this, errorInfo, talks));
    }
}
