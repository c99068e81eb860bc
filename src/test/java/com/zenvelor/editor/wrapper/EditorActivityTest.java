package com.zenvelor.editor.wrapper;

import static com.rentafen.video.VideoTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** EditorActivity started with a timeline JSON plays it through to its end, paced by the frames' times, and exports it to save_path. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /** Robolectric's AudioTrack drops 16-bit samples; this one keeps every sample written to a track. */
    @Implements(AudioTrack.class)
    public static class WrittenSamples extends ShadowAudioTrack {
        static final List<Short> samples = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = 0; i < size; i++) samples.add(data[offset + i]);
            return size;
        }
    }

    /** Robolectric's GLES20 keeps no texture; this one keeps the index (the first byte) of each picture uploaded. */
    @Implements(GLES20.class)
    public static class UploadedPictures extends ShadowGLES20 {
        static final List<Integer> pictures = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                           int format, int type, Buffer pixels) {
            if (pixels != null) pictures.add((int) ((ByteBuffer) pixels).get(0));
        }
    }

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

    /** Playing to the end writes every stage's pictures and all its sound; so does a replay, paused and resumed. */
    @Test
    @Config(shadows = {WrittenSamples.class, UploadedPictures.class})
    public void playsEveryStageWithAllItsSoundAndReplaysThroughAPause() throws Exception {
        WrittenSamples.samples.clear();
        UploadedPictures.pictures.clear();
        // stage a: pictures 0-4 of one video with samples 0-3999; stage b: pictures 5-9 of another with samples
        // 4000-7999, from 1000 ms on
        register("#a", 5);
        register("#b", 10);
        String json = "{\"timeline\":{\"stages\":["
                + "{\"name\":\"VideoStage\",\"id\":\"a\",\"resource_id\":\"#a\",\"length\":\"500\",\"timeline\":{}},"
                + "{\"name\":\"VideoStage\",\"id\":\"b\",\"resource_id\":\"#b\",\"start_point\":\"500\","
                + "\"length\":\"500\",\"timeline\":{\"start\":\"1000\"}}]}}";
        EditorActivity activity = open(json);
        ImageView playButton = activity.findViewById(R.id.zenvelor_editor_play_btn);

        runUntil("not playing", () -> activity.mPresenter.isPlaying()); // played on the parse's notice
        runUntil("did not finish", () -> !activity.mPresenter.isPlaying());
        assertEquals(List.of(0, 1), stagesShown(0));
        assertEquals("0-7999", soundWritten(0));

        int written = WrittenSamples.samples.size();
        int shown = UploadedPictures.pictures.size();
        playButton.performClick(); // replays
        runUntil("stage a's sound not written again", () -> WrittenSamples.samples.size() >= written + 4000);
        playButton.performClick(); // pauses, for longer than any frame's wait, so the frame due at the pause comes and goes
        long paused = SystemClock.uptimeMillis();
        runUntil("", () -> SystemClock.uptimeMillis() >= paused + 1000);
        assertEquals("0-3999", soundWritten(written));
        playButton.performClick(); // resumes
        runUntil("did not finish again", () -> !activity.mPresenter.isPlaying());
        assertEquals(List.of(0, 1), stagesShown(shown));
        assertEquals("0-7999", soundWritten(written));
    }

    /** A stage placed late on the timeline, with a small source offset, reads its sound along with its pictures. */
    @Test
    @Config(shadows = {WrittenSamples.class, UploadedPictures.class})
    public void aStagePlacedLateReadsItsSoundAlongWithItsPictures() throws Exception {
        WrittenSamples.samples.clear();
        UploadedPictures.pictures.clear();
        register("#late", 12);
        String json = "{\"timeline\":{\"stages\":[{\"name\":\"VideoStage\",\"id\":\"l\",\"resource_id\":\"#late\","
                + "\"start_point\":\"100\",\"length\":\"1000\",\"timeline\":{\"start\":\"1000\"}}]}}";
        EditorActivity activity = open(json);

        runUntil("not playing", () -> activity.mPresenter.isPlaying());
        runUntil("did not finish", () -> {
            // never more than a few pictures' 100 ms of sound ahead of the pictures shown
            int written = WrittenSamples.samples.size();
            assertTrue(written + " samples", written <= (new HashSet<>(List.copyOf(UploadedPictures.pictures)).size() + 4) * 800);
            return !activity.mPresenter.isPlaying();
        });
    }

    /** A stage given its length on the timeline is played and its pictures shown. */
    @Test
    @Config(shadows = UploadedPictures.class)
    public void aStageGivenItsTimelineLengthIsShown() throws Exception {
        UploadedPictures.pictures.clear();
        register("#timed", 10);
        String json = "{\"timeline\":{\"stages\":[{\"name\":\"VideoStage\",\"id\":\"t\",\"resource_id\":\"#timed\","
                + "\"length\":\"1000\",\"timeline\":{\"length\":\"500\"}}]}}";
        EditorActivity activity = open(json);

        runUntil("not playing", () -> activity.mPresenter.isPlaying());
        runUntil("did not finish", () -> !activity.mPresenter.isPlaying());
        assertFalse(UploadedPictures.pictures.isEmpty());
    }

    /** A parse that failed (its video is not registered) is done again when the same id is loaded once more. */
    @Test
    public void aFailedParseIsDoneAgainUnderTheSameId() throws Exception {
        register("#again", 5);
        String json = "{\"timeline\":{\"stages\":[{\"name\":\"VideoStage\",\"id\":\"g\",\"resource_id\":\"#none\","
                + "\"length\":\"500\",\"timeline\":{}}]}}";
        EditorActivity activity = open(json);
        JSONObject again = new JSONObject(json.replace("#none", "#again"));
        // refused while the failing parse still runs
        runUntil("not loaded again", () -> activity.mPresenter.loadJson(again, "default"));
        runUntil("not playing", () -> activity.mPresenter.isPlaying());
    }

    /** The editor on that timeline json, its generators registered as MainApplication.onCreate does. */
    private static EditorActivity open(String json) throws Exception {
        CodecGeneratorRegister.register();
        ActionGeneratorRegister.register();
        TimelineGeneratorRegister.register();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.INPUT_JSON, json).putExtra(EditorActivity.SAVE_PATH, Files.createTempDirectory("saved").toString())
                .putExtra(EditorActivity.WIDTH, 4).putExtra(EditorActivity.HEIGHT, 2);
        return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    }

    /** A video of that many pictures (see ClipViewTest.writeVideo), its metadata, under that resource id. */
    private static void register(String id, int pictures) throws Exception {
        File video = ClipViewTest.writeVideo(pictures);
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(pictures * 100));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ResourceManager.getInstance().registerVideo(id, video.getPath());
    }

    /** The samples written from that one on, as runs of consecutive values: "2400-7999 0-799". */
    private static String soundWritten(int from) {
        StringBuilder runs = new StringBuilder();
        List<Short> samples = new ArrayList<>(WrittenSamples.samples);
        for (int i = from; i < samples.size(); i++) {
            if (i == from || samples.get(i) != samples.get(i - 1) + 1) {
                runs.append(i == from ? "" : samples.get(i - 1) + " ").append(samples.get(i)).append('-');
            }
        }
        return samples.size() > from ? runs.append(samples.get(samples.size() - 1)).toString() : "";
    }

    /** The stage of each picture uploaded from that one on (0 for pictures 0-4, 1 for 5-9), repeats dropped. */
    private static List<Integer> stagesShown(int from) {
        List<Integer> stages = new ArrayList<>();
        List<Integer> pictures = new ArrayList<>(UploadedPictures.pictures);
        for (int picture : pictures.subList(from, pictures.size())) {
            if (stages.isEmpty() || stages.get(stages.size() - 1) != picture / 5) stages.add(picture / 5);
        }
        return stages;
    }

    /**
     * Until the condition holds, moves the looper clock, which paces the renders, on by 10 ms after each 10 ms of real
     * time, which paces the grabbers and the audio writers: never ahead of real time, as on a device.
     */
    private static void runUntil(String message, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(message, System.currentTimeMillis() < until);
            Thread.sleep(10);
            idle(10);
        }
    }

    /** The resource of the button's image; set from the parse thread, so it may be between two images. */
    private static int image(ImageView button) {
        Drawable drawable = button.getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
