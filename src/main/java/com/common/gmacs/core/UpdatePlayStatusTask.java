/*
 * Delivers a batch play-status result by passing the SDK error code and message to the caller's
 * callback. Nothing is logged, and a null callback is skipped.
 */
package com.common.gmacs.core;

import com.dortefen.wchat.api.Define;

class UpdatePlayStatusTask implements Runnable {

    final UpdatePlayStatusCallback owner;
    final Define.ErrorInfo errorInfo;

    UpdatePlayStatusTask(UpdatePlayStatusCallback owner, Define.ErrorInfo info) {
        this.owner = owner;
        this.errorInfo = info;
    }

    @Override
    public void run() {
        if (owner.callback != null) {
            owner.callback.done(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }
    }
}
