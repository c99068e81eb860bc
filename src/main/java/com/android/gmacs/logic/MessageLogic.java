package com.android.gmacs.logic;

import android.app.Notification;
import android.util.Log;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GmacsUtils;
import com.rentafen.gmacs.BaseLogic;

import org.greenrobot.eventbus.EventBus;

/**
 * Between init and destroy, posts each received message on EventBus and lets the notify helper
 * show it when its talk is not open. It also hands the send results of the chat screen on to the
 * listener that screen sets.
 */
public class MessageLogic extends BaseLogic implements MessageManager.ReceiveMsgListener, MessageManager.SendIMMsgListener {

    public static final String TAG = "wlk-wimsdk-" + MessageLogic.class.getSimpleName();
    private volatile static MessageLogic instance;
    private NotifyHelper notifyHelper;
    private MessageManager.SendIMMsgListener sendMessageListener;

    public static MessageLogic getInstance() {
        if (instance == null) {
            synchronized (MessageLogic.class) {
                if (instance == null) {
                    instance = new MessageLogic();
                }
            }
        }
        return instance;
    }

    private MessageLogic() {
    }

    @Override
    public void init() {
        super.init();
        MessageManager.getInstance().regReceiveMsgListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        MessageManager.getInstance().unregReceiveMsgListener(this);
    }

    public void getHistoryAsync(String otherUserId, int sourceId, long startMsgId, int getMsgCount, MessageManager.GetHistoryMsgCb callback) {
        MessageManager.getInstance().getHistoryAsync(otherUserId, sourceId, startMsgId, getMsgCount, callback);
    }

    public void deleteMsgByLocalId(String userId, int sourceId, long localId, ClientManager.CallBack callBack) {
        MessageManager.getInstance().deleteMsgByLocalIdAsync(userId, sourceId, localId, callBack);
    }

    public void updatePlayStatusByLocalId(String userId, int sourceId, long localId, int playStatus) {
        MessageManager.getInstance().updatePlayStatusBatchByLocalIdAsync(userId, sourceId, new long[]{localId}, playStatus, true, null);
    }

    @Override
    public void msgReceived(Message message) {
        Log.v(TAG, message.toString());
        EventBus.getDefault().post(message);
        if (!message.getMsgContent().isNotice() || notifyHelper == null) {
            return;
        }
        // Not shown while the message's talk is the one open.
        boolean inOpenTalk = RecentTalkManager.getInstance().isBelongTalking(message) && RecentTalkManager.getInstance().isTalking();
        boolean isRead = 1 == message.getMsgReadStatus();
        if (!inOpenTalk && !isRead && message.mMsgUpdateTime >= ClientManager.getInstance().getLoginTimeStamp()) {
            notifyHelper.showNotify(message);
        }
    }

    public void setNotifyHelper(NotifyHelper notifyHelper) {
        this.notifyHelper = notifyHelper;
    }

    /** The open chat screen, told of its sends; null when none is open. */
    public void setSendMessageListener(MessageManager.SendIMMsgListener listener) {
        this.sendMessageListener = listener;
    }

    @Override
    public void onPreSaveMessage(Message message) {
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
     * Builds and posts the notification of a received message, on the UI thread.
     */
    public static abstract class NotifyHelper {
        private void showNotify(final Message msg) {
            Log.d(TAG, "NotifyHelper.showNotify : " + msg);
            GmacsUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMsgNotification(msg);
                }
            });
        }

        protected abstract void showMsgNotification(Message msg);

        protected abstract Notification configNotification(Message msg, Notification notification);
    }
}
