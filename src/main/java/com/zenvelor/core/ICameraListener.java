package com.zenvelor.core;

/**
 * 相机事件回调，布尔参数为当前是否前置摄像头。
 */
public interface ICameraListener {
    void onCameraPreOpen();

    void onCameraOpened(boolean front);

    void onCameraPreviewed(boolean front);

    void onCameraClosed(boolean front);

    void onCameraSwitched(boolean front);

    void onFlashOpened();

    void onFlashClosed();

    void onError(int code, String msg);

    void onPreviewFrame(byte[] nv21, int width, int height, int degree, boolean front);

    void onPreviewSizeConfirmed(int width, int height, int degree);

    void onTakenPhoto(byte[] jpeg, int degree);

    void onGetCameraOptimalSize(int width, int height);
}
