package com.rentafen.video.view;

import static com.rentafen.video.VideoTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.rentafen.video.RNVideoPackage;
import com.rentafen.video.VideoTestSupport;
import com.rentafen.weiliaoke.R;
import com.zenvelor.codec.CodecGeneratorRegister;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.FFmpegRecorder;
import com.zenvelor.codec.ffmpeg.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.JsBridge;

/** JS view RCTVideoClip: the slider's handles pick a range, startClip cuts it into a new file. */
@RunWith(RobolectricTestRunner.class)
public class ClipViewTest {

    private JsBridge js;
    private Activity activity;

    @Before
    public void setUp() {
        CodecGeneratorRegister.register();
        VideoTestSupport.installDecoder();
        activity = Robolectric.setupActivity(Activity.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        js = new JsBridge(context, Collections.singletonList(new RNVideoPackage()));
    }

    @Test
    public void cutsTheRangePickedOnTheSlider() throws Exception {
        File video = writeVideo(35);
        VideoTestSupport.metadata(video.getPath());
        View view = js.createView("RCTVideoClip", activity,
                "{\"minTime\":1,\"maxTime\":60,\"filePath\":\"" + video.getPath() + "\"}");
        activity.setContentView(view);
        View end = null;
        for (long until = System.currentTimeMillis() + 10_000; end == null || end.getVisibility() != View.VISIBLE; ) {
            assertTrue("no slider", System.currentTimeMillis() < until);
            idle(50);
            end = view.findViewById(R.id.range_end_view);
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        float dx = width / 5f;
        long step = (long) (VideoTestSupport.DURATION * (dx / width));
        drag(end, -dx);
        drag(view.findViewById(R.id.range_start_view), dx);
        long start = step;
        long stop = VideoTestSupport.DURATION - step;

        js.setProps(view, "{\"startClip\":true}");
        String path = ((WritableNativeMap) js.events("onClipComplete").get(0).data()).getString("clipPath");
        assertTrue(path.startsWith(activity.getExternalFilesDir("").getPath() + "/zenvelor_editor/"));
        FFmpegGrabber grabber = new FFmpegGrabber(path);
        grabber.start();
        Frame frame = new Frame();
        List<Long> times = new ArrayList<>();
        int samples = 0;
        while (grabber.grabFrame(frame)) {
            if (frame.hasVideoFrame()) {
                times.add(frame.getTimeStamp());
                assertArrayEquals(picture(frame.getTimeStamp() + start), frame.getYUVData());
            } else {
                samples += frame.getSampleSize();
            }
        }
        grabber.release();
        List<Long> expected = new ArrayList<>();
        for (long t = (start + 99) / 100 * 100; t < stop; t += 100) expected.add(t - start);
        assertEquals(expected, times);
        assertEquals(expected.size() * 800, samples);
    }

    /** A video of the engine's stand-in: a picture every 100 ms, each followed by its 100 ms of sound (8000 samples a second, each valued by its index). */
    public static File writeVideo(int pictures) throws Exception {
        File file = File.createTempFile("source", ".mp4");
        FFmpegRecorder recorder = new FFmpegRecorder(file.getPath(), 4, 2, 1, 10, 0, 0, 28, 86018, 8000);
        recorder.start();
        Frame frame = new Frame();
        for (int i = 0; i < pictures; i++) {
            frame.copyYUVData(picture(i * 100L), 4, 2, 26, 0, false);
            frame.setTimeStamp(i * 100L);
            recorder.recordFrameNoException(frame);
            short[] sound = new short[800];
            for (int j = 0; j < 800; j++) sound[j] = (short) (i * 800 + j);
            recorder.recordAudioSample(sound, 1, 800);
        }
        recorder.stop();
        return file;
    }

    public static byte[] picture(long time) {
        return new byte[]{(byte) (time / 100), 1, 2, 3, 4, 5, 6, 7};
    }

    private static void drag(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300 + dx, 10, 0));
        idle(500);
    }
}
