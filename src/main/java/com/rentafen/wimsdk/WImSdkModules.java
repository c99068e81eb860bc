/*
 * Bridges a native IM client SDK to React Native JavaScript. Each @ReactMethod passes its
 * arguments to a ClientManager, RecentTalkManager, MessageManager, ContactsManager or GroupManager
 * call and settles the JS Promise or Callback from that call's async callback, mostly with a JSON
 * string from Write.Object2Json. Pushes go the other way through RnEvent: EventBus events for
 * received messages and contact changes, the connection listener and the talk-list listener each
 * become a named JS event. Calls must come in order: setUserDataInfo stores the user and device id
 * that connectWithUserId and reconnect read later. The add/remove and on/off method pairs start
 * and stop those pushes.
 */
package com.rentafen.wimsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.gmacs.event.ContactsEvent;
import com.android.gmacs.event.RecentTalksEvent;
import com.android.gmacs.logic.ContactLogic;
import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.logic.TalkLogic;
import com.rentafen.gmacs.Message.CallCardMessage;
import com.rentafen.gmacs.Message.CommentCardMessage;
import com.rentafen.gmacs.Message.CommentSuccessCardMessage;
import com.rentafen.gmacs.Message.FangyuanCardMessage;
import com.rentafen.gmacs.Message.HouseTypeMessage;
import com.rentafen.gmacs.Message.KftCardMessage;
import com.rentafen.gmacs.Message.KftCardSuccessMessage;
import com.rentafen.gmacs.Message.LoupanCardMessage;
import com.rentafen.gmacs.Message.RichContent1Card;
import com.rentafen.utils.RNUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.GroupManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.msg.ChannelMsgParser;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.data.IMUniversalCard1Msg;
import com.common.gmacs.msg.data.IMUniversalCard2Msg;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;
import com.common.gmacs.msg.data.IMUniversalCard4Msg;
import com.common.gmacs.msg.data.IMUniversalCard5Msg;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Remark;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import com.common.gmacs.parse.talk.Talk;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

public class WImSdkModules extends ReactContextBaseJavaModule {
    public static final String TAG = "wlk-WImSdkModules";
    /**
     * Default refer for outgoing messages when JS passes an empty refer string, and the fixed
     * refer for messages inserted by insertLocalMessageFreely.
     */
    public static final String REFER = "a-weiliaoke";
    /**
     * JSON text written into a message's extra field when isGrabCustomer is true; when it is
     * false, every send path writes an empty string there instead.
     */
    public static final String SEND_MSG_EXTRA = "{\"isQiangKeHu\" : \"1\"}";


    /**
     * Null until setUserDataInfo runs; connectWithUserId reads its userId and userSource, and
     * reconnect hands it back to ClientManager.
     */
    private GmacsUserInfo userInfo;
    /**
     * Device id taken from the "uuid" option in setUserDataInfo and passed to loginAsync by
     * connectWithUserId.
     */
    private String deviceId;
    private String appName;

    //单个列表支持的会话类型
    public final int[] msgTypeList = {
            Gmacs.TalkType.TALKTYPE_SYSTEM.getValue()

            , Gmacs.TalkType.TALKTYPE_NORMAL.getValue()
            , Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue()

            , Gmacs.TalkType.TALKTYPE_POSTINGS.getValue()
            , Gmacs.TalkType.TALKTYPE_GROUP.getValue()

    };
    /**
     * Holds the same user source constant that setUserDataInfo writes into the user info.
     */
    private int userSource = Gmacs.UserSource.USERSOURCE_ANJUKEWEILIAO.getValue();
    /**
     * Static handle to the most recently built module, kept so the next constructor can unregister
     * it from EventBus before registering itself.
     */
    public static WImSdkModules instance;

    public WImSdkModules(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // RnEvent gets the context before EventBus registration below, so no handler can fire
        // before RnEvent has it.
        RnEvent.getInstance().setReactContext(reactContext);
        // The @Subscribe onEvent handlers below only receive events after this registration. Each
        // new module instance unregisters the previous one, registers itself and replaces the
        // static instance, so the field always holds the most recently built one.
        if (instance != null && EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        EventBus.getDefault().register(this);
        instance = this;
    }


    //监听收到的消息
    @Subscribe
    public void onEvent(Message msg) {
        // EventBus picks this overload by parameter type: each posted Message is turned into JSON
        // tagged "onReceiveMessage" and emitted under that event name.
        RnEvent.getInstance().sendEvent("onReceiveMessage", Write.Object2Json(msg, "onReceiveMessage"));
    }

    //监听通讯录变化
    @Subscribe
    public void onEvent(ContactsEvent contactsEvent){
        // Each posted ContactsEvent becomes an onContactListDidUpdate JS event carrying its JSON
        // form.
        RnEvent.getInstance().sendEvent("onContactListDidUpdate", Write.Object2Json(contactsEvent, "onContactListDidUpdate"));
    }

    /**
     * Takes RecentTalksEvent posts and emits nothing; conversation-list pushes reach JS through
     * talkChangeListener instead.
     */
    @Subscribe
    public void onEvent(RecentTalksEvent event) {
    }

    /**
     * Finds this process's name by matching the current pid against the running app processes. It
     * returns true only when that name equals the package name. If no entry matches, processName
     * stays "" and the result is false.
     */
    private boolean isUIProcess() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager mActivityManager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        String packageName = reactContext.getPackageName();
        return processName.equals(packageName);
    }


