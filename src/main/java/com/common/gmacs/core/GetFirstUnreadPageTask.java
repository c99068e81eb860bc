/*
 * Delivers a first-unread-page result. It logs the error code, message and list size, then
 * converts the SDK messages with Message.buildMessage and hands them to the caller's callback.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

import java.util.List;

class GetFirstUnreadPageTask implements Runnable {

    final GetFirstUnreadPageCallback owner;
    final Define.ErrorInfo errorInfo;
    final List<Define.Msg> list;

    GetFirstUnreadPageTask(GetFirstUnreadPageCallback owner, Define.ErrorInfo info, List<Define.Msg> list) {
        this.owner = owner;
        this.errorInfo = info;
        this.list = list;
    }

    @Override
    public void run() {
        // The size is logged as null instead of dereferencing a missing list.
        GLog.i(owner.manager.logTag, "getFirstUnreadPageAsync.errorCode=" + errorInfo.getErrorCode() + ",getFirstUnreadPageAsync.errorMessage=" + errorInfo.getErrorMessage() + ",size=" + (list == null ? null : list.size()));
        if (owner.callback != null) {
            // Conversion happens only inside this branch, so with no callback the Message list is
            // never built.
            owner.callback.done(errorInfo.getErrorCode(), errorInfo.getErrorMessage(), Message.buildMessage(list));
        }
    }
}
