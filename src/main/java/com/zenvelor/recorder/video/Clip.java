package com.zenvelor.recorder.video;

import android.graphics.Bitmap;

/**
 * 录制片段。状态：1录制中，2已停止、正在写入，3写入完成。
 */
public class Clip {
    public String path;
    public long duration;
    public int state;
    public int orientation;
    public Bitmap coverBitmap;
    public Bitmap thumbBitmap;

    public long getDuration() {
        return duration;
    }

    public int getState() {
        return state;
    }
}
