package com.common.gmacs.parse.talk;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.message.Message;

/**
 * Tells a talk's kind from its talk type.
 */
public class TalkType {

    public static boolean isNormalTalk(Talk talk) {
        return talk != null && talk.mTalkType == Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
    }

    public static boolean isNormalTalk(Message message) {
        return message.mTalkType == Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
    }

    public static boolean isGroupTalk(Message message) {
        return message.mTalkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue();
    }

    public static boolean isOfficialTalk(Talk talk) {
        return talk != null && talk.mTalkType == Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue();
    }
}
