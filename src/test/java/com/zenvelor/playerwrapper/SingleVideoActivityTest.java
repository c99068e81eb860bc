package com.zenvelor.playerwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.SeekBar;

import com.dortefen.wplayer.widget.WPlayerVideoView;
import com.rentafen.video.VideoTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The full-screen player screen started by Intent plays its url through the caching proxy. */
@RunWith(RobolectricTestRunner.class)
public class SingleVideoActivityTest {

    @Test
    public void playsTheIntentsVideoThroughTheCachingProxy() throws Exception {
        StandInServer.start();
        VideoTestSupport.installDecoder();
        byte[] data = VideoTestSupport.bytes(250_000);
        String url = "https://cdn.example/video/full" + System.nanoTime() + ".mp4";
        VideoTestSupport.cdn("PUT", url, data);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleVideoActivity.class).putExtra("url", url);
        SingleVideoActivity activity = Robolectric.buildActivity(SingleVideoActivity.class, intent).setup().get();
        VideoTestSupport.idle(0);

        String source = VideoTestSupport.decoded.keySet().iterator().next();
        assertTrue(source, source.startsWith("http://127.0.0.1:"));
        assertArrayEquals(data, VideoTestSupport.decoded.get(source));
        WPlayerVideoView videoView = activity.findViewById(R.id.videoView);
        assertTrue(videoView.isPlaying());
        VideoTestSupport.idle(1000);
        SeekBar progress = activity.findViewById(R.id.progressBar);
        assertTrue(progress.getProgress() > 0);
        assertEquals(100, progress.getSecondaryProgress());
        assertTrue(App.getProxy(activity).isCached(url));
    }

    @Test
    public void aMissingVideoShowsThePlayErrorAndNoUrlClosesTheScreen() throws Exception {
        StandInServer.start();
        VideoTestSupport.installDecoder();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleVideoActivity.class)
                .putExtra("url", "https://cdn.example/video/missing" + System.nanoTime() + ".mp4");
        SingleVideoActivity activity = Robolectric.buildActivity(SingleVideoActivity.class, intent).setup().get();
        VideoTestSupport.idle(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("播放出错", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        VideoTestSupport.idle(0);
        assertTrue(activity.isFinishing());

        // no url: a toast, and the screen closes without a player
        SingleVideoActivity empty = Robolectric.buildActivity(SingleVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleVideoActivity.class)).setup().get();
        assertEquals("播放地址url不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
        assertNull(empty.findViewById(R.id.videoView));
    }

    @Test
    public void urlsWithoutAVideoIdGetCacheFilesOfTheirOwn() {
        MyFileNameGenerator names = new MyFileNameGenerator();
        assertEquals("v1.mp4", names.generate("https://cdn.example/video/a.mp4?videoId=v1"));
        assertNotEquals(names.generate("https://cdn.example/video/a.mp4"), names.generate("https://cdn.example/video/b.mp4"));
    }
}
