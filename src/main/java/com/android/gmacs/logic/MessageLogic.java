package com.rentafen.gmacs;

import android.app.Notification;
import android.util.Log;

import com.rentafen.wimsdk.RnEvent;
import com.rentafen.wimsdk.Write;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GmacsUtils;
import com.facebook.react.bridge.Callback;

import java.util.ArrayList;

/**
 * Singleton that forwards gmacs message events to React Native. It listens for received messages
 * between init and destroy.
 */
public class MessageLogic extends BaseLogic implements MessageManager.RecvMsgListener {
    /**
     * This static TAG hides BaseLogic's instance TAG, so logs here and in NotifyHelper use this
     * prefix.
     */
    public static final String TAG = "wlk-wimsdk-" + MessageLogic.class.getSimpleName();

    private volatile static MessageLogic instance;

    /**
     * Double-checked locking. The volatile field makes other threads see the instance only after
     * it is fully constructed.
     */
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
        // Each call registers a new listener object. destroy removes only this instance, not these
        // listeners.
        MessageManager.getInstance().regRecvMsgListener(new MessageManager.RecvMsgListener() {
            @Override
            public void msgRecved(Message msg) {
                cb.invoke(msg);
            }
        });
    }

    /**
     * 注册消息收听监听
     */
    public void regRecvMsgListener() {
        MessageManager.getInstance().regRecvMsgListener(new MessageManager.RecvMsgListener() {
            @Override
            public void msgRecved(Message msg) {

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
        ArrayList<Long> localIdList = new ArrayList<>();
        localIdList.add(localId);
        // The manager call takes a list, so the single local id is wrapped in one.
        MessageManager.getInstance().updatePlayStatusBatchByLocalIdAsync(userId, sourceId, localIdList, playStatus, true, null);
    }

    /**
     * 获取用户类型为系统-用户关系的最近会话未读数
     *
     */
    public void getUnreadFriendCount() {
        MessageManager.getInstance().getUnreadCountByTalkIdAsync("SYSTEM_FRIEND", 1999, new MessageManager.GetUnreadMsgCb() {
            @Override
            public void done(int code, String msg, int unreadCnt) {

            }
        });
    }

    @Override
    public void init() {
        super.init();
        // This registers this instance. destroy must unregister the same instance to stop
        // msgRecved.
        MessageManager.getInstance().regRecvMsgListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        MessageManager.getInstance().unRegRecvMsgListener(this);
    }

    @Override
    public void msgRecved(Message message) {
        Log.v(TAG, message.toString());
        // Every received message is sent to JS as "onReceiveMessage", before the notice filter
        // below.
        RnEvent.getInstance().sendEvent("onReceiveMessage", Write.Object2Json(message, "onReceiveMessage"));

        // Only notice messages can raise a system notification.
        if (!message.mMsgDetail.getMsgContent().isNotice()) {
            return;
        }
        // With no helper set, notifications are off. Silent messages never notify.
        if (notifyHelper != null && !message.isSilent()) {
            // This is true when the message is in the talk that is open while a talk is active. It
            // is negated so that case shows nothing.
            boolean shouldShowNotification = RecentTalkManager.getInstance().isBelongTalking(message) && RecentTalkManager.getInstance().isTalking();
            shouldShowNotification = !shouldShowNotification;

            // Read status 1 counts as read, and read messages are not notified.
            boolean isReaded = message.mMsgDetail == null || 1 == message.mMsgDetail.getReadStatus();

            long loginTime = ClientManager.getInstance().getLoginTimeStamp();
            // Messages updated before the current login timestamp are not notified.
            if (shouldShowNotification && !isReaded && message.mMsgDetail.mMsgUpdateTime >= loginTime) {
                notifyHelper.showNotify(message);
            }
        }
    }

    /**
     * Set by the host app. Without it, msgRecved still sends JS events but shows no notifications.
     */
    private NotifyHelper notifyHelper;

    public void setNotifyHelper(NotifyHelper notifyHelper) {
        this.notifyHelper = notifyHelper;
    }

    /**
     * Subclasses build and post the notification. showNotify is private, so only MessageLogic
     * triggers it.
     */
    public static abstract class NotifyHelper {

        private void showNotify(final Message msg) {
            Log.d(TAG, "NotifyHelper.showNotify : " + msg.toString());
            if (null == msg || msg.mMsgDetail == null || msg.mMsgDetail.getMsgContent() == null)
                return;

            // showMsgNotification always runs on the UI thread.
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
