package com.zenvelor.core.codec;

/**
 * 编码器：接收PCM与处理后的YUV帧。
 */
public interface IBaseCodec {
    void initialize();

    void start();

    void stop();

    void onGetPcmFrame(byte[] data, int size);

    void onProcessedYuvFrame(byte[] processedData, int type, boolean front, int width, int height, int mode,
                             long presentationTimeUs);

    void onChangeState(int orientation);
}
