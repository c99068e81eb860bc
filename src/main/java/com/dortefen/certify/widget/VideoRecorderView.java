package com.dortefen.certify.widget;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

/** Shows the front camera's preview and records it with sound to a file. */
public class VideoRecorderView extends SurfaceView {

    private static final String TAG = "VideoRecorderView";

    private Camera camera;
    private MediaRecorder recorder;
    private String file;

    public VideoRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startPreview() {
        if (camera != null) {
            return;
        }
        try {
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                }
            }
            camera = Camera.open(id);
            SurfaceHolder holder = getHolder();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "no camera", e);
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    public void stopPreview() {
        stopRecord();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startRecord(String path) {
        file = path;
        recorder = new MediaRecorder();
        try {
            if (camera != null) {
                camera.unlock();
                recorder.setCamera(camera);
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            recorder.setOutputFile(path);
            recorder.setPreviewDisplay(getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.d(TAG, "record failed", e);
            recorder.release();
            recorder = null;
            // The path stays, for the caller uploads it; with no file there that upload fails.
            new File(path).delete();
        }
    }

    public void stopRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "stop failed", e);
                new File(file).delete();
            }
            recorder.release();
            recorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    public String getFile() {
        return file;
    }
}
