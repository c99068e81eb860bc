/*
 * Stand-in for the IM engine's definitions (com.dortefen.wchat.api.Define): the stored and sent
 * message record, the error info, the send and play states and the callback types that the IM core
 * hands to MessageApi and UnreadMessageApi. Only the members that the core calls.
 */
package com.dortefen.wchat.api;

import com.dortefen.wchat.api.bean.GlobalSearchedTalk;

import java.util.List;

public class Define {

    /** One message as the engine stores and carries it; the content is the card's JSON. */
    public static class Msg implements Cloneable {
        public String c_msg_id;
        public long local_id;
        public long msg_id;
        public long link_msg_id;
        public long update_time;
        public String show_type;
        public String content;
        public String refer;
        public String sender_id;
        public int sender_source;
        public String sender_device_id;
        /** The sender's name and avatar as the server holds them. */
        public String sender_name;
        public String sender_avatar;
        public String receiver_id;
        public int receiver_source;
        public String receiver_device_id;
        public int talk_type;
        /** 0 saved, 1 sending, 2 failed, 3 sent, 4 local only. */
        public int send_status;
        public int read_status;
        public int play_status;
        public boolean is_deleted;
        public boolean hide_on_talk_list;
        /** Set by the engine: the logged-in user sent it. */
        public boolean self_send;

        public String getContent() {
            return content;
        }

        public long getMsgId() {
            return msg_id;
        }

        public long getLinkMsgId() {
            return link_msg_id;
        }

        public long getLocalId() {
            return local_id;
        }

        public long getUpdateTime() {
            return update_time;
        }

        public int getMsgType() {
            return talk_type;
        }

        /** The other side of the talk, seen from the given user. */
        String otherId(String userId) {
            return userId.equals(sender_id) ? receiver_id : sender_id;
        }

        int otherSource(String userId) {
            return userId.equals(sender_id) ? receiver_source : sender_source;
        }

        Msg copy() {
            try {
                return (Msg) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One talk of the logged-in user: the other side, its newest message and unread count. */
    public static class Talk {
        public String other_id;
        public int other_source;
        public int talk_type;
        public Msg last_msg;
        public int unread_count;
    }

    public static class ErrorInfo {
        public int errorCode;
        public String errorMessage;

        public ErrorInfo(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            return "ErrorInfo{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'}";
        }
    }

    static final ErrorInfo OK = new ErrorInfo(0, "");

    public enum SendStatus {
        MSG_SENDING(1), MSG_SENT(3), MSG_SEND_FAILED(2);

        final int value;

        SendStatus(int value) {
            this.value = value;
        }
    }

    public enum PlayStatus {
        UNPLAYED, PLAYED;

        public static PlayStatus valueOf(int value) {
            return value == 1 ? PLAYED : UNPLAYED;
        }
    }

    public interface ReceiveMsgCallback {
        void receiveMsgCallback(Msg msg);
    }

    public interface UpdateSendStatusCallback {
        void updateSendStatusCallback(ErrorInfo errorInfo);
    }

    public interface DeleteByMsgIdCallback {
        void deleteByMsgIdCallback(ErrorInfo errorInfo);
    }

    public interface getMsgsCallback {
        void done(ErrorInfo errorInfo, List<Msg> list);
    }

    public interface GetHistoryCallback {
        void getHistoryCallback(ErrorInfo errorInfo, List<Msg> list);
    }

    public interface getMsgsWithTypeCallback {
        void done(ErrorInfo errorInfo, List<Msg> list);
    }

    public interface getTalksWithTypeCallback {
        void done(ErrorInfo errorInfo, List<GlobalSearchedTalk> talks);
    }

    public interface SaveFakeMsgCallback {
        void done(ErrorInfo errorInfo, Msg msg);
    }

    public interface SaveMessageCallback {
        void saveMsgCallback(ErrorInfo errorInfo, Msg msg);
    }

    public interface SendMessageCallback {
        void sendMsgCallback(ErrorInfo errorInfo, Msg msg);
    }

    public interface UpdatePlayStatusBatchByMsgIdCallback {
        void updatePlayStatusBatchByMsgIdCallback(ErrorInfo errorInfo);
    }
}
