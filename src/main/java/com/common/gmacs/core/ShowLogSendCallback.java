/*
 * Completion handler for MessageManager.showLog sends: it only logs the SDK error info, with no
 * status update or listener.
 */
package com.common.gmacs.core;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

class ShowLogSendCallback implements Define.SendMessageCallback {

    final MessageManager manager;

    ShowLogSendCallback(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public void sendMsgCallback(Define.ErrorInfo errorInfo, Define.Msg msg) {
        GLog.d(manager.logTag, errorInfo.toString());
    }
}
