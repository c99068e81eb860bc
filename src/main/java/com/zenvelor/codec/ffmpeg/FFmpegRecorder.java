package com.zenvelor.codec.ffmpeg;

import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;

/**
 * 引擎的录制器：把帧编码写入输出文件，时间戳以毫秒计。
 */
public class FFmpegRecorder extends BaseRecorder {
    private final String outputPath;
    private final int width;
    private final int height;
    private final int audioChannels;
    private final int frameRate;
    private final int bitRate;
    private final int videoQuality;
    private final int videoCodecId;
    private final int audioCodecId;
    private final int sampleRate;
    private long handle = 0;
    private long timestamp = 0;

    private native long nativeOpen(String path, int width, int height, int audioChannels, int frameRate,
                                   int bitRate, int videoQuality, int videoCodecId, int audioCodecId, int sampleRate);
    private native void nativeWriteVideo(long handle, Frame frame, long timestamp);
    private native void nativeWriteAudio(long handle, short[] samples, int count);
    private native void nativeClose(long handle);

    public FFmpegRecorder(String outputPath, int width, int height, int audioChannels, int frameRate, int bitRate,
                          int videoQuality, int videoCodecId, int audioCodecId, int sampleRate) {
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.audioChannels = audioChannels;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.videoQuality = videoQuality;
        this.videoCodecId = videoCodecId;
        this.audioCodecId = audioCodecId;
        this.sampleRate = sampleRate;
    }

    /* 录音回调类型：1为short采样 */
    public static Integer getSupportAudioType() {
        return 1;
    }

    @Override
    public synchronized void initialize() {
        if (handle == 0) {
            handle = nativeOpen(outputPath, width, height, audioChannels, frameRate, bitRate, videoQuality,
                    videoCodecId, audioCodecId, sampleRate);
        }
    }

    @Override
    public void startRecording() {
        initialize();
        timestamp = 0;
    }

    @Override
    public synchronized void recordVideoFrame(BaseFrame frame) {
        if (handle != 0) {
            nativeWriteVideo(handle, (Frame) frame, timestamp);
        }
    }

    /* 采样为交错排列，planes为数据块数，始终为1 */
    @Override
    public synchronized void recordAudioSample(short[] samples, int planes, int sampleSize) {
        if (handle != 0) {
            nativeWriteAudio(handle, samples, sampleSize);
        }
    }

    /* 16位小端PCM字节 */
    @Override
    public void recordAudioSample(byte[] samples, int planes, int sampleSize) {
        short[] shorts = new short[sampleSize / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((samples[2 * i] & 0xff) | (samples[2 * i + 1] << 8));
        }
        recordAudioSample(shorts, planes, shorts.length);
    }

    @Override
    public synchronized void stopRecording() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    @Override
    public void release() {
        stopRecording();
    }

    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    @Override
    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
