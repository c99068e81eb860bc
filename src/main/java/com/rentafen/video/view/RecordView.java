/*
 * A React Native camera view that records video as a list of clips through the Recorder, shows
 * progress and elapsed time, and composes the clips into one file whose path is sent to
 * JavaScript. JavaScript drives setup: setRecordDirection with a nonzero direction sets the record
 * size, inflates the layout, requests permissions, builds the Recorder and sets up the progress
 * bar, so setMinTime and setMaxTime must be called before it. Window focus opens or closes the
 * camera and microphone, and detaching releases the Recorder. The inner RecorderListener forwards
 * Recorder callbacks here, where they update the progress view and emit onChange,
 * onUpdateProgress, onComplete and onRecordStatus events keyed by the view id.
 */
package com.rentafen.video.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.rentafen.utils.ScreenUtil;
import com.rentafen.weiliaoke.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.zenvelor.codec.CodecGeneratorRegister;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.IRecorderListener;
import com.zenvelor.recorder.Recorder;
import com.zenvelor.recorder.RecorderParameters;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.wrapper.IRecorderView;
import com.zenvelor.recorder.wrapper.ui.ClipBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Description: 录制视频相关
 */
public class RecordView extends FrameLayout implements IRecorderView {
    /**
     * Null until initRecord runs and set back to null on detach, so most entry points check it
     * before use.
     */
    protected Recorder mRecorder;
    /**
     * Cached by getPreview and cleared on detach; it stays null until the layout has been
     * inflated.
     */
    protected CustomGLSurfaceView mPreview;
    protected ProgressView mProgressView;
    protected TextView mSecondView;
    /**
     * 录制最小时间 毫秒
     */
    protected int mMinTime = 5 * 1000;
    /**
     * 录制最大时间 毫秒
     */
    protected int mMaxTime = 60 * 1000;
    /**
     * 视频保存路径
     */
    protected String mSavePath;
    /**
     * Screen size in pixels; the constructor adds the status bar height to mHeight.
     */
    protected int mWidth;
    protected int mHeight;
    /**
     * true开启前置摄像头
     */
    protected boolean useFrontCamera = false;
    /**
     * Gates recording, camera switching and flash. It becomes true when the camera opens or focus
     * returns, and false on focus loss, in initView and when composing starts.
     */
    protected boolean isOpenCamera;
    /**
     * Blocks a second compose until onComposeFinish clears it.
     */
    private boolean isCompose = false;
    /**
     * 实际录制视频宽
     */
    private int mRecordWidth;
    /**
     * 实际录制视频高
     */
    private int mRecordHeight;

    protected Activity currentActivity;

    /**
     * Added to mHeight and, in portrait, to the progress bar's top margin.
     */
    private int statusBar;
    /**
     * 视频临时保存外存
     */
    private File tempPath;
    /**
     * RN支撑
     */
    private RCTEventEmitter rctEventEmitter;
    private ThemedReactContext context;

