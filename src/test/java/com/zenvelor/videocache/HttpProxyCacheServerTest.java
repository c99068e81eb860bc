package com.zenvelor.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentafen.video.VideoTestSupport;
import com.zenvelor.videocache.downloadJson.ConfigManager;
import com.zenvelor.videocache.file.CacheFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

/** The proxy's span bookkeeping, range requests, cache hits, pass-through and cache limits. */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyCacheServerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void spansMergeAndAnswerLookupsAndCompletion() throws Exception {
        HttpProxyCacheServer.mContext = context;
        File source = VideoTestSupport.file(new byte[1000]);
        ConfigManager spans = new ConfigManager(new CacheFile(new File(context.getCacheDir(), "spans.mp4")),
                new VideoSource(source.getPath(), 1000));
        spans.insertElement(100, 200);
        spans.insertElement(300, 400);
        assertNull(spans.getCacheElement(250));
        assertFalse(spans.isDownloadOffset(200));     // a span's end is not downloaded
        assertNull(spans.getCacheElement(200));       // nor served from it
        spans.insertElement(150, 350);                // bridges both
        assertEquals("==:100-400", spans.getCacheElement(250).toString());
        spans.insertElement(400, 500);                // touching
        spans.insertElement(0, 50);                   // apart
        assertEquals("==:100-500", spans.getCacheElement(450).toString());
        assertEquals("==:0-50", spans.getCacheElement(0).toString());
        assertFalse(spans.isDownloadOffset(70));
        assertFalse(spans.isDownloadComplete());
        spans.insertElement(50, 1000);
        assertTrue(spans.isDownloadComplete());
    }

    @Test
    public void aRangeIsCachedThenServedFromTheCacheWhileTheGapComesFromTheOrigin() throws Exception {
        StandInServer.start();
        byte[] first = VideoTestSupport.bytes(500_000);
        String url = "https://cdn.example/video/range" + System.nanoTime() + ".mp4";
        VideoTestSupport.cdn("PUT", url, first);
        HttpProxyCacheServer proxy = new HttpProxyCacheServer.Builder(context)
                .cacheDirectory(Files.createTempDirectory("cache").toFile()).build();

        HttpURLConnection tail = (HttpURLConnection) new URL(proxy.getProxyUrl(url)).openConnection();
        tail.setRequestProperty("Range", "bytes=200000-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 200000-499999/500000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(first, 200000, 500000), readAll(tail));
        assertFalse(proxy.isCached(url));

        // the origin changes: the head now comes from it, the tail still from the cache
        byte[] second = VideoTestSupport.bytes(500_001);
        VideoTestSupport.cdn("PUT", url, Arrays.copyOf(second, 500_000));
        HttpURLConnection whole = (HttpURLConnection) new URL(proxy.getProxyUrl(url)).openConnection();
        assertEquals(200, whole.getResponseCode());
        byte[] expected = Arrays.copyOf(second, 500_000);
        System.arraycopy(first, 200000, expected, 200000, 300000);
        assertArrayEquals(expected, readAll(whole));
        assertTrue(proxy.isCached(url));
        assertArrayEquals(expected, Files.readAllBytes(new File(proxy.getProxyUrl(url)).toPath()));

        // without the cache every request goes to the origin and nothing is kept
        File noCache = Files.createTempDirectory("nocache").toFile();
        HttpProxyCacheServer passThrough = new HttpProxyCacheServer.Builder(context)
                .cacheDirectory(noCache).needCache(false).build();
        HttpURLConnection direct = (HttpURLConnection) new URL(passThrough.getProxyUrl(url)).openConnection();
        assertArrayEquals(Arrays.copyOf(second, 500_000), readAll(direct));
        assertFalse(passThrough.isCached(url));
        assertEquals(0, noCache.list().length);
    }

    @Test
    public void theLeastRecentlyUsedFileGoesBeyondTheFileCount() throws Exception {
        StandInServer.start();
        File dir = Files.createTempDirectory("lru").toFile();
        HttpProxyCacheServer proxy = new HttpProxyCacheServer.Builder(context)
                .cacheDirectory(dir).maxCacheFilesCount(1).build();
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            urls[i] = "https://cdn.example/video/lru" + i + "-" + System.nanoTime() + ".mp4";
            VideoTestSupport.cdn("PUT", urls[i], VideoTestSupport.bytes(10_000 + i));
            readAll((HttpURLConnection) new URL(proxy.getProxyUrl(urls[i])).openConnection());
            Thread.sleep(1100);                           // file times have second steps on some disks
        }
        assertFalse(proxy.isCached(urls[0]));
        assertTrue(proxy.isCached(urls[1]));
        assertEquals(1, dir.list().length);
    }

    private static byte[] readAll(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
