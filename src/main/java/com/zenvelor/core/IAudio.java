package com.zenvelor.core;

import com.zenvelor.core.struct.AudioInfo;

/**
 * 录音器。
 */
public interface IAudio {
    void initialize() throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void release() throws Exception;

    boolean checkAudioPermission();

    AudioInfo getAudioInfo();
}
