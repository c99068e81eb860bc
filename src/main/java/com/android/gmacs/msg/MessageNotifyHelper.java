/*
 * Builds and posts the system notification for one message, and NotifyHelper runs it on the UI
 * thread. The ticker text depends on the talk type and on whether the content shows the sender's
 * name. That text fills both the ticker and the content text under a fixed title.
 * configNotification runs after the build and may change the notification or return null to post
 * nothing.
 */
package com.android.gmacs.msg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.wimsdk.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.GmacsEnvi;

/**
 * Default helper. It opens the chat screen with the peer user and the message refer, and keeps
 * one notification per peer user.
 */
public class MessageNotifyHelper extends MessageLogic.NotifyHelper {
    public static final String TAG = "wlk-wimsdk-" + MessageNotifyHelper.class.getSimpleName();

    /**
     * Fallback notification id, used when hashing the user id throws, for example when the id is
     * null.
     */
    private static final int NTFC_ID_GMACS = 1024;

    /**
     * The channel the notifications are posted on (Android 8 and later show none without one).
     */
    private static final String CHANNEL_ID = "gmacs_message";

    @Override
    protected void showMsgNotification(Message msg) {
        Log.d(TAG, "showMsgNotification-start" + msg.toString());
        IMMessage imMessage = msg.getMsgContent();
        String refer = msg.getRefer();
        Intent intent = null;

        Context context = GmacsEnvi.appContext;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String msgContent = imMessage.getPlainText();

        // The other side of the talk: the receiver for self-sent messages, otherwise the sender.
        Message.MessageUserInfo otherUser = msg.mIsSelfSendMsg ? msg.mReceiverInfo : msg.mSenderInfo;

        // A tap opens the chat screen with the other user.
        intent = GmacsUiUtil.createToChatActivity(context, msg.mTalkType, otherUser.mUserId, otherUser.mDeviceId, otherUser.mUserSource);
        // createToChatActivity may return null, so the refer extra is added only to a real intent.
        if (intent != null) {
            intent.putExtra("refer", refer);
        }
        String ticker;// 状态栏提示
        // Group example: sender name A, other user name G and text hi give A（G）：hi. Without the
        // sender name the result is （G）：hi, and a null gmacsUserInfo leaves the sender part empty.
        if (TalkType.isGroupTalk(msg)) {
            if (imMessage.isShowSenderName()) {
                ticker = (msg.mSenderInfo.gmacsUserInfo == null ? "" : msg.mSenderInfo.gmacsUserInfo.userName)
                        + "（" + otherUser.getUserName() + "）：" + msgContent;
            } else {
                ticker = "（" + otherUser.getUserName() + "）：" + msgContent;
            }
        } else if (TalkType.isNormalTalk(msg)) {
            // Normal talk example: name B and text hi give B：hi, or just hi when the sender name
            // is hidden.
            if (imMessage.isShowSenderName()) {
                ticker = otherUser.getUserName() + "：" + msgContent;
            } else {
                ticker = msgContent;
            }
        } else {
            ticker = msgContent;
        }

        String contentTitle = "微聊客";
        String contentText = ticker;

        int mNotificationId;
        try {
            // The same user id always gives the same id, so a new notice replaces the old one.
            // Different ids whose hashes collide also share one notification.
            mNotificationId = otherUser.mUserId.hashCode();
        } catch (Exception e) {
            mNotificationId = NTFC_ID_GMACS;
            e.printStackTrace();
        }

        // The request code equals the notification id, so each user gets a separate PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, such as refer, with each message.
        PendingIntent pIntent = PendingIntent.getActivity(context, mNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called every time; creating a channel whose id already exists does not add a second
            // channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, contentTitle, NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setTicker(ticker)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        notification = configNotification(msg, notification);
        if (notification != null) {
            nm.notify(mNotificationId, notification);
        }
    }

    @Override
    protected Notification configNotification(Message msg, Notification notification) {
        // Clears any defaults first, so the result uses exactly the platform's default sound and
        // vibration.
        notification.defaults = 0;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        return notification;
    }
}
