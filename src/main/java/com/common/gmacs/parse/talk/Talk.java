package com.common.gmacs.parse.talk;

import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;

/**
 * A recent talk: the other user, the talk type, the newest message and the unread count.
 */
public class Talk {
    public String mTalkOtherUserId;
    public int mTalkOtherUserSource;
    public int mTalkType;
    public UserInfo mTalkOtherUserInfo;
    public Message mLastMessage;
    public int mNoReadMsgCount;

    public Talk(Define.Talk talk) {
        mTalkOtherUserId = talk.other_id;
        mTalkOtherUserSource = talk.other_source;
        mTalkType = talk.talk_type;
        mLastMessage = Message.buildMessage(talk.last_msg);
        mNoReadMsgCount = talk.unread_count;
    }
}
