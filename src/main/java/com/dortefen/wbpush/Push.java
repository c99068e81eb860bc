package com.dortefen.wbpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortefen.wbpush.coloros.OppoPushManager;
import com.dortefen.wbpush.database.DbOperater;
import com.dortefen.wbpush.http.HttpCallback;
import com.dortefen.wbpush.http.HttpClientManager;
import com.dortefen.wbpush.json.JsonLogic;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.AliveReportParameter;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;
import com.dortefen.wbpush.parameter.bean.DeviceResponseInfo;
import com.dortefen.wbpush.parameter.bean.MessageReponseInfo;
import com.dortefen.wbpush.parameter.bean.TokenParameter;
import com.dortefen.wbpush.parameter.bean.UnCallBackMessage;
import com.dortefen.wbpush.parameter.bean.UserInfo;
import com.dortefen.wbpush.receiver.ReceiverCallbacks;
import com.dortefen.wbpush.receiver.WBPushIntentService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push SDK's entry: registers the device with the push server and a vendor channel, binds
 * the token, user and alias, reports arrivals and clicks, and hands messages to the app.
 */
public class Push implements ReceiverCallbacks.MessageListener {
    private static final String TAG = "WPush";
    private static Push instance = new Push();

    public enum MessageType {
        Notify, PassThrough
    }

    public static class PushMessage {
        public String messageID;
        public String messageContent;
        public int messageContentType;
        public MessageType messageType;
        public HashMap<String, String> messageInfos;
    }

    public interface MessageListener {
        void OnMessage(PushMessage message);
    }

    public interface DeviceIDAvailableListener {
        void onDeviceIDAvailable(String deviceID);
    }

    public interface PushErrorListener {
        void onError(int errorCode, String errorString);
    }

    public interface NotificationMessageClickedListener {
        void onNotificationClicked(PushMessage message);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final Set<String> clickedMessageIds = new HashSet<>();
    private DeviceIDAvailableListener deviceIDAvailableListener;
    private PushErrorListener errorListener;
    private NotificationMessageClickedListener clickedListener;
    private PushConfiguration miPushConfiguration;
    private Context context;
    private boolean userSending;
    private boolean aliasSending;

    public static Push getInstance() {
        return instance;
    }

    public void setMiPushConfiguration(PushConfiguration configuration) {
        miPushConfiguration = configuration;
    }

    public void enableDebug(Context context, boolean debug) {
        PushLog.debugMode = debug;
    }

    /** Messages kept while nobody listened are handed to the first listener. */
    public void registerMessageListener(MessageListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
            if (context != null) {
                UnCallbackMessageTask.configure(this, context);
                UnCallbackMessageTask.done();
            }
        }
    }

    public void unregisterMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public void setDeviceIDAvailableListener(DeviceIDAvailableListener listener) {
        deviceIDAvailableListener = listener;
    }

    public void setErrorListener(PushErrorListener listener) {
        errorListener = listener;
    }

    public void setNotificationMessageClickedListener(NotificationMessageClickedListener listener) {
        clickedListener = listener;
    }

    /** Keeps the app's credentials and asks the push server for the device id. */
    public void registerPush(Context ctx, String appId, String appKey, String pn) {
        context = ctx.getApplicationContext();
        ParameterManager pm = ParameterManager.getInstance();
        pm.setAppId(appId, context);
        pm.setAppKey(appKey, context);
        pm.setPn(pn, context);
        pm.setPushEnabled(true);
        PushLog.info(TAG, "registerPush appid:" + appId);
        post(R.string.wpush_get_device_id_uri, JsonLogic.toJSONObject(pm.createDeviceIDParameter(context)).toString(),
                new HttpCallback() {
                    @Override
                    public void onFailure(String message) {
                        onError(1, message);
                    }

                    @Override
                    public void onSuccess(String result) {
                        onDeviceResponse(JsonLogic.parseObject(result, DeviceResponseInfo.class));
                    }
                });
    }

    private void onDeviceResponse(DeviceResponseInfo info) {
        if (info == null || info.msgCode != 0 || TextUtils.isEmpty(info.devid)) {
            onError(info == null ? 2 : info.msgCode, info == null ? "bad device id response" : info.msgdesc);
            return;
        }
        ParameterManager pm = ParameterManager.getInstance();
        pm.setDeviceId(info.devid, context);
        pm.setAccessInfos(info.push);
        DbOperater.getInstance(context).delete(info, info.devid);
        DbOperater.getInstance(context).save(info);
        if (deviceIDAvailableListener != null) {
            deviceIDAvailableListener.onDeviceIDAvailable(info.devid);
        }
        registerVendor();
        reportAlive();
        sendUserId();
        sendAlias();
        if (!messageListeners.isEmpty()) {
            UnCallbackMessageTask.configure(this, context);
            UnCallbackMessageTask.done();
        }
    }

