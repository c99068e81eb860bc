package com.rentafen.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dortefen.wos.WError;
import com.dortefen.wos.WFilePathInfo;
import com.dortefen.wos.WUploadManager;
import com.dortefen.wos.api.UploadConfig;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import standin.JsBridge;
import standin.StandInServer;

/** JS Upload.startUpload / cancelUpload against the stand-in token and upload servers. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static final String TOKEN_REQUEST = "https://kfsbusiness.rentafen.com/weiliaoke/video/getWosToken.json?ticket=t";
    private JsBridge js;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // as MainApplication.onCreate, with the log on to see the sliced path
        WUploadManager.get().init(RuntimeEnvironment.getApplication(), true);
        WUploadManager.setOpenLog(true);
        js = new JsBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication()),
                Collections.singletonList(new UploadPackage()));
    }

    @Test
    public void uploadsWholeAndSlicedFilesAndCancels() throws Exception {
        for (int size : new int[]{300_000, UploadConfig.maxChunkSize + 300_000}) {
            File file = file(size);
            startUpload(file);
            JsBridge.Event done = awaitEvent("uploadSuccess", "uploadFailed");
            assertEquals("uploadSuccess", done.name());
            JSONObject result = JSON.parseObject((String) done.data());
            assertEquals("video", result.getString("bucket"));
            assertArrayEquals(Files.readAllBytes(file.toPath()),
                    new URL(result.getString("accessUrl")).openStream().readAllBytes());
            assertTrue(js.events("uploadProgress").size() > 1);
            js.events().clear();
        }
        assertTrue(ShadowLog.getLogsForTag("[WUpload]").stream().anyMatch(l -> l.msg.startsWith("大文件上传")));

        // a missing file asks for no token and sends nothing
        js.call("Upload", "startUpload", new JSONArray().put("/no/such/clip.mp4").put(TOKEN_REQUEST).put("uid=7").toString());
        // a cancelled upload only logs: no success and no failure reaches JS
        startUpload(file(UploadConfig.maxChunkSize * 3));
        while (js.events("uploadProgress").isEmpty()) idle();
        js.call("Upload", "cancelUpload", "[]");
        for (int i = 0; i < 200; i++) idle();
        assertTrue(js.events("uploadSuccess").isEmpty());
        assertTrue(js.events("uploadFailed").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("11111111111").stream().anyMatch(l -> l.msg.startsWith("上传取消")));
    }

    @Test
    public void aTokenTheServerNeverIssuedFailsWithItsCode() throws Exception {
        File file = file(1000);
        WError[] error = new WError[1];
        WFilePathInfo info = new WFilePathInfo(file.getPath(), "forged", "f1", 0) {
            @Override public String getAppId() { return "YOUR_ONLINE_APP_ID"; }
            @Override public String getBucket() { return "video"; }
            @Override public String getApiHost() { return "https://upload.example/"; }
        };
        WUploadManager.get().uploadAsync(info, new WUploadManager.OnUploadListener() {
            @Override public void onUploadSuccess(String id, WUploadManager.WosUrl url) { }
            @Override public void onUploadFailed(String id, WError e) { error[0] = e; }
        }, null);
        for (long end = System.currentTimeMillis() + 20_000; error[0] == null && System.currentTimeMillis() < end; ) idle();
        assertEquals(-20, error[0].getErrorCode());
    }

    private void startUpload(File file) throws Exception {
        js.call("Upload", "startUpload", new JSONArray().put(file.getPath()).put(TOKEN_REQUEST).put("uid=7").toString());
    }

    private JsBridge.Event awaitEvent(String... names) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            for (String name : names) {
                if (!js.events(name).isEmpty()) return js.events(name).get(0);
            }
            idle();
        }
        throw new AssertionError("no event of " + String.join(", ", names));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), data);
        return file;
    }
}
