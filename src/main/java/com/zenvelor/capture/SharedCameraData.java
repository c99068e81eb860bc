package com.zenvelor.capture;

/**
 * 当前相机的共享参数。
 */
public class SharedCameraData {
    public int cameraId;
    public int previewDegrees;
    public int previewWidth;
    public int previewHeight;
    public boolean frontCamera;
}