    /** Xiaomi, then OPPO, then Getui, as the server offers them for this device. */
    private void registerVendor() {
        ParameterManager pm = ParameterManager.getInstance();
        if (pm.isSupportXMPush()) {
            MiPushClient.registerPush(context, pm.getXMPushId(), pm.getXMPushKey(),
                    miPushConfiguration == null ? new PushConfiguration() : miPushConfiguration);
        } else if (pm.isSupportOPush()) {
            new OppoPushManager(context).doRegister();
        } else if (pm.isSupportGTPush()) {
            pm.checkGetuiConfig(context);
            com.igexin.sdk.PushManager.getInstance().initialize(context);
            com.igexin.sdk.PushManager.getInstance().registerPushIntentService(context, WBPushIntentService.class);
        } else {
            onError(2, "no push channel for this device");
        }
    }

    public void unregisterPush(Context ctx) {
        ParameterManager.getInstance().setPushEnabled(false);
        MiPushClient.unregisterPush(ctx);
        com.igexin.sdk.PushManager.getInstance().stopService(ctx);
        UnCallbackMessageTask.reset();
    }

    /** The vendor's token (Getui's client id) goes to the push server. */
    public void onTokenArrive(String type, String token, boolean success) {
        if (!success || TextUtils.isEmpty(token)) {
            PushLog.error(TAG, "onTokenArrive failed: " + type);
            return;
        }
        ParameterManager pm = ParameterManager.getInstance();
        pm.setBindType(type);
        if (ParameterManager.getuiType.equalsIgnoreCase(type)) {
            pm.setClientId(token);
        } else {
            pm.setPushToken(token);
        }
        pm.setDefaultPushType(type);
        final TokenParameter parameter = pm.createTokenParameter(context);
        post(R.string.wpush_bind_token_uri, JsonLogic.toJSONObject(parameter).toString(), new Reply() {
            @Override
            void onReply(boolean ok, String message) {
                if (ok) {
                    ParameterManager.setLastBinderTokenTime(context);
                    ParameterManager.getInstance().setRegisterDone(true);
                    DbOperater.getInstance(context).delete(parameter, parameter.appid);
                    DbOperater.getInstance(context).save(parameter);
                } else {
                    onError(2, message);
                }
            }
        });
    }

    /** Binds the push user; "" unbinds. */
    public void binderUserID(String userId) {
        ParameterManager.getInstance().addUserInfoToQueue(userId, "");
        sendUserId();
    }

    public void binderAlias(String alias) {
        ParameterManager.getInstance().addAliasToQueue(alias);
        sendAlias();
    }

    /** Sends the head of the user queue once the device id is known, one at a time. */
    private synchronized void sendUserId() {
        final ParameterManager pm = ParameterManager.getInstance();
        if (userSending || context == null || pm.getUserInfoQueueSize() == 0
                || TextUtils.isEmpty(pm.getDeviceId(context))) {
            return;
        }
        userSending = true;
        final UserInfo user = pm.getUserInfo();
        post(R.string.wpush_bind_user_uri, JsonLogic.toJSONObject(pm.createUserIDParameter()).toString(), new Reply() {
            @Override
            void onReply(boolean ok, String message) {
                if (ok) {
                    pm.saveUserInfo(context);
                    if (TextUtils.isEmpty(user.getUserid())) {
                        pm.clearStoredUserInfo(context);
                    } else {
                        pm.saveSendUserIdSuccess(true, context);
                    }
                } else {
                    onError(2, message);
                }
                pm.exitUserInfoQueue(user);
                userSending = false;
                sendUserId();
            }
        });
    }

    private synchronized void sendAlias() {
        final ParameterManager pm = ParameterManager.getInstance();
        if (aliasSending || context == null || pm.getAliasQueueSize() == 0
                || TextUtils.isEmpty(pm.getDeviceId(context))) {
            return;
        }
        aliasSending = true;
        final String alias = pm.getAlias();
        post(R.string.wpush_bind_alias_uri, JsonLogic.toJSONObject(pm.createAliasParameter()).toString(), new Reply() {
            @Override
            void onReply(boolean ok, String message) {
                if (ok) {
                    pm.saveAlias(context);
                    if (TextUtils.isEmpty(alias)) {
                        pm.clearStoredAlias(context);
                    } else {
                        pm.saveSendAliasSuccess(true, context);
                    }
                } else {
                    onError(2, message);
                }
                pm.exitAliasQueue(alias);
                aliasSending = false;
                sendAlias();
            }
        });
    }

