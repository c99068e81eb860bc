package com.rentafen.video.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.rentafen.video.RNVideoPackage;
import com.zenvelor.capture.CameraController;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.Frame;
import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.recorder.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.JsBridge;

/** JS view RCTVideoRecord: record clips from the camera, delete the last, compose; maxTime composes by itself. */
@RunWith(RobolectricTestRunner.class)
public class RecordViewTest {

    private JsBridge js;
    private Activity activity;

    @Before
    public void setUp() {
        setUpDevice();
        activity = Robolectric.setupActivity(Activity.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        js = new JsBridge(context, Collections.singletonList(new RNVideoPackage()));
    }

    @Test
    public void recordsDeletesAndComposesClips() throws Exception {
        RecordView view = openRecordView(60);
        js.setProps(view, "{\"openFlash\":true}");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(view).getParameters().getFlashMode());
        js.setProps(view, "{\"openFlash\":false}");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(view).getParameters().getFlashMode());
        List<byte[]> clip1 = record(view, 1, 12);
        assertEquals(1, lastChange());

        js.setProps(view, "{\"switchCamera\":true}");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(view.mRecorder.isCameraFront());
        record(view, 2, 10);
        assertEquals(2, lastChange());

        js.setProps(view, "{\"deleteRecord\":1}");
        assertEquals(1, lastChange());
        assertEquals(1, view.mRecorder.getClips().size());

