package com.dortefen.wbpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dortefen.wbpush.activity.InterceptActivity;
import com.dortefen.wbpush.database.DbOperater;
import com.dortefen.wbpush.http.HttpClientManager;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;
import com.dortefen.wbpush.parameter.bean.UnCallBackMessage;
import com.dortefen.wbpush.receiver.NotificationClickedReceiver;
import com.dortefen.wbpush.receiver.WBPushIntentService;
import com.igexin.sdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The push SDK against the vendor stand-ins and the stand-in push server, in a process of its own (no app start). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushTest {

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_PUSH_APP_KEY";
    private Application app;
    private final List<Push.PushMessage> received = new ArrayList<>();
    private final Push.MessageListener listener = received::add;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // a new process: the SDK's singletons start empty
        reset(Push.class, "instance", new Push());
        reset(ParameterManager.class, "instance", null);
        reset(DbOperater.class, "instance", null);
        reset(HttpClientManager.class, "instance", null);
        ParameterManager.keyVersion = 0;
    }

    @Test
    public void startRegistersWithTheVendorAndBindsTheToken() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        String[] deviceId = new String[1];
        Push.getInstance().setDeviceIDAvailableListener(id -> deviceId[0] = id);
        Push.getInstance().registerPush(app, APP_ID, APP_KEY, "");
        await(() -> deviceId[0] != null);
        assertEquals(deviceId[0], PushLog.getSharedPreferences(app).getString("device_id", null));
        await(() -> MiPushClient.getRegId(app).equals(device(deviceId[0]).getJSONObject("tokens").optString("mi"))
                && !device(deviceId[0]).optString("alive").isEmpty());
    }

    @Test
    public void anOppoDeviceRegistersThroughTheOppoChannel() throws Exception {
        String devid = register("OPPO");
        await(() -> !device(devid).getJSONObject("tokens").optString("oppo").isEmpty());
    }

    @Test
    public void userAndAliasReachTheServerAndUnregisterStopsDelivery() throws Exception {
        // a user bound before the device id is known waits for it
        Push.getInstance().binderUserID("13800000000");
        String devid = register("Xiaomi");
        Push.getInstance().binderAlias("agent-7");
        await(() -> device(devid).getString("userid").equals("13800000000") && device(devid).getString("alias").equals("agent-7"));
        // the bound alias is kept (encrypted) and reads back
        await(() -> ParameterManager.getInstance().getSavedAlias(app).equals("agent-7"));
        Push.getInstance().binderUserID("");
        await(() -> device(devid).getString("userid").isEmpty() && !PushLog.getSharedPreferences(app).contains("userid"));

        Push.getInstance().unregisterPush(app);
        assertFalse(MiPushClient.pushMessage(app, message("q1", APP_ID), false, false));
    }

    @Test
    public void aMessageIsHandedOnOnceAndReportedAsArrived() throws Exception {
        String devid = register("Xiaomi");
        Push.getInstance().registerMessageListener(listener);
        MiPushMessage message = message("m1", APP_ID);
        MiPushClient.pushMessage(app, message, false, false);
        await(() -> received.size() == 1);
        assertEquals("hello m1", received.get(0).messageContent);
        assertEquals(Push.MessageType.PassThrough, received.get(0).messageType);
        await(() -> reports(devid).contains("m1/1/mi"));

        // the same id again, and a message for another app: reported or not, neither reaches the app
        MiPushClient.pushMessage(app, message, false, false);
        MiPushClient.pushMessage(app, message("m2", "OTHER_APP"), false, false);
        await(() -> reports(devid).contains("m2/1/mi"));
        idle();
        assertEquals(1, received.size());
        assertEquals(1, reports(devid).split("m1/1").length - 1);
    }

    @Test
    public void aGetuiMessageGoesThroughTheIntentService() throws Exception {
        String devid = register("robolectric");
        Push.getInstance().registerMessageListener(listener);
        await(() -> runStartedServices() && !device(devid).getJSONObject("tokens").optString("gt").isEmpty());
        String payload = new JSONObject().put("title", "t").put("content", "c").put("custom_content",
                new JSONObject().put("msgid", "g1").put("customer", "hello g1").put("appid", APP_ID)).toString();
        assertTrue(PushManager.getInstance().pushMessage(app, "g1", payload.getBytes(StandardCharsets.UTF_8)));
        await(() -> runStartedServices() && received.size() == 1);
        assertEquals("hello g1", received.get(0).messageContent);
        await(() -> reports(devid).contains("g1/1/gt"));
    }

    @Test
    public void clicksAreReportedAndOpenTheLink() throws Exception {
        String devid = register("Xiaomi");
        List<Push.PushMessage> clicked = new ArrayList<>();
        Push.getInstance().setNotificationMessageClickedListener(clicked::add);
        JSONObject content = new JSONObject().put("msgid", "c1").put("customer", "hi").put("appid", APP_ID)
                .put("web_uri", "https://pages.example/news");
        Robolectric.buildActivity(InterceptActivity.class, new Intent()
                .putExtra("custom_content", Uri.encode(content.toString())).putExtra("custom_title", "t")).create();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://pages.example/news", opened.getDataString());
        assertEquals("com.android.browser.BrowserActivity", opened.getComponent().getClassName());
        await(() -> reports(devid).contains("c1/1/oppo") && reports(devid).contains("c1/2/oppo"));

        // the receiver opens the intent link; a second click of the same message is not reported again
        Intent click = new Intent(NotificationClickedReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName())
                .putExtra("message_id", "c2").putExtra("push_type", "mi").putExtra("message_type", Push.MessageType.Notify)
                .putExtra("intent_uri", "intent:#Intent;action=com.dortefen.wbpush.action.NOTIFICATION_CLICK;end");
        app.sendBroadcast(click);
        app.sendBroadcast(click);
        idle();
        for (int i = 0; i < 2; i++) {
            assertEquals("com.dortefen.wbpush.action.NOTIFICATION_CLICK", shadowOf(app).getNextStartedActivity().getAction());
        }
        await(() -> reports(devid).contains("c2/2/mi") && clicked.size() == 3);
        Push.getInstance().reportPushMessageClicked("c2");
        idle();
        assertEquals(1, reports(devid).split("c2/2").length - 1);

        // content type 2 is reported but opens nothing
        app.sendBroadcast(new Intent(click).putExtra("message_id", "c3").putExtra("message_content_type", 2));
        await(() -> reports(devid).contains("c3/2/mi"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keptMessagesAndReportsAreReplayedThenRemoved() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        // the vendor delivers before the push server gave a device id, and nobody listens yet
        MiPushClient.registerPush(app, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY", null);
        MiPushClient.pushMessage(app, message("r1", APP_ID), false, false);
        idle();
        assertEquals(1, DbOperater.getInstance(app).queryAll(new UnCallBackMessage(null, null, null, null, null, false, null, null, 0)).size());
        assertEquals(1, DbOperater.getInstance(app).queryAll(new ArriveReportParameter()).size());

        Push.getInstance().registerMessageListener(listener);
        String devid = register("Xiaomi");
        await(() -> received.size() == 1 && reports(devid).contains("r1/1/mi"));
        assertEquals("hello r1", received.get(0).messageContent);
        assertEquals(0, DbOperater.getInstance(app).queryAll(new UnCallBackMessage(null, null, null, null, null, false, null, null, 0)).size());
        assertEquals(0, DbOperater.getInstance(app).queryAll(new ArriveReportParameter()).size());
    }

    @Test
    public void aWrongAppKeyGetsNoDeviceId() throws Exception {
        int[] error = new int[1];
        Push.getInstance().setErrorListener((code, text) -> error[0] = code);
        Push.getInstance().registerPush(app, APP_ID, "NOT_THE_APP_KEY_", "");
        await(() -> error[0] != 0);
        assertEquals(-100, error[0]);
        assertNull(ParameterManager.getInstance().getDeviceId(app));
    }

    private String register(String brand) throws Exception {
        ShadowBuild.setBrand(brand);
        String[] deviceId = new String[1];
        Push.getInstance().setDeviceIDAvailableListener(id -> deviceId[0] = id);
        Push.getInstance().registerPush(app, APP_ID, APP_KEY, "");
        await(() -> deviceId[0] != null);
        return deviceId[0];
    }

    private static MiPushMessage message(String id, String appId) throws Exception {
        return new MiPushMessage(id, new JSONObject().put("msgid", id).put("customer", "hello " + id)
                .put("passthrough", true).put("appid", appId).toString(), "title", "description");
    }

    /** What the server keeps for a device. */
    private static JSONObject device(String devid) throws Exception {
        return new JSONObject(new String(new URL("https://wpush.example/device?devid=" + devid).openStream()
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The device's reports as "msgid/op/pushtype" words. */
    private static String reports(String devid) throws Exception {
        StringBuilder text = new StringBuilder();
        JSONArray reports = device(devid).getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            text.append(r.getString("msgid")).append('/').append(r.getString("op")).append('/').append(r.getString("pushtype")).append(' ');
        }
        return text.toString();
    }

    /** Runs the services that were started, as Android would. */
    private boolean runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(WBPushIntentService.class, intent).create().startCommand(0, 1);
        }
        return true;
    }

    private static void await(ThrowingCondition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.get()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private interface ThrowingCondition {
        boolean get() throws Exception;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
