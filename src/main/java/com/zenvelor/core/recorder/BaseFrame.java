package com.zenvelor.core.recorder;

/**
 * 音视频帧。
 */
public abstract class BaseFrame {
    public abstract boolean hasVideoFrame();

    public abstract boolean hasAudioFrame();

    public abstract short[] getSampleData();

    public abstract void setTimeStamp(long timestamp);

    public abstract byte[] copyDataToParam(byte[] data);

    public abstract void copySampleDataToParam(short[] data);

    public abstract byte[] getYUVData();

    public abstract long getTimeStamp();

    public abstract int getSampleSize();

    public abstract void copyYUVData(byte[] data, int width, int height, int format, int rotation, boolean mirror)
            throws Exception;

    public abstract void copyFrame(BaseFrame frame, boolean init);

    public abstract void setAbsoluteTimeStamp(long time);

    public abstract long getAbsoluteTimeStamp();

    public abstract void gatherFromGL(int texId, int width, int height) throws Exception;

    public abstract void release();
}
