package com.zenvelor.capture;

/**
 * 相机硬件异常。
 */
public class CameraException extends Exception {
    public CameraException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
