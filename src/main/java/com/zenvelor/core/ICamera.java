package com.zenvelor.core;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * 相机。
 */
public interface ICamera {
    boolean openCamera(boolean frontCamera);

    boolean closeCamera();

    boolean switchCamera();

    void release();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    Camera getCamera();

    int getCameraState();

    int getPreviewDegree();

    boolean isCameraSupported();

    boolean isFrontCameraSupported();

    boolean checkCameraPermission();

    boolean isCameraFront();

    boolean focus(float x, float y);

    boolean zoom(int zoomValue);

    boolean takePhoto();

    boolean openFlash();

    boolean closeFlash();

    boolean isFlashOpen();

    boolean isFlashSupported();
}
