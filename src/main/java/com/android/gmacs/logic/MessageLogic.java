/*
 * Singleton bridge between the chat SDK's MessageManager and the app. init registers the instance
 * for incoming messages. msgReceived posts each message on EventBus and, through an optional
 * NotifyHelper, shows a system notification for notice messages that are not from the open chat,
 * are unread and are no older than the login. Its SendIMMsgListener methods forward each send
 * event to whichever listener setSendMessageListener last installed. The other methods pass
 * history, delete and play-status requests straight to MessageManager. init and destroy must be
 * paired, because the registration lasts until destroy unregisters this same instance.
 */
package com.android.gmacs.logic;

import android.app.Notification;
import android.util.Log;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GmacsUtils;
import com.facebook.react.bridge.Callback;
import com.rentafen.gmacs.BaseLogic;

import org.greenrobot.eventbus.EventBus;

public class MessageLogic extends BaseLogic implements MessageManager.ReceiveMsgListener, MessageManager.SendIMMsgListener {
    public static final String TAG = "wlk-wimsdk-" + MessageLogic.class.getSimpleName();

    /**
     * volatile makes the double-checked locking in getInstance work: a thread that sees a non-null
     * instance also sees it fully constructed.
     */
    private volatile static MessageLogic instance;

    public static MessageLogic getInstance() {
        if (instance == null) {
            synchronized (MessageLogic.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and entering the block.
                if (instance == null) {
                    instance = new MessageLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private MessageLogic() {

    }

    /**
     * 拉取历史消息，结果通过回调返回。
     *
     * @param otherUserId   对端用户id
     * @param sourceId      会话来源id
     * @param startMsgId    起始消息id
     * @param getMsgCount   拉取的消息条数
     * @param getMsgFromSvr 回调对象
     */
    public void getHistoryAsync(String otherUserId, int sourceId, long startMsgId, int getMsgCount, MessageManager.GetHistoryMsgCb getMsgFromSvr) {
        MessageManager.getInstance().getHistoryAsync(otherUserId, sourceId, startMsgId, getMsgCount, getMsgFromSvr);
    }

    /**
     * 注册消息收听监听
     */
    public void regRecvMsgListener(final Callback cb) {
        // Each call replaces the previous callback listener. destroy removes only this instance, not
        // that listener.
        synchronized (this) {
            if (cbRecvMsgListener != null) {
                MessageManager.getInstance().unregReceiveMsgListener(cbRecvMsgListener);
            }
            cbRecvMsgListener = new MessageManager.ReceiveMsgListener() {
                // Set by the first message, so cb gets only that one message and later ones are
                // ignored while this listener stays registered. A React Native Callback may be
                // invoked only once.
                private boolean invoked;

                // msgReceived is synchronized so two messages arriving on different threads cannot
                // both pass the invoked check.
                @Override
                public synchronized void msgReceived(Message msg) {
                    if (invoked) {
                        return;
                    }
                    invoked = true;
                    cb.invoke(msg);
                }
            };
            MessageManager.getInstance().regReceiveMsgListener(cbRecvMsgListener);
        }
    }

    /**
     * The listener made by the last regRecvMsgListener(Callback) call. It is read and replaced
     * only under this instance's lock.
     */
    private MessageManager.ReceiveMsgListener cbRecvMsgListener;

    /**
     * 注册消息收听监听
     */
    public void regRecvMsgListener() {
        MessageManager.getInstance().regReceiveMsgListener(new MessageManager.ReceiveMsgListener() {
            @Override
            public void msgReceived(Message msg) {

            }
        });
    }

    public void deleteMsgByLocalId(String userId, int sourceId, long msgId) {
        MessageManager.getInstance().deleteMsgByLocalIdAsync(userId, sourceId, msgId, new ClientManager.CallBack() {
            @Override
            public void done(int code, String msg) {

            }
        });
    }

    public void updatePlayStatusByLocalId(String userId, int sourceId, long localId, int playStatus) {
        long[] localIdList = {localId};
        // The manager call takes an array, so the single local id is wrapped in one.
        MessageManager.getInstance().updatePlayStatusBatchByLocalIdAsync(userId, sourceId, localIdList, playStatus, true, null);
    }

    @Override
    public void init() {
        super.init();
        // This registers this instance. destroy must unregister the same instance to stop
        // msgReceived.
        MessageManager.getInstance().regReceiveMsgListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        MessageManager.getInstance().unregReceiveMsgListener(this);
    }

    @Override
    public void msgReceived(Message message) {
        Log.v(TAG, message.toString());
        // Every received message is posted on EventBus (WImSdkModules sends it to JS as
        // "onReceiveMessage", the open chat screen shows it), before the notice filter below.
        EventBus.getDefault().post(message);

        // Only notice messages can raise a notification. Every other message stops here, after the
        // EventBus post.
        if (!message.getMsgContent().isNotice()) {
            return;
        }
        // With no helper set, notifications are off.
        if (notifyHelper != null) {
            // True when RecentTalkManager reports that the message belongs to the active talk and
            // that a talk is active. It is negated next, so a message in the open chat gives false
            // and no notification.
            boolean shouldShowNotification = RecentTalkManager.getInstance().isBelongTalking(message) && RecentTalkManager.getInstance().isTalking();
            shouldShowNotification = !shouldShowNotification;

            // A read status of 1 counts as read; any other value counts as unread.
            boolean isReaded = 1 == message.getMsgReadStatus();

            long loginTime = ClientManager.getInstance().getLoginTimeStamp();
            // A message updated before the login time stamp is skipped. For example, an update
            // time of 900 with a login at 1000 shows nothing, while equal times still notify.
            if (shouldShowNotification && !isReaded && message.mMsgUpdateTime >= loginTime) {
                notifyHelper.showNotify(message);
            }
        }
    }

    /**
     * Set by the host app. Without it, msgReceived still posts messages but shows no notifications.
     */
    private NotifyHelper notifyHelper;

    /**
     * Replaces any earlier helper; passing null turns notifications off.
     */
    public void setNotifyHelper(NotifyHelper notifyHelper) {
        this.notifyHelper = notifyHelper;
    }

    /**
     * The open chat screen, told of its sends; null when none is open.
     */
    private MessageManager.SendIMMsgListener sendMessageListener;

    /**
     * Replaces the previous listener; null stops send events from being forwarded.
     */
    public void setSendMessageListener(MessageManager.SendIMMsgListener listener) {
        this.sendMessageListener = listener;
    }

    @Override
    public void onPreSaveMessage(Message message) {
        // Each of the three send callbacks forwards only while a listener is set, so with no chat
        // screen registered the events are dropped.
        if (sendMessageListener != null) {
            sendMessageListener.onPreSaveMessage(message);
        }
    }

    @Override
    public void onAfterSaveMessage(Message message, int errcode, String errmsg) {
        if (sendMessageListener != null) {
            sendMessageListener.onAfterSaveMessage(message, errcode, errmsg);
        }
    }

    @Override
    public void onSendMessageResult(Message message, int errcode, String errmsg) {
        if (sendMessageListener != null) {
            sendMessageListener.onSendMessageResult(message, errcode, errmsg);
        }
    }

    /**
     * Subclasses supply the actual notification. msgReceived calls the private showNotify, which
     * hands the work to the UI thread.
     */
    public static abstract class NotifyHelper {

        private void showNotify(final Message msg) {
            Log.d(TAG, "NotifyHelper.showNotify : " + msg.toString());
            if (null == msg || msg.getMsgContent() == null)
                return;

            // showMsgNotification therefore runs on the UI thread, whichever thread delivered the
            // message.
            GmacsUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMsgNotification(msg);
                }
            });
        }

        protected abstract void showMsgNotification(Message msg);

        /**
         * Lets a subclass adjust the built notification; MessageNotifyHelper posts nothing when
         * this returns null.
         */
        protected abstract Notification configNotification(Message msg, Notification notification);
    }
}
