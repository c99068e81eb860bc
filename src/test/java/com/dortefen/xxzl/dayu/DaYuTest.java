package com.dortefen.xxzl.dayu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer;

/** DaYu as the licence page uses it: the device profile upload, then the touches of a page. */
@RunWith(RobolectricTestRunner.class)
public class DaYuTest {

    @Test
    public void uploadsTheProfileKeepsTheTokenAndEncodesThePagesTouches() throws Exception {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DaYu.getInstance().activityCreate(activity);
        DaYu.init(activity.getApplication());
        for (long end = System.currentTimeMillis() + 20_000; DaYu.getInstance().getToken() == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(DaYu.getInstance().getToken()).matches("[0-9a-f]{32}"));

        DaYu.getInstance().startCollection(activity);
        long start = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, 10, 20);
        touch(activity, MotionEvent.ACTION_MOVE, 11, 21);
        touch(activity, MotionEvent.ACTION_UP, 12, 22);
        String[] points = trace(DaYu.getInstance().getEvents(activity)).split("\\|");
        assertEquals(2, points.length);
        assertTrue(points[0].startsWith("10,20,1,"));
        assertTrue(points[1].startsWith("12,22,2,"));
        assertTrue(Long.parseLong(points[1].split(",")[3]) >= 0);
        assertTrue(Long.parseLong(points[1].split(",")[3]) <= SystemClock.uptimeMillis() - start);
    }

    /** Offline, the upload is tried again 5 s later, with no worker thread held meanwhile. */
    @Test
    public void anOfflineDeviceRetriesLaterWithoutHoldingAThread() throws Exception {
        StandInServer.start();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        String before = DaYu.getInstance().getToken();
        DaYu.init(RuntimeEnvironment.getApplication());
        // the connection tries three times, 3 s apart, before the upload fails
        for (long end = System.currentTimeMillis() + 20_000; ReflectionHelpers.getField(DaYu.getInstance(), "connection") != null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(DaYu.class.getName() + "$")));

        shadowOf(cm).setActiveNetworkInfo(wifi());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (long end = System.currentTimeMillis() + 20_000; Objects.equals(before, DaYu.getInstance().getToken())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(DaYu.getInstance().getToken()).matches("[0-9a-f]{32}"));
        assertNotEquals(before, DaYu.getInstance().getToken());
    }

    @Test
    public void aTraceKeepsTheLast30TouchesOfTheTopPageUntilItStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DaYu.getInstance().activityCreate(activity);
        // a page is found through its getActivity(), as a fragment is
        Object page = new Object() {
            public Activity getActivity() {
                return activity;
            }
        };
        DaYu.getInstance().startCollection(activity);
        DaYu.getInstance().startCollection(page);
        for (int i = 0; i < 20; i++) {
            touch(activity, MotionEvent.ACTION_DOWN, i, i);
            touch(activity, MotionEvent.ACTION_UP, i, i);
        }
        String[] points = trace(DaYu.getInstance().getEvents(page)).split("\\|");
        assertEquals(30, points.length);
        assertTrue(points[0].startsWith("5,5,1,"));
        assertEquals("", DaYu.getInstance().getEvents(activity));
        DaYu.getInstance().stopCollecction(page);
        assertEquals("", DaYu.getInstance().getEvents(page));
        assertEquals("", DaYu.getInstance().getEvents(new Object()));
    }

    /** A device on Wi-Fi, which names its network type. */
    private static NetworkInfo wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        return wifi;
    }

    private static void touch(Activity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Reads back the encoded trace {"a":"x,y,action,ms|..."} with the code's key. */
    private static String trace(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] key = "ENCRYPT_KEY_HERE".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String json = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("{\"a\":\"") && json.endsWith("\"}"));
        return json.substring(6, json.length() - 2);
    }
}
