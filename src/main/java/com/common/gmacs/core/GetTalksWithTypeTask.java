/*
 * Delivers a multi-talk show-type search. On success it wraps each SDK result in a SearchedTalk
 * and passes the new list to the caller's callback.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.search.SearchedTalk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.bean.GlobalSearchedTalk;

import java.util.ArrayList;
import java.util.List;

class GetTalksWithTypeTask implements Runnable {

    final GetTalksWithTypeCallback owner;

    final Define.ErrorInfo errorInfo;
    final List<GlobalSearchedTalk> list;

    GetTalksWithTypeTask(GetTalksWithTypeCallback owner, Define.ErrorInfo info, List<GlobalSearchedTalk> list) {
        this.owner = owner;
        this.errorInfo = info;
        this.list = list;
    }

    @Override
    public void run() {
        // On a nonzero error code the result is only logged, so callers hear back only on success.
        if (errorInfo.errorCode != 0) {
            GLog.d(owner.manager.logTag, "getMessagesByShowTypeForTalks:errorCode " + errorInfo.getErrorCode() + " errorMessage " + errorInfo.getErrorMessage());
        } else if (owner.callback != null) {
            // A fresh list is built in the SDK's order, one SearchedTalk per GlobalSearchedTalk,
            // so an empty SDK list yields an empty result.
            List<SearchedTalk> tmpList = new ArrayList<SearchedTalk>();
            for (GlobalSearchedTalk tmp : list) {
                tmpList.add(new SearchedTalk(tmp));
            }
            owner.callback.done(errorInfo.getErrorCode(), errorInfo.getErrorMessage(), tmpList);
        }
    }
}
