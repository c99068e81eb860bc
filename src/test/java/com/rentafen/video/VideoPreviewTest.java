package com.rentafen.video;

import static com.rentafen.video.VideoTestSupport.DURATION;
import static com.rentafen.video.VideoTestSupport.decoded;
import static com.rentafen.video.VideoTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.rentafen.utils.CacheProxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import standin.JsBridge;
import standin.StandInServer;

/** JS makes RCTVideoPreview views that play a local and a remote video through the caching proxy. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest {

    private JsBridge js;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        VideoTestSupport.installDecoder();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        js = new JsBridge(context, Collections.singletonList(new RNVideoPackage()));
    }

    @Test
    public void playsALocalVideoThroughTheProxyWithItsEvents() throws Exception {
        byte[] data = VideoTestSupport.bytes(200_000);
        File file = VideoTestSupport.file(data);
        VideoTestSupport.metadata(file.getPath());
        View view = preview(new JSONObject().put("autoPlay", true).put("loopPlay", false).put("filePath", file.getPath()));
        idle(0);

        String source = decoded.keySet().iterator().next();
        assertTrue(source, source.startsWith("http://127.0.0.1:"));
        assertArrayEquals(data, decoded.get(source));
        assertEquals("3.50", last("onLoadComplete").getString("totalTime"));
        idle(1000);
        double playedTo = Double.parseDouble(last("onUpdateTime").getString("currentTime"));
        assertTrue(playedTo > 0.4);

        js.setProps(view, "{\"pausePlay\":true}");
        assertTrue(last("onPlayStatus").getBoolean("status"));
        String pausedAt = last("onUpdateTime").getString("currentTime");
        idle(1000);
        assertEquals(pausedAt, last("onUpdateTime").getString("currentTime"));

        js.setProps(view, "{\"pausePlay\":false}");
        idle(DURATION);
        assertEquals(1, js.events("onPlayStop").size());
    }

    @Test
    public void aRemoteVideoIsCachedLoopsAndPlaysFromTheCacheTheSecondTime() throws Exception {
        byte[] data = VideoTestSupport.bytes(300_000);
        String url = "https://cdn.example/video/" + System.nanoTime() + ".mp4";
        assertEquals(201, VideoTestSupport.cdn("PUT", url, data));
        VideoTestSupport.metadata(url);
        preview(new JSONObject().put("autoPlay", true).put("loopPlay", true).put("filePath", url));
        idle(0);

        String source = decoded.keySet().iterator().next();
        assertTrue(source, source.startsWith("http://127.0.0.1:"));
        assertArrayEquals(data, decoded.get(source));
        assertTrue(CacheProxy.getProxy(activity).isCached(url));
        idle(DURATION + 500);
        assertTrue(js.events("onPlayStop").isEmpty());
        assertFalse(last("onPlayStatus").getBoolean("status"));

        // gone from the CDN, the video still plays: from the cache file
        assertEquals(204, VideoTestSupport.cdn("DELETE", url, null));
        decoded.clear();
        preview(new JSONObject().put("filePath", url));
        idle(0);
        source = decoded.keySet().iterator().next();
        assertFalse(source, source.startsWith("http"));
        assertArrayEquals(data, decoded.get(source));
    }

    @Test
    public void progressUpdatesStopOnDetachAndRunOnceAgainWhenBack() throws Exception {
        File file = VideoTestSupport.file(VideoTestSupport.bytes(100_000));
        VideoTestSupport.metadata(file.getPath());
        View view = preview(new JSONObject().put("autoPlay", true).put("filePath", file.getPath()));
        idle(0);
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(view);
        view.dispatchWindowFocusChanged(true);
        idle(0);
        int before = js.events("onUpdateTime").size();
        idle(1000);
        assertEquals(2, js.events("onUpdateTime").size() - before);
    }

    @Test
    public void reloadAndRefocusKeepOneVideoLayout() throws Exception {
        File file = VideoTestSupport.file(VideoTestSupport.bytes(100_000));
        VideoTestSupport.metadata(file.getPath());
        ViewGroup view = (ViewGroup) preview(new JSONObject().put("filePath", file.getPath()));
        idle(0);
        js.setProps(view, "{\"reloadVideo\":true}");
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(view);
        view.dispatchWindowFocusChanged(true);
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void aNewPathStopsOnItsFirstFrameWithoutAutoPlay() throws Exception {
        File first = VideoTestSupport.file(VideoTestSupport.bytes(100_000));
        File second = VideoTestSupport.file(VideoTestSupport.bytes(120_000));
        VideoTestSupport.metadata(first.getPath());
        VideoTestSupport.metadata(second.getPath());
        View view = preview(new JSONObject().put("autoPlay", false).put("filePath", first.getPath()));
        idle(1000);
        js.setProps(view, new JSONObject().put("filePath", second.getPath()).toString());
        idle(1000);
        assertTrue(Double.parseDouble(last("onUpdateTime").getString("currentTime")) < 0.5);
    }

    private View preview(JSONObject props) throws Exception {
        View view = js.createView("RCTVideoPreview", activity, props.toString());
        activity.setContentView(view);
        return view;
    }

    private ReadableMap last(String event) {
        List<JsBridge.Event> events = js.events(event);
        assertFalse("no " + event, events.isEmpty());
        return (ReadableMap) events.get(events.size() - 1).data();
    }
}
