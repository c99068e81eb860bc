package com.dortefen.xxzl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dortefen.xxzl.common.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import standin.StandInServer;

/** The certify workspace in the web container, its page's bridge calls and an update. */
@RunWith(RobolectricTestRunner.class)
public class KolkieTest {

    private static final String PLUGIN = "com.dortefen.xxzl.common.kolkie.plugin.";
    private static final String UPDATE = "com.dortefen.xxzl.common.kolkie.update.UpdateManager";

    private ShadowWebView web;
    private Object bridge;
    private int seq;

    @Test
    public void opensTheWorkspaceServesItsPluginsAndUpdatesAChangedFile() throws Exception {
        StandInServer.start();
        KolkieActivity activity = open();
        File home = new File(activity.getDir("miniGap", Context.MODE_PRIVATE), "certify/index.html");
        assertEquals("file://" + home.getPath() + "?authType=LIST", web.getLastLoadedUrl());

        assertEquals("-1", call(PLUGIN + "KolkieCore", "checkPermission", new JSONObject().put("permission", "android.permission.CAMERA")));
        JSONObject os = new JSONObject(call(PLUGIN + "JsOsInfo", "info", new JSONObject()));
        assertEquals("android", os.getString("os"));
        assertEquals("1.0.0", os.getString("engVersion"));
        // the page reads the answer as JSON (r.code), not as a string of it
        String answer = web.getLastEvaluatedJavascript();
        assertTrue(new JSONObject(literal(answer.substring(answer.indexOf("('") + 2, answer.lastIndexOf("')")))).get("responseData") instanceof JSONObject);
        assertEquals("true", call(PLUGIN + "JsSharePrefrence", "save", new JSONObject().put("name", "k").put("value", "v")));
        assertEquals("v", call(PLUGIN + "JsSharePrefrence", "get", new JSONObject().put("name", "k")));
        JSONObject fetched = new JSONObject(call(PLUGIN + "JsFetch", "fetch", new JSONObject()
                .put("http_url", "https://pages.example/kolkie/certify/index.html")));
        assertEquals(200, fetched.getInt("code"));
        assertEquals(new String(Files.readAllBytes(home.toPath()), StandardCharsets.UTF_8), fetched.getString("data"));
        JSONObject missing = new JSONObject(call(PLUGIN + "JsFetch", "fetch", new JSONObject()
                .put("http_method", "post").put("http_url", "https://pages.example/kolkie/certify/")));
        assertEquals(404, missing.getInt("code"));

        assertEquals(0, new JSONObject(call(UPDATE, "checkUpdate", new JSONObject())).getInt("hasNew"));
        byte[] changed = "<html><body>changed</body></html>".getBytes(StandardCharsets.UTF_8);
        publish("index.html", changed);
        JSONObject check = new JSONObject(call(UPDATE, "checkUpdate", new JSONObject()));
        assertEquals(1, check.getInt("hasNew"));
        assertEquals(changed.length, check.getInt("size"));
        String[] finish = {null};
        send(UPDATE, "download", new JSONObject(), 1000);
        await(() -> {
            String js = web.getLastEvaluatedJavascript();
            return js != null && js.contains("finish") ? finish[0] = js : null;
        });
        assertTrue(finish[0], finish[0].contains("true"));
        assertEquals("<html><body>changed</body></html>", new String(Files.readAllBytes(home.toPath()), StandardCharsets.UTF_8));
        // versions compare by number: from 1.0.2 here, 1.0.10 there is newer
        publish("index.html", "<html><body>2</body></html>".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, new JSONObject(call(UPDATE, "checkUpdate", new JSONObject())).getInt("hasNew"));
        send(UPDATE, "download", new JSONObject(), 1001);
        await(() -> web.getLastEvaluatedJavascript().contains("JS_CB_1001") && web.getLastEvaluatedJavascript().contains("finish") ? "" : null);
        for (int i = 3; i <= 10; i++) {
            publish("index.html", ("<html><body>" + i + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(1, new JSONObject(call(UPDATE, "checkUpdate", new JSONObject())).getInt("hasNew"));

        // a permission the page asks for goes to the user; the answer comes back to the page
        String asked = send(PLUGIN + "KolkieCore", "requestPermission", new JSONObject().put("permission",
                new org.json.JSONArray().put("android.permission.CAMERA")), ++seq);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        await(() -> web.getLastEvaluatedJavascript().contains(asked) ? "" : null);
        assertTrue(web.getLastEvaluatedJavascript().contains("true"));
        // back goes to the page once it overrides it
        send(PLUGIN + "KolkieCore", "overrideBack", new JSONObject().put("override", true), 0);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("onBack"));

        send(PLUGIN + "KolkieCore", "finish", new JSONObject().put("code", 7), 0);
        assertEquals(7, shadowOf(activity).getResultCode());
        // the code goes back with an Intent, which the app's result callback reads
        assertTrue(shadowOf(activity).getResultIntent() != null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChangedFileInTheWorkDirIsReplacedFromTheAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getDir("miniGap", Context.MODE_PRIVATE), "certify");
        FileUtils.exportAssets(context, "certify", dir.getPath());
        File home = new File(dir, "index.html");
        byte[] shipped = Files.readAllBytes(home.toPath());
        Files.write(home.toPath(), "tampered".getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue(java.util.Arrays.equals(shipped, Files.readAllBytes(home.toPath())));
    }

    @Test
    public void aRetriedFetchAnswersOnlyTheLastAttemptsBody() throws Exception {
        // the first answer breaks off after the chunk "part"; the second is whole
        java.net.ServerSocket server = new java.net.ServerSocket(0, 2, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (String answer : new String[]{"4\r\npart\r\n", "5\r\nwhole\r\n0\r\n\r\n"}) {
                try (java.net.Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                            + answer).getBytes(StandardCharsets.UTF_8));
                } catch (java.io.IOException ignored) {
                }
            }
        }).start();
        try {
            open();
            JSONObject fetched = new JSONObject(call(PLUGIN + "JsFetch", "fetch", new JSONObject().put("http_retry", 2)
                    .put("http_url", "http://localhost:" + server.getLocalPort() + "/")));
            assertEquals("whole", fetched.getString("data"));
        } finally {
            server.close();
        }
    }

