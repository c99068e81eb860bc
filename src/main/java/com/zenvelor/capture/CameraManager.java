package com.zenvelor.capture;

import android.hardware.Camera;

/**
 * 管理唯一打开的相机设备。
 */
public class CameraManager {
    private static CameraManager instance;
    private CameraAgent.CameraProxy openedDevice;

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /* 没有该朝向的相机时返回-1 */
    private int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /* 打开新设备前先释放已打开的设备 */
    public synchronized CameraAgent.CameraProxy openDevice(int cameraId) throws CameraException {
        release();
        try {
            openedDevice = new CameraAgent.CameraProxy(Camera.open(cameraId));
        } catch (RuntimeException e) {
            throw new CameraException("open camera " + cameraId + " failed", e);
        }
        return openedDevice;
    }

    public synchronized void release() {
        if (openedDevice != null) {
            openedDevice.release();
            openedDevice = null;
        }
    }
}