    public RecordView(ThemedReactContext context) {
        super(context);
        // Codecs are registered before any Recorder can be built.
        CodecGeneratorRegister.register();
        currentActivity = context.getCurrentActivity();
        rctEventEmitter = context.getJSModule(RCTEventEmitter.class);
        // Runs before this.context is set, so it uses the parameter instead.
        praseParamters(context);
        this.context = context;
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        statusBar = ScreenUtil.getFullScreenBar(context);
        // For example, a 1080 x 2160 screen with an 80-pixel bar gives mHeight 2240.
        mHeight = mHeight + statusBar;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.v("rnRecord", " AttachedWindow");
        // getPreview is null until setRecordDirection has inflated the layout, so attaching early
        // creates no Recorder.
        if (mRecorder == null && getPreview() != null) {
            initRecord();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (mRecorder != null) {
                //初始化阶段需要打开摄像头
                Log.v("rnRecord", "onWindowFocusChanged start open");
                // The flag is set at once here rather than waiting for the onCameraOpened
                // callback.
                mRecorder.openCamera(useFrontCamera);
                mRecorder.startAudio();
                isOpenCamera = true;
            } else if (mPreview != null) {
                //初始化阶段处于后台恢复
                Log.v("rnRecord", "onWindowFocusChanged start init");
                // The layout exists but no Recorder does, so permissions are requested again and a
                // new Recorder is built.
                initPermission();
                initRecord();
            }
        } else {
            Log.v("rnRecord", "onWindowFocusChanged close");
            isOpenCamera = false;
            if (mRecorder != null) {
                mRecorder.closeCamera();
                mRecorder.stopAudio();
                // A clip still being recorded is stopped and JavaScript is told recording ended,
                // because the camera is now closed.
                if (mRecorder.getRecordState() == Recorder.RECORD_STATE_RECORDING) {
                    mRecorder.stopRecord();
                    sendRecordStatusEvent(false);
                }
            }
        }
    }

    @Override
    public CustomGLSurfaceView getPreview() {
        if (mPreview == null) {
            mPreview = findViewById(R.id.record_preview);
        }
        return mPreview;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.v("rnRecord detachwindow", "");
        // Releasing and clearing the Recorder lets a later attach build a fresh one through
        // onAttachedToWindow.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mPreview = null;
    }

    public void initView(ThemedReactContext context) {
        // Inflates into this frame, which makes getPreview able to find the preview.
        LayoutInflater.from(context).inflate(R.layout.video_record_view, this, true);
        getPreview();
        mSecondView = findViewById(R.id.recorder_progress_time);
        isOpenCamera = false;
    }


    /**
     * Forwards Recorder callbacks to the outer view; the JSON, clip move, clip data, photo and
     * error callbacks are ignored.
     */
    protected class RecorderListener implements IRecorderListener {

        public RecorderListener() {
        }

        @Override
        public void onCameraOpened(boolean success) {
            RecordView.this.onCameraOpened(success);
        }

        @Override
        public void onCameraClosed(boolean success) {
            RecordView.this.onCameraClosed(success);
        }

        @Override
        public void onCameraPreviewed(boolean success) {
            RecordView.this.onCameraPreviewed(success);
        }

        @Override
        public void onCameraSwitched(boolean success) {
            RecordView.this.onCameraSwitched(success);
        }

        @Override
        public void onJsonLoaded(JSONObject jsonObject) {

        }

        @Override
        public void onRecordStarted(int index) {
            RecordView.this.onRecordStart(index);
        }

        @Override
        public void onRecordingFrame(BaseFrame baseFrame) {
            RecordView.this.onRecordingFrame(baseFrame);
        }

        @Override
        public void onRecording(int index, long duration) {
            RecordView.this.onRecording(index, duration);
        }

        @Override
        public void onRecordStopped(int index) {
            RecordView.this.onRecordStop(index);
        }

        @Override
        public void onClipAdded(int index) {
            RecordView.this.onClipAdded(index);

        }

        @Override
        public void onClipMoved(int fromIndex, int toIndex) {

        }

        @Override
        public void onClipDeleted(int index) {
            RecordView.this.onClipDeleted(index);

        }

        @Override
        public void onClipStateChanged(int index) {
            // The state is passed as 1, but the outer method reads the real state from the
            // Recorder.
            RecordView.this.onClipStateChanged(index, 1);
        }

        @Override
        public void onClipDataChanged(int index, String data) {

        }

        @Override
        public void onComposeBegin() {
            RecordView.this.onComposeBegin();
        }

        @Override
        public void onComposing(int progress) {
            RecordView.this.onComposing(progress);
        }

        @Override
        public void onComposeFinished(String outPath) {
            RecordView.this.onComposeFinish(outPath);
        }

        @Override
        public void onTakenPhoto(byte[] data, int picWidth, int picHeight) {

        }

