/*
 * Stand-in for the IM engine's unread API: the page of a talk that starts at its first unread
 * message.
 */
package com.dortefen.wchat.api;

import java.util.ArrayList;
import java.util.List;

public class UnreadMessageApi {

    UnreadMessageApi() {
    }

    public void getFirstUnreadPage(String otherId, int otherSource, int pageSize, Define.getMsgsCallback callback) {
        List<Define.Msg> talk = MessageApi.talk(otherId, otherSource);
        int first = talk.size();
        for (int i = 0; i < talk.size(); i++) {
            if (!talk.get(i).self_send && talk.get(i).read_status == 0) {
                first = i;
                break;
            }
        }
        List<Define.Msg> page = new ArrayList<>(talk.subList(first, Math.min(talk.size(), first + pageSize)));
        callback.done(Define.OK, page);
    }
}
