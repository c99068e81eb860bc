/*
 * Lazily created singleton around the push SDK's Push object. initPush attaches the four listener
 * fields and registers the app, and bindUserID and unBindUserID set or clear the bound user id.
 * quitPush clears the user id and alias, detaches three of the listeners and unregisters, so
 * initPush must run again before messages are handled. The content of each incoming message is
 * passed to WeiLiaoKe.instance, where JavaScript collects it through getNoti, and notification
 * clicks are reported back to the SDK.
 */
package com.rentafen.weiliaoke;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dieam.reactnativepushnotification.modules.RNPushNotificationJsDelivery;
import com.dortefen.wbpush.Push;

public class WubaPushManager {

    private static final String TAG = "58PushUtils";
    private static final String APP_KEY = "YOUR_PUSH_APP_KEY";
    private static final String APP_ID = "YOUR_APP_ID";
    private static WubaPushManager instance;
    private RNPushNotificationJsDelivery mJsDelivery;


    public void initPush(Context context) {

        Push.getInstance().registerMessageListener(messageListener);
        Push.getInstance().setDeviceIDAvailableListener(deviceIDAvailableListener);
        Push.getInstance().setErrorListener(pushErrorListener);
        Push.getInstance().setNotificationMessageClickedListener(notificationMessageClickedListener);
        Push.getInstance().enableDebug(context, true);
        Push.getInstance().registerPush(context, APP_ID, APP_KEY, "");
    }

    public void bindUserID(@NonNull String id) {
        Push.getInstance().binderUserID(id);
    }

    /**
     * Binding the empty string is how the bound id is cleared; quitPush does the same.
     */
    public void unBindUserID() {
        Push.getInstance().binderUserID("");
    }

    private WubaPushManager() {
    }

    private Push.MessageListener messageListener = new Push.MessageListener() {

        @Override
        public void OnMessage(Push.PushMessage message) {

            String str;
            if (message.messageType == Push.MessageType.Notify) {
                str = "Notify";
            } else {
                str = "PassThrough";
            }
            if (message.messageInfos != null) {
                str = String.format("messgeID:%s messageType:%s messaegContent:%s pushType:%s",
                        message.messageID,
                        str, message.messageContent, message.messageInfos.get("pushType"));
            } else {
                str = String.format("messgeID:%s messageType:%s messaegContent:%s", message.messageID, str,
                        message.messageContent);
            }

            if (WeiLiaoKe.instance != null) {
                WeiLiaoKe.instance.setNoti(message.messageContent);
            }

            if (message.messageType == Push.MessageType.PassThrough) {
                handleMsgContent(message.messageContent);
            }
        }
    };

    private void handleMsgContent(String msgContent) {
    }

    private Push.DeviceIDAvailableListener deviceIDAvailableListener = new Push.DeviceIDAvailableListener() {
        @Override
        public void onDeviceIDAvailable(String deviceID) {
        }
    };

    private Push.PushErrorListener pushErrorListener = new Push.PushErrorListener() {
        @Override
        public void onError(int errorcode, String msg) {
            Log.d(TAG, "onError--->errorCode:" + errorcode + " msg:" + msg);
        }
    };

    private Push.NotificationMessageClickedListener notificationMessageClickedListener = new Push.NotificationMessageClickedListener() {
        @Override
        public void onNotificationClicked(Push.PushMessage message) {
            // Null messages are ignored. Otherwise the click is logged and reported to the SDK by
            // message id.
            if (null != message) {
                Log.d(TAG, "onNotificationClicked--->" + String
                        .format("messageID:%s messageContent:%s", message.messageID,
                                message.messageContent));
                Push.getInstance().reportPushMessageClicked(message.messageID);
            }
        }

    };

    public void quitPush() {
        Push.getInstance().binderUserID("");
        Push.getInstance().binderAlias("");
        Push.getInstance().setDeviceIDAvailableListener(null);
        Push.getInstance().setErrorListener(null);
        Push.getInstance().unregisterMessageListener(messageListener);
        // Unregistering uses the application instance rather than the Context that was given to
        // initPush.
        Push.getInstance().unregisterPush(MainApplication.getInstance());
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards. The null
     * check inside the lock stops two racing first calls from both creating one.
     */
    public static WubaPushManager getInstance() {
        if (instance == null) {
            synchronized (WubaPushManager.class) {
                if (instance == null) {
                    instance = new WubaPushManager();
                }
            }
        }
        return instance;
    }


}
