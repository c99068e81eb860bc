package com.zenvelor.recorder.video;

/**
 * 待编码的音频采样，samples与sampleBuffer二选一。
 */
public class AudioSample {
    public short[] samples;
    public byte[] sampleBuffer;
    public int count;
}
