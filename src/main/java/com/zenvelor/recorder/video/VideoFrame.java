package com.zenvelor.recorder.video;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 待编码的视频帧，时间戳为片段内毫秒。
 */
public class VideoFrame {
    public BaseFrame frame;
    public long timestamp;

    public VideoFrame(BaseFrame frame, long timestamp) {
        this.frame = frame;
        this.timestamp = timestamp;
    }
}
