/*
 * Defines the recorder contract: subclasses must implement initialize, startRecording and
 * stopRecording, while the camera, preview size, audio sample, video frame, release and timestamp
 * hooks default to doing nothing, and getTimeStamp returns 0. Two nested callback interfaces
 * report state changes and errors as integer codes.
 */
package com.zenvelor.core.recorder;

import android.hardware.Camera;

public abstract class BaseRecorder {
    public static final int INFO_STATE_MAX_RECORD = 256;

    public void setCamera(Camera c, int cameraIndex, boolean hasSurrounding){}
    public void setPreviewSize(int width,int height){}
    public abstract void initialize();
    public void release(){}
    public abstract void startRecording();
    public void recordAudioSample(short[] samples, int offset, int sampleSize){}
    public void recordAudioSample(byte[] samples, int offset, int sampleSize){}
    public void recordVideoFrame(BaseFrame frame){}
    public abstract void stopRecording();
    public long getTimeStamp(){return 0;}
    public void setTimeStamp(long v){}
    public interface InfoEvents {
        void onState(int state);
    }
    public interface ErrorEvents {
        void onError(int code,String msg);
    }
}
