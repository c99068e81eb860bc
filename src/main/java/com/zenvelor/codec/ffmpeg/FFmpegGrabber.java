package com.zenvelor.codec.ffmpeg;

import com.zenvelor.core.IGrabber;
import com.zenvelor.core.recorder.BaseFrame;

/**
 * 引擎的读取器：逐帧读出文件中的音视频帧，时间戳以毫秒计。
 */
public class FFmpegGrabber implements IGrabber {
    private final String path;
    private long handle = 0;
    private int imageMode = 0;
    private int audioChannels;
    private int sampleFormat;
    private int sampleRate;
    private int orientation;
    private boolean grabVideo = true;
    private boolean grabAudio = true;
    /* 宽、高、声道数、采样率、帧率、是否有音频、旋转角度 */
    private final int[] info = new int[7];

    private native long nativeOpen(String path, int[] info) throws FFmpegException;
    private native boolean nativeGrab(long handle, Frame frame, boolean video, boolean audio) throws FFmpegException;
    private native void nativeSeek(long handle, long timestamp, boolean audio) throws FFmpegException;
    private native void nativeClose(long handle);

    public FFmpegGrabber(String path) {
        this.path = path;
    }

    /* 0读视频和音频，2只读音频 */
    public void setImageMode(int imageMode) {
        this.imageMode = imageMode;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public void setSampleFormat(int sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setGrabEnable(boolean video, boolean audio) {
        grabVideo = video;
        grabAudio = audio;
    }

    public synchronized void start() throws FFmpegException {
        if (handle == 0) {
            handle = nativeOpen(path, info);
        }
    }

    /* 回到文件开头 */
    public synchronized void restart() throws FFmpegException {
        release();
        start();
    }

    /* 跳到给定毫秒处的视频帧 */
    public synchronized void setTimestamp(long timestamp) throws FFmpegException {
        checkStarted();
        nativeSeek(handle, timestamp, false);
    }

    /* 跳到给定毫秒处的音频 */
    public synchronized void setAudioTimestamp(long timestamp) throws FFmpegException {
        checkStarted();
        nativeSeek(handle, timestamp, true);
    }

    /* 读到帧时返回true，文件结束时返回false */
    public synchronized boolean grabFrame(BaseFrame frame) throws FFmpegException {
        checkStarted();
        return nativeGrab(handle, (Frame) frame, grabVideo && imageMode != 2, grabAudio);
    }

    private void checkStarted() throws FFmpegException {
        if (handle == 0) {
            throw new FFmpegException("grabber not started: " + path);
        }
    }

    public void stop() {
        release();
    }

    public int getImageWidth() {
        return info[0];
    }

    public int getImageHeight() {
        return info[1];
    }

    public int getAudioChannels() {
        return audioChannels > 0 ? audioChannels : info[2];
    }

    public int getSampleRate() {
        return sampleRate > 0 ? sampleRate : info[3];
    }

    public int getSampleFormat() {
        return sampleFormat;
    }

    public double getFrameRate() {
        return info[4];
    }

    public boolean hasAudioStream() {
        return info[5] != 0;
    }

    public String getVideoRotate() {
        return String.valueOf(info[6]);
    }

    public synchronized void release() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }
}