    @Override
    public String getName() {
        // React Native exposes the module to JS under this name, so JS calls these methods as
        // NativeModules.RNWimsdk.
        return "RNWimsdk";
    }


    /**
     * Set once in the constructor; used for the ActivityManager lookup in isUIProcess.
     */
    ReactApplicationContext reactContext;


    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Exposes no constants to JS; a fresh empty map is returned on every call.
        return new HashMap<>();
    }

    @ReactMethod
    public void setUserDataInfo(ReadableMap options, Promise promise) {
        ParseReadable opts = null;
        try {
            opts = new ParseReadable(options);
            // The id, name and avatar come from JS. Source and type are always fixed to the Rentafen
            // Weiliao source and the normal user type, whatever JS sends.
            GmacsUserInfo userData = new GmacsUserInfo();
            userData.userId = opts.getOptionString("wliao_id");
            userData.userName = opts.getOptionString("name");
            userData.avatar = opts.getOptionString("image");
            userData.userSource = Gmacs.UserSource.USERSOURCE_ANJUKEWEILIAO.getValue();
            userData.userType = Gmacs.UserType.USERTYPE_NORMAL.getValue();
            this.userInfo = userData;
            // Stored rather than sent now; connectWithUserId passes it as the device id at login.
            this.deviceId = opts.getOptionString("uuid");
            // The same GmacsUserInfo object is kept in userInfo, so reconnect later passes the
            // identical instance back to ClientManager.
            ClientManager.getInstance().setGmacsUserInfo(userData);
            MessageManager.getInstance().setTotalRetryTime(0L);
            promise.resolve(Arguments.createMap());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void connectWithUserId(ReadableMap options, final Promise promise) {
        // setUserDataInfo must run first: userInfo is dereferenced on the next line, so a null
        // userInfo throws NullPointerException before any callback exists to settle the promise.
        // Only the imToken comes from the options here.
        ParseReadable opts = new ParseReadable(options);
        ClientManager.getInstance().loginAsync(userInfo.userId, userInfo.userSource, deviceId,
                opts.getOptionString("imToken"), new ClientManager.CallBack() {
                    @Override
                    public void done(int errorCode, String errorMessage) {
                        Log.v("wlk", "errorCode : " + errorCode);
                        // Error code 0 is success and resolves a JSON "success" tagged
                        // connectWithUserId; any other code rejects, with the code as a string and
                        // the SDK's message.
                        if (errorCode == 0) {
                            promise.resolve(Write.Object2Json("success", "connectWithUserId"));
                        } else {
                            promise.reject(String.valueOf(errorCode), errorMessage);
                        }
                    }
                });
    }

    @ReactMethod
    public void setEnvironment(Integer key) {
        // Keys 0 to 4 pass through unchanged; any other value falls to the default branch and
        // leaves uKey at 0. For example, 3 selects environment 3, while 7 or -1 both select
        // environment 0.
        int uKey = 0;
        switch (key) {
            case 0:
                uKey = 0;
                break;
            case 1:
                uKey = 1;
                break;
            case 2:
                uKey = 2;
                break;
            case 3:
                uKey = 3;
                break;
            case 4:
                uKey = 4;
                break;
            default:
                break;
        }
        ClientManager.getInstance().setServerEnvi(uKey);
    }

    @ReactMethod
    public void setEnableActiveMultiConversation(Boolean isOpen) {
        // Maps the JS boolean to a long for the SDK: true gives 1, false gives 0.
        long value = 0;
        if (isOpen) {
            value = 1;
        }
        ClientManager.getInstance().setExtendAbility(value);
    }

    /**
     * Kept in a field so onConnectStatusListener and offConnectStatusListener register and
     * unregister the same object; a new listener instance could not be removed.
     */
    ClientManager.ConnectListener connectListener = new ClientManager.ConnectListener() {

        @Override
        public void connectStatusChanged(int status) {
            // 状态 4：被踢下线
            if (4 == status) {
                // Status 4 is the only status forwarded; every other status change is dropped. The
                // payload is a plain string, not a map.
                RnEvent.getInstance().sendEvent("onConnectStatusChange", "imtoken_kickoff");
            }
        }

        @Override
        public void connectionTokenInvalid(String errMsg) {
            // A rejected token is reported on the same onConnectStatusChange event as a kick-off,
            // told apart only by the string payload.
            RnEvent.getInstance().sendEvent("onConnectStatusChange", "imtoken_invalid");
        }
    };

    @ReactMethod
    public void onConnectStatusListener() {
        // Registers the shared connectListener; JS should pair it with offConnectStatusListener.
        ClientManager.getInstance().regConnectListener(connectListener);
    }

    @ReactMethod
    public void offConnectStatusListener() {
        ClientManager.getInstance().unRegConnectListener(connectListener);
    }

    @ReactMethod
    public void disconnect() {
        // Clears the client through ClientManager.cleanup; userInfo and deviceId stay stored in
        // this module, so reconnect can reuse them.
        ClientManager.getInstance().cleanup();
    }

    @ReactMethod
    public void reconnect() {
        // Reconnects by handing the stored user info back to ClientManager rather than calling
        // loginAsync again. It depends on setUserDataInfo having stored a user.
        ClientManager.getInstance().setGmacsUserInfo(this.userInfo);
    }

    // 同一个监听器实例，才能在移除时注销
    private final RecentTalkManager.TalkChangeListener talkChangeListener = new RecentTalkManager.TalkChangeListener() {
        @Override
        public void onTalkListChanged() {
            // The event carries an empty map, so the updated list itself has to be fetched with
            // getConversationList.
            RnEvent.getInstance().sendEvent("onConversationListDidUpdate", Arguments.createMap());
        }
    };

    @ReactMethod
    public void addConversationListUpdateDelegate() {
        // TalkLogic is initialised before the shared listener is registered;
        // removeConversationListUpdateDelegate unregisters that listener and does not undo the
        // init.
        TalkLogic.getInstance().init();
        RecentTalkManager.getInstance().registerTalkListChangeListener(talkChangeListener);
    }

    @ReactMethod
    public void removeConversationListUpdateDelegate() {
        RecentTalkManager.getInstance().unRegisterTalkListChangeListener(talkChangeListener);
    }

    @ReactMethod
    public void getConversationList(final Promise promise) {
        // Calls TalkLogic.getRecentTalks first, then fetches talks limited to the five talk types
        // in msgTypeList, so talks of other types never reach JS.
        TalkLogic.getInstance().getRecentTalks();
        RecentTalkManager.getInstance().getTalkByMsgTypeAsync(msgTypeList, new RecentTalkManager.GetTalkByMsgTypeCb() {
            @Override
            public void done(int errno, String errmsg, List<Talk> talks, int all_unread_count) {
                if (errno == 0) {
                    // Resolves a JSON object with two keys: conversationList (the talks) and
                    // allUnreadCount (the unread total the SDK reports for this query).
                    Map<String, Object> data = new HashMap<>();
                    data.put("conversationList", talks);
                    data.put("allUnreadCount", all_unread_count);
                    // Logs the whole serialised payload on every successful fetch, which can be
                    // large for long talk lists.
                    Log.d("wlk-info", Write.Object2Json(data));
                    promise.resolve(Write.Object2Json(data, "getConversationList"));
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });


    }

    @ReactMethod
    public void removeConversation(String conversationId, int sourceId, final Promise promise) {
        // The conversation is named by id and source; errno 0 resolves a JSON "success", and other
        // codes reject with the code as a string.
        RecentTalkManager.getInstance().deleteTalkByIdAsync(conversationId, sourceId, new ClientManager.CallBack() {

            @Override
            public void done(int errno, String errmsg) {
                if (errno == 0) {
                    promise.resolve(Write.Object2Json("success", "removeConversation"));
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });
    }

    @ReactMethod
    public void getContactList(final Promise promise) {
        // The SDK returns two lists; only contacts is sent to JS and the stars list is dropped.
        ContactsManager.getInstance().getContactsAsync(new ContactsManager.GetContactsCb() {

            @Override
            public void done(int errno, String errmsg, List<Contact> contacts, List<Contact> stars) {
                if (errno == 0) {
                    promise.resolve(Write.Object2Json(contacts, "getContactList"));
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });

    }

    @ReactMethod
    public void setCurrentTalkUserId(String userId, int userSource) {
        // Marks the given user and source as the active talk in RecentTalkManager; nothing is
        // returned to JS.
        RecentTalkManager.getInstance().activeTalk(userId, userSource);
    }

    @ReactMethod
    public void addReceiveMessageDelegate() {
        // Initialises MessageLogic; removeReceiveMessageDelegate destroys it.
        MessageLogic.getInstance().init();
    }

    @ReactMethod
    public void removeReceiveMessageDelegate() {
        MessageLogic.getInstance().destroy();
    }

    @ReactMethod
    public void getHistoryMessages(String user_id, int msgsource, int count, int last_msgid, final Promise promise) {

        // The JS argument order is count then last_msgid, but the SDK call takes the id first and
        // the count second; last_msgid is an int from JS and is widened to long here.
        MessageManager.getInstance().getHistoryAsync(user_id, msgsource, last_msgid, count, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(int errno, String errmsg, List<com.common.gmacs.parse.message.Message> msgs) {
                if (errno == 0) {
                    promise.resolve(Write.Object2Json(msgs, "getHistoryMessages"));
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });
    }

    @ReactMethod
    public void getLatestMessages(String user_id, int msgsource, int count, final Promise promise) {
        // Same SDK call as getHistoryMessages but with -1 in place of a message id; results are
        // tagged getLatestMessages.
        MessageManager.getInstance().getHistoryAsync(user_id, msgsource, -1L, count, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(int errno, String errmsg, List<com.common.gmacs.parse.message.Message> msgs) {
                if (errno == 0) {
                    promise.resolve(Write.Object2Json(msgs, "getLatestMessages"));
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });
    }


    /**
     * IM消息统一发送回调
     *
     * @param targetId       目标用户ID
     * @param targetDeviceId 终端ID
     * @param promise
     * @return
     */
    public MessageManager.SendIMMsgListener IMMsgSendListener(final String targetId, final String targetDeviceId, final int targetSource, final Promise promise) {
        // One listener is built per send and captures that send's target and promise. The promise
        // settles early, in onAfterSaveMessage, once the message is saved; the real send outcome
        // comes later as an onSendMessageComplete event. JS matches that event to its message
        // through messageId, which is the local id of the resolved message.
        return new MessageManager.SendIMMsgListener() {
            @Override
            public void onPreSaveMessage(Message msg) {

            }

            @Override
            public void onAfterSaveMessage(Message msg, int plaint, String errmsg) {
                // Resolves with the saved message whatever plaint and errmsg report, so a resolved
                // promise does not mean the send succeeded.
                promise.resolve(Write.Object2Json(msg, "sendMessage"));
            }

            @Override
            public void onSendMessageResult(Message msg, int sendStatus, String info) {

                WritableMap map = new WritableNativeMap();
                map.putString("targetId", targetId);
                map.putInt("targetSource", targetSource);
                map.putString("targetDeviceId", targetDeviceId);
                // mLocalId is narrowed to int for the JS map: ids above Integer.MAX_VALUE wrap,
                // for example 2147483648 becomes -2147483648, and would no longer match the id JS
                // holds.
                map.putInt("messageId", (int) msg.mLocalId);
                map.putInt("code", sendStatus);
                map.putString("msg", info);
                Log.d("wlk-WImSdkModules", "onSendMessageResult: " + sendStatus);
                Log.d("wlk-WImSdkModules", "onSendMessageResult: " + msg.mLocalId);
                // Emitted once per send result with the target triple, the local id, the SDK
                // status code and its info text.
                RnEvent.getInstance().sendEvent("onSendMessageComplete", map);


            }
        };
    }

    /***************************发送消息************************************/
    @ReactMethod
    public void sendMessage(ReadableMap MessageBody, final String targetId, final int targetSource, final String targetDeviceId, Boolean isGrabCustomer, String refer, final Promise promise) {
        // Text is read from the "msg" key of the body map; the rest of the body is ignored.
        IMTextMsg imTextMsg = new IMTextMsg();
        imTextMsg.mMsg = MessageBody.getString("msg");
        imTextMsg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        int msgType = Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        int userSource = this.userSource;
        Message.MessageUserInfo targetUserInfo = buildMessageUserInfo(targetId, targetDeviceId, targetSource);
        Message.AtInfo[] atInfo = null;

        // An empty refer is replaced by REFER, so "" sends "a-weiliaoke". A null refer is not
        // equal to "" and is passed on as null.
        MessageManager.getInstance().sendIMMsg(msgType, imTextMsg, "".equals(refer) ? REFER : refer, targetUserInfo, atInfo, IMMsgSendListener(targetId, targetDeviceId, targetSource, promise));
    }


    /**
     * 发送tip消息
     *
     * @param MessageBody
     * @param targetId
     * @param targetSource
     * @param targetDeviceId
     * @param isGrabCustomer
     * @param refer
     * @param promise
     */
    @ReactMethod
    public void sendTipMessage(ReadableMap MessageBody, final String targetId, final int targetSource, final String targetDeviceId, Boolean isGrabCustomer, String refer, final Promise promise) {
        // Same flow as sendMessage, but the text goes into an IMTipMsg's mText field.
        IMTipMsg imTipMsg = new IMTipMsg();
        imTipMsg.mText = MessageBody.getString("msg");
        imTipMsg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        int msgType = Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        int userSource = this.userSource;
        Message.MessageUserInfo targetUserInfo = buildMessageUserInfo(targetId, targetDeviceId, targetSource);
        Message.AtInfo[] atInfo = null;

        MessageManager.getInstance().sendIMMsg(msgType, imTipMsg, "".equals(refer) ? REFER : refer, targetUserInfo, atInfo, IMMsgSendListener(targetId, targetDeviceId, targetSource, promise));
    }

    /**
     * 发送图片消息
     *
     * @param filePath
     * @param targetId
     * @param targetSource
     * @param targetDeviceId
     * @param isGrabCustomer
     * @param refer
     * @param promise
     */
    @ReactMethod
    public void sendImageMessage(String filePath, final String targetId, final int targetSource, final String targetDeviceId, Boolean isGrabCustomer, String refer, final Promise promise) {
        IMImageMsg imImageMsg = new IMImageMsg();
        // The same path is used as both the remote url and the local url of the image message.
        imImageMsg.mUrl = filePath;
        imImageMsg.mLocalUrl = filePath;
        imImageMsg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        Log.d("sendImageMessage::", filePath);
        int msgType = Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        Message.MessageUserInfo targetUserInfo = buildMessageUserInfo(targetId, targetDeviceId, targetSource);
        Message.AtInfo[] atInfo = null;

        MessageManager.getInstance().sendIMMsg(msgType, imImageMsg, "".equals(refer) ? REFER : refer
                , targetUserInfo, atInfo,
                IMMsgSendListener(targetId, targetDeviceId, targetSource, promise));
    }


    /**
     * 发送im消息的统一封装
     *
     * @param message        {@link IMMessage}
     * @param targetId       对方id
     * @param targetSource   对方来源
     * @param targetDeviceId 对方设备号
     * @param refer          来源，为空时使用默认值
     * @param promise        js回调函数
     */
    private void sendIMMsg(IMMessage message, final String targetId, final int targetSource, final String targetDeviceId, Boolean isGrabCustomer, String refer, final Promise promise) {
        // Shared tail of every card sender. Any extra already set on the message is replaced by
        // SEND_MSG_EXTRA or "", and the message is always sent as a normal talk. The refer rule is
        // the same as in sendMessage: "" becomes REFER and null passes through.
        Log.d(TAG, "sendMsg : " + Write.Object2Json(message));

        message.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        int msgType = Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        Message.MessageUserInfo targetUserInfo = buildMessageUserInfo(targetId, targetDeviceId, targetSource);
        Message.AtInfo[] atInfo = null;
        MessageManager.getInstance().sendIMMsg(msgType, message, ("".equals(refer) ? REFER : refer), targetUserInfo, atInfo,
                IMMsgSendListener(targetId, targetDeviceId, targetSource, promise));


    }


    /**
     * 发送通话卡片消息
     *
     * @param MessageBody
     * @param targetId
     * @param targetSource
     * @param targetDeviceId
     * @param isGrabCustomer
     * @param refer
     * @param promise
     */
    @ReactMethod
    public void sendCallCardMessage(ReadableMap MessageBody, final String targetId, final int targetSource, final String targetDeviceId, Boolean isGrabCustomer, String refer, final Promise promise) {
        // CallCardMessage builds its fields from the JS map in its own constructor, then goes down
        // the shared sendIMMsg path.
        CallCardMessage callCardMessage = new CallCardMessage(MessageBody);
        sendIMMsg(callCardMessage, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);

    }


    /**
     * 发送楼盘卡片消息
     *
     * @param MessageBody
     * @param targetId
     * @param targetSource
     * @param targetDeviceId
     * @param isGrabCustomer
     * @param refer
     * @param promise
     */
    @ReactMethod
    public void sendLoupanMessage(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                  Boolean isGrabCustomer, String refer, Promise promise) {
        // Same pattern: the card's constructor reads the JS map, and sendIMMsg sets extra, target
        // and refer.
        LoupanCardMessage loupanCardMessage = new LoupanCardMessage(MessageBody);
        sendIMMsg(loupanCardMessage, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    /**
     * 发送户型卡片消息
     *
     * @param MessageBody
     * @param targetId
     * @param targetSource
     * @param targetDeviceId
     * @param isGrabCustomer
     * @param refer
     * @param promise
     */
    @ReactMethod
    public void sendHouseTypeMessage(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                     Boolean isGrabCustomer, String refer, Promise promise) {
        // House-type card built from the JS map and sent through sendIMMsg.
        HouseTypeMessage houseTypeMessage = new HouseTypeMessage(MessageBody);
        sendIMMsg(houseTypeMessage, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    /**
     * 发送开发团卡片消息
     *
     * @param MessageBody
     * @param targetId
     * @param targetSource
     * @param targetDeviceId
     * @param isGrabCustomer
     * @param refer
     * @param promise
     */
    @ReactMethod
    public void sendKftMessage(ReadableMap MessageBody, final String targetId, final int targetSource, final String targetDeviceId,
                               Boolean isGrabCustomer, String refer, final Promise promise) {
        // Card built from the JS map by its own constructor, then sent through sendIMMsg.
        KftCardMessage kftMessage = new KftCardMessage(MessageBody);
        sendIMMsg(kftMessage, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    @ReactMethod
    public void sendCommentMessage(ReadableMap MessageBody, final String targetId, final int targetSource, final String targetDeviceId,
                                   Boolean isGrabCustomer, String refer, final Promise promise) {
        // Comment-invitation card; the parsed receive side is the "rentafen_invitecommentcard"
        // case in registerMessageType.
        CommentCardMessage commentMessage = new CommentCardMessage(MessageBody);
        sendIMMsg(commentMessage, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }


    @ReactMethod
    public void sendUniversalCard1Msg(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                      Boolean isGrabCustomer, String refer, Promise promise) {
        // Universal card 1 is filled key by key from snake_case JS keys. Its card source is set to
        // the literal "110" whatever JS sends.
        IMUniversalCard1Msg msg = new IMUniversalCard1Msg();
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";

        msg.mCardTitle = MessageBody.getString("card_title");
        msg.mCardContent = MessageBody.getString("card_content");
        msg.mCardVersion = MessageBody.getString("card_version");
        // Card 1 fixes this field to "110", as do card 2, card 3 and card 4.
        msg.mCardSource = "110";
        msg.mCardActionPCUrl = MessageBody.getString("card_action_pc_url");
        msg.mCardActionUrl = MessageBody.getString("card_action_url");
        msg.mCardExtend = MessageBody.getString("card_extend");
        msg.mCardPrice = MessageBody.getString("card_price");
        msg.mCardPlace = MessageBody.getString("card_place");
        MessageBody.getArray("card_labels");
        msg.mCardLabels = null;

        sendIMMsg(msg, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    @ReactMethod
    public void sendUniversalCard2Msg(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                      Boolean isGrabCustomer, String refer, Promise promise) {


        IMUniversalCard2Msg msg = new IMUniversalCard2Msg();
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";

        msg.mCardTitle = MessageBody.getString("card_title");
        msg.mCardPictureUrl = MessageBody.getString("card_picture_url");
        msg.mCardPictureWidth = MessageBody.getString("card_picture_w");
        msg.mCardSource = "110";
        msg.mCardPictureHeight = MessageBody.getString("card_picture_h");
        msg.mCardContent = MessageBody.getString("card_content");


        msg.mCardVersion = MessageBody.getString("card_version");

        msg.mCardActionUrl = MessageBody.getString("card_action_url");
        msg.mCardActionPCUrl = MessageBody.getString("card_action_pc_url");

        msg.mCardExtend = MessageBody.getString("card_extend");
        msg.mCardPrice = MessageBody.getString("card_price");
        msg.mCardPlace = MessageBody.getString("card_place");
        ReadableArray cardLabels = MessageBody.getArray("card_labels");
        // Labels go ReadableArray to ArrayList to JSONArray; an absent or null card_labels array
        // leaves mCardLabels null. mLabelsList is then derived from that JSONArray through
        // RNUtil.getArray.
        msg.mCardLabels = cardLabels == null ? null : new JSONArray(cardLabels.toArrayList());
        msg.mLabelsList = RNUtil.getArray(msg.mCardLabels);


        sendIMMsg(msg, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    @ReactMethod
    public void sendUniversalCard3Msg(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                      Boolean isGrabCustomer, String refer, Promise promise) {
        IMUniversalCard3Msg msg = new IMUniversalCard3Msg();
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";

        msg.cardTitle = MessageBody.getString("card_title");
        msg.cardPictureUrl = MessageBody.getString("card_picture_url");
        // Width and height arrive as strings and are parsed to int: "320" gives 320. A non-numeric
        // or null string throws NumberFormatException here, so nothing is sent and the exception
        // leaves the method.
        msg.cardPictureWidth = Integer.parseInt(MessageBody.getString("card_picture_w"));
        msg.cardSource = "110";
        msg.cardPictureHeight = Integer.parseInt(MessageBody.getString("card_picture_h"));
        msg.cardContent = MessageBody.getString("card_content");


        // Card 3 always sends version "1.0"; unlike cards 1 and 2, card_version from JS is not
        // read.
        msg.cardVersion = "1.0";

        msg.cardActionUrl = MessageBody.getString("card_action_url");
        msg.cardActionPcUrl = MessageBody.getString("card_action_pc_url");

        msg.cardExtend = MessageBody.getString("card_extend");
        msg.cardPrice = MessageBody.getString("card_price");
        msg.cardPlace = MessageBody.getString("card_place");
        ReadableArray cardLabels = MessageBody.getArray("card_labels");
        // Card 3 stores the RNUtil.getArray result directly in mCardLabels, and stays null when
        // card_labels is absent.
        msg.mCardLabels = cardLabels == null ? null : RNUtil.getArray(new JSONArray(cardLabels.toArrayList()));

        sendIMMsg(msg, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    @ReactMethod
    public void sendUniversalCard4Msg(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                      Boolean isGrabCustomer, String refer, Promise promise) {
        IMUniversalCard4Msg msg = new IMUniversalCard4Msg();
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";

        msg.cardTitle = MessageBody.getString("card_title");
        msg.cardPictureUrl = MessageBody.getString("card_picture_url");
        // Same int parsing as card 3: a missing or non-numeric card_picture_w or card_picture_h
        // throws before sending.
        msg.cardPictureWidth = Integer.parseInt(MessageBody.getString("card_picture_w"));
        msg.cardSource = "110";
        msg.cardPictureHeight = Integer.parseInt(MessageBody.getString("card_picture_h"));

        // Card 4 is sent without content items.
        msg.cardContentItems = null;


        msg.cardVersion = MessageBody.getString("card_version");
        msg.cardActionUrl = MessageBody.getString("card_action_url");
        msg.cardActionPcUrl = MessageBody.getString("card_action_pc_url");

        msg.cardExtend = MessageBody.getString("card_extend");
        msg.cardPrice = MessageBody.getString("card_price");
        msg.cardPlace = MessageBody.getString("card_place");

        sendIMMsg(msg, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    @ReactMethod
    public void sendUniversalCard5Msg(ReadableMap MessageBody, String targetId, int targetSource, String targetDeviceId,
                                      Boolean isGrabCustomer, String refer, Promise promise) {
        IMUniversalCard5Msg msg = new IMUniversalCard5Msg();
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";
        msg.extra = isGrabCustomer ? SEND_MSG_EXTRA : "";


        // Card 5 takes only its list url and extend field from JS; content items are set to null.
        msg.mCardListUrl = MessageBody.getString("card_list_url");

        msg.mCardContentItems = null;

        msg.mCardExtend = MessageBody.getString("card_extend");

        sendIMMsg(msg, targetId, targetSource, targetDeviceId, isGrabCustomer, refer, promise);
    }

    @ReactMethod
    public void registerMessageType() {
        // Installs a parser that maps an incoming content_type string to a new empty instance of
        // the matching message class. Any string not listed returns null. The parser is only in
        // place after JS calls this method.
        ChannelMsgParser.getInstance().init(new ChannelMsgParser.IMMessageParser() {

            @Override
            public IMMessage parseImMessage(String content_type) {
                IMMessage imMsg = null;
                switch (content_type) {
                    // 通话卡片消息类型
                    case "rentafen_invitecallcard": {
                        imMsg = new CallCardMessage();
                        break;
                    }
                    // 楼盘列表卡片消息类型
                    case "rentafen_agentloupan": {
                        imMsg = new LoupanCardMessage();
                        break;
                    }
                    // 户型列表卡片消息类型
                    case "rentafen_agenthousetype": {
                        imMsg = new HouseTypeMessage();
                        break;
                    }
                    // 开发团列表卡片消息类型
                    case "rentafen_agentkft": {
                        imMsg = new KftCardMessage();
                        break;
                    }
                    //邀请评论消息
                    case "rentafen_invitecommentcard": {
                        imMsg = new CommentCardMessage();
                        break;
                    }
                    // Also the class that insertLocalMessageFreely builds for this same type
                    // string.
                    case "weiliaoke_evaluationsucceed": {
                        imMsg = new CommentSuccessCardMessage();
                        break;
                    }
                    case "rentafen_signup_success": {
                        imMsg = new KftCardSuccessMessage();
                        break;
                    }
                    case "rentafen_propertycardv2": {
                        imMsg = new FangyuanCardMessage();
                        break;
                    }
                    case "rentafen_richcontent1": {
                        imMsg = new RichContent1Card();
                        break;
                    }
                    default:
                        break;
                }
                return imMsg;
            }
        });
    }

    @ReactMethod
    public void remarkWithUID(String userId, int userSource, String remark, String remarkTel, String description,
                              Integer business_source, final Promise promise) {


        // The remark text is sent twice: as the remark argument and as remark_name inside the
        // Remark object, along with phone, description and business_source.
        Remark desc = new Remark();
        desc.remark_telephone = remarkTel;
        desc.remark_name = remark;
        desc.description = description;
        desc.business_source = business_source;
        ContactsManager.getInstance().remarkAsync(userId, userSource, remark, desc, new ClientManager.CallBack() {
            @Override
            public void done(int errno, String errmsg) {
                Log.d("wlk-info", "i:" + errno + ", S:" + errmsg + ",信息" + userId + "," + remark + "," + description + ", " + remarkTel);
                // On success the promise resolves with the SDK's errmsg string rather than a JSON
                // payload.
                if (errno == 0) promise.resolve(errmsg);
                else promise.reject(String.valueOf(errno), errmsg);
            }
        });
    }

    @ReactMethod
    public void getPublicAccountListWithTargetSource(final Promise promise) {
        // Public accounts are always fetched for the Rentafen Weiliao source; no source comes from
        // JS.
        ContactsManager.getInstance().getPublicAccountListAsync(Gmacs.UserSource.USERSOURCE_ANJUKEWEILIAO.getValue(), new ContactsManager.GetPublicAccountListCb() {
            @Override
            public void done(int errno, String errmsg, List<PublicContactInfo> publicAccountList) {
                if (errno == 0) {
                    promise.resolve(Write.Object2Json(publicAccountList, "getPublicAccountListWithTargetSource"));
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });
    }

    @ReactMethod
    public void getPAFunctionConfigWithTargetId(String targetId, final Promise promise) {
        // Fetches the config for one public account under the fixed user source; only agentConf is
        // sent to JS, while talkConf and version are dropped.
        ContactsManager.getInstance().getPAFunctionConfAsync(targetId, Gmacs.UserSource.USERSOURCE_ANJUKEWEILIAO.getValue(), new ContactsManager.GetPAFunctionConfCb() {

            @Override
            public void done(int errno, String errmsg, String agentConf, String talkConf, int version) {
                if (errno == 0) {
                    promise.resolve(agentConf);
                } else {
                    promise.reject(String.valueOf(errno), errmsg);
                }
            }
        });
    }


    /**
     * 手动插入本地消息
     *
     * @param senderInfo   发送者的信息
     * @param receiverInfo 接收者的信息
     * @param messageBody  消息内容
     */
    @ReactMethod
    public void insertLocalMessageFreely(ReadableMap senderInfo, ReadableMap receiverInfo, ReadableMap messageBody, final Promise promise) {

        // Each info map must carry userId, deviceId and userSource keys; the same builder as the
        // send paths turns them into message user info.
        Message.MessageUserInfo sendMsgInfo = buildMessageUserInfo(senderInfo.getString("userId"), senderInfo.getString("deviceId"), senderInfo.getInt("userSource"));
        Message.MessageUserInfo recMsgInfo = buildMessageUserInfo(receiverInfo.getString("userId"), receiverInfo.getString("deviceId"), receiverInfo.getInt("userSource"));
        IMMessage message = null;

        // Only two messageType values are handled: "weiliaoke_evaluationsucceed" builds a card
        // from the whole body map, and "tip" builds a tip from the "content" key.
        if ("weiliaoke_evaluationsucceed".equals(messageBody.getString("messageType"))) {
            message = new CommentSuccessCardMessage(messageBody);
        }

        if ("tip".equals(messageBody.getString("messageType"))) {
            IMTipMsg imTipMsg = new IMTipMsg();
            imTipMsg.mText = messageBody.getString("content");
            message = imTipMsg;
        }
        // Any other messageType leaves message null and rejects, with the received type as the
        // error message; nothing is inserted.
        if (message == null) {
            promise.reject("未知消息类型", messageBody.getString("messageType"));
        } else {
            // The message is stored locally as a normal talk with REFER as its refer, then the
            // promise settles from the insert callback with the stored message's JSON.
            MessageManager.getInstance().insertLocalMessage(Gmacs.TalkType.TALKTYPE_NORMAL.getValue(), sendMsgInfo, recMsgInfo, REFER, message, false, false, true, new MessageManager.InsertLocalMessageCb() {
                @Override
                public void onInsertLocalMessage(int nErrno, String sErrmsg, Message msg) {
                    if (nErrno == 0) {
                        promise.resolve(Write.Object2Json(msg, "insertLocalMsg"));
                    } else {
                        promise.reject(String.valueOf(nErrno), sErrmsg);
                    }
                }
            });
        }


    }

    /**
     * Shared by every send path and by insertLocalMessageFreely to turn an id, device id and
     * source into the SDK's user info object.
     */
    public Message.MessageUserInfo buildMessageUserInfo(String userId, String deviceId, int userSource) {
        Message.MessageUserInfo info = new Message.MessageUserInfo();
        info.mUserId = userId;
        info.mUserSource = userSource;
        info.mDeviceId = deviceId;
        return info;
    }

    @ReactMethod
    public void ackConversationsHasRead(String conversationId, int sourceId, Promise promise) {
        // ackTalkShow takes no callback here, so the promise resolves right after the call,
        // whatever the SDK later does.
        RecentTalkManager.getInstance().ackTalkShow(conversationId, sourceId);
        promise.resolve(Write.Object2Json("success", "ackConversationsHasRead"));
    }

    @ReactMethod
    public void addContactListUpdateDelegate() {
        // Initialises ContactLogic; removeContactListUpdateDelegate destroys it.
        ContactLogic.getInstance().init();
    }

    @ReactMethod
    public void removeContactListUpdateDelegate() {
        ContactLogic.getInstance().destroy();
    }

    @ReactMethod
    public void deleteContact(String user_id, int user_source, final Promise promise) {
        ContactsManager.getInstance().delContactAsync(user_id, user_source, new ClientManager.CallBack() {

            @Override
            public void done(int errno, String errmsg) {
                if (errno != 0) {
                    // On failure the error text is also posted to EventBus as a plain String; this
                    // class has no String handler, so only other subscribers can receive it.
                    EventBus.getDefault().post(errmsg);
                    promise.reject(String.valueOf(errno), errmsg);
                } else {
                    promise.resolve("success");
                }
            }
        });
    }

    @ReactMethod
    public void addContactToBlackList(String user_id, int user_source, final Promise promise) {
        ContactsManager.getInstance().addBlackListAsync(user_id, user_source, new ClientManager.CallBack() {
            @Override
            public void done(int errno, String errmsg) {
                if (errno != 0) {
                    EventBus.getDefault().post(errmsg);
                    promise.reject(String.valueOf(errno), errmsg);
                } else {
                    // Success resolves with a fixed Chinese text rather than JSON.
                    promise.resolve("拉黑成功");
                }
            }
        });
    }

    @ReactMethod
    public void isContactInBlackList(String user_id, int user_source, final Promise promise) {
        ContactsManager.getInstance().isBlackedAsync(user_id, user_source, new ContactsManager.IsBlackedCb() {
            @Override
            public void done(int errno, String errmsg, int isBlacked) {

                if (errno != 0) {
                    promise.reject(String.valueOf(errno), errmsg);
                } else {
                    // Maps the SDK flag to a string for JS: 1 resolves "inBlackList" and 0
                    // resolves "notInBlackList".
                    if (isBlacked == 1) {
                        promise.resolve("inBlackList");
                    } else if (isBlacked == 0) {
                        promise.resolve("notInBlackList");
                    }
                }
            }
        });
    }

    @ReactMethod
    public void removeContactFromBlackList(String user_id, int user_source, final Promise promise) {
        ContactsManager.getInstance().deleteBlackListAsync(user_id, user_source, new ClientManager.CallBack() {
            @Override
            public void done(int errno, String errmsg) {
                if (errno != 0) {
                    EventBus.getDefault().post(errmsg);
                    promise.reject(String.valueOf(errno), errmsg);
                } else {
                    // Same pattern as addContactToBlackList: a failure posts the text to EventBus
                    // and rejects, and success resolves a fixed text.
                    promise.resolve("解除拉黑");
                }
            }
        });
    }

    /**
     * 获取好友资料信息
     *
     * @param userId
     * @param userSource
     * @param cb
     */
    @ReactMethod
    public void getUserInfoAsync(String userId, int userSource, final Callback cb) {
        // Unlike the rest of the module this uses a Callback: it is invoked on success and on
        // failure with errno first, so JS must check errno before trusting the user info JSON.
        ContactsManager.getInstance().getUserInfoAsync(userId, userSource, new ContactsManager.GetUserInfoCb() {
            @Override
            public void done(int errno, String errmsg, UserInfo userInfo) {
                cb.invoke(errno, Write.Object2Json(userInfo, "getUserInfoAsync"));
            }
        });
    }

    /**
     * 创建群
     *
     * @param groupName
     * @param logoUrl
     * @param targetEndType
     * @param modeType
     * @param groupNotice
     * @param customInfo
     */
    @ReactMethod
    public void createGroup(String groupName, String logoUrl, int targetEndType, int modeType, String groupNotice,
                            String customInfo, final Promise promise) {
        // The SDK call gets a null argument after customInfo. On success groupId and groupSource
        // are packed into a Bundle and the promise resolves with its JSON; a failure posts errmsg
        // to EventBus, then rejects.
        GroupManager.createGroup(groupName, logoUrl, targetEndType, modeType, groupNotice, customInfo, null, new GroupManager.CreateGroupCb() {
            @Override
            public void done(int errno, String errmsg, String groupId, int groupSource) {
                if (errno != 0) {
                    EventBus.getDefault().post(errmsg);
                    promise.reject(String.valueOf(errno), errmsg);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("groupId", groupId);
                    bundle.putInt("groupSource", groupSource);
                    promise.resolve(Write.Object2Json(bundle));
                }
            }
        });
    }
}
