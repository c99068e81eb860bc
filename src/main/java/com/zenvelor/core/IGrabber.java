package com.zenvelor.core;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 读取器接口：Stage通过生成器"FFmpegGrabber"得到它，逐帧读取音视频，时间以毫秒计。
 */
public interface IGrabber {
    void setImageMode(int imageMode);

    void setAudioChannels(int audioChannels);

    void setOrientation(int orientation);

    void setSampleFormat(int sampleFormat);

    void setSampleRate(int sampleRate);

    void setGrabEnable(boolean video, boolean audio);

    void start() throws Exception;

    void restart() throws Exception;

    void setTimestamp(long timestamp) throws Exception;

    void setAudioTimestamp(long timestamp) throws Exception;

    boolean grabFrame(BaseFrame frame) throws Exception;

    void stop();

    void release();

    int getSampleRate();

    int getAudioChannels();

    int getSampleFormat();

    int getImageWidth();

    int getImageHeight();

    double getFrameRate();

    boolean hasAudioStream();
}
