/*
 * Holds one segment's name, id, absolute start and length, a blocking queue of audio frames and a
 * single current video frame, plus the last audio and video timestamps and gap. reset zeroes only
 * those three tracking values and clear empties only the audio queue, so the stage fields and
 * videoFrame survive both calls.
 */
package com.zenvelor.core.struct;

import com.zenvelor.core.recorder.BaseFrame;

import java.util.concurrent.LinkedBlockingQueue;

public class FrameSegment {
    public String stageName;
    public String stageId;
    public long stageAbsoluteStartPoint;
    public long stageAbsoluteLength;
    public long frameAbsoluteTimestamp;
    public final LinkedBlockingQueue<BaseFrame> audioQueue;
    public BaseFrame videoFrame;

    public long lastAudioTimeStamp;
    public long lastVideoTimeStamp;
    public long lastGap;

    public FrameSegment() {
        stageName = "";
        stageId = "";
        audioQueue = new LinkedBlockingQueue<>();
        videoFrame = null;
    }

    public void reset() {
        lastAudioTimeStamp = 0;
        lastVideoTimeStamp = 0;
        lastGap = 0;
    }

    public void clear() {
        audioQueue.clear();
    }

    /**
     * Counts as cleared once the audio queue is empty, whatever videoFrame holds.
     */
    public boolean isCleared() {
        return audioQueue.size() <= 0;
    }

    @Override
    public String toString() {
        String v = video2String();
        return "Audio size = " + audioQueue.size() + ", audioLastTimestamp=" + lastAudioTimeStamp
                + ", videoLastTimestamp=" + lastVideoTimeStamp +
                ", Video frame = " + v;
    }

    private String video2String() {
        return videoFrame != null ? videoFrame.toString() : "null";
    }
}
