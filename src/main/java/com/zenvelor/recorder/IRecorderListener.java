package com.zenvelor.recorder;

import com.zenvelor.core.recorder.BaseFrame;

import org.json.JSONObject;

/**
 * Recorder的事件回调，除onRecordingFrame与onReleased外都在主线程调用。
 */
public interface IRecorderListener {
    void onCameraOpened(boolean front);

    void onCameraClosed(boolean front);

    void onCameraPreviewed(boolean front);

    void onCameraSwitched(boolean front);

    void onFlashOpened();

    void onFlashClosed();

    void onJsonLoaded(JSONObject jsonObject);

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

    void onTakenPhoto(byte[] data, int degree, int unused);

    void onInitialized();

    void onReleased();

    void onError(int code, String msg);
}
