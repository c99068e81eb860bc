/*
 * Delivers a getHistory result. It logs the error code, message and list size, turns the SDK list
 * into Message objects with Message.buildMessage, and reports all three to the caller's
 * GetHistoryMsgCb.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

import java.util.List;

class GetHistoryTask implements Runnable {

    final GetHistoryCallback owner;
    final Define.ErrorInfo errorInfo;
    final List<Define.Msg> list;

    GetHistoryTask(GetHistoryCallback owner, Define.ErrorInfo info, List<Define.Msg> list) {
        this.owner = owner;
        this.errorInfo = info;
        this.list = list;
    }

    @Override
    public void run() {
        int errorcode = errorInfo.getErrorCode();
        String errormsg = errorInfo.getErrorMessage();
        GLog.i(owner.manager.logTag, "GetHistoryMsgCb.errorCode=" + errorcode + ",GetHistoryMsgCb.errorMessage=" + errormsg + ",size=" + (list == null ? null : list.size()));
        // The list is converted before the null check on the callback, so the conversion cost is
        // paid even without a receiver.
        List<Message> messageList = Message.buildMessage(list);
        if (owner.callback != null) {
            owner.callback.done(errorcode, errormsg, messageList);
        }
    }
}
