package com.zenvelor.editor;

import android.app.Activity;

import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.editor.player.EditorPlayer;
import com.zenvelor.editor.player.VideoExporter;

import org.json.JSONObject;

/**
 * 特效编辑器：在预览上播放Timeline（EditorPlayer），并把它导出为视频（VideoExporter）。
 * 没有预览时只保留Json，供导出使用。
 */
public class Editor {
    private final EditorPlayer player;
    private VideoExporter exporter;
    private final IEditorListener listener;
    private JSONObject json;

    public Editor(Activity activity, CustomGLSurfaceView preview, EditorParameters parameters, IEditorListener listener) {
        this.listener = listener;
        player = preview == null ? null : new EditorPlayer(preview, parameters, new PlayerListener());
    }

    public boolean loadJson(JSONObject json, String jsonId) {
        if (json == null) {
            return false;
        }
        this.json = json;
        return player == null || player.parseJson(json, jsonId);
    }

    public void play(String jsonId) {
        if (player != null) {
            player.play(jsonId);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stop(boolean removeFrame) {
        if (player != null) {
            player.stop(removeFrame);
        }
    }

    public void setVideoVolume(float volume) {
        if (player != null) {
            player.setVideoVolume(volume);
        }
    }

    public void setMusicVolume(float volume) {
        if (player != null) {
            player.setMusicVolume(volume);
        }
    }

    /* Timeline的状态，17播放中，18暂停；没有播放器时为-1 */
    public int getPlayerState() {
        return player == null ? -1 : player.getState();
    }

    public void export(String videoSavePath) {
        export(new ExportConfig.Builder().setVideoSavePath(videoSavePath).build());
    }

    public void export(ExportConfig config) {
        if (exporter == null) {
            exporter = new VideoExporter();
            exporter.setListener(new ExportListener());
        }
        exporter.startExport(null, json, config);
    }

    public void cancelExport() {
        if (exporter != null) {
            exporter.cancel();
        }
    }

    public void release() {
        cancelExport();
        if (player != null) {
            player.release();
        }
    }

    private class PlayerListener implements EditorPlayer.PlayerListener {
        @Override
        public void onPlayPrepared() {
            listener.onPlayPrepared();
        }

        @Override
        public void onPlayStarted() {
            listener.onPlayStarted();
        }

        @Override
        public void onPlaying(long renderDuration) {
            listener.onPlaying(renderDuration);
        }

        @Override
        public void onPlayPaused() {
            listener.onPlayPaused();
        }

        @Override
        public void onPlayStopped() {
            listener.onPlayStopped();
        }

        @Override
        public void onPlayFinished() {
            listener.onPlayFinished();
        }

        @Override
        public void onPlayResumed() {
            listener.onPlayResumed();
        }

        @Override
        public void onError(int errcode, String message) {
            listener.onError(errcode, message);
        }

        @Override
        public void onJsonParsed(JSONObject result) {
            listener.onJsonParsed(result);
        }

        @Override
        public void onAudioTrackStarted() {
            listener.onAudioTrackStarted();
        }
    }

    private class ExportListener implements VideoExporter.ExportListener {
        @Override
        public void onExportStart() {
            listener.onExportStarted();
        }

        @Override
        public void onExporting(int progress) {
            listener.onExporting(progress);
        }

        @Override
        public void onExportError(int code, String errorMsg) {
            listener.onError(code, errorMsg);
        }

        @Override
        public void onExportEnd(JSONObject jsonObject) {
            listener.onExportStopped(jsonObject);
        }

        @Override
        public void onExportCancel() {
            listener.onExportCanceled();
        }
    }
}
