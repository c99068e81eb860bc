package com.zenvelor.capture;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Surface;

import java.util.List;

/**
 * 相机方向、帧率与尺寸的选择。
 */
public class CameraUtil {

    /* 屏幕旋转角度 */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /* 预览画面需要的旋转角度，前置摄像头按镜像计算 */
    public static int getDisplayOrientation(int rotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + rotation) % 360) % 360;
        }
        return (info.orientation - rotation + 360) % 360;
    }

    /* 取最大帧率最高的区间 */
    public static int[] getOptimalPreviewFps(List<int[]> fpsRanges) {
        if (fpsRanges == null || fpsRanges.isEmpty()) {
            return null;
        }
        int[] best = fpsRanges.get(0);
        for (int[] range : fpsRanges) {
            if (range[1] > best[1] || (range[1] == best[1] && range[0] > best[0])) {
                best = range;
            }
        }
        return best;
    }

    /* 按横屏的相机尺寸匹配输出宽高 */
    public static Size getOptimalPreviewSizeMars(Activity activity, int orientation, List<Size> sizes,
                                                 int width, int height) {
        return getOptimalSize(sizes, Math.max(width, height), Math.min(width, height));
    }

    public static Size getOptimalPreviewSizeMercury(Activity activity, List<Size> sizes, Size preferred,
                                                    int cameraId) {
        if (preferred == null) {
            return getOptimalSize(sizes, 0, 0);
        }
        return getOptimalSize(sizes, preferred.width, preferred.height);
    }

    /* 比例最接近，其次面积最接近；无目标尺寸时取最大 */
    public static Size getOptimalSize(List<Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Size size : sizes) {
            if (width <= 0 || height <= 0) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
                continue;
            }
            double ratioDiff = Math.abs((double) size.width / size.height - (double) width / height);
            long areaDiff = Math.abs((long) size.width * size.height - (long) width * height);
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }
}
