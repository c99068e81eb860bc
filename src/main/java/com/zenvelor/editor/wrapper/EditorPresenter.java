/*
 * Connects an IEditorView to an Editor. onCreate, which requires attachView first, asks for
 * storage permissions, then builds the Editor from the view's activity, preview and parameters and
 * loads the constructor's JSON under the id "default". Commands from the view go to the Editor,
 * nearly all behind a null check. Editor events come back through the inner EditorListener to
 * protected hooks that forward to mView, so a subclass can override a hook to intercept one.
 * Player states 17 (playing) and 18 (paused) gate pause and export.
 */
package com.zenvelor.editor.wrapper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.zenvelor.core.mvp.ABasePresenter;
import com.zenvelor.editor.Editor;
import com.zenvelor.editor.ExportConfig;
import com.zenvelor.editor.IEditorListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditorPresenter<VIEW extends IEditorView> extends ABasePresenter<VIEW>{

    protected static final String TAG = "EditorPresenter";

    private Editor mEditor;

    /**
     * JSON given at construction; replaced only by a successful loadJson.
     */
    private JSONObject mJsonObject = null;

    public EditorPresenter(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(mView == null) {
            // Fails fast because initPresenter reads the activity, preview and parameters from
            // mView.
            throw new RuntimeException("EditorPresenter未调用attach()方法！");
        }

        // Permissions are requested without waiting for the user's answer; the Editor is created
        // straight after.
        initPermission();
        initPresenter();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // 17: playing
        if(mEditor != null && getPlayerState() == 17) {
            mEditor.pause();
        }
    }

    @Override
    public void onDestroy() {
        if(mEditor != null) {
            // Unlike release, this also calls detachView.
            mEditor.release();
        }

        detachView();
    }

    /**
     * Reads mEditor without a null check, so it assumes onCreate has already built the Editor.
     */
    private int getPlayerState() {
        return mEditor.getPlayerState();
    }

    public void play(String id) {
        if(mEditor != null) {
            mEditor.play(id);
        }
    }

    public void pause() {
        if(mEditor != null && isPlaying()) {
            mEditor.pause();
        }
    }

    public boolean isPlaying() {
        // True only in state 17; a paused player (18) reports false.
        return getPlayerState() == 17;
    }

    public void stop() {
        if(mEditor != null) {
            // Passes false here, while both export overloads stop with true.
            mEditor.stop(false);
        }
    }

    public void setVideoVolume(float volume) {
        if(mEditor != null) {
            mEditor.setVideoVolume(volume);
        }
    }

    public void setMusicVolume(float volume) {
        if(mEditor != null) {
            mEditor.setMusicVolume(volume);
        }
    }

    public void cancelExport() {
        if(mEditor != null) {
            mEditor.cancelExport();
        }
    }

    public void release() {
        if(mEditor != null) {
            mEditor.release();
        }
    }

    public void export(String filePath) {
        if(mEditor != null) {
            // stop playback (17: playing, 18: paused) before exporting
            if( mEditor.getPlayerState() == 17
                    || mEditor.getPlayerState() == 18 ) {
                mEditor.stop(true);
            }
            mEditor.export(filePath);
        }
    }

    public void export(ExportConfig config) {
        if(mEditor != null) {
            if( mEditor.getPlayerState() == 17
                    || mEditor.getPlayerState() == 18 ) {
                mEditor.stop(true);
            }
            mEditor.export(config);
        }
    }

    /**
     * Returns false without touching mJsonObject when there is no Editor or loading fails, so
     * getJsonObject keeps the last JSON that loaded.
     */
    public boolean loadJson(JSONObject jsonObject, String jsonId) {
        boolean result = false;
        if(mEditor != null) {
            result = mEditor.loadJson(jsonObject, jsonId);
        }
        if(result) {
            mJsonObject = jsonObject;
        }
        return result;
    }

    public JSONObject getJsonObject(){
        return mJsonObject;
    }

    private void initPresenter() {
        mEditor = new Editor(mView.getActivity(), mView.getPreview(), mView.getEditorParameters(), new EditorListener());
        // The load result is ignored here; mJsonObject already holds this JSON from the
        // constructor.
        mEditor.loadJson(mJsonObject, "default");
    }

    /**
     * Collects only the storage permissions not yet granted and requests them together under
     * request code 1; nothing is requested when both are already held.
     */
    protected void initPermission(){
        if(mView != null) {
            ArrayList<String> permList = new ArrayList<>();
            if (mView.getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (mView.getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permList.size() > 0) {
                ActivityCompat.requestPermissions(mView.getActivity(), permList.toArray(new String[permList.size()]), 1);
            }
        }

    }

    /**
     * Each hook forwards one Editor event to mView unchanged; a subclass can override one to act
     * before, or instead of, the view.
     */
    protected void onJsonParsed(JSONObject parseResult) {
        mView.onJsonParsed(parseResult);
    }

    protected void onPlayPrepared() {
        mView.onPlayPrepared();
    }

    protected void onPlayStarted() {
        mView.onPlayStarted();
    }

    protected void onPlayPaused() {
        mView.onPlayPaused();
    }

    protected void onPlaying(long progress) {
        mView.onPlaying(progress);
    }

    protected void onPlayResumed() {
        mView.onPlayResumed();
    }

    protected void onPlayStopped() {
        mView.onPlayStopped();
    }

    protected void onPlayFinished() {
        mView.onPlayFinished();
    }

    protected void onExportStarted() {
        mView.onExportStarted();
    }

    protected void onExporting(int percentage) {
        mView.onExporting(percentage);
    }

    protected void onExportCanceled() {
        mView.onExportCanceled();
    }

    protected void onAudioTrackStarted() {
        mView.onAudioTrackStarted();
    }

    protected void onExportEnded(JSONObject exportResult) {
        mView.onExportEnded(exportResult);
    }

    protected void onError(int error, String msg) {
        mView.onError(error, msg);
    }

    /**
     * Adapter handed to the Editor; each callback calls the matching protected hook on the
     * enclosing presenter, so overrides there take effect.
     */
    public class EditorListener implements IEditorListener {

        @Override
        public void onJsonParsed(JSONObject parseResult) {
            EditorPresenter.this.onJsonParsed(parseResult);
        }

        @Override
        public void onPlayPrepared() {
            EditorPresenter.this.onPlayPrepared();
        }

        @Override
        public void onPlayStarted() {
            EditorPresenter.this.onPlayStarted();
        }

        @Override
        public void onPlayPaused() {
            EditorPresenter.this.onPlayPaused();
        }

        @Override
        public void onPlaying(long audioProgress) {
            EditorPresenter.this.onPlaying(audioProgress);
        }

        @Override
        public void onPlayResumed() {
            EditorPresenter.this.onPlayResumed();
        }

        @Override
        public void onPlayStopped() {
            EditorPresenter.this.onPlayStopped();
        }

        @Override
        public void onPlayFinished() {
            EditorPresenter.this.onPlayFinished();
        }

        @Override
        public void onExportStarted() {
            EditorPresenter.this.onExportStarted();
        }

        @Override
        public void onExporting(int percentage) {
            EditorPresenter.this.onExporting(percentage);
        }

        /**
         * The Editor's export-stopped event reaches the view as onExportEnded.
         */
        @Override
        public void onExportStopped(JSONObject exportResult) {
            EditorPresenter.this.onExportEnded(exportResult);
        }

        @Override
        public void onExportCanceled() {
            EditorPresenter.this.onExportCanceled();
        }

        @Override
        public void onAudioTrackStarted() {
            EditorPresenter.this.onAudioTrackStarted();
        }

        @Override
        public void onError(int what, String msg) {
            EditorPresenter.this.onError(what, msg);
        }
    }
}
