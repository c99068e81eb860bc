package com.zenvelor.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机设备代理。
 */
public class CameraAgent {
    private static final String TAG = "CameraAgent";

    /**
     * 包装android.hardware.Camera，释放后的调用被忽略。
     */
    public static class CameraProxy {
        private Camera camera;

        public CameraProxy(Camera camera) {
            this.camera = camera;
        }

        public Camera getCamera() {
            return camera;
        }

        public void cancelAutoFocus() {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        }

        public void autoFocus(Camera.AutoFocusCallback callback) {
            if (camera != null) {
                camera.autoFocus(callback);
            }
        }

        public Camera.Parameters getParameters() {
            return camera == null ? null : camera.getParameters();
        }

        public void setParameters(Camera.Parameters parameters) {
            if (camera != null && parameters != null) {
                camera.setParameters(parameters);
            }
        }

        public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (camera != null) {
                camera.takePicture(shutter, raw, postview, jpeg);
            }
        }

        public void release() {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        public void setErrorCallback(Camera.ErrorCallback callback) {
            if (camera != null) {
                camera.setErrorCallback(callback);
            }
        }

        public void setDisplayOrientation(int degrees) {
            if (camera != null) {
                camera.setDisplayOrientation(degrees);
            }
        }

        public void setPreviewTexture(SurfaceTexture surfaceTexture) {
            try {
                if (camera != null) {
                    camera.setPreviewTexture(surfaceTexture);
                }
            } catch (IOException e) {
                Log.d(TAG, "setPreviewTexture failed: " + e.getMessage());
            }
        }

        public void setPreviewDisplay(SurfaceHolder holder) {
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(holder);
                }
            } catch (IOException e) {
                Log.d(TAG, "setPreviewDisplay failed: " + e.getMessage());
            }
        }

        public void setPreviewCallback(Camera.PreviewCallback callback) {
            if (camera != null) {
                camera.setPreviewCallback(callback);
            }
        }

        public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(callback);
            }
        }

        public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
            if (camera != null) {
                camera.setZoomChangeListener(listener);
            }
        }

        public void startPreview() {
            if (camera != null) {
                camera.startPreview();
            }
        }

        public void stopPreview() {
            if (camera != null) {
                camera.stopPreview();
            }
        }
    }
}
