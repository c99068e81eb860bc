package com.zenvelor.recorder.wrapper.ui;

/**
 * 进度条上的一段。状态：0录制中，1已完成，2待删除。
 */
public class ClipBean {
    private long timeInterval;
    private int state;

    public long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
