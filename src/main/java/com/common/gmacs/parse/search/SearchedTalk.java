package com.common.gmacs.parse.search;

import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.bean.GlobalSearchedTalk;

import java.util.List;

/**
 * A talk with the messages a search found in it.
 */
public class SearchedTalk {
    public String mTalkId;
    public int mTalkSource;
    public List<Message> mMessages;

    public SearchedTalk(GlobalSearchedTalk talk) {
        mTalkId = talk.talkId;
        mTalkSource = talk.talkSource;
        mMessages = Message.buildMessage(talk.msgs);
    }
}
