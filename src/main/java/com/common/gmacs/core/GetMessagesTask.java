/*
 * Delivers a batch lookup-by-local-id result. It logs the error code, message and list size, and
 * converts the SDK messages with Message.buildMessage only when a callback exists to receive them.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

import java.util.List;

class GetMessagesTask implements Runnable {

    final GetMessagesCallback owner;
    final Define.ErrorInfo errorInfo;
    final List<Define.Msg> list;

    GetMessagesTask(GetMessagesCallback owner, Define.ErrorInfo info, List<Define.Msg> list) {
        this.owner = owner;
        this.errorInfo = info;
        this.list = list;
    }

    @Override
    public void run() {
        // The size logs as null when the SDK returned no list.
        GLog.i(owner.manager.logTag, "getMessagesAsync.errorCode=" + errorInfo.getErrorCode() + ",getMessagesAsync.errorMessage=" + errorInfo.getErrorMessage() + ",size=" + (list == null ? null : list.size()));
        if (owner.callback != null) {
            owner.callback.done(errorInfo.getErrorCode(), errorInfo.getErrorMessage(), Message.buildMessage(list));
        }
    }
}
