package com.zenvelor.timeline;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 统一释放用完的帧，接受null。
 */
public class FrameReleaser {
    private static final FrameReleaser instance = new FrameReleaser();

    public static FrameReleaser getInstance() {
        return instance;
    }

    public void release(BaseFrame frame) {
        if (frame != null) {
            frame.release();
        }
    }
}
