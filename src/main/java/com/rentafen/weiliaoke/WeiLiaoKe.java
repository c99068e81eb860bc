/*
 * React Native native module, registered under the name "Weiliaoke", that gives JavaScript calls
 * for push binding, crash reporting, cache and badge handling, app updates and opening the chat
 * screen, and keeps chat state in public fields. JavaScript first fills state through
 * setWeiliaoData and setChatDetailData. Later, buildUrl and getQueryString read env, ticket and
 * cid, and sendSoj reads sojList. EventBus carries traffic both ways: sendEventToNative posts a
 * CommonRNEvent, and each SendSojEvent that arrives becomes an "onSendSoj" device event through
 * sendEvent. The static instance lets WubaPushManager park push content via setNoti until
 * JavaScript reads it once with getNoti.
 */
package com.rentafen.weiliaoke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.gmacs.event.QuickMsgEditEvent;
import com.android.gmacs.event.SendSojEvent;
import com.android.gmacs.utils.ChatHelper;
import com.android.gmacs.utils.GmacsUiUtil;
import com.rentafen.event.ChatDataUpdateEvent;
import com.rentafen.utils.CacheUtil;
import com.rentafen.utils.ScreenUtil;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.talk.Talk;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.bridge.BundleConverter;
import com.reactnativenavigation.controllers.CommonRNActivity;
import com.reactnativenavigation.controllers.NavigationActivity;
import com.reactnativenavigation.events.CommonRNEvent;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeiLiaoKe extends ReactContextBaseJavaModule {
    private static final String TAG = "WeiLiaoKe";

    /**
     * Points to the most recently constructed module, since every construction replaces it.
     * WubaPushManager reads it to hand over push content and skips that step while it is still
     * null.
     */
    public static WeiLiaoKe instance;

    /* 推送 */
    private String deviceRegister = "deviceRegister";
    private String deviceLogout = "deviceLogout";
    private String isRunJs = "isRunJs";
    private String setIconNum = "setIconNum";
    private String getFromNotification = "getFromNotification";
    /**
     * Holds the latest push message content until getNoti hands it to JavaScript; null means
     * nothing is waiting.
     */
    private String noti = null;

    /* 初始化环境参数 */
    public HashMap<String, Object> env;
    private String ticket;
    private String cid;
    /**
     * Chooses the buildUrl domain and the DEV_PG or IS_BETA query parameters. buildUrl overwrites
     * it from env, and the new value stays for later calls even if a later env lacks the
     * "weiliaokeENV" key.
     */
    private String weiliaokeEnv = "product";

    /* 聊天详情页面 */
    public boolean inFFCity;
    public ReadableMap consultInfo;
    public int sendMsgLimit;

    /* 快捷回复 */
    public ReadableArray quickMsgList;
    public String welcomeMsg;
    public Boolean isBindingWechat;

    private Context appContext;
    private ReactApplicationContext reactContext;
    private Boolean shield;
    /**
     * Nested Bundle built from the "sojList" map. sendSoj walks it by dotted key and does nothing
     * while it is null.
     */
    private Bundle sojList;

    public WeiLiaoKe(ReactApplicationContext reactContext) {
        super(reactContext);
        appContext = reactContext;
        this.reactContext = reactContext;
        // Required for onQuickMsgEditClick and onEvent to receive events. It is unregistered in
        // onCatalystInstanceDestroy.
        EventBus.getDefault().register(this);
        this.instance = this;
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    @Override
    public String getName() {
        return "Weiliaoke";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the empty string is refused: it returns false and does not invoke the callback. Any
     * other id is bound, and the callback is invoked with no arguments.
     */
    @ReactMethod
    public boolean WPushBindUserId(String mobile, com.facebook.react.bridge.Callback errorCallback) {
        if (!"".equals(mobile)) {
            WubaPushManager.getInstance().bindUserID(mobile);
            errorCallback.invoke();
            return true;
        }
        return false;
    }

    /**
     * Clears only the bound user id through unBindUserID and leaves push registered, unlike
     * WPushUnbindUserId; the callback is not invoked.
     */
    @ReactMethod
    public boolean deviceLogout(String userId, String uuid, String appversion, com.facebook.react.bridge.Callback errorCallback) {
        Log.v("weiliaoke", "deviceLogout is running");
        WubaPushManager.getInstance().unBindUserID();
        return true;
    }

    /**
     * Clears the user id and then tears down push with quitPush, which detaches the message
     * listener until initPush runs again. The callback fires after both steps.
     */
    @ReactMethod
    public void WPushUnbindUserId(com.facebook.react.bridge.Callback errorCallback) {
        Log.v("weiliaoke", "WPushUnbindUserId is running");
        WubaPushManager.getInstance().unBindUserID();
        WubaPushManager.getInstance().quitPush();
        errorCallback.invoke();
    }

    @ReactMethod
    public void BuglyBindUserId(String mUserId) {
        CrashReport.setUserId(mUserId);
    }

    @ReactMethod
    public void BuglySetUserValue(String key, String value) {
        CrashReport.putUserData(appContext, key, value);
    }

    /**
     * The Throwable is created here, so the reported stack trace points to this bridge method
     * rather than to where the error arose in JavaScript.
     */
    @ReactMethod
    public void BuglyReportError(String message) {
        CrashReport.postCatchedException(new Throwable(message));
    }

    @ReactMethod
    public void BuglyRemoteLog(String message) {
        BuglyLog.d("bugly", message);
    }

    @ReactMethod
    public void openSystemSetting() {
        // Opens the Wi-Fi settings screen. FLAG_ACTIVITY_NEW_TASK is required because appContext
        // is not an Activity context.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @ReactMethod
    public boolean setIconNum(Integer data) {
        Log.v("weiliaoke", "setIconNum is running");
        Log.v("weiliaoke", "iconnum:" + data);
        return true;
    }

    @ReactMethod
    public void setBadgeCount(int count) {
        Badge.getInstance().setBadgeCount(count);
    }

    @ReactMethod
    public void getAPPCache(Promise promise) {
        String cacheSize = CacheUtil.getCacheSize(appContext);
        Log.v("weiliaoke cache", "test for cache");
        Log.v("weiliaoke", "cache size:" + cacheSize);
        promise.resolve(cacheSize);
    }

    @ReactMethod
    public void cleanAPPCache(Promise promise) {
        Log.v("weiliaoke cache", "clear cache start");
        CacheUtil.clearCache(appContext);
        Log.v("weiliaoke cache", "clear cache end");
        promise.resolve("success");
    }

    @ReactMethod
    public void getNoti(Promise promise) {
        promise.resolve(noti);
        noti = null;
    }

    @ReactMethod
    public void getFullScreenBar(Promise callback) {
        // ScreenUtil reports pixels, and px2dip converts them so JavaScript receives dp rather
        // than raw pixels.
        int fullScreenBar = ScreenUtil.getFullScreenBar(appContext);
        int barHeight = ScreenUtil.px2dip(appContext, fullScreenBar);
        callback.resolve(barHeight);
    }

    @ReactMethod
    public void setUpdateVersionData(ReadableMap data, Promise promise) {
        HashMap<String, Object> map = data.toHashMap();
        // Settling the promise is left to AutoUpdate. With no instance, the promise is rejected.
        if (AutoUpdate.instance != null) {
            AutoUpdate.instance.setVersionData(map, promise);
        } else {
            promise.reject("E_NO_AUTO_UPDATE", "AutoUpdate instance is not available");
        }
    }

    @ReactMethod
    public void installNewApp() {
        if (AutoUpdate.instance != null) {
            AutoUpdate.instance.installNewApp();
        }
    }

    /**
     * Called from the push message listener. A newer message overwrites one that getNoti has not
     * read yet.
     */
    public void setNoti(String message) {
        this.noti = message;
    }

    @ReactMethod
    public void sendEventToNative(ReadableMap data) {
        Bundle bundle = new Bundle();
        bundle.putString("eventType",data.getString("eventType"));
        HashMap<String, Object> map = null;
        if (data.hasKey("data")) {
            map = data.getMap("data").toHashMap();
        }
        CommonRNEvent event = new CommonRNEvent(data.getString("eventType"), map);
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuickMsgEditClick(QuickMsgEditEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("screenId", "QuickReply");
        CommonRNActivity.startCommonRNActivity(event.getActivity(), bundle);
    }

    @ReactMethod
    public void startChatingActivity(ReadableMap params) throws Exception {
        Log.d(TAG, "startChatingActivity: " + params.toString());
        String userId;
        int userSource;
        if (params.hasKey("userId") && params.hasKey("userSource")) {
            userId = params.getString("userId");
            userSource = params.getInt("userSource");
        } else {
            throw new Exception("userId和userSource为必传项");
        }
        String cityId = "";
        int talkType;
        Boolean firstGrab = false;
        Talk mTalk = ChatHelper.getRecentTalkById(userId, userSource);
        if (mTalk == null) talkType = Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
        else talkType = mTalk.mTalkType;
        if (userId.equals("113")) talkType = Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue();
        if (params.hasKey("deviceId")) {
            // The "deviceId" value is what goes into the city id argument of createToChatActivity.
            cityId = params.getString("deviceId");
        }
        Intent intent = GmacsUiUtil.createToChatActivity(reactContext, talkType, userId, cityId, userSource);
        if (params.hasKey("firstGrab")) {
            firstGrab = params.getBoolean("firstGrab");
        }
        // first_grab is always set, false by default; the other extras are added only when their
        // keys exist.
        intent.putExtra("first_grab", firstGrab);
        if (params.hasKey("grabType")) {
            intent.putExtra("grabType", params.getString("grabType"));
        }
        if (params.hasKey("fromScreen")) {
            intent.putExtra("fromScreen", params.getString("fromScreen"));
        }
        if (params.hasKey("grabExtend")) {
            Bundle bundle = new Bundle();
            ReadableMap grabExtend = params.getMap("grabExtend");
            // Only send_time is copied out of grabExtend, so that map must contain it.
            bundle.putDouble("send_time", grabExtend.getDouble("send_time"));
            intent.putExtra("grab_extend", bundle);
        }
        if (params.hasKey("isFree")) {
            intent.putExtra("is_free", params.getBoolean("isFree"));
        }
        // Both activity references are read on the calling thread before the hop to the main
        // thread. The first one that is non-null starts the chat intent.
        final NavigationActivity currentActivity = NavigationActivity.currentActivity;
        final CommonRNActivity commonRNActivity = CommonRNActivity.getInstance();
        // Starting the activity is posted to the main thread. If neither activity reference was
        // set, the intent is dropped without error.
        NavigationApplication.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (currentActivity != null) {
                    currentActivity.startActivity(intent);
                    currentActivity.overridePendingTransition(R.anim.gmacs_push_left_in, R.anim.gmacs_push_left_out);
                } else if (commonRNActivity != null) {
                    commonRNActivity.startActivity(intent);
                    commonRNActivity.overridePendingTransition(R.anim.gmacs_push_left_in, R.anim.gmacs_push_left_out);
                }
            }
        });
    }

    @ReactMethod
    public void setChatDetailData(ReadableMap data) {
        Bundle bundle = new Bundle();
        if (data.hasKey("quickMsgList")) {
            final ReadableArray quickMsgList = data.getArray("quickMsgList");
            this.quickMsgList = quickMsgList;
        }
        if (data.hasKey("welcomeMsg")) {
            final String welcomeMsg = data.getString("welcomeMsg");
            this.welcomeMsg = welcomeMsg;
        }
        if (data.hasKey("isBindingWechat")) {
            final Boolean isBindingWechat = data.getBoolean("isBindingWechat");
            this.isBindingWechat = isBindingWechat;
        }
        if (data.hasKey("shield")) {
            bundle.putBoolean("shield", data.getBoolean("shield"));
        }
        if (data.hasKey("inFFCity")) {
            this.inFFCity = data.getBoolean("inFFCity");
            bundle.putBoolean("inFFCity", this.inFFCity);
        }
        if (data.hasKey("consultinfo")) {
            Log.d(TAG, "setChatDetailData: set consultinfo success");
            consultInfo = data.getMap("consultinfo");
        }
        if (data.hasKey("sojList")) {
            ReadableMap sojMap = data.getMap("sojList");
            // sendSoj expects nested maps here to become nested Bundles and expects leaf values to
            // be strings.
            sojList = BundleConverter.toBundle(sojMap);
        }
        if (data.hasKey("sendMsgLimit")) {
            this.sendMsgLimit = data.getInt("sendMsgLimit");
        }
        EventBus.getDefault().post(new ChatDataUpdateEvent(bundle));
    }

    @ReactMethod
    public void setWeiliaoData(ReadableMap data) {
        if (data.hasKey("env")) {
            env = data.getMap("env").toHashMap();
        }
        if (data.hasKey("ticket")) {
            ticket = data.getString("ticket");
        }
        if (data.hasKey("cid")) {
            cid = data.getString("cid");
        }
    }

    /**
     * Splits the key on dots and walks sojList, stopping at the first string it finds. A missing
     * segment is skipped, so the next segment is looked up in the same Bundle. Placeholders {0},
     * {1} and so on are then filled from params. For example, sojList {chat:{send:"a_{0}_{1}"}},
     * key "chat.send" and params ["x","y"] yield "a_x_y", which is emitted as onSendSoj with
     * {"soj":"a_x_y"}. If no string is reached, nothing is sent.
     */
    public void sendSoj(String key, String[] params) {
        String[] keys = key.split("\\.");
        String sojStr = "";
        Bundle bd = sojList;

        // Walk the dotted key path through nested bundles until a string value is found
        if (bd != null) {
            for (String k : keys) {
                if (bd.containsKey(k)) {
                    Object object = bd.get(k);
                    if (object instanceof String) {
                        sojStr = (String) object;
                        break;
                    }
                    bd = (Bundle) object;
                }
            }
        } else {
            return;
        }

        if (!"".equals(sojStr)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // replace swaps every occurrence of the placeholder. Placeholders numbered at
                    // or beyond params.length stay as they are.
                    sojStr = sojStr.replace("{" + i + "}", params[i]);
                }
            }
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("soj", sojStr);
            sendEvent("onSendSoj", hm);
        }
    }

    /**
     * Drops the event when no Catalyst instance is active. The map is serialized with fastjson, so
     * JavaScript receives a JSON string rather than an object.
     */
    public void sendEvent(String eventName, HashMap hm){
        if (reactContext.hasActiveCatalystInstance()) {
            String params = JSON.toJSONString(hm);
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SendSojEvent event) {
        sendSoj(event.getSoj(), event.getData());
    }

    public String buildUrl(String path) {
        return buildUrl(path, null);
    }

    /**
     * The protocol defaults to https and is replaced by env's "protocol" when present. product and
     * beta share one domain and differ only by IS_BETA in the query. test1 to test4 share another
     * domain and differ by DEV_PG. A name that matches no case keeps the default domain.
     */
    public String buildUrl(String path, Bundle params) {
        String protocol = "https";
        String domain = "://kfsbusiness.rentafen.com/weiliaoke";
        if (env == null) {
            return protocol + domain + path + getQueryString(params);
        } else {
            if (env.containsKey("protocol")) {
                protocol = (String) env.get("protocol");
            }
            if (env.containsKey("weiliaokeENV")) {
                weiliaokeEnv = (String) env.get("weiliaokeENV");
            }
            switch (weiliaokeEnv) {
                case "product":
                    domain = "://kfsbusiness.rentafen.com/weiliaoke";
                    break;
                case "beta":
                    domain = "://kfsbusiness.rentafen.com/weiliaoke";
                    break;
                case "test1":
                    domain = "://api.kfs.dev.rentafen.test/weiliaoke";
                    break;
                case "test2":
                    domain = "://api.kfs.dev.rentafen.test/weiliaoke";
                    break;
                case "test3":
                    domain = "://api.kfs.dev.rentafen.test/weiliaoke";
                    break;
                case "test4":
                    domain = "://api.kfs.dev.rentafen.test/weiliaoke";
                    break;
            }
            return protocol + domain + path + getQueryString(params);
        }
    }

    /**
     * Builds ticket, cid, the app versionName, optional DEV_PG and IS_BETA, the ANDROID_ID twice
     * as i and macid, and app=a-ajk, each joined by &. If the package lookup fails, it throws
     * before anything is appended, so the result is just "?".
     */
    private String getQueryString(Bundle params) {
        PackageInfo packageInfo = null;
        PackageManager packageManager = appContext.getPackageManager();
        String url = "?";
        try {
            packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            url += "ticket=" + ticket + "&";
            url += "cid=" + cid + "&";
            url += "cv=" + packageInfo.versionName + "&";
            if (weiliaokeEnv.contains("test")) {
                // Strips "test" from the env name, so "test3" sends DEV_PG=3.
                url += "DEV_PG=" + weiliaokeEnv.replace("test", "") + "&";
            }
            if (weiliaokeEnv.contains("beta")) {
                url += "IS_BETA=1&";
            }
            url += "i=" + Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "&";
            url += "macid=" + Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "&";
            url += "app=a-ajk";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }

}
