package com.zenvelor.editor.wrapper;

import android.app.Activity;

import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.editor.EditorParameters;

import org.json.JSONObject;

/**
 * EditorPresenter驱动的界面。
 */
public interface IEditorView {
    CustomGLSurfaceView getPreview();

    Activity getActivity();

    EditorParameters getEditorParameters();

    void onJsonParsed(JSONObject jsonObject);

    void onPlayPrepared();

    void onPlayStarted();

    void onPlayPaused();

    void onPlaying(long currentTime);

    void onPlayResumed();

    void onPlayStopped();

    void onPlayFinished();

    void onAudioTrackStarted();

    void onExportStarted();

    void onExporting(int progress);

    void onExportCanceled();

    void onExportEnded(JSONObject resultJson);

    void onError(int errCode, String errMsg);
}