        @Override
        public void onFlashOpened() {
            RecordView.this.onFlashChanged(true);
        }

        @Override
        public void onFlashClosed() {
            RecordView.this.onFlashChanged(false);
        }

        @Override
        public void onInitialized() {
            Log.v("rnRecord init", "");
        }

        @Override
        public void onReleased() {
            Log.v("rnRecord onReleased", "");
        }

        @Override
        public void onError(int errorCode, String errorInfo) {
        }

    }

    /**
     * 使用默认录制器
     */
    protected void initRecord() {
        Log.v("rnRecord", "init record " + getPreview());
        // The record size comes from getRecorderParameters, so mRecordWidth and mRecordHeight must
        // be set first. mMaxTime is read here, so a later setMaxTime does not reach this Recorder.
        mRecorder = new Recorder(currentActivity, getPreview(), getRecorderParameters(), mMaxTime,
                new RecorderListener());
        boolean initSuc = mRecorder.initialize();
        // If initialize fails, the camera is never opened and isOpenCamera stays false, so record
        // commands are ignored.
        if (initSuc) {
            /**
             * 打开摄像头并开启预览
             * 开启麦克风
             */
            mRecorder.openCamera(useFrontCamera);
            mRecorder.startAudio();
        }
    }

    protected void initPermission() {
        // Needs the inflated layout; it collects only the camera, microphone and storage
        // permissions not yet granted.
        if (mPreview != null) {
            //请求权限 摄像头 麦克风 录制视频至本地
            ArrayList allNeedRequestPermission = new ArrayList<String>();
            if (currentActivity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                allNeedRequestPermission.add(Manifest.permission.CAMERA);
            }
            if (currentActivity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                allNeedRequestPermission.add(Manifest.permission.RECORD_AUDIO);
            }
            if (currentActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                allNeedRequestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (allNeedRequestPermission.size() > 0) {
                // The request is asynchronous and this method does not wait, so the initRecord
                // that follows may run before the user answers.
                ActivityCompat.requestPermissions(currentActivity,
                        (String[]) allNeedRequestPermission.toArray(new String[allNeedRequestPermission.size()]),
                        1);
            }
        }
    }

    /**
     * 参数解析配置
     *
     * @param context
     */

    protected void praseParamters(ThemedReactContext context) {
        // Uses the external storage root when it is mounted, otherwise the directory from
        // VideoFileUtil. The result becomes the folder handed to compose.
        Boolean sysHaveStorage = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (sysHaveStorage) {
            tempPath = Environment.getExternalStorageDirectory();
        } else {
            tempPath = VideoFileUtil.getExternalFilesDir(context);
        }
        String path = tempPath.getAbsolutePath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        mSavePath = path;
    }

    public void setRecordDirection(int direct) {
        // Direction 0 does nothing. Direction 2 switches to landscape and swaps the sides. Each
        // side is half the screen, rounded down to an even number. For example, width 1082 gives
        // 541, minus 1 = 540, and height 2240 gives 1120. The order matters: initView makes the
        // preview, initPermission needs it, and initRecord reads the record size.
        if (direct != 0) {
            //以屏幕宽高的一半（取偶数）为录制宽高
            if (direct == 2) {
                currentActivity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mRecordWidth = mHeight / 2 - mHeight / 2 % 2;
                mRecordHeight = mWidth / 2 - mWidth / 2 % 2;
            } else {
                mRecordWidth = mWidth / 2 - mWidth / 2 % 2;
                mRecordHeight = mHeight / 2 - mHeight / 2 % 2;
            }
            initView(context);
            initPermission();
            initRecord();
            initProgressView(direct);
        }
    }

    public void initProgressView(int direct) {
        mProgressView = findViewById(R.id.recorder_progress_pv);
        mProgressView.setRecordDirection(direct);
        mProgressView.setMinDuration(mMinTime);
        mProgressView.setMaxDuration(mMaxTime);
        // Only in portrait is the bar pushed below the status bar; the min and max times are read
        // at this call.
        if (direct == 1) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mProgressView
                    .getLayoutParams();
            marginLayoutParams.topMargin += statusBar;
            mProgressView.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * 切换摄像头 true前置 false后置
     *
     * @param isFront
     */
    public void switchRecordCamera(boolean isFront) {
        // Requests for the side already in use are ignored. While the camera is closed, only the
        // flag changes, so the next openCamera uses the new side.
        if (mRecorder != null && useFrontCamera != isFront) {
            useFrontCamera = isFront;
            if (isOpenCamera) {
                Log.v("rnRecord", "js switch");
                mRecorder.switchCamera();
            }
        }
    }

    /**
     * 开始或结束录制
     *
     * @param recordStatus
     */
    public void recordChange(boolean recordStatus) {
        if (mRecorder != null) {
            if (isOpenCamera) {
                if (recordStatus) {
                    Log.v("rnRecord", "js start " + Boolean.toString(recordStatus));
                    // The new clip goes after the existing ones; with two clips recorded, it
                    // starts at index 2.
                    int curRecordClipIndex = mRecorder.getClips().size();
                    mRecorder.startRecordAt(curRecordClipIndex);
                    mSecondView.setVisibility(View.VISIBLE);
                } else {
                    mRecorder.stopRecord();
                    mSecondView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void combineRecord(boolean combine) {
        if (combine) {
            // The isCompose flag stops a second compose. The camera and microphone are closed, so
            // record and flash commands are ignored until focus reopens them.
            if (!isCompose && mRecorder != null) {
                isCompose = true;
                Log.v("rnRecord", "js combine" + Boolean.toString(combine));
                mRecorder.compose(mSavePath);
                mRecorder.stopRecord();
                mRecorder.stopAudio();
                mRecorder.closeCamera();
                isOpenCamera = false;
            }
        }
    }

    public void openFlash(boolean openFlash) {
        if (isOpenCamera && mRecorder != null) {
            Log.v("rnRecord", "js openFlash" + Boolean.toString(openFlash));
            // Turns the flash on when asked; it turns it off only if it is currently on and false
            // was passed.
            if (openFlash) {
                mRecorder.openFlash();
            }
            boolean hasFlashOpen = mRecorder.isFlashOpen();
            if (hasFlashOpen) {
                if (!openFlash) {
                    mRecorder.closeFlash();
                }
            }
        }

    }

    public void deleteRecord(int deleteLastClipNum) {
        if (mRecorder != null) {
            Log.v("rnRecord", "js deleteRecord" + Integer.toBinaryString(deleteLastClipNum));
            // Only the value 1 acts: one clip is removed and JavaScript gets the new total in
            // whole seconds, for example 7400 ms gives 7.
            if (deleteLastClipNum == 1) {
                mRecorder.deleteClip();
                long nClipTotalDuration = getRecordLength();
                WritableMap eventData = Arguments.createMap();
                eventData.putInt("totalLength", (int) nClipTotalDuration / 1000);
                rctEventEmitter.receiveEvent(
                        getId(),
                        Events.EVENT_CHANGE.toString(),
                        eventData);
            }
        }
    }

    public void setMinTime(int minTime) {
        // Seconds become milliseconds, so 10 gives 10000. Call this before setRecordDirection for
        // it to reach the Recorder and progress bar.
        mMinTime = minTime * 1000;
    }

    public void setMaxTime(int maxTime) {
        mMaxTime = maxTime * 1000;
    }

    public void setDisplay(boolean display) {
        int type = display ? View.VISIBLE : View.INVISIBLE;
        // Has no effect before initProgressView has found the bar.
        if (mProgressView != null) {
            mProgressView.setVisibility(type);
        }
    }
    public long getRecordLength() {
        long nClipTotalDuration = 0;
        // Requires a Recorder; the sum is in milliseconds and is compared against mMaxTime.
        ReadOnlyList<Clip> clipList = mRecorder.getClips();
        for (int i = 0; i < clipList.size(); i++) {
            Clip clip = clipList.get(i);
            nClipTotalDuration += clip.getDuration();
        }
        return nClipTotalDuration;
    }

    /**
     * 刷新已录制时长文本
     */
    public void refreshTimeTxt() {
        List<ClipBean> beanArray = mProgressView.getProgressClipList();
        if (beanArray != null && beanArray.size() > 0) {
            long nClipTotalDuration = getRecordLength();
            // The total is rounded to whole seconds. For example, 74600 ms gives 75, shown as
            // 1'15''; 60000 gives 1'00''; 65000 gives 1'5'', since seconds are not zero-padded;
            // 9400 gives 9''.
            int nSeconds = Math.round((float) (nClipTotalDuration) / 1000);
            int minute = nSeconds / 60;
            int second = nSeconds % 60;
            if (minute == 0) {
                mSecondView.setText(second + "''");
            } else {
                if (second != 0) {
                    mSecondView.setText(minute + "'" + second + "''");
                } else {
                    mSecondView.setText(minute + "'" + "00''");
                }
            }
        } else {
            // With no clips in the progress bar, the text resets to zero regardless of the
            // Recorder.
            mSecondView.setText("0''");
        }
    }

    public void sendRecordStatusEvent(boolean statusRecording) {
        WritableMap eventData = Arguments.createMap();
        eventData.putBoolean("recordStatus", statusRecording);
        // JavaScript gets recordStatus false when focus loss or the time limit stops a recording.
        rctEventEmitter.receiveEvent(
                getId(),
                Events.EVENT_RECORD_STATUS.toString(),
                eventData);
    }

    /**
     * 通知媒体库扫描新文件
     *
     * @param context
     * @param filePaths
     * @param mimeType
     * @param callback
     */
    public static void scanFiles(Context context, String[] filePaths, String mimeType,
                                 MediaScannerConnection.OnScanCompletedListener callback) {
        // Asks the media scanner to index the given files so other apps can see them; a null MIME
        // type lets the scanner infer it.
        MediaScannerConnection.scanFile(context, filePaths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }

    /**
     * Each string is the event name JavaScript listens for on this view.
     */
    public enum Events {
        EVENT_CHANGE("onChange"),
        EVENTS_UPDATE_PROGRESS("onUpdateProgress"),
        EVENT_COMPLETE("onComplete"),
        EVENT_RECORD_STATUS("onRecordStatus");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    @Override
    public RecorderParameters getRecorderParameters() {
        // Width and height are 0 until setRecordDirection sets them. The bit rate is 2,000,000
        // bits per second at 25 frames per second.
        RecorderParameters parameters = new RecorderParameters.Builder()
                .setWidth(mRecordWidth).setHeight(mRecordHeight)
                .setEncoderFormat(1)
                .setBitRate(2000000)
                .setFrameRate(25).build();
        return parameters;

    }

    @Override
    public void onCameraOpened(boolean success) {
        Log.v("rnRecord", "onCameraOpened" + Boolean.toString(success));
        // Enables the isOpenCamera gate used by recording, switching and flash.
        isOpenCamera = true;
    }

    @Override
    public void onCameraPreviewed(boolean success) {
        Log.v("rnRecord", "onCameraPreviewed" + Boolean.toString(success));

    }

    @Override
    public void onCameraClosed(boolean success) {
        Log.v("rnRecord", "onCameraClosed" + Boolean.toString(success));

    }

    @Override
    public void onCameraSwitched(boolean success) {
        Log.v("rnRecord", "onCameraSwitched" + Boolean.toString(success));
    }

    @Override
    public void onFlashChanged(boolean isOpen) {
        Log.v("rnRecord", "onFlashChanged" + Boolean.toString(isOpen));
    }

    @Override
    public void onJsonLoaded(JSONObject jsonObject) {

    }

    @Override
    public void onRecordStart(int index) {
        Log.v("rnRecord ", "onRecordStart");

    }

    @Override
    public void onRecordingFrame(BaseFrame baseFrame) {

    }

    @Override
    public void onRecording(int index, long duration) {
        // The progress bar and time text refresh on every recording tick, before the limit check.
        mProgressView.recording(index, duration);
        refreshTimeTxt();
        if (mRecorder != null) {
            int totalRecordLength = (int) getRecordLength();
            Log.v("rnRecord ", "onRecording" + Integer.toString(totalRecordLength));

            //保证100%显示
            if (totalRecordLength >= mMaxTime) {
                if (!isCompose) {
                    combineRecord(true);
                }
                mRecorder.stopRecord();
                sendRecordStatusEvent(false);
                WritableMap eventData = Arguments.createMap();
                eventData.putInt("totalLength", mMaxTime / 1000);
                rctEventEmitter.receiveEvent(
                        getId(),
                        Events.EVENT_CHANGE.toString(),
                        eventData);
            }
        }
    }

    @Override
    public void onRecordStop(int index) {
        Log.v("rnRecord", "onRecordStop" + Integer.toString(index));
        // The total is cut down to whole seconds, so 4999 ms is reported as 4.
        long nClipTotalDuration = getRecordLength();
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("totalLength", (int) nClipTotalDuration / 1000);
        rctEventEmitter.receiveEvent(
                getId(),
                Events.EVENT_CHANGE.toString(),
                eventData);
    }

    @Override
    public void onClipAdded(int index) {
        Log.v("rnRecord", "onClipAdded" + Integer.toString(index));
        // Adds a segment to the progress bar for each new clip.
        mProgressView.add(index);
    }

    @Override
    public void onClipDeleted(int index) {
        Log.v("rnRecord", "onClipDeleted" + Integer.toString(index));
        mProgressView.remove(index);
        refreshTimeTxt();
    }

    @Override
    public void onClipStateChanged(int index, int state) {
        // Uses the state stored in the Recorder for that clip instead of the argument, and marks
        // the segment only for states 2 and 3.
        int curState = mRecorder.getClips().get(index).getState();

        if (curState == 2 || curState == 3) {
            Log.v("rnRecord", "onClipStateChanged" + Integer.toString(index));

            mProgressView.changeState(index, 1);
        }
    }

    @Override
    public void onComposeBegin() {

    }

    @Override
    public void onComposing(int progress) {
        Log.v("rnRecord", "composing" + progress);
        WritableMap eventData = Arguments.createMap();
        // Each compose progress value is passed on unchanged as onUpdateProgress.
        eventData.putInt("progress", progress);
        rctEventEmitter.receiveEvent(
                getId(),
                Events.EVENTS_UPDATE_PROGRESS.toString(),
                eventData);
    }

    @Override
    public void onComposeFinish(String sPath) {
        // Clearing the flag allows another compose.
        isCompose = false;
        WritableMap eventData = Arguments.createMap();
        Log.v("rnRecord", "path" + sPath);
        // The callback string is parsed as JSON and its out_path field is the composed file sent
        // to JavaScript.
        String resPath = (String) JSON.parseObject(sPath).get("out_path");
        eventData.putString("path", resPath);
        rctEventEmitter.receiveEvent(
                getId(),
                Events.EVENT_COMPLETE.toString(),
                eventData);
        String[] path = new String[1];
        path[0] = resPath;
        // The new file is handed to the media scanner, then the activity returns to portrait,
        // undoing the landscape request from setRecordDirection.
        scanFiles(getContext(), path, null, null);
        currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }

    @Override
    public Activity getActivity() {
        return currentActivity;
    }

}
