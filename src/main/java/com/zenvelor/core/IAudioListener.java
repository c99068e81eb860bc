package com.zenvelor.core;

/**
 * 录音数据回调。
 */
public interface IAudioListener {
    void onAudioOutput(short[] samples, int size);

    void onAudioOutput(byte[] samples, int size);

    void onAudioError(int code, String msg);
}
