/*
 * Delivers the result of a getHistoryAfter query. It logs the error info and list size, converts
 * the SDK messages into Message objects, and passes the code, message and list to the caller's
 * GetHistoryMsgCb.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

import java.util.List;

class GetHistoryAfterTask implements Runnable {

    final GetHistoryAfterCallback owner;
    final Define.ErrorInfo errorInfo;
    final List<Define.Msg> list;

    GetHistoryAfterTask(GetHistoryAfterCallback owner, Define.ErrorInfo info, List<Define.Msg> list) {
        this.owner = owner;
        this.errorInfo = info;
        this.list = list;
    }

    @Override
    public void run() {
        int errorcode = errorInfo.getErrorCode();
        String errormsg = errorInfo.getErrorMessage();
        GLog.i(owner.manager.logTag, "getHistoryAfterCb.errorCode=" + errorcode + ",getHistoryAfterCb.errorMessage=" + errormsg + ",size=" + (list == null ? null : list.size()));
        // Conversion runs before the callback check, so it happens even when no callback was
        // supplied.
        List<Message> messageList = Message.buildMessage(list);
        if (owner.callback != null) {
            owner.callback.done(errorcode, errormsg, messageList);
        }
    }
}
