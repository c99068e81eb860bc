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
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GmacsEnvi;

/**
 * The SDK's notification of a received message: one notification per peer user, whose tap opens
 * the chat screen (the class GmacsUiUtil holds) with that user.
 */
public class MessageNotifyHelper extends MessageLogic.NotifyHelper {
    public static final String TAG = "wlk-wimsdk-" + MessageNotifyHelper.class.getSimpleName();
    private static final String CHANNEL_ID = "gmacs_message";

    /**
     * Fallback notification id, used when the peer id hash cannot be computed.
     */
    private static final int NTFC_ID_GMACS = 1024;

    @Override
    protected void showMsgNotification(Message msg) {
        Log.d(TAG, "showMsgNotification-start" + msg.toString());
        IMMessage imMessage = msg.getMsgContent();
        Context context = GmacsEnvi.appContext;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String msgContent = imMessage.getPlainText();
        Message.MessageUserInfo otherUser = msg.mIsSelfSendMsg ? msg.mReceiverInfo : msg.mSenderInfo;

        Intent intent = GmacsUiUtil.createToChatActivity(context, msg.mTalkType, otherUser.mUserId, otherUser.mDeviceId, otherUser.mUserSource);
        intent.putExtra("refer", msg.getRefer());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String ticker;// 状态栏提示
        if (msg.mTalkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue()) {
            ticker = imMessage.isShowSenderName() ? msg.mSenderInfo.getUserName() + "：" + msgContent : msgContent;
        } else if (msg.mTalkType == Gmacs.TalkType.TALKTYPE_NORMAL.getValue() && imMessage.isShowSenderName()) {
            ticker = otherUser.getUserName() + "：" + msgContent;
        } else {
            ticker = msgContent;
        }

        int mNotificationId;
        try {
            // A new message from the same peer replaces that peer's notification.
            mNotificationId = otherUser.mUserId.hashCode();
        } catch (Exception e) {
            mNotificationId = NTFC_ID_GMACS;
        }
        PendingIntent pIntent = PendingIntent.getActivity(context, mNotificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(ticker)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        notification = configNotification(msg, notification);
        if (notification != null) {
            nm.notify(mNotificationId, notification);
        }
    }

    @Override
    protected Notification configNotification(Message msg, Notification notification) {
        // Sound and vibration only.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        return notification;
    }
}
