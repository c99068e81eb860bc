/*
 * Delivers a show-type-filtered message query for one talk, converting SDK messages into Message
 * objects.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

import java.util.List;

class GetMsgsWithTypeTask implements Runnable {

    final GetMsgsWithTypeCallback owner;
    final Define.ErrorInfo errorInfo;
    final List<Define.Msg> list;

    GetMsgsWithTypeTask(GetMsgsWithTypeCallback owner, Define.ErrorInfo info, List<Define.Msg> list) {
        this.owner = owner;
        this.errorInfo = info;
        this.list = list;
    }

    @Override
    public void run() {
        // A nonzero error code is only logged at debug level. The callback fires only on success,
        // so the code it receives is always 0.
        if (errorInfo.errorCode != 0) {
            GLog.d(owner.manager.logTag, "getMessagesByShowTypeForSingleTalk:errorCode " + errorInfo.getErrorCode() + " errorMessage " + errorInfo.getErrorMessage());
        } else if (owner.callback != null) {
            owner.callback.done(errorInfo.getErrorCode(), errorInfo.errorMessage, Message.buildMessage(list));
        }
    }
}
