/*
 * Runs the posted delete result. It logs the error code and message under the manager's log tag,
 * then passes both to the caller's callback.
 */
package com.common.gmacs.core;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

class DeleteMessageTask implements Runnable {


    final DeleteMessageCallback owner;
    final Define.ErrorInfo errorInfo;

    DeleteMessageTask(DeleteMessageCallback owner, Define.ErrorInfo info) {
        this.owner = owner;
        this.errorInfo = info;
    }

    @Override
    public void run() {
        GLog.i(owner.manager.logTag, "deleteByMsgIdAsync.errorCode=" + errorInfo.getErrorCode() + ",deleteByMsgIdAsync.errorMessage=" + errorInfo.getErrorMessage());
        // A null callback is allowed, and then the result is only logged.
        if (owner.callback != null) {
            owner.callback.done(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }
    }
}
