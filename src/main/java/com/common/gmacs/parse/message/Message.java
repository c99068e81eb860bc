package com.common.gmacs.parse.message;

import android.text.TextUtils;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.msg.ChannelMsgParser;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.data.IMUniversalCard1Msg;
import com.common.gmacs.msg.data.IMUniversalCard2Msg;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;
import com.common.gmacs.msg.data.IMUniversalCard4Msg;
import com.common.gmacs.msg.data.IMUniversalCard5Msg;
import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A message as the app sees it: its sender and receiver, ids, states and content.
 */
public class Message {

    private static final String TAG = Message.class.getSimpleName();

    public MessageUserInfo mReceiverInfo;
    public MessageUserInfo mSenderInfo;
    public boolean mIsSelfSendMsg;
    public boolean isDeleted;
    public boolean shouldHideOnTalkList;
    public boolean shouldHideUnreadCount;
    public int mTalkType;
    public AtInfo[] atInfoArray;
    public long mLocalId;
    public long mMsgId;
    public long mLinkMsgId;
    public long mMsgUpdateTime;
    public String mUUID;
    private String mRefer;
    /** 0 saved, 1 sending, 2 failed, 3 sent, 4 local only. */
    private int mSendStatus;
    private int mReadStatus;
    private int mPlayStatus;
    private IMMessage mMsgContent;

    public static class MessageUserInfo {
        public String mUserId;
        public int mUserSource;
        public String mDeviceId;
        public GmacsUserInfo gmacsUserInfo;

        /** The logged-in user. */
        public static MessageUserInfo createLoginUserInfo() {
            MessageUserInfo info = new MessageUserInfo();
            GmacsUserInfo user = ClientManager.getInstance().getGmacsUserInfo();
            info.mUserId = GmacsUser.getInstance().getUserId();
            info.mUserSource = GmacsUser.getInstance().getSource();
            if (user != null && TextUtils.equals(user.userId, info.mUserId)) {
                info.gmacsUserInfo = user;
            }
            return info;
        }

        public String getUserName() {
            return gmacsUserInfo == null ? mUserId : gmacsUserInfo.userName;
        }
    }

    /** A user named with @ in a group message. */
    public static class AtInfo {
        public String userId;
        public int userSource;
    }

    public void setMsgContent(IMMessage content) {
        mMsgContent = content;
        if (content != null) {
            content.message = this;
        }
    }

    public IMMessage getMsgContent() {
        return mMsgContent;
    }

    public void setRefer(String refer) {
        mRefer = refer;
    }

    public String getRefer() {
        return mRefer;
    }

    public void setMsgSendStatus(int status) {
        mSendStatus = status;
    }

    public void setMsgPlayStatus(int status) {
        mPlayStatus = status;
    }

    public void setMsgReadStatus(int status) {
        mReadStatus = status;
    }

    /** 1 read, 0 unread. */
    public int getMsgReadStatus() {
        return mReadStatus;
    }

    /** Self-sent when the sender is the logged-in user. */
    public void checkIsSelfSendMessage() {
        mIsSelfSendMsg = mSenderInfo != null && TextUtils.equals(mSenderInfo.mUserId, GmacsUser.getInstance().getUserId())
                && mSenderInfo.mUserSource == GmacsUser.getInstance().getSource();
    }

    /** The engine's form, with the content encoded for storing or for sending. */
    public static Define.Msg buildMsg(Message message, boolean forSending) {
        Define.Msg msg = new Define.Msg();
        JSONObject content = new JSONObject();
        IMMessage imMessage = message.mMsgContent;
        if (imMessage != null) {
            if (forSending) {
                imMessage.encodeForSending(content);
            } else {
                imMessage.encode(content);
            }
            msg.show_type = imMessage.showType;
        }
        msg.content = content.toString();
        msg.local_id = message.mLocalId;
        msg.msg_id = message.mMsgId;
        msg.link_msg_id = message.mLinkMsgId;
        msg.update_time = message.mMsgUpdateTime;
        msg.c_msg_id = message.mUUID;
        msg.refer = message.mRefer;
        msg.talk_type = message.mTalkType;
        msg.send_status = message.mSendStatus;
        msg.read_status = message.mReadStatus;
        msg.play_status = message.mPlayStatus;
        msg.is_deleted = message.isDeleted;
        msg.hide_on_talk_list = message.shouldHideOnTalkList;
        if (message.mSenderInfo != null) {
            msg.sender_id = message.mSenderInfo.mUserId;
            msg.sender_source = message.mSenderInfo.mUserSource;
            msg.sender_device_id = message.mSenderInfo.mDeviceId;
        }
        if (message.mReceiverInfo != null) {
            msg.receiver_id = message.mReceiverInfo.mUserId;
            msg.receiver_source = message.mReceiverInfo.mUserSource;
            msg.receiver_device_id = message.mReceiverInfo.mDeviceId;
        }
        return msg;
    }