    /** TransActivity's intent, the activity started from it, and its page once shown. */
    private KolkieActivity open() throws Exception {
        Intent intent = Kolkie.newBuilder(RuntimeEnvironment.getApplication()).workspace("certify").args("authType=LIST").build();
        KolkieActivity activity = Robolectric.buildActivity(KolkieActivity.class, intent).setup().get();
        WebView view = await(() -> {
            android.view.View v = activity.findViewById(R.id.xa_web);
            return v != null && shadowOf((WebView) v).getLastLoadedUrl() != null ? (WebView) v : null;
        });
        web = shadowOf(view);
        bridge = web.getJavascriptInterface("AndBridge");
        return activity;
    }

    /** Calls a plugin as the page does and returns the data of the answer that comes back to it. */
    private String call(String handler, String action, JSONObject data) throws Exception {
        String id = send(handler, action, data, ++seq);
        String js = await(() -> {
            String last = web.getLastEvaluatedJavascript();
            return last != null && last.contains("\\\"" + id + "\\\"") ? last : null;
        });
        return new JSONObject(literal(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")))).getString("responseData");
    }

    private String send(String handler, String action, JSONObject data, int callback) throws Exception {
        String id = "JS_CB_" + callback;
        JSONObject message = new JSONObject().put("handlerName", handler).put("action", action).put("data", data.toString());
        if (callback > 0) {
            message.put("callbackId", id);
        }
        Method handle = bridge.getClass().getMethod("handle", String.class);
        handle.setAccessible(true);
        assertEquals("success", handle.invoke(bridge, message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The value of a JS string literal's body, as the page's JS reads it. */
    private static String literal(String body) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\') {
                c = body.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private static void publish(String name, byte[] data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://pages.example/kolkie/certify/" + name).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        assertEquals(204, connection.getResponseCode());
    }

    private static <T> T await(Supplier<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }
}
