package com.zenvelor.recorder.video;

import android.hardware.Camera;

import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.struct.TextureBundle;

/**
 * 分段视频录制器。录制状态：0空闲，1录制中，2合成中。
 */
public interface Recorder2 {
    boolean setRecordSpeed(float speed);

    float getRecordSpeed();

    void setCamera(Camera camera, int degree, boolean front) throws Exception;

    void startRecord(int orientation) throws Exception;

    void startRecordAt(int orientation, int index) throws Exception;

    void stopRecord(boolean keepClip) throws Exception;

    int getRecordState();

    ReadOnlyList<Clip> getClips();

    Clip getClip(int index);

    void deleteClip() throws Exception;

    void deleteClip(int index) throws Exception;

    void moveClip(int fromIndex, int toIndex) throws Exception;

    void compose(String outputDir) throws Exception;

    void release() throws Exception;

    void recordTexture(int textureId, TextureBundle textureBundle);

    void recordPreviewFrame(byte[] data, int width, int height, int degree, boolean front);

    void setPreviewSize(int width, int height);

    void recordAudio(int size, short[] samples);

    void recordAudio(int size, byte[] samples);
}