    /** The messages whose content could be parsed, in the same order. */
    public static List<Message> buildMessage(List<Define.Msg> msgs) {
        List<Message> list = new ArrayList<>();
        if (msgs != null) {
            for (Define.Msg msg : msgs) {
                Message message = buildMessage(msg);
                if (message != null) {
                    list.add(message);
                }
            }
        }
        return list;
    }

    /** Null when the show type is neither built in nor known to the ChannelMsgParser. */
    public static Message buildMessage(Define.Msg msg) {
        if (msg == null) {
            return null;
        }
        IMMessage content = createContent(msg.show_type);
        if (content == null) {
            GLog.d(TAG, "unknown show type " + msg.show_type);
            return null;
        }
        try {
            content.decode(new JSONObject(TextUtils.isEmpty(msg.content) ? "{}" : msg.content));
        } catch (JSONException e) {
            GLog.d(TAG, "bad content " + e);
            return null;
        }
        Message message = new Message();
        message.setMsgContent(content);
        message.mSenderInfo = userInfo(msg.sender_id, msg.sender_source, msg.sender_device_id);
        if (!TextUtils.isEmpty(msg.sender_name)) {
            // the sender's name and avatar as the server holds them
            message.mSenderInfo.gmacsUserInfo = new GmacsUserInfo();
            message.mSenderInfo.gmacsUserInfo.userId = msg.sender_id;
            message.mSenderInfo.gmacsUserInfo.userSource = msg.sender_source;
            message.mSenderInfo.gmacsUserInfo.userName = msg.sender_name;
            message.mSenderInfo.gmacsUserInfo.avatar = msg.sender_avatar;
        }
        message.mReceiverInfo = userInfo(msg.receiver_id, msg.receiver_source, msg.receiver_device_id);
        message.mLocalId = msg.local_id;
        message.mMsgId = msg.msg_id;
        message.mLinkMsgId = msg.link_msg_id;
        message.mMsgUpdateTime = msg.update_time;
        message.mUUID = msg.c_msg_id;
        message.mRefer = msg.refer;
        message.mTalkType = msg.talk_type;
        message.mSendStatus = msg.send_status;
        message.mReadStatus = msg.read_status;
        message.mPlayStatus = msg.play_status;
        message.isDeleted = msg.is_deleted;
        message.shouldHideOnTalkList = msg.hide_on_talk_list;
        message.checkIsSelfSendMessage();
        return message;
    }

    private static IMMessage createContent(String showType) {
        if (showType == null) {
            return null;
        }
        switch (showType) {
            case MsgContentType.TYPE_TEXT:
                return new IMTextMsg();
            case MsgContentType.TYPE_IMAGE:
                return new IMImageMsg();
            case MsgContentType.TYPE_AUDIO:
                return new IMAudioMsg();
            case MsgContentType.TYPE_LOCATION:
                return new IMLocationMsg();
            case MsgContentType.TYPE_TIP:
                return new IMTipMsg();
            case MsgContentType.TYPE_UNIVERSAL_CARD1:
                return new IMUniversalCard1Msg();
            case MsgContentType.TYPE_UNIVERSAL_CARD2:
                return new IMUniversalCard2Msg();
            case MsgContentType.TYPE_UNIVERSAL_CARD3:
                return new IMUniversalCard3Msg();
            case MsgContentType.TYPE_UNIVERSAL_CARD4:
                return new IMUniversalCard4Msg();
            case MsgContentType.TYPE_UNIVERSAL_CARD5:
                return new IMUniversalCard5Msg();
            default:
                return ChannelMsgParser.getInstance().parse(showType);
        }
    }

    private static MessageUserInfo userInfo(String id, int source, String deviceId) {
        MessageUserInfo info = new MessageUserInfo();
        info.mUserId = id;
        info.mUserSource = source;
        info.mDeviceId = deviceId;
        return info;
    }

    @Override
    public String toString() {
        return "Message{mLocalId=" + mLocalId + ", mMsgId=" + mMsgId + ", sender=" + (mSenderInfo == null ? null : mSenderInfo.mUserId)
                + ", receiver=" + (mReceiverInfo == null ? null : mReceiverInfo.mUserId) + ", status=" + mSendStatus
                + ", content=" + mMsgContent + '}';
    }
}
