/*
 * Connects a recorder view to a Recorder. onCreate requires an attached view, asks for any missing
 * camera and microphone permissions, then builds and initializes the Recorder from the view's
 * activity, preview and parameters. The lifecycle hooks open the camera and audio on resume, close
 * them on pause (ending any recording in progress), and release the recorder on destroy before
 * detaching the view. Click handlers forward to the Recorder when it exists and its record state
 * allows the action. Recorder events return through the inner RecorderListener, which calls a
 * same-named protected hook; most hooks pass the event to the view when one is attached, and a few
 * are empty.
 */
package com.zenvelor.recorder.wrapper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.zenvelor.core.mvp.ABasePresenter;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.recorder.IRecorderListener;
import com.zenvelor.recorder.Recorder;
import com.zenvelor.recorder.video.Clip;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * VIEW is the view type this presenter drives; mView comes from ABasePresenter and must be
 * attached before onCreate runs.
 */
public class RecorderPresenter<VIEW extends IRecorderView> extends ABasePresenter<VIEW> {
    protected final static String TAG = "RecorderPresenter";

    //最大值的误差
    private final static int RECORDER_MAX_TIME_VARIATION = 100;

    /**
     * Null until initRecorder runs in onCreate, which is why most entry points check it first.
     */
    protected Recorder mRecorder;

    /**
     * Durations are in milliseconds; the constructor overwrites both defaults.
     */
    protected long mMinTime = 3 * 1000;
    protected long mMaxTime = 20 * 1000;
    /**
     * Output path handed to Recorder.compose.
     */
    protected String mSavePath = "";
    /**
     * Only the constructor sets this, so onResume always reopens the camera with the facing given
     * at construction.
     */
    protected boolean isFrontCamera = false;

    public RecorderPresenter(long minTime, long maxTime, String savePath, boolean isFrontCamera) {
        mMinTime = minTime;
        mMaxTime = maxTime;
        mSavePath = savePath;
        this.isFrontCamera = isFrontCamera;
    }

