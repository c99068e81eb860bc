/*
 * Lazily created singleton that forwards queries, saves, deletes and sends to the SDK's MessageApi
 * or UnreadMessageApi. Results come back through small callback classes that post task objects via
 * ClientManager. Sending a new message is a chain: save, then content preparation, then send.
 * Failed sends are retried on a dedicated handler thread until totalRetryTime runs out. Incoming
 * messages arrive through a callback registered in the constructor and are passed to the
 * ReceiveMsgListeners kept in receiveListeners, which is guarded by synchronizing on the list
 * itself.
 */
package com.common.gmacs.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.Pair;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.search.SearchedTalk;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.ListUtils;
import com.dortefen.wchat.api.Client;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.MessageApi;
import com.dortefen.wchat.api.UnreadMessageApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息管理器，维护消息业务相关接口
 *
 */
public class MessageManager {

    /**
     * Shared by the callback and task classes in this package, which log through their manager
     * reference.
     */
    final String logTag = MessageManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager.
     */
    private static volatile MessageManager instance;

    /**
     * 消息的接收回调
     */
    public interface ReceiveMsgListener {
        /**
         * Called for each incoming message that converts successfully and is not flagged deleted,
         * while the lock on receiveListeners is held.
         */
        void msgReceived(Message message);
    }

    /**
     * 消息发送结果的回调
     */
    public interface SendIMMsgListener {
        // 保存到数据库之前回调
        void onPreSaveMessage(Message message);

        // update数据库后
        void onAfterSaveMessage(Message message, int errcode, String errmsg);

        // 消息发送结果回调
        void onSendMessageResult(Message message, int errcode, String errmsg);
    }

    /**
     * True only for talk id "SYSTEM_FRIEND" together with talk type 1999. equals is called on the
     * literal, so a null talkId gives false rather than an exception.
     */
    public static boolean isAddFriend(@NonNull String talkId, @IntRange(from = 0) int talkType) {
        return ("SYSTEM_FRIEND".equals(talkId)
                && talkType == 1999);
    }

    /**
     * 发送IMMsg
     *
     * @param talkType     talkType
     * @param msgContent   发送的消息内容 需要判断非 null
     * @param refer        导流渠道来源 可以为null
     * @param receiverInfo 接收人信息 不能为null
     * @param atInfoArray  需要@的人信息数组
     * @param listener     接收发送到数据库的结果回调,和发送的结构回调
     */
    public void sendIMMsg(@IntRange(from = 0) final int talkType, IMMessage msgContent, String refer,
                          Message.MessageUserInfo receiverInfo, Message.AtInfo[] atInfoArray,
                          SendIMMsgListener listener) {
        //构建发送消息结构
        Message sendMessage = new Message();
        // The message is marked self-sent and given the logged-in user as sender before the
        // listener first sees it.
        sendMessage.mReceiverInfo = receiverInfo;
        sendMessage.mIsSelfSendMsg = true;
        sendMessage.setMsgContent(msgContent);
        sendMessage.mSenderInfo = Message.MessageUserInfo.createLoginUserInfo();
        sendMessage.mTalkType = talkType;
        sendMessage.atInfoArray = atInfoArray;

        // onPreSaveMessage fires before the refer is set and before the receiver check in the
        // overload below. It therefore runs even if that overload then returns early on a null
        // receiverInfo.
        if (listener != null) {
            // 把新消息插入到数据库之前通知
            listener.onPreSaveMessage(sendMessage);
        }

        sendMessage.setRefer(refer);

        sendIMMsg(sendMessage, listener);
    }

    /**
     * 发送Message
     *
     * @param message  message对象
     * @param listener 接收发送到数据库的结果回调,和发送的结构回调
     */
    public void sendIMMsg(@NonNull Message message, SendIMMsgListener listener) {
        //检查有效性
        if (message.mReceiverInfo == null) {
            // Without a receiver nothing is saved or sent, and the listener gets no callback at
            // all.
            return;
        }
        if (message.mSenderInfo == null) {
            message.mSenderInfo = Message.MessageUserInfo.createLoginUserInfo();
        }
        //判断是否为IM重发消息
        if (message.mLocalId > 0) {
            //标记为正在发送
            message.setMsgSendStatus(1);
            // A positive local id means the message is already stored, so this is a resend. The
            // stored status becomes sending, and the save step is skipped in favour of preparing
            // and sending directly.
            updateMessageStatus(message, Define.SendStatus.MSG_SENDING);
            //准备并发送
            prepareAndSend(message, listener);
        } else {
            Gmacs.Error error;
            // A new message is saved only if its content passes checkDataValidity. Otherwise the
            // listener gets ERROR_INVALID_PARAM through onAfterSaveMessage, and nothing is stored
            // or sent.
            if (message.getMsgContent().checkDataValidity()) {
                saveMessage(message, listener);
            } else if (listener != null) {
                error = Gmacs.Error.ERROR_INVALID_PARAM;
                listener.onAfterSaveMessage(message, error.getErrorCode(), error.getErrorMessage());
            }
        }
    }

