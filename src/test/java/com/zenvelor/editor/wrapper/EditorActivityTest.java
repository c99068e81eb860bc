package com.zenvelor.editor.wrapper;

import static com.rentafen.video.VideoTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.widget.ImageView;

import com.dortefen.editorwrapper.R;
import com.rentafen.video.view.ClipViewTest;
import com.zenvelor.action.ActionGeneratorRegister;
import com.zenvelor.codec.CodecGeneratorRegister;
import com.zenvelor.timeline.ResourceManager;
import com.zenvelor.timeline.TimelineGeneratorRegister;

import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.Frame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** EditorActivity started with a timeline JSON plays it through to its end, paced by the frames' times, and exports it to save_path. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @Test
    public void playsTheTimelineAndExportsItToSavePath() throws Exception {
        CodecGeneratorRegister.register(); // as MainApplication.onCreate
        ActionGeneratorRegister.register();
        TimelineGeneratorRegister.register();
        File video = ClipViewTest.writeVideo(20);
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ResourceManager.getInstance().registerVideo("#1", video.getPath());
        String json = "{\"timeline\":{\"stages\":[{\"name\":\"VideoStage\",\"id\":\"v\",\"resource_id\":\"#1\","
                + "\"start_point\":\"500\",\"length\":\"1000\",\"timeline\":{}}]}}";
        File saveDir = Files.createTempDirectory("saved").toFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.INPUT_JSON, json).putExtra(EditorActivity.SAVE_PATH, saveDir.getPath())
                .putExtra(EditorActivity.WIDTH, 4).putExtra(EditorActivity.HEIGHT, 2);
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();

        ImageView playButton = activity.findViewById(R.id.zenvelor_editor_play_btn);
        long until = System.currentTimeMillis() + 10_000;
        while (!activity.mPresenter.isPlaying() || image(playButton) != R.mipmap.zenvelor_editor_pause) {
            assertTrue("not playing", System.currentTimeMillis() < until);
            idle(20);
        }
        long started = SystemClock.uptimeMillis(); // the looper clock, which the render thread is paced by
        while (activity.mPresenter.isPlaying()) {
            assertTrue("did not finish", System.currentTimeMillis() < until);
            idle(20);
        }
        assertTrue(SystemClock.uptimeMillis() - started >= 800);

        activity.findViewById(R.id.zenvelor_editor_done_btn).performClick();
        while (ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains("videoSavePath")) {
            assertTrue("not exported", System.currentTimeMillis() < until + 20_000);
            idle(20);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        String path = new JSONObject(toast.substring(toast.indexOf('{'))).getString("videoSavePath");
        assertEquals(saveDir.getPath(), new File(path).getParent());
        FFmpegGrabber grabber = new FFmpegGrabber(path);
        grabber.start();
        Frame frame = new Frame();
        List<Long> times = new ArrayList<>();
        int samples = 0;
        while (grabber.grabFrame(frame)) {
            if (frame.hasVideoFrame()) times.add(frame.getTimeStamp());
            else samples += frame.getSampleSize();
        }
        grabber.release();
        // 1000 ms of the timeline: its first step is the default 40 ms, then the source's 100 ms frame gap
        List<Long> expected = new ArrayList<>(List.of(0L));
        for (long t = 40; t < 1000; t += 100) expected.add(t);
        assertEquals(expected, times);
        assertEquals(expected.size() * 800, samples); // each picture's 100 ms of 8 kHz sound
    }

    /** The resource of the button's image; set from the parse thread, so it may be between two images. */
    private static int image(ImageView button) {
        Drawable drawable = button.getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