    //****************************************************************
    //* View接口
    //****************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initPermission and initRecorder both read the view's activity, so creating without an
        // attached view fails here.
        if (mView == null) {
            throw new RuntimeException("RecorderPresenter未调用attach()方法！");
        }
        // The permission request is asynchronous, so the recorder is built right away without
        // waiting for the user's answer.
        initPermission();
        initRecorder();
    }

    /**
     * The camera and audio are opened on every resume and released in onPause, so they are held
     * only while the page is in the foreground.
     */
    @Override
    public void onResume() {
        if (mRecorder != null) {
            mRecorder.openCamera(isFrontCamera);
            mRecorder.startAudio();
        }
    }

    /**
     * Camera and audio are closed first, then a recording still in progress is stopped so the clip
     * ends when the page leaves the foreground.
     */
    @Override
    public void onPause() {
        if (mRecorder != null) {
            mRecorder.closeCamera();
            mRecorder.stopAudio();
            // 1: 正在录制
            if (mRecorder.getRecordState() == Recorder.RECORD_STATE_RECORDING) {
                mRecorder.stopRecord();
            }
        }
    }

    /**
     * The recorder is released before the view is detached.
     */
    @Override
    public void onDestroy() {
        if (mRecorder != null) {
            mRecorder.release();
        }

        detachView();
    }
    //****************************************************************
    //* RecorderPresenter提供外部调用的方法
    //****************************************************************

    /**
     * 加载一个Json文件
     * @param inputJson
     */
    public void loadJsonClick(JSONObject inputJson, String effectPath) {
        if (mRecorder != null) {
            mRecorder.loadJson(inputJson, effectPath);
        }
    }

    /**
     * 响应切换前后置摄像头
     */
    public void switchCameraClick() {
        // The new facing is reported through onCameraSwitched, not stored in isFrontCamera.
        if (mRecorder != null) {
            mRecorder.switchCamera();
        }
    }

    /**
     * 响应打开闪光灯
     */
    public void flashClick() {
        // Toggles based on the recorder's current flash state; the view learns the result through
        // onFlashChanged.
        if (mRecorder != null) {
            if (mRecorder.isFlashOpen()) {
                mRecorder.closeFlash();
            } else {
                mRecorder.openFlash();
            }
        }
    }

    /**
     * 删除一段Clip
     * @param clipIndex 要删除的Clip的索引
     */
    public void deleteClick(int clipIndex) {
        // The view is updated when the recorder reports the deletion through onClipDeleted.
        if (mRecorder != null) {
            mRecorder.deleteClip(clipIndex);
        }
    }

    /**
     * 删除最后一段
     */
    public void deleteClick() {
        if (mRecorder != null) {
            mRecorder.deleteClip();
        }
    }

    /**
     * 删除所有段
     */
    public void deleteAllClipsClick() {
        // The count is read once before the loop because each deletion at index 0 shifts the
        // remaining clips down; with 3 clips, deleteClip(0) is called three times.
        int size = mRecorder.getClips().size();
        for (int i = 0; i < size; i++) {
            mRecorder.deleteClip(0);
        }
    }

    /**
     * 录制一段新的Clip
     */
    public void recordClick(int pos) {
        // A new clip starts only from the idle state and only while there is room left before the
        // maximum.
        if (mRecorder != null) {
            // 0: 空闲
            if (mRecorder.getRecordState() == Recorder.RECORD_STATE_IDLE) {
                // The 100 ms margin blocks a start that would end almost at once: with max 20000,
                // a length of 19950 gives 20050 and nothing starts, while 19800 gives 19900 and
                // recording starts.
                if (mRecorder.getRecordLength() + RECORDER_MAX_TIME_VARIATION < mMaxTime) {
                    mRecorder.startRecordAt(pos);
                }

            }
        }
    }

    /**
     * 在末尾录制一段新的Clip
     */
    public void recordClick() {
        if (mRecorder != null) {
            // Using the current clip count as the position appends the new clip after the last
            // one.
            recordClick(mRecorder.getClips().size());
        }
    }

    /**
     * 停止最后一段Clip的录制
     */
    public void stopClick() {
        // Ignored unless a clip is currently recording.
        if (mRecorder != null) {
            if (mRecorder.getRecordState() == Recorder.RECORD_STATE_RECORDING) {
                mRecorder.stopRecord();
            }
        }
    }

    /**
     * 编辑输出
     */
    public void composeClick() {
        // Composing needs an idle recorder and an attached view, because the short-length toast
        // needs the view's activity.
        if (mRecorder != null && mView != null && mRecorder.getRecordState() == Recorder.RECORD_STATE_IDLE) {
            // With a 3000 ms minimum, 2500 ms of recorded clips shows the toast and nothing is
            // composed.
            if (mRecorder.getRecordLength() >= mMinTime) {
                mRecorder.compose(mSavePath);
            } else {
                Toast.makeText(mView.getActivity(), "录制时间不足", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取所有段
     * @return
     */
    public ReadOnlyList<Clip> getClips() {
        // Delegates to the recorder, so it needs onCreate to have built one.
        return mRecorder.getClips();
    }

    /**
     * 获取录制状态
     * @return
     */
    public int getRecordState() {
        // Returns -1 before the recorder exists, a value apart from the recorder's state
        // constants.
        return (mRecorder != null) ? mRecorder.getRecordState() : -1;
    }

    //****************************************************************
    //* 内部私有方法
    //****************************************************************

    protected void initPermission() {
        // Only the permissions not yet granted are gathered, and they are asked for in one request
        // with request code 1.
        if (mView != null) {
            ArrayList<String> permissions = new ArrayList<>();
            if (mView.getActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (mView.getActivity().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            // When both permissions are already granted, no request is made.
            if (permissions.size() > 0) {
                String[] permStr = new String[permissions.size()];
                permissions.toArray(permStr);
                ActivityCompat.requestPermissions(mView.getActivity(),
                        permStr, 1);
            }
        }
    }

    /**
     * The listener routes every recorder event back into this presenter's hooks.
     */
    protected void initRecorder() {
        mRecorder = new Recorder(mView.getActivity(), mView.getPreview(), mView.getRecorderParameters(), mMaxTime, new RecorderListener());
        boolean result = mRecorder.initialize();
        // If initialization fails, the user sees a toast and the activity is finished; mRecorder
        // stays assigned to the failed instance.
        if (!result && mView != null) {
            Toast.makeText(mView.getActivity(), "Recorder初始化失败，页面关闭。", Toast.LENGTH_SHORT).show();
            mView.getActivity().finish();
        }
    }

    protected void onCameraOpened(boolean isFrontCamera) {
        if (mView != null) {
            mView.onCameraOpened(isFrontCamera);
        }
    }

    protected void onCameraPreviewed(boolean isFrontCamera) {
        if (mView != null) {
            mView.onCameraPreviewed(isFrontCamera);
        }
    }

    protected void onCameraClosed(boolean isFrontCamera) {
        if (mView != null) {
            mView.onCameraClosed(isFrontCamera);
        }
    }

    protected void onCameraSwitched(boolean isFrontCamera) {
        if (mView != null) {
            mView.onCameraSwitched(isFrontCamera);
        }
    }

    protected void onFlashOpened() {
        if (mView != null) {
            mView.onFlashChanged(true);
        }
    }

    protected void onFlashClosed() {
        if (mView != null) {
            mView.onFlashChanged(false);
        }
    }

    protected void onJsonLoaded(JSONObject json) {
        if (mView != null) {
            mView.onJsonLoaded(json);
        }
    }

    protected void onRecordStarted(int clipIndex) {
        if (mView != null) {
            mView.onRecordStart(clipIndex);
        }
    }

    protected void onRecordingFrame(BaseFrame baseFrame) {
        if (mView != null) {
            mView.onRecordingFrame(baseFrame);
        }
    }

    protected void onRecording(int clipIndex, long timeInterval) {
        if (mView != null) {
            mView.onRecording(clipIndex, timeInterval);
        }
    }

    protected void onRecordStopped(int clipIndex) {
        if (mView != null) {
            mView.onRecordStop(clipIndex);
        }
    }

    protected void onClipAdded(int clipIndex) {
        if (mView != null) {
            mView.onClipAdded(clipIndex);
        }
    }

    /**
     * Move events stop here; the view is not told.
     */
    protected void onClipMoved(int fromIndex, int toIndex) {
    }

    protected void onClipDeleted(int clipIndex) {
        if (mView != null) {
            mView.onClipDeleted(clipIndex);
        }
    }

    /**
     * The event carries only an index, so the new state is read from the recorder's clip list; a
     * null clip is skipped.
     */
    protected void onClipStateChanged(int clipIndex) {
        if (mView != null && mRecorder != null) {
            Clip clip = mRecorder.getClips().get(clipIndex);
            if (clip != null) {
                int newState = clip.getState();
                mView.onClipStateChanged(clipIndex, newState);
            }
        }
    }

    /**
     * Clip data changes stop here.
     */
    protected void onClipDataChanged(int clipIndex, String dataKey) {
    }

    protected void onComposeBegin() {
        if (mView != null) {
            mView.onComposeBegin();
        }
    }

    protected void onComposing(int current) {
        if (mView != null) {
            mView.onComposing(current);
        }
    }

    protected void onComposeFinished(String outputPath) {
        if (mView != null) {
            mView.onComposeFinish(outputPath);
        }
    }

    /**
     * Initialization and release events have no default handling.
     */
    protected void onInitialized() {
    }

    protected void onReleased() {
    }

    protected void onError(int errorCode, String msg) {
        if (mView != null) {
            mView.onError(errorCode, msg);
        }
    }


    //****************************************************************
    //* Recorder 监听器相关
    //****************************************************************
    protected class RecorderListener implements IRecorderListener {


        /**
         * Each listener method calls the outer presenter's hook of the same name through
         * RecorderPresenter.this.
         */
        @Override
        public void onCameraOpened(boolean isFrontCamera) {
            RecorderPresenter.this.onCameraOpened(isFrontCamera);
        }

        @Override
        public void onCameraClosed(boolean isFrontCamera) {
            RecorderPresenter.this.onCameraClosed(isFrontCamera);
        }

        @Override
        public void onCameraPreviewed(boolean isFrontCamera) {
            RecorderPresenter.this.onCameraPreviewed(isFrontCamera);
        }

        @Override
        public void onCameraSwitched(boolean isFrontCamera) {
            RecorderPresenter.this.onCameraSwitched(isFrontCamera);
        }

        @Override
        public void onFlashOpened() {
            RecorderPresenter.this.onFlashOpened();
        }

        @Override
        public void onFlashClosed() {
            RecorderPresenter.this.onFlashClosed();
        }

        @Override
        public void onJsonLoaded(JSONObject json) {
            RecorderPresenter.this.onJsonLoaded(json);
        }

        @Override
        public void onRecordStarted(int clipIndex) {
            RecorderPresenter.this.onRecordStarted(clipIndex);
        }

        @Override
        public void onRecordingFrame(BaseFrame baseFrame) {
            RecorderPresenter.this.onRecordingFrame(baseFrame);
        }

        @Override
        public void onRecording(int clipIndex, long timeInterval) {
            RecorderPresenter.this.onRecording(clipIndex, timeInterval);
        }

        @Override
        public void onRecordStopped(int clipIndex) {
            RecorderPresenter.this.onRecordStopped(clipIndex);
        }

        @Override
        public void onClipAdded(int clipIndex) {
            RecorderPresenter.this.onClipAdded(clipIndex);
        }

        @Override
        public void onClipMoved(int fromIndex, int toIndex) {
            RecorderPresenter.this.onClipMoved(fromIndex, toIndex);
        }

        @Override
        public void onClipDeleted(int clipIndex) {
            RecorderPresenter.this.onClipDeleted(clipIndex);
        }

        @Override
        public void onClipStateChanged(int clipIndex) {
            RecorderPresenter.this.onClipStateChanged(clipIndex);
        }

        @Override
        public void onClipDataChanged(int clipIndex, String dataKey) {
            RecorderPresenter.this.onClipDataChanged(clipIndex, dataKey);
        }

        @Override
        public void onComposeBegin() {
            RecorderPresenter.this.onComposeBegin();
        }

        @Override
        public void onComposing(int current) {
            RecorderPresenter.this.onComposing(current);
        }

        @Override
        public void onComposeFinished(String outputPath) {
            RecorderPresenter.this.onComposeFinished(outputPath);
        }

        /**
         * Photo data is dropped; no hook is called.
         */
        @Override
        public void onTakenPhoto(byte[] imgData, int degree, int deviceOrient) {
        }

        @Override
        public void onInitialized() {
            RecorderPresenter.this.onInitialized();
        }

        @Override
        public void onReleased() {
            RecorderPresenter.this.onReleased();
        }

        @Override
        public void onError(int errorCode, String msg) {
            RecorderPresenter.this.onError(errorCode, msg);
        }
    }
}
