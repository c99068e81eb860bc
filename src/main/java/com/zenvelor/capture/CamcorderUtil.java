package com.zenvelor.capture;

import android.hardware.Camera;

import java.util.List;

/**
 * 录像用的相机参数设置。
 */
public class CamcorderUtil {

    public static void setFocusModeForCamera(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    public static void setWhiteBalance(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedWhiteBalance();
        if (modes != null && modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    public static void setVideoStabilization(Camera.Parameters parameters) {
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }
    }

    public static void setVideoMode(Camera.Parameters parameters, boolean video) {
        parameters.setRecordingHint(video);
    }
}
