package com.rentafen.weiliaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.android.gmacs.event.QuickMsgEditEvent;
import com.android.gmacs.event.SendSojEvent;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.Gmacs;
import com.dortefen.wbpush.PushLog;
import com.rentafen.chat.view.WeiliaokeChatActivity;
import com.rentafen.event.ChatDataUpdateEvent;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.CommonRNActivity;
import com.reactnativenavigation.controllers.NavigationActivity;
import com.dortefen.wbpush.receiver.WBPushIntentService;
import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.JsBridge;
import standin.StandInServer;

/** The JS module Weiliaoke, called through the bridge as JS would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, shadows = WeiLiaoKeTest.PublicDirectories.class)
public class WeiLiaoKeTest {

    /** As on Android, a public directory's path is only named, not made (the host's shadow makes it, file name and all). */
    @Implements(Environment.class)
    public static class PublicDirectories extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files").resolve(type).toFile();
        }
    }

    private Application app;
    private JsBridge js;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        NavigationApplication.instance.startReactContextOnceInBackgroundAndExecuteJS();
        js = NavigationApplication.instance.getReactGateway().getBridge();
    }

    @Test
    public void pushUserIsBoundAndUnboundOnThePushServer() throws Exception {
        String devid = startPush();
        JsBridge.Reply bound = js.call("Weiliaoke", "WPushBindUserId", "[\"13800000001\"]");
        assertEquals(1, bound.callbacks.size());
        await(() -> "13800000001".equals(device(devid).optString("userid")));

        JsBridge.Reply unbound = js.call("Weiliaoke", "WPushUnbindUserId", "[]");
        assertEquals(1, unbound.callbacks.size());
        await(() -> device(devid).optString("userid").isEmpty());
        // push is quit: the vendor delivers nothing more
        assertFalse(PushManager.getInstance().pushMessage(app, "after-quit", payload("after-quit")));
    }

    @Test
    public void cacheSizeClearStatusBarAndWifiSettings() throws Exception {
        Files.write(new File(app.getCacheDir(), "img.bin").toPath(), new byte[2048]);
        assertEquals("2.00KB", js.call("Weiliaoke", "getAPPCache", "[]").resolved);
        assertEquals("success", js.call("Weiliaoke", "cleanAPPCache", "[]").resolved);
        assertEquals(0, app.getCacheDir().listFiles().length);
        assertEquals("0B", js.call("Weiliaoke", "getAPPCache", "[]").resolved);

        int px = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int dp = (Integer) js.call("Weiliaoke", "getFullScreenBar", "[]").resolved;
        assertEquals(Math.round(px / app.getResources().getDisplayMetrics().density), dp);

        js.call("Weiliaoke", "openSystemSetting", "[]");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void pushContentIsHandedToJsOnce() throws Exception {
        startPush();
        PushManager.getInstance().pushMessage(app, "n1", payload("n1"));
        Object[] seen = new Object[1];
        await(() -> runStartedServices() && (seen[0] = js.call("Weiliaoke", "getNoti", "[]").resolved) != null);
        assertEquals("content n1", seen[0]);
        assertNull(js.call("Weiliaoke", "getNoti", "[]").resolved);
    }

    @Test
    public void updateDownloadsOverWifiAndRejectsOtherwise() throws Exception {
        new AutoUpdate();
        byte[] apk = "not this app's package".getBytes(StandardCharsets.UTF_8);
        put("https://cdn.example/app/weiliaoke-2.0.apk", apk);
        network(ConnectivityManager.TYPE_WIFI);

        JsBridge.Reply update = js.call("Weiliaoke", "setUpdateVersionData",
                "[{\"download_url\":\"https://cdn.example/app/weiliaoke-2.0.apk\",\"hasNew\":true}]");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "weiliaoke-2.0.apk");
        assertNull(update.resolved);
        playDownloadManager();
        assertEquals("{}", update.resolved);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        // downloaded already: resolved at once, nothing queued
        assertEquals("{}", js.call("Weiliaoke", "setUpdateVersionData",
                "[{\"download_url\":\"https://cdn.example/app/weiliaoke-2.0.apk\",\"hasNew\":true}]").resolved);
        assertEquals(1, ((ShadowDownloadManager) Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount());

        // no update: the leftover file goes, "201"; an update off Wi-Fi: "202"
        JsBridge.Reply none = js.call("Weiliaoke", "setUpdateVersionData",
                "[{\"download_url\":\"https://cdn.example/app/weiliaoke-2.0.apk\",\"hasNew\":false}]");
        assertTrue(none.rejected.startsWith("201"));
        assertFalse(file.exists());
        network(ConnectivityManager.TYPE_MOBILE);
        JsBridge.Reply mobile = js.call("Weiliaoke", "setUpdateVersionData",
                "[{\"download_url\":\"https://cdn.example/app/weiliaoke-2.0.apk\",\"hasNew\":true}]");
        assertTrue(mobile.rejected.startsWith("202"));

        // an APK that is not this app's package is deleted and not installed
        Files.write(file.toPath(), apk);
        js.call("Weiliaoke", "installNewApp", "[]");
        assertFalse(file.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUpdateDownloadOutlivesAClosedScreen() throws Exception {
        new AutoUpdate();
        put("https://cdn.example/app/weiliaoke-2.1.apk", new byte[16]);
        network(ConnectivityManager.TYPE_WIFI);
        JsBridge.Reply update = js.call("Weiliaoke", "setUpdateVersionData",
                "[{\"download_url\":\"https://cdn.example/app/weiliaoke-2.1.apk\",\"hasNew\":true}]");
        Robolectric.buildActivity(CommonRNActivity.class, new Intent(app, CommonRNActivity.class)
                .putExtra("screenId", "QuickReply")).setup().pause().stop().destroy();
        playDownloadManager();
        assertEquals("{}", update.resolved);
    }

    @Test
    public void chatSettingsStartChatAndSoj() throws Exception {
        Updates subscriber = new Updates();
        List<ChatDataUpdateEvent> updates = subscriber.events;
        EventBus.getDefault().register(subscriber);
        js.call("Weiliaoke", "setChatDetailData", "[{\"shield\":true,\"inFFCity\":false,\"sendMsgLimit\":3,"
                + "\"welcomeMsg\":\"你好\",\"quickMsgList\":[\"在吗\"],"
                + "\"sojList\":{\"wlxqy\":{\"page\":\"chat_{0}_{1}_{0}\"}}}]");
        EventBus.getDefault().unregister(subscriber);
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).getShield());
        assertEquals(3, WeiLiaoKe.instance.sendMsgLimit);
        assertEquals("你好", WeiLiaoKe.instance.welcomeMsg);

        // the chat screen's soj reaches JS with its placeholders filled
        EventBus.getDefault().post(new SendSojEvent("wlxqy.page", new String[]{"a", "b"}));
        assertEquals("{\"soj\":\"chat_a_b_a\"}", js.events("onSendSoj").get(0).data());
        // a segment the tree lacks is skipped; a path that reaches no string emits nothing
        EventBus.getDefault().post(new SendSojEvent("wlxqy.xx.page", new String[]{"c", "d"}));
        EventBus.getDefault().post(new SendSojEvent("gzh.page", null));
        assertEquals(2, js.events("onSendSoj").size());
        assertEquals("{\"soj\":\"chat_c_d_c\"}", js.events("onSendSoj").get(1).data());

        js.call("Weiliaoke", "setWeiliaoData", "[{\"ticket\":\"t1\",\"cid\":\"c1\",\"env\":{\"protocol\":\"http\",\"weiliaokeENV\":\"test2\"}}]");
        String url = WeiLiaoKe.instance.buildUrl("/msg/matchUserInfo.json");
        assertTrue(url, url.startsWith("http://api.kfs.dev.rentafen.test/weiliaoke/msg/matchUserInfo.json?ticket=t1&cid=c1&cv="));
        assertTrue(url, url.contains("&DEV_PG=2&i=") && url.endsWith("&app=a-ajk"));

        GmacsUiUtil.setChatClassName(WeiliaokeChatActivity.class.getName());
        NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        js.call("Weiliaoke", "startChatingActivity", "[{\"userId\":\"cust-9\",\"userSource\":2,\"firstGrab\":true,"
                + "\"grabType\":\"match_reply\",\"grabExtend\":{\"send_time\":1700000000}}]");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(WeiliaokeChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("cust-9", chat.getStringExtra(GmacsUiUtil.EXTRA_USER_ID));
        assertEquals(Gmacs.TalkType.TALKTYPE_NORMAL.getValue(), chat.getIntExtra(GmacsUiUtil.EXTRA_TALK_TYPE, 0));
        assertTrue(chat.getBooleanExtra("first_grab", false));
        assertEquals(1700000000d, chat.getBundleExtra("grab_extend").getDouble("send_time"), 0);
        // the official account's id always opens as an official talk
        js.call("Weiliaoke", "startChatingActivity", "[{\"userId\":\"113\",\"userSource\":2}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue(),
                shadowOf(host).getNextStartedActivity().getIntExtra(GmacsUiUtil.EXTRA_TALK_TYPE, 0));

        // the send bar's quick-message edit opens the JS screen QuickReply
        EventBus.getDefault().post(new QuickMsgEditEvent(host));
        Intent quickReply = shadowOf(host).getNextStartedActivity();
        assertEquals(CommonRNActivity.class.getName(), quickReply.getComponent().getClassName());
        assertEquals("QuickReply", quickReply.getStringExtra("screenId"));
        Robolectric.buildActivity(CommonRNActivity.class, quickReply).setup().pause().stop().destroy();

        // userId and userSource are needed
        try {
            js.call("Weiliaoke", "startChatingActivity", "[{\"userId\":\"cust-9\"}]");
            throw new AssertionError("no error");
        } catch (Exception expected) {
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }

    @Test
    public void popClosesTheTopScreenWithItsResult() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extra = new Bundle();
        extra.putString("screenId", "HouseType");
        extra.putInt("resultCode", 5);
        CommonRNActivity.startCommonRNActivity(caller, extra);
        ActivityController<CommonRNActivity> controller =
                Robolectric.buildActivity(CommonRNActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        CommonRNActivity screen = controller.get();

        js.call("Weiliaoke", "sendEventToNative", "[{\"eventType\":\"pop\",\"data\":{\"reply\":\"好的\"}}]");
        assertTrue(screen.isFinishing());
        assertEquals(5, shadowOf(screen).getResultCode());
        assertEquals("好的", ((HashMap<?, ?>) shadowOf(screen).getResultIntent().getSerializableExtra("result")).get("reply"));
        controller.pause().stop().destroy();
    }

    public static class Updates {
        final List<ChatDataUpdateEvent> events = new ArrayList<>();

        @Subscribe
        public void on(ChatDataUpdateEvent event) {
            events.add(event);
        }
    }

    /** Push as MainApplication started it (the Getui channel here); answers the device id the push server gave. */
    private String startPush() throws Exception {
        await(() -> PushLog.getSharedPreferences(app).getString("device_id", null) != null);
        return PushLog.getSharedPreferences(app).getString("device_id", null);
    }

    private static byte[] payload(String id) throws Exception {
        return new JSONObject().put("title", "t").put("content", "c").put("custom_content", new JSONObject()
                .put("msgid", id).put("customer", "content " + id).put("appid", "YOUR_APP_ID")).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the services that were started, as Android would. */
    private boolean runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(WBPushIntentService.class, intent).create().startCommand(0, 1);
        }
        return true;
    }

    private static JSONObject device(String devid) throws Exception {
        return new JSONObject(new String(new URL("https://wpush.example/device?devid=" + devid).openStream()
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Android's part: the one queued download (Wi-Fi only) is fetched to its destination, then announced. */
    private void playDownloadManager() throws Exception {
        ShadowDownloadManager dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        long id = 0;
        while (dm.getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = dm.getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadow.getAllowedNetworkTypes());
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            File target = new File(Uri.parse(shadow.getDestination().toString()).getPath());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        }
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void put(String url, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertEquals(201, c.getResponseCode());
    }

    private static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.get()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private interface Condition {
        boolean get() throws Exception;
    }
}
