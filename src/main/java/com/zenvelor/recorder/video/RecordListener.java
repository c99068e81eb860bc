package com.zenvelor.recorder.video;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 视频录制器的事件回调。
 */
public interface RecordListener {
    void onRecordStarted(int index);

    void onRecordingFrame(BaseFrame frame);

    void onRecording(int index, long duration);

    void onRecordStopped(int index);

    void onClipAdded(int index);

    void onClipMoved(int fromIndex, int toIndex);

    void onClipDeleted(int index);

    void onClipStateChanged(int index);

    void onClipDataChanged(int index, String data);

    void onComposeBegin();

    void onComposing(int progress);

    void onComposeFinished(String result);

    void onError(int code, String msg);
}
