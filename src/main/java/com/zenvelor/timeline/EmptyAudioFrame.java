package com.zenvelor.timeline;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 表示静音的音频帧，不含数据。
 */
public class EmptyAudioFrame extends BaseFrame {
    private long timestamp;
    private long absoluteTimestamp;

    @Override
    public boolean hasVideoFrame() {
        return false;
    }

    @Override
    public boolean hasAudioFrame() {
        return true;
    }

    @Override
    public short[] getSampleData() {
        return new short[0];
    }

    @Override
    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public byte[] copyDataToParam(byte[] data) {
        return data;
    }

    @Override
    public void copySampleDataToParam(short[] data) {
    }

    @Override
    public byte[] getYUVData() {
        return null;
    }

    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    @Override
    public int getSampleSize() {
        return 0;
    }

    @Override
    public void copyYUVData(byte[] data, int width, int height, int format, int rotation, boolean mirror) {
    }

    @Override
    public void copyFrame(BaseFrame frame, boolean init) {
        timestamp = frame.getTimeStamp();
        absoluteTimestamp = frame.getAbsoluteTimeStamp();
    }

    @Override
    public void setAbsoluteTimeStamp(long time) {
        absoluteTimestamp = time;
    }

    @Override
    public long getAbsoluteTimeStamp() {
        return absoluteTimestamp;
    }

    @Override
    public void gatherFromGL(int texId, int width, int height) {
    }

    @Override
    public void release() {
    }
}
