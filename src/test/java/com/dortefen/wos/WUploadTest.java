package com.dortefen.wos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortefen.wos.api.UploadConfig;
import com.rentafen.utils.GetTokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Upload.startUpload's path: a token from the app server, then WUploadManager against the upload server. */
@RunWith(RobolectricTestRunner.class)
public class WUploadTest implements WUploadManager.OnUploadListener, WUploadManager.OnUploadProgressListener {

    private final List<long[]> progress = new ArrayList<>();
    private WUploadManager.WosUrl url;
    private WError error;

    @Test
    public void uploadsWholeAndSlicedFilesAndCancels() throws Exception {
        StandInServer.start();
        WUploadManager.setOpenLog(true);
        WUploadManager.get().init(RuntimeEnvironment.getApplication(), true);

        for (int size : new int[]{300_000, UploadConfig.maxChunkSize + 300_000}) {
            File file = file(size);
            upload(file, false);
            assertEquals(null, error);
            assertTrue(url.getAccessUrl().startsWith("https://upload.example/YOUR_ONLINE_APP_ID/video/"));
            assertArrayEquals(Files.readAllBytes(file.toPath()), new URL(url.getAccessUrl()).openStream().readAllBytes());
            assertTrue(progress.size() > 10);
            long last = 0;
            for (long[] p : progress) {
                assertEquals(size, p[1]);
                assertTrue(p[0] >= last && p[0] <= size);
                last = p[0];
            }
        }
        assertTrue(ShadowLog.getLogsForTag("[WUpload]").stream().anyMatch(l -> l.msg.startsWith("大文件上传")));

        upload(file(1000), true);
        assertEquals(-1002, error.getErrorCode());
        assertEquals(null, url);
    }

    private void upload(File file, boolean cancel) throws Exception {
        progress.clear();
        url = null;
        error = null;
        // As Upload.startUpload: the token request, then the online WFilePathInfo.
        String tkReq = "https://kfsbusiness.rentafen.com/weiliaoke/video/getWosToken.json?ticket=t";
        GetTokenHelper.TokenInfo[] token = new GetTokenHelper.TokenInfo[1];
        CountDownLatch got = new CountDownLatch(1);
        GetTokenHelper.getTokenApi(tkReq + "&bucket=video&filename=" + file.getName(), "uid=7", t -> {
            token[0] = t;
            got.countDown();
        });
        assertTrue(got.await(10, TimeUnit.SECONDS) && token[0].checkData());
        WFilePathInfo info = new WFilePathInfo(file.getPath(), token[0].getToken(), token[0].getFileId(), 0) {
            @Override public String getAppId() { return "YOUR_ONLINE_APP_ID"; }
            @Override public String getBucket() { return "video"; }
            @Override public String getApiHost() { return "https://upload.example/"; }
        };
        String taskId = WUploadManager.get().uploadAsync(info, this, this);
        if (cancel) {
            assertTrue(WUploadManager.get().cancelUploader(taskId));
        }
        for (long end = System.currentTimeMillis() + 30_000; url == null && error == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static File file(int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), data);
        return file;
    }

    @Override
    public void onUploadSuccess(String taskId, WUploadManager.WosUrl wosUrl) {
        url = wosUrl;
    }

    @Override
    public void onUploadFailed(String taskId, WError wError) {
        error = wError;
    }

    @Override
    public void onUploadProgress(String taskId, long current, long max) {
        progress.add(new long[]{current, max});
    }
}
