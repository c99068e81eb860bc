package com.zenvelor.editor;

import org.json.JSONObject;

/**
 * Editor的播放与导出回调。
 */
public interface IEditorListener {
    void onJsonParsed(JSONObject parseResult);

    void onPlayPrepared();

    void onPlayStarted();

    void onPlayPaused();

    void onPlaying(long audioProgress);

    void onPlayResumed();

    void onPlayStopped();

    void onPlayFinished();

    void onExportStarted();

    void onExporting(int percentage);

    void onExportStopped(JSONObject exportResult);

    void onExportCanceled();

    void onAudioTrackStarted();

    void onError(int what, String msg);
}
