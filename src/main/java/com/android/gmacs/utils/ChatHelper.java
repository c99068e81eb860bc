/*
 * Helpers for the chat screen: choosing the refer string to send with a message from the chat
 * history, and finding a cached talk by the other user's id and source.
 */
package com.android.gmacs.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.gmacs.logic.TalkLogic;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;

import java.util.List;

public class ChatHelper {
    public static final String SEND_MSG_EXTRA = "{\"isQiangKeHu\" : \"1\"}";

    /**
     * Returns "" when the other user's remark has business_source 1; otherwise it scans the
     * history from the end of the list backwards.
     */
    public static String getMsgRefer(UserInfo otherUserInfo, List<Message> mHistoryMessages) {
        String refer = "";

        if (otherUserInfo == null || otherUserInfo.remark == null || otherUserInfo.remark.business_source != 1) {
            // Search from the newest message for a refer carrying an invitation, or any non-JSON refer
            if (mHistoryMessages != null) {
                for (int i = mHistoryMessages.size() - 1; i >= 0; i--) {
                    Message message = mHistoryMessages.get(i);
                    JSONObject payloadJson;
                    try {
                        // A refer that is not JSON throws here and is handled in the catch block.
                        payloadJson = JSON.parseObject(message.getRefer());
                        JSONObject invitationJson = payloadJson == null ? null : payloadJson.getJSONObject("invitation");
                        if (invitationJson != null) {
                            refer = payloadJson.toJSONString();
                            break;
                        }
                    } catch (Exception e) {
                        // A non-JSON refer is used as is; if it is empty the scan continues, and a
                        // later JSON refer without an invitation does not reset this value.
                        refer = message.getRefer();
                        if (refer != null && !"".equals(refer)) {
                            break;
                        }
                    }
                }
            }
        }

        return refer;
    }

    /**
     * Linear scan of the cached talks; returns the first talk matching both id and source, or null
     * if none match or the cache is null.
     */
    public static Talk getRecentTalkById(String mTalkId, int mTalkSource) {
        List<Talk> mTalks = TalkLogic.getInstance().getCachedTalks();
        if (mTalks != null) {
            for (Talk talk : mTalks) {
                if (talk.mTalkOtherUserId.equals(mTalkId) && talk.mTalkOtherUserSource == mTalkSource) {
                    return talk;
                }
            }
        }
        return null;
    }

}
