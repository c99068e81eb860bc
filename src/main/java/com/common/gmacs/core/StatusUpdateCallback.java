package com.common.gmacs.core;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

/**
 * Result of a send-status update in the engine; only logged.
 */
class StatusUpdateCallback implements Define.UpdateSendStatusCallback {
    final MessageManager manager;

    StatusUpdateCallback(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public void updateSendStatusCallback(Define.ErrorInfo errorInfo) {
        GLog.d(manager.logTag, "StatusUpdateCallback:" + errorInfo);
    }
}
