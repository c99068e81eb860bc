package com.zenvelor.recorder.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenvelor.codec.CodecGeneratorRegister;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.recorder.IRecorderListener;
import com.zenvelor.recorder.Recorder;
import com.zenvelor.recorder.RecorderParameters;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules of the generator registers, the recorder's checks and the clip list: keep, delete, move, compose. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderImplTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private VideoRecorderImpl recorder;
    private String tempDir;

    @Before
    public void setUp() throws Exception {
        CodecGeneratorRegister.register();
        tempDir = Files.createTempDirectory("clips").toString() + "/";
        recorder = new VideoRecorderImpl(new RecorderParameters.Builder().build(), tempDir,
                RecorderConfig.createRecorderConfig(1), 0, 44100, new Listener());
    }

    @Test
    public void registersEachGeneratorOnceHoweverOftenCalled() throws Exception {
        EntityGeneratorProtocol.EntityGenerator frame = EntityGeneratorProtocol.getGenerator("Frame");
        CodecGeneratorRegister.register();
        assertSame(frame, EntityGeneratorProtocol.getGenerator("Frame"));
        assertNotNull(EntityGeneratorProtocol.getGenerator("FFmpegGrabber"));
        assertEquals(1, (int) EntityGeneratorProtocol.getGenerator("FFmpegRecorder").invokeStaticMethod("getSupportAudioType", null));
        try {
            EntityGeneratorProtocol.registerGenerator("Frame", frame);
            fail();
        } catch (CodeMessageException e) {
            assertEquals(257, e.getCode());
        }
    }

    @Test
    public void refusesARecorderWhoseGeneratorIsMissing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String[] error = new String[1];
        Recorder unknown = new Recorder(activity, null, new RecorderParameters.Builder().setRecorder("SimpleRecorder").build(),
                1000, (IRecorderListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IRecorderListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onError")) error[0] = args[0] + ":" + args[1];
                    return null;
                }));
        assertFalse(unknown.initialize());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error[0], error[0].startsWith("8454657:"));
        assertFalse(unknown.startRecord());
    }

    @Test
    public void keepsDiscardsDeletesAndMovesClips() throws Exception {
        expectCode(8454664, () -> recorder.deleteClip());
        expectCode(8454672, () -> recorder.compose(tempDir));
        expectCode(8454662, () -> recorder.startRecordAt(0, 1));

        record(3);
        recorder.startRecord(0);
        expectCode(8454662, () -> recorder.startRecord(0));
        expectCode(8454664, () -> recorder.deleteClip(0));
        frames(2);
        recorder.stopRecord(false); // discarded: the clip and its file go
        assertEquals(1, recorder.getClips().size());
        assertTrue(events.contains("deleted 1"));

        record(5);
        String first = recorder.getClip(0).path;
        recorder.moveClip(1, 0);
        assertEquals(first, recorder.getClip(1).path);
        recorder.deleteClip(0);
        assertEquals(first, recorder.getClip(0).path);
        awaitDeleted(tempDir, 1);
    }

    @Test
    public void composeEndsTheClipBeingRecorded() throws Exception {
        record(3);
        recorder.startRecord(0);
        frames(4);
        File out = Files.createTempDirectory("out").toFile();
        recorder.compose(out.getPath());
        for (long end = System.currentTimeMillis() + 10_000; !events.toString().contains("out_path"); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals(0, recorder.getRecordState());
        String result = events.get(events.size() - 1).substring("finished ".length());
        assertEquals(700, new JSONObject(result).getLong("duration"));
        assertEquals(out, new File(new JSONObject(result).getString("out_path")).getParentFile());
    }

    private void record(int frames) throws Exception {
        recorder.startRecord(0);
        frames(frames);
        recorder.stopRecord(true);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            recorder.recordPreviewFrame(new byte[]{(byte) i}, 1, 1, 0, false);
        }
    }

    private static void awaitDeleted(String dir, int left) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; new File(dir).list().length != left; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void expectCode(int code, Call call) throws Exception {
        try {
            call.run();
            fail("no error " + code);
        } catch (CodeMessageException e) {
            assertEquals(code, e.getCode());
        }
    }

    private class Listener implements RecordListener {
        @Override public void onRecordStarted(int index) { }
        @Override public void onRecordingFrame(BaseFrame frame) { }
        @Override public void onRecording(int index, long duration) { }
        @Override public void onRecordStopped(int index) { }
        @Override public void onClipAdded(int index) { }
        @Override public void onClipMoved(int fromIndex, int toIndex) { }
        @Override public void onClipDeleted(int index) { events.add("deleted " + index); }
        @Override public void onClipStateChanged(int index) { }
        @Override public void onClipDataChanged(int index, String data) { }
        @Override public void onComposeBegin() { }
        @Override public void onComposing(int progress) { }
        @Override public void onComposeFinished(String result) { events.add("finished " + result); }
        @Override public void onError(int code, String msg) { events.add("error " + code); }
    }
}