    /**
     * 更新message
     *
     * @param message  消息体
     * @param callBack 回调
     */
    public void updateMessage(@NonNull Message message, final ClientManager.CallBack callBack) {
        // Only a stored message (local id above 0) can be updated. Otherwise the callback gets
        // ERROR_INVALID_PARAM at once, on the calling thread.
        if (message.mLocalId > 0) {
            MessageApi client = Client.getMessageApi();
            if (client != null) {
                // The whole message is rebuilt and saved again, and UpdateMessageCallback copies
                // the stored ids back on success. If getMessageApi returns null, callBack is never
                // called.
                client.saveMessage(Message.buildMsg(message, false), new UpdateMessageCallback(this, message, callBack));
            }
        } else if (callBack != null) {
            callBack.done(Gmacs.Error.ERROR_INVALID_PARAM.getErrorCode(), Gmacs.Error.ERROR_INVALID_PARAM.getErrorMessage());
        }
    }

    /**
     * 获取历史消息
     * @param talkId       会话id
     * @param talkType     会话类型
     * @param lastMsgLocalId 期望获取的消息id
     * @param count        期望获取的消息条数
     * @param historyMsgCb 获取完成后的回调函数
     */
    public void getHistoryAsync(@NonNull String talkId, @IntRange(from = 0) int talkType,
                                @IntRange(from = -1) long lastMsgLocalId, @IntRange(from = 1) int count,
                                final GetHistoryMsgCb historyMsgCb) {
        // When getMessageApi returns null the request is dropped and historyMsgCb never fires. The
        // same holds for the other query methods in this class.
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            GLog.i(logTag, "getHistoryAsync.lastMsgLocalId:" + lastMsgLocalId);
            // The result returns through GetHistoryCallback, which posts a GetHistoryTask that
            // converts the list and calls historyMsgCb.
            client.getHistory(talkId, talkType, lastMsgLocalId, count, new GetHistoryCallback(this, historyMsgCb));
          }
    }

    /**
     * 获取指定消息之后的count条消息
     *
     * @param talkId         会话id
     * @param talkType       会话类型
     * @param lastMsgLocalId 指定消息local id
     * @param count          需要的条数
     * @param historyMsgCb   获取完成后的回调函数
     */
    public void getHistoryAfterAsync(@NonNull String talkId, @IntRange(from = 0) int talkType,
                                     @IntRange(from = -1) long lastMsgLocalId, @IntRange(from = 1) int count, final GetHistoryMsgCb historyMsgCb) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            GLog.i(logTag, "getHistoryAfterAsync.lastMsgLocalId:" + lastMsgLocalId);
            client.getHistoryAfter(talkId, talkType, lastMsgLocalId, count, new GetHistoryAfterCallback(this, historyMsgCb));
        }
    }

    /**
     * 删除消息
     *
     * @param talkId   会话id
     * @param talkType 会话type
     * @param localId  消息localid
     * @param callBack 回调
     */
    public void deleteMsgByLocalIdAsync(@NonNull final String talkId, @IntRange(from = 0) final int talkType,
                                        @IntRange(from = 0) final long localId, final ClientManager.CallBack callBack) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            // DeleteMessageCallback and DeleteMessageTask log the outcome and pass the code and
            // message on to callBack.
            client.deleteByLocalId(talkId, talkType, localId, new DeleteMessageCallback(this, callBack));
        }
    }

    /**
     * 批量更新语音播放状态
     *
     * @param talkId          对方id
     * @param talkType        对话类型
     * @param localIds        消息的id数组
     * @param playStatusValue 更新为何种状态的标记
     * @param flush           是否立即生效
     * @param callBack        回调
     */
    public void updatePlayStatusBatchByLocalIdAsync(@NonNull final String talkId, @IntRange(from = 0) final int talkType,
                                                    final long[] localIds, @IntRange(from = 0, to = 1) final int playStatusValue,
                                                    final boolean flush, final ClientManager.CallBack callBack) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            // The annotation limits playStatusValue to 0 or 1 before Define.PlayStatus.valueOf
            // maps it to the SDK enum. flush is passed through unchanged.
            client.updatePlayStatusBatch(talkId, talkType, localIds, Define.PlayStatus.valueOf(playStatusValue), flush,
                    new UpdatePlayStatusCallback(this, callBack));
        }
    }

    /**
     * 根据localid批量获取消息体
     *
     * @param mTalkId      会话id
     * @param mTalkType    会话type
     * @param localIds     消息id数组
     * @param getHistoryCb 回调
     */
    public void getMessagesAsync(@NonNull String mTalkId,
                                 @IntRange(from = 0) int mTalkType, long[] localIds, GetHistoryMsgCb getHistoryCb) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            client.getMessages(mTalkId, mTalkType, localIds, new GetMessagesCallback(this, getHistoryCb));
        }
    }

    /**
     * 获取第一条未读消息的一页数据
     *
     * @param mTalkId     会话id
     * @param mTalkType   会话type
     * @param mPageSize   分页大小
     * @param getHistoryCb 回调
     */
    public void getFirstUnreadPageAsync(@NonNull String mTalkId,
                                        @IntRange(from = 0) int mTalkType, @IntRange(from = 1) int mPageSize, GetHistoryMsgCb getHistoryCb) {
        UnreadMessageApi client = Client.getUnreadMessageApi();
        if (client != null) {
            // This query goes to the separate UnreadMessageApi rather than MessageApi, but it
            // answers through the same GetHistoryMsgCb shape.
            client.getFirstUnreadPage(mTalkId, mTalkType, mPageSize, new GetFirstUnreadPageCallback(this, getHistoryCb));
        }
    }

    /**
     * Every read and write of this list synchronizes on it, including the delivery loop in
     * ReceiveMsgTask.
     */
    final ArrayList<ReceiveMsgListener> receiveListeners = new ArrayList<ReceiveMsgListener>();

    /**
     * 移除消息回调
     *
     * @param listener 自己实现的 ReceiveMsgListener
     */
    public void unregReceiveMsgListener(@NonNull ReceiveMsgListener listener) {
        synchronized (receiveListeners) {
            receiveListeners.remove(listener);
        }
    }

    /**
     * 添加消息回调
     *
     * @param listener 自己实现的 ReceiveMsgListener
     */
    public void regReceiveMsgListener(@NonNull ReceiveMsgListener listener) {
        synchronized (receiveListeners) {
            // The contains check keeps each listener at most once, so registering twice does not
            // cause double delivery.
            if (!receiveListeners.contains(listener)) {
                this.receiveListeners.add(listener);
            }
        }
    }

    public interface GetHistoryMsgCb {
        void done(int errorCode, String errorMessage, List<Message> historyList);
    }

    /**
     * 插入一条本地消息
     *
     * @param talkType          talkType
     * @param senderInfo        消息的发送者
     * @param receiverInfo      消息的接收者
     * @param refer             消息的导流来源
     * @param imMsg             消息体
     * @param shouldHideOnTalkList 是否隐藏在talk列表中
     * @param isPlayed          是否已播放
     * @param isRead            是否已读
     * @param cb                消息插入完成后的回调
     */
    public void insertLocalMessage(@IntRange(from = 0) final int talkType,
                                   @NonNull Message.MessageUserInfo senderInfo, @NonNull Message.MessageUserInfo receiverInfo,
                                   String refer, IMMessage imMsg, boolean shouldHideOnTalkList,
                                   boolean isPlayed, boolean isRead, final InsertLocalMessageCb cb) {
        // Both user infos are checked despite the NonNull annotations. Any failed check is only
        // logged, and cb is never called.
        if (senderInfo != null && receiverInfo != null) {
            if (TextUtils.isEmpty(senderInfo.mUserId)) {
                GLog.d(logTag, "insertLocalMessage: sendInfo's userId is empty.");
            } else if (TextUtils.isEmpty(receiverInfo.mUserId)) {
                GLog.d(logTag, "insertLocalMessage: receiverInfo's userId is empty.");
            } else {

                Message iMMessage = new Message();
                iMMessage.mReceiverInfo = receiverInfo;
                iMMessage.mSenderInfo = senderInfo;
                iMMessage.setMsgContent(imMsg);
                // The local message gets send status 4, and the play and read flags are stored as
                // 1 for true and 0 for false.
                iMMessage.setMsgSendStatus(4);
                iMMessage.setMsgPlayStatus(isPlayed ? 1 : 0);
                iMMessage.setMsgReadStatus(isRead ? 1 : 0);
                iMMessage.setRefer(refer);
                iMMessage.mTalkType = talkType;
                iMMessage.shouldHideOnTalkList = shouldHideOnTalkList;
                iMMessage.shouldHideUnreadCount = false;
                iMMessage.checkIsSelfSendMessage();
                // Stored through saveFakeMessage rather than saveMessage.
                // InsertLocalMessageCallback keeps iMMessage so that the stored ids can be written
                // back to it.
                final Define.Msg sdkMsg = Message.buildMsg(iMMessage, false);
                MessageApi client = Client.getMessageApi();
                if (client != null) {
                    client.saveFakeMessage(sdkMsg, new InsertLocalMessageCallback(this, iMMessage, cb));
                }
            }
        } else {
            GLog.d(logTag, "insertLocalMessage: sendInfo or receiverInfo is null.");
        }
    }

    public interface InsertLocalMessageCb {
        void onInsertLocalMessage(int errorCode, String errorMessage, Message message);
    }

    /**
     * Fetches up to count messages of the given show types from one talk, relative to localId. The
     * callback fires only on success, because GetMsgsWithTypeTask just logs errors.
     */
    public void getMessagesByShowTypeForSingleTalk(@NonNull String talkId, @IntRange(from = 0) int talkType,
                                                   @NonNull String[] showTypes, @IntRange(from = 0) long localId,
                                                   @IntRange(from = 0) int count, final GetMsgsWithTypeCb callback) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            client.getMsgsWithType(talkId, talkType, showTypes, localId, count, new GetMsgsWithTypeCallback(this, callback));
        }
    }

    public interface GetMsgsWithTypeCb {
        void done(int errorCode, String errorMessage, List<Message> msgs);
    }

    /**
     * The pairs are flattened to strings with ListUtils.getStringList before the call. Results
     * arrive as SearchedTalk wrappers, again only on success.
     */
    public void getMessagesByShowTypeForTalks(@NonNull List<Pair> pairs, @NonNull String[] showTypes,
                                              @IntRange(from = 0) final int count, final GetTalksWithTypeCb callback) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            client.getTalksWithType(ListUtils.getStringList(pairs), showTypes, count,
                    new GetTalksWithTypeCallback(this, callback));
        }
    }

    public interface GetTalksWithTypeCb {
        void done(int errorCode, String errorMessage, List<SearchedTalk> talks);
    }

    /**
     * Retry window in milliseconds: 300 * 1000 = 300000 ms, i.e. five minutes, measured from the
     * message's mMsgUpdateTime.
     */
    long totalRetryTime = 300 * 1000;

    /**
     * 设置消息发送失败后重试总时间
     *
     * @param totalRetryTime 超出该时间后不再重试
     */
    public void setTotalRetryTime(@IntRange(from = 0) long totalRetryTime) {
        // With 0, the elapsed-time test in the send callbacks fails for any non-negative elapsed
        // time, so failed sends are reported at once instead of being retried.
        this.totalRetryTime = totalRetryTime;
    }

    /**
     * Builds a text message from the logged-in user to that same user with a fixed local id of
     * 1000. It sends the message straight to the SDK, skipping the save, prepare and retry steps,
     * and ShowLogSendCallback only logs the result.
     */
    public void showLog(int type) {
        Message iMMessage = new Message();
        iMMessage.mReceiverInfo = Message.MessageUserInfo.createLoginUserInfo();
        iMMessage.mIsSelfSendMsg = true;
        IMTextMsg msgContent = new IMTextMsg();
        msgContent.mMsg = "*#58#:viewlog:1:" + type;
        iMMessage.setMsgContent(msgContent);
        iMMessage.mSenderInfo = iMMessage.mReceiverInfo;
        iMMessage.mTalkType = Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        iMMessage.setMsgSendStatus(3);
        iMMessage.setMsgReadStatus(1);
        iMMessage.mLocalId = 1000L;
        iMMessage.mMsgUpdateTime = System.currentTimeMillis();
        Define.Msg sdkMsg = Message.buildMsg(iMMessage, false);
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            client.sendMessage(sdkMsg, new ShowLogSendCallback(this));
        }
    }

    /**
     * Registers the SDK receive callback and starts the handler thread whose looper backs
     * retryHandler. Because the constructor is private, this runs only through getInstance.
     */
    private MessageManager() {
        registerClientCallback();
        HandlerThread thread = new HandlerThread("WChatSendMessageRetry");
        thread.start();
        retryHandler = new Handler(thread.getLooper());
    }

    /**
     * The unlocked first check keeps the common path lock-free. The second check inside the lock
     * stops two threads from each building a manager.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager();
                }
            }
        }
        return instance;
    }

    private void saveMessage(Message message, SendIMMsgListener listener) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            // A new message is stored with send status 0 and read status 1 before any send
            // attempt. SaveMessageCallback then continues the chain or reports the save failure.
            message.setMsgSendStatus(0);
            message.setMsgReadStatus(1);
            GLog.d(logTag, "saveMessage");
            client.saveMessage(Message.buildMsg(message, false), new SaveMessageCallback(this, message, listener));
        }
    }

    final void prepareAndSend(Message message, SendIMMsgListener listener) {
        // The content reports back through PrepareSendCallback, which sends on code 0 and marks
        // the message failed on any other code.
        message.getMsgContent().prepareSendMessage(new PrepareSendCallback(this, message, listener));
    }

    final void sendMessage(Message message, SendIMMsgListener listener) {
        MessageApi client = Client.getMessageApi();
        Gmacs.Error error;
        if(client!=null){
            GLog.d(logTag, "sendMessage");
            // buildMsg gets true on both send paths, while the save, update and status paths pass
            // false.
            Define.Msg sdkMsg = Message.buildMsg(message, true);

            // Content over 4000 characters fails before reaching the SDK. For example, 4001
            // characters sets status 2, stores MSG_SEND_FAILED and reports
            // ERROR_MESSAGE_CONTENT_OVERFLOW, while exactly 4000 is still sent.
            if (sdkMsg.getContent().length() > 4000) {
                message.setMsgSendStatus(2);
                updateSdkMessageStatus(sdkMsg, Define.SendStatus.MSG_SEND_FAILED);
                error = Gmacs.Error.ERROR_MESSAGE_CONTENT_OVERFLOW;
                notifySendResult(message, listener, error.getErrorCode(), error.getErrorMessage());
                return;
            }

            // Taken just before the call, so SendMessageCallback can report the elapsed send time
            // on success.
            long startTime = System.currentTimeMillis();
            client.sendMessage(sdkMsg, new SendMessageCallback(this, message, startTime, listener));
        }
    }

    /**
     * Resends without the length check or the preparation step. Results go to SendRetryCallback
     * with a fresh startTime.
     */
    final void retrySendMessage(Message message, SendIMMsgListener listener) {
        MessageApi client = Client.getMessageApi();
        if (client != null) {
            GLog.d(logTag, "sendMessageRetry" + message);
            Define.Msg sdkMsg = Message.buildMsg(message, true);
            long startTime = System.currentTimeMillis();
            client.sendMessage(sdkMsg, new SendRetryCallback(this, message, startTime, listener));
        }
    }

    /**
     * Runs on the thread started in the constructor, and delayed retry tasks are posted here.
     */
    Handler retryHandler;

    final void notifySendResult(Message message, SendIMMsgListener listener, int errorcode, String errormsg) {
        if (listener != null) {
            listener.onSendMessageResult(message, errorcode, errormsg);
        }
    }

    /**
     * Rebuilds the SDK record from the Message before updating its stored status.
     * updateSdkMessageStatus, by contrast, reuses a record the SDK already returned.
     */
    void updateMessageStatus(Message message, Define.SendStatus status) {
        MessageApi client = Client.getMessageApi();
        if(client!=null){
            client.updateSendStatus(Message.buildMsg(message, false), status, new StatusUpdateCallback(this));
        }
    }

    void updateSdkMessageStatus(Define.Msg sdkMessage, Define.SendStatus status) {
        MessageApi client = Client.getMessageApi();
        if(client!=null){
            client.updateSendStatus(sdkMessage, status, new MsgStatusCallback(this));
        }
    }

    private void registerClientCallback() {
        Client.registerReceiveMsgCallback(new ReceiveMsgCallback(this));
    }

}