        List<byte[]> clip3 = record(view, 3, 5);
        int samples = read(view.mRecorder.getClips().get(0).path, new ArrayList<>())
                + read(view.mRecorder.getClips().get(1).path, new ArrayList<>());
        assertTrue(samples > 0);
        js.setProps(view, "{\"mergeRecord\":true}");
        List<byte[]> composed = new ArrayList<>();
        assertEquals(samples, read(awaitComplete(), composed));
        List<byte[]> expected = new ArrayList<>(clip1);
        expected.addAll(clip3);
        assertEquals(expected.size(), composed.size());
        for (int i = 0; i < expected.size(); i++) assertArrayEquals(expected.get(i), composed.get(i));
    }

    @Test
    public void reachingMaxTimeComposesByItself() throws Exception {
        RecordView view = openRecordView(1);
        js.setProps(view, "{\"startRecord\":true}");
        Camera camera = camera(view);
        for (int i = 0; i < 15 && js.events("onComplete").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(camera).invokePreviewCallback(new byte[]{(byte) i});
        }
        List<byte[]> composed = new ArrayList<>();
        read(awaitComplete(), composed);
        assertEquals(Recorder.RECORD_STATE_IDLE, view.mRecorder.getRecordState());
        assertEquals(10, composed.size());
        assertEquals(1, lastChange());
    }

    /** Closing the camera while it still waits for a preview surface. */
    @Test
    public void closingTheCameraBeforeItHasASurfaceReturns() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        CameraController controller = controller(heard);
        controller.openCamera(false);
        for (long end = System.currentTimeMillis() + 10_000; !heard.contains("onCameraPreOpen"); ) {
            assertTrue("camera not opened", System.currentTimeMillis() < end);
            idle();
        }
        Thread closing = new Thread(controller::closeCamera);
        closing.setDaemon(true);
        closing.start();
        closing.join(5_000);
        assertFalse("closeCamera hangs", closing.isAlive());
    }

    /** Closing the camera a second time, as a focus loss after mergeRecord does. */
    @Test
    public void closingTheCameraTwiceLeavesItsPreviewStopped() throws Exception {
        CameraController controller = previewing();
        controller.closeCamera();
        controller.closeCamera();
        assertEquals(CameraController.STATE_PREVIEW_STOPPED, controller.getCameraState());
    }

    /** Zoom and flash asked for once the camera has closed, its parameters still kept. */
    @Test
    public void zoomAndFlashAfterClosingTheCameraAreRefused() throws Exception {
        CameraController controller = previewing();
        controller.closeCamera();
        assertFalse(controller.zoom(1));
        assertFalse(controller.openFlash());
        assertFalse(controller.closeFlash());
    }

    /** Releasing the camera while it still waits for a preview surface. */
    @Test
    public void releasingTheCameraBeforeItHasASurfaceEndsItsOpening() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        CameraController controller = controller(heard);
        controller.openCamera(false);
        for (long end = System.currentTimeMillis() + 10_000; !heard.contains("onCameraPreOpen"); ) {
            assertTrue("camera not opened", System.currentTimeMillis() < end);
            idle();
        }
        Field field = CameraController.class.getDeclaredField("openThread");
        field.setAccessible(true);
        Thread opening = (Thread) field.get(controller);
        controller.release();
        assertFalse("open thread left waiting", opening.isAlive());
    }

    /** A camera that another app holds. */
    @Test
    @Config(shadows = CameraInUse.class)
    public void aCameraThatFailsToOpenReportsAnError() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        controller(heard).openCamera(false);
        for (long end = System.currentTimeMillis() + 5_000; !heard.contains("onError"); ) {
            assertTrue("no error heard", System.currentTimeMillis() < end);
            idle();
        }
    }

    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A camera controller as the recorder makes it, telling the names of the listener calls it makes. */
    private CameraController controller(List<String> heard) {
        ICameraListener listener = (ICameraListener) Proxy.newProxyInstance(ICameraListener.class.getClassLoader(),
                new Class<?>[]{ICameraListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        return new CameraController(activity, listener, 360, 640, true);
    }

    /** A controller whose back camera has opened on a surface and started its preview. */
    private CameraController previewing() throws InterruptedException {
        CameraController controller = controller(Collections.synchronizedList(new ArrayList<>()));
        controller.setSurfaceTexture(new SurfaceTexture(false));
        controller.openCamera(false);
        for (long end = System.currentTimeMillis() + 10_000; controller.getCameraState() != CameraController.STATE_PREVIEW_STARTED; ) {
            assertTrue("preview not started", System.currentTimeMillis() < end);
            idle();
        }
        return controller;
    }

    /** A device with a back and a front camera, granted camera and microphone, and a microphone that gives 20 ms of a rising tone per read. */
    public static void setUpDevice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) data[offset + i] = (short) i;
                return size;
            }
        });
    }

    private RecordView openRecordView(int maxSeconds) throws Exception {
        RecordView view = (RecordView) js.createView("RCTVideoRecord", activity,
                "{\"minTime\":1,\"maxTime\":" + maxSeconds + ",\"direction\":1}");
        for (long end = System.currentTimeMillis() + 10_000; !view.isOpenCamera; ) {
            assertTrue("camera not opened", System.currentTimeMillis() < end);
            idle();
        }
        return view;
    }

    /** Records one clip of the given number of frames, 100 ms apart; returns the pictures handed in. */
    private List<byte[]> record(RecordView view, int mark, int frames) throws Exception {
        js.setProps(view, "{\"startRecord\":true}");
        Camera camera = camera(view);
        List<byte[]> pictures = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            byte[] picture = {(byte) mark, (byte) i, 7, 9};
            shadowOf(camera).invokePreviewCallback(picture);
            pictures.add(picture);
            Thread.sleep(25); // the microphone's reads run in real time
        }
        js.setProps(view, "{\"startRecord\":false}");
        int index = view.mRecorder.getClips().size() - 1;
        for (long end = System.currentTimeMillis() + 10_000; view.mRecorder.getClips().get(index).getState() != 3; ) {
            assertTrue("clip not written", System.currentTimeMillis() < end);
            idle();
        }
        idle();
        return pictures;
    }

    private static Camera camera(RecordView view) throws Exception {
        return camera(view.mRecorder);
    }

    /** The device camera that the recorder has open. */
    public static Camera camera(Recorder recorder) throws Exception {
        Field field = Recorder.class.getDeclaredField("camera");
        field.setAccessible(true);
        return ((ICamera) field.get(recorder)).getCamera();
    }

    private int lastChange() {
        List<JsBridge.Event> changes = js.events("onChange");
        return ((WritableNativeMap) changes.get(changes.size() - 1).data()).getInt("totalLength");
    }

    private String awaitComplete() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; js.events("onComplete").isEmpty(); ) {
            assertTrue("no onComplete", System.currentTimeMillis() < end);
            idle();
        }
        return ((WritableNativeMap) js.events("onComplete").get(0).data()).getString("path");
    }

    /** Reads a recorded file back: its pictures into the list, in rising time; returns its audio sample count. */
    public static int read(String path, List<byte[]> pictures) throws Exception {
        FFmpegGrabber grabber = new FFmpegGrabber(path);
        grabber.start();
        Frame frame = new Frame();
        long last = -1;
        int samples = 0;
        while (grabber.grabFrame(frame)) {
            if (frame.hasVideoFrame()) {
                assertTrue(frame.getTimeStamp() > last);
                last = frame.getTimeStamp();
                pictures.add(frame.getYUVData());
            }
            samples += frame.getSampleSize();
        }
        grabber.release();
        return samples;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
