package com.rentafen.weiliaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.common.gmacs.utils.GmacsEnvi;
import com.dortefen.certify.CertifyApp;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wos.api.UploadConfig;
import com.reactnativenavigation.controllers.NavigationActivity;
import com.rentafen.mobile.pushclient.socket.SocketConsts;
import com.rentafen.utils.StorageShared;
import com.zenvelor.core.EntityGeneratorProtocol;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.JsBridge;
import standin.StandInServer;

/** The app's start (the manifest's MainApplication), its front/back events and the push broadcast. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainApplicationTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServer.start();
    }

    @Test
    public void startInitsTheSdksAndOpensTheReactNativeHost() throws Exception {
        assertSame(app, MainApplication.getInstance());
        assertSame(app, GmacsEnvi.appContext);
        assertEquals("YOUR_ONLINE_APP_ID", UploadConfig.channel);
        assertEquals("YOUR_CERTIFY_APP_ID", CertifyApp.getInstance().appId);
        assertNotNull(AutoUpdate.instance);
        assertNotNull(EntityGeneratorProtocol.getGenerator("FFmpegRecorder"));
        // push registration gets its device id from the push server
        for (long end = System.currentTimeMillis() + 20_000; ParameterManager.getInstance().getDeviceId(app) == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent host = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), host.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        JsBridge js = app.getReactGateway().getBridge();
        for (String module : new String[]{"RNWimsdk", "Weiliaoke", "ISDCertificationWLK", "Upload"}) {
            assertNotNull(module, js.module(module));
        }
        for (String view : new String[]{"RCTVideoPreview", "RCTVideoPicker", "RCTVideoRecord", "RCTVideoClip", "RCTVideoCover"}) {
            assertNotNull(view, js.viewManager(view));
        }
    }

    @Test
    public void backgroundAndBackEmitTheAppStatus() throws Exception {
        ActivityController<NavigationActivity> host = Robolectric.buildActivity(NavigationActivity.class).setup();
        JsBridge js = app.getReactGateway().getBridge();
        host.pause().stop();
        host.restart().start().resume();
        List<Object> states = new ArrayList<>();
        for (JsBridge.Event event : js.events("NATIVE.APP_STATUS_CHANGE")) {
            states.add(event.data());
        }
        assertEquals(List.of("active", "background", "active"), states);
    }

    @Test
    public void pushBroadcastInTheBackgroundNotifiesAndRaisesTheBadge() throws Exception {
        // another app is on top
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        String body = "{\"title\":\"新客户\",\"content\":\"李女士想看房\",\"welinkPushType\":1}";

        app.sendBroadcast(new Intent(app, WeiLiaoReceiver.class).putExtra(SocketConsts.BROADCAST_COLUMN_BODY, body));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("新客户", shadowOf(notification).getContentTitle().toString());
        assertEquals("李女士想看房", shadowOf(notification).getContentText().toString());
        List<Intent> opened = shadowOf(notification.contentIntent).getSavedIntents().length == 0
                ? Collections.singletonList(shadowOf(notification.contentIntent).getSavedIntent())
                : List.of(shadowOf(notification.contentIntent).getSavedIntents());
        Intent main = opened.get(opened.size() - 1);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromNotification", false));
        assertEquals(body, main.getStringExtra(SocketConsts.BROADCAST_COLUMN_BODY));
        assertEquals("grabList", StorageShared.getInstance(app).getString("routePath"));
        assertEquals(1, lastBadge());

        // JS sets the count; the next push raises it by one
        Robolectric.buildActivity(NavigationActivity.class).setup();
        app.getReactGateway().getBridge().call("Weiliaoke", "setBadgeCount", "[5]");
        assertEquals(5, lastBadge());
        app.sendBroadcast(new Intent(app, WeiLiaoReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, lastBadge());
    }

    @Test
    public void pushBroadcastWhileTheAppHasNoTaskNotifies() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        app.sendBroadcast(new Intent(app, WeiLiaoReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        Badge.getInstance().setBadgeCount(0); // the stored count outlives the test
    }

    @Test
    public void theVideoProxyIsBuiltOnceAndReused() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(MainApplication.getProxy(screen), MainApplication.getProxy(app));
    }

    private int lastBadge() {
        Intent badge = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertNotNull(badge);
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        return badge.getIntExtra("badge_count", -1);
    }
}
