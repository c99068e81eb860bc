package com.zenvelor.recorder.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.rentafen.video.view.RecordViewTest;
import com.zenvelor.codec.CodecGeneratorRegister;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** RecorderActivity started by Intent: record a clip with the record button, compose with the done button. */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

    @Test
    public void recordsAndComposesIntoTheSaveDirectory() throws Exception {
        RecordViewTest.setUpDevice();
        CodecGeneratorRegister.register(); // as MainApplication.onCreate
        File saveDir = Files.createTempDirectory("saved").toFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecorderActivity.class)
                .putExtra(RecorderActivity.SAVE_PATH, saveDir.getPath())
                .putExtra(RecorderActivity.MIN_TIME, 1000)
                .putExtra(RecorderActivity.WIDTH, 360).putExtra(RecorderActivity.HEIGHT, 640);
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class, intent).setup().get();
        await(() -> activity.mPresenter.mRecorder.getCameraState() == 263);
        Camera camera = RecordViewTest.camera(activity.mPresenter.mRecorder);

        // too short to compose: only a toast
        activity.findViewById(R.id.zenvelor_recorder_record_btn).performClick();
        List<byte[]> pictures = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            byte[] picture = {(byte) i, 1, 2};
            shadowOf(camera).invokePreviewCallback(picture);
            pictures.add(picture);
            if (i == 5) {
                activity.findViewById(R.id.zenvelor_recorder_record_btn).performClick();
                activity.findViewById(R.id.zenvelor_recorder_compose_btn).performClick();
                assertEquals("录制时间不足", ShadowToast.getTextOfLatestToast());
                activity.findViewById(R.id.zenvelor_recorder_record_btn).performClick();
            }
        }
        activity.findViewById(R.id.zenvelor_recorder_record_btn).performClick();
        await(() -> activity.mPresenter.mRecorder.getClips().get(1).getState() == 3);
        activity.findViewById(R.id.zenvelor_recorder_compose_btn).performClick();
        await(activity::isFinishing);

        String toast = ShadowToast.getTextOfLatestToast();
        String path = new JSONObject(toast.substring(toast.indexOf('{'))).getString("out_path");
        assertEquals(saveDir, new File(path).getParentFile());
        List<byte[]> composed = new ArrayList<>();
        RecordViewTest.read(path, composed);
        assertEquals(pictures.size(), composed.size());
        for (int i = 0; i < pictures.size(); i++) assertArrayEquals(pictures.get(i), composed.get(i));
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.holds(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
