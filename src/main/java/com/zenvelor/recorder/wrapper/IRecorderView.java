package com.zenvelor.recorder.wrapper;

import android.app.Activity;

import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.recorder.RecorderParameters;

import org.json.JSONObject;

/**
 * RecorderPresenter驱动的录制界面。
 */
public interface IRecorderView {
    Activity getActivity();

    CustomGLSurfaceView getPreview();

    RecorderParameters getRecorderParameters();

    void onJsonLoaded(JSONObject jsonObject);

    void onCameraPreviewed(boolean front);

    void onCameraClosed(boolean front);

    void onCameraOpened(boolean front);

    void onCameraSwitched(boolean front);

    void onFlashChanged(boolean open);

    void onRecordingFrame(BaseFrame frame);

    void onRecording(int index, long duration);

    void onRecordStart(int index);

    void onRecordStop(int index);

    void onComposeFinish(String result);

    void onError(int code, String msg);

    void onClipAdded(int index);

    void onClipDeleted(int index);

    void onClipStateChanged(int index, int state);

    void onComposeBegin();

    void onComposing(int progress);
}