    /** At most one alive report each aliveIntervalSeconds. */
    private void reportAlive() {
        final AliveReportParameter parameter = ParameterManager.getInstance().createAliveReportParameter(context);
        AliveReportParameter last = (AliveReportParameter) DbOperater.getInstance(context).queryByKey(parameter, parameter.appid);
        if (last != null && Long.parseLong(parameter.time) - Long.parseLong(last.time) < ParameterManager.aliveIntervalSeconds) {
            return;
        }
        post(R.string.wpush_live_report_uri, JsonLogic.toJSONObject(parameter).toString(), new Reply() {
            @Override
            void onReply(boolean ok, String message) {
                if (ok) {
                    DbOperater.getInstance(context).delete(parameter, parameter.appid);
                    DbOperater.getInstance(context).save(parameter);
                }
            }
        });
    }

    /**
     * A message from a vendor (fromVendor) is dropped when its id was seen, else kept in the
     * history and reported as arrived; a replayed one skips both. It reaches the listeners, or is
     * kept until one registers.
     */
    @Override
    public void onMessageArrive(String pushType, MessageType type, String messageId, String content,
                                boolean passThrough, String title, String description, boolean fromVendor,
                                Context ctx, String webUri, String intentUri, int contentType, String appId) {
        ParameterManager pm = ParameterManager.getInstance();
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        if (fromVendor) {
            if (pm.hasHistoryMessage(messageId, context)) {
                PushLog.info(TAG, "onMessageArrive duplicate message: " + messageId);
                return;
            }
            pm.saveHistoryMessage(messageId, pushType, passThrough, context);
            onReportMessage(messageId, ArriveReportParameter.OperateType.ARRIVE, pushType, context);
        }
        if (!pm.checkAppIdMatch(context, appId)) {
            return;
        }
        final PushMessage message = new PushMessage();
        message.messageID = messageId;
        message.messageContent = content;
        message.messageContentType = contentType;
        message.messageType = type;
        message.messageInfos = new HashMap<>();
        message.messageInfos.put("pushType", pushType);
        if (messageListeners.isEmpty()) {
            if (fromVendor) {
                UnCallBackMessage kept = pm.createUnCallBackMessage(message, false, pushType, PushLog.getImei(context));
                kept.passThrough = passThrough;
                kept.messageTitle = title;
                kept.messageDesc = description;
                DbOperater.getInstance(context).save(kept);
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : messageListeners) {
                    listener.OnMessage(message);
                }
            }
        });
    }

    /** Sends an arrival or click report; one that does not reach the server is kept for the replay. */
    @Override
    public void onReportMessage(String messageId, ArriveReportParameter.OperateType operateType, String pushType,
                                Context ctx) {
        final ArriveReportParameter parameter = ParameterManager.getInstance()
                .createArriveReportParameter(messageId, operateType, pushType, ctx);
        if (TextUtils.isEmpty(parameter.devid)) {
            DbOperater.getInstance(ctx).save(parameter);
            return;
        }
        post(R.string.wpush_msg_report_uri, JsonLogic.toJSONObject(parameter).toString(), new Reply() {
            @Override
            void onReply(boolean ok, String message) {
                if (!ok) {
                    DbOperater.getInstance(context).save(parameter);
                }
            }
        });
    }

    public void onNotificationMessageClicked(final PushMessage message) {
        if (clickedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (clickedListener != null) {
                        clickedListener.onNotificationClicked(message);
                    }
                }
            });
        }
        String pushType = message.messageInfos == null ? null : message.messageInfos.get("pushType");
        reportClick(message.messageID, pushType);
    }

    public void onNotificationMessageClicked(String messageId) {
        reportClick(messageId, null);
    }

    public void reportPushMessageClicked(String messageId) {
        reportClick(messageId, null);
    }

    /** A message's click is reported once, whoever reports it. */
    private void reportClick(String messageId, String pushType) {
        synchronized (clickedMessageIds) {
            if (TextUtils.isEmpty(messageId) || context == null || !clickedMessageIds.add(messageId)) {
                return;
            }
        }
        onReportMessage(messageId, ArriveReportParameter.OperateType.CLICK,
                pushType == null ? ParameterManager.getInstance().getDefaultPushType() : pushType, context);
    }

    public void onError(final int code, final String message) {
        PushLog.error(TAG, "onError " + code + ": " + message);
        if (errorListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(code, message);
                    }
                }
            });
        }
    }

    private void post(int uri, String json, HttpCallback callback) {
        HttpClientManager.getInstance(context).post(context.getString(uri), callback, json, "appid",
                ParameterManager.getInstance().getAppId(context));
    }

    /** A server reply is ok when its msgcode is 0. */
    private abstract static class Reply implements HttpCallback {
        abstract void onReply(boolean ok, String message);

        @Override
        public void onFailure(String message) {
            onReply(false, message);
        }

        @Override
        public void onSuccess(String result) {
            MessageReponseInfo info = JsonLogic.parseObject(result, MessageReponseInfo.class);
            onReply(info != null && info.msgCode == 0, info == null ? result : info.msgdesc);
        }
    }
}
