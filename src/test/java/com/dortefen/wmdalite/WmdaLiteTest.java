package com.dortefen.wmdalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dortefen.wmdalite.api.WmdaLiteAPI;
import com.dortefen.wmdalite.datastruct.DeviceStore;
import com.dortefen.wmdalite.manager.MdaManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import standin.StandInServer;

/** The analytics SDK against the stand-in analytics server. */
@RunWith(RobolectricTestRunner.class)
public class WmdaLiteTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Logger.eventSending = 0;
        Logger.DEBUG = false;
    }

    @Test
    public void trackEventReachesTheServer() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("msgId", "42");
        WmdaLiteAPI.trackEvent(app, "2001", fields);
        String devid = awaitDeviceId();
        JSONObject event = awaitEvent(devid, "2001");
        assertEquals("msgId", event.getJSONArray("kv").getJSONObject(0).getString("k"));
        assertEquals("42", event.getJSONArray("kv").getJSONObject(0).getString("v"));
        awaitStoreEmpty();
    }

    @Test
    public void laterEventsWaitForABatchOfMoreThanTwenty() throws Exception {
        WmdaLiteAPI.trackEvent(app, "1006", null);
        String devid = awaitDeviceId();
        awaitEvent(devid, "1006");
        awaitStoreEmpty();
        int sent = server(devid).getJSONArray("events").length();
        for (int i = 0; i < 20; i++) {
            WmdaLiteAPI.trackEvent(app, "1007", null);
        }
        idle();
        assertEquals(20, DeviceStore.getInstance(app).getEvents().length());
        assertEquals(sent, server(devid).getJSONArray("events").length());
        WmdaLiteAPI.trackEvent(app, "1007", null);
        for (long end = System.currentTimeMillis() + 20_000; server(devid).getJSONArray("events").length() < sent + 21; ) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void initGetsADeviceIdAndReportsAPageSession() throws Exception {
        MdaManager.getInstance(app).init("c1", "YOUR_WMDA_APP_ID", "", true, true);
        String devid = awaitDeviceId();
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        page.pause();
        JSONObject view = awaitEvent(devid, "");
        assertEquals(2, view.getInt("type"));
        assertEquals(page.get().toString(), view.getJSONArray("kv").getJSONObject(0).getString("v"));
        JSONArray stats = server(devid).getJSONArray("stats");
        JSONObject last = stats.getJSONObject(stats.length() - 1);
        assertEquals(1, last.getInt("open"));
        assertEquals(1, last.getInt("pv"));
    }

    /** The store is emptied once the server took the batch. */
    private void awaitStoreEmpty() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; DeviceStore.getInstance(app).getEvents().length() > 0; ) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    private String awaitDeviceId() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            idle();
            if (!DeviceStore.getInstance(app).getDeviceId().isEmpty()) {
                return DeviceStore.getInstance(app).getDeviceId();
            }
        }
        throw new AssertionError("no device id");
    }

    /** The first event with the id that the server keeps for the device. */
    private static JSONObject awaitEvent(String devid, String eventId) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            idle();
            JSONArray events = server(devid).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("eventid").equals(eventId)) {
                    return events.getJSONObject(i);
                }
            }
        }
        throw new AssertionError("no event " + eventId);
    }

    private static JSONObject server(String devid) throws Exception {
        return new JSONObject(new String(new URL("https://wmda.example/events?devid=" + devid).openStream()
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
