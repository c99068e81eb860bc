/*
 * Full-screen video recording screen. It reads sizes, rates, recorder and frame names, time
 * limits, a save directory and camera and orientation flags from the launching Intent, and closes
 * at once if the save directory is unusable. Otherwise it builds a RecorderPresenter, routes
 * button clicks and lifecycle events to it, and implements IRecorderView so the presenter's
 * callbacks can update the button icons, the clip progress bar, the elapsed-seconds label and a
 * compose progress dialog. The protected hooks run in a fixed order from onCreate, so subclasses
 * can replace the layout, the parsing, the checks or the presenter.
 */
package com.zenvelor.recorder.wrapper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.preview.SquareLayout;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.recorder.Recorder;
import com.zenvelor.recorder.RecorderParameters;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.wrapper.ui.ClipBean;
import com.zenvelor.recorder.wrapper.ui.ProgressView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 录制界面
 * </pre>
 */

public class RecorderActivity extends FragmentActivity implements IRecorderView {

    /**
     * Intent extra keys read by parseInputParameters; a caller starting this activity puts its
     * settings under these names.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FRAME_RATE = "frame_rate";
    public static final String BIT_RATE = "bit_rate";

    public static final String RECORDER_NAME = "recorder_name";
    public static final String FRAME_NAME = "frame_name";

    public static final String MIN_TIME = "min_time";
    public static final String MAX_TIME = "max_time";
    public static final String SAVE_PATH = "save_path";
    public static final String USE_FRONT_CAMERA = "use_front_camera";
    public static final String USE_LANDSCAPE = "use_landscape";

    /**
     * Time limits in the same unit as the clip intervals; refreshSecondText divides by 1000 for
     * display, so 20000 shows as 20.0.
     */
    public static final int DEFAULT_MIN_TIME = 3000;
    public static final int DEFAULT_MAX_TIME = 20000;
    /**
     * Margin used by needUpdateCurrentTime to decide when the displayed total is close enough to
     * the maximum to be snapped to it.
     */
    private static final long TIME_1000_MS = 1000;

    protected SquareLayout mBorderSl;
    protected CustomGLSurfaceView mPreview;//预览界面
    protected ImageView mCloseView;//关闭
    protected ImageView mEffectView;//滤镜
    protected ImageView mSwitchCameraView;//切换摄像头
    protected ImageView mFlashCameraView;//闪光灯

    protected TextView mSecondView;
    protected ProgressView mProgressView;
    protected ProgressDialog mProgressDialog;

    protected ImageView mRollbackView;
    protected ImageView mRecordView;
    protected ImageView mComposeView;

    protected int mWidth;
    protected int mHeight;
    protected int mFrameRate;
    protected int mBitRate;

    protected String mSavePath;
    protected boolean mUseFrontCamera;
    protected String mRecorderName;
    protected String mFrameName;
    protected int mMinTime;
    protected int mMaxTime;
    protected boolean mUseLandscape;

    /**
     * Stays null when checkInputParameters fails, which is why every lifecycle callback tests it
     * before forwarding.
     */
    protected RecorderPresenter mPresenter;
    /**
     * Sized in initView to width*height*4 bytes, e.g. 360x360 gives 518400.
     */
    private byte[] frameV;
    /**
     * ARGB_8888 bitmap of the recording size, created in initView and recycled in onDestroy.
     */
    private Bitmap mBitmap;
    private long curTime;
    private int count;
    /**
     * Target folder for saveToFile; when null or empty it is filled in lazily on the first save.
     */
    protected String mSaveDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView();
        // Parsing must come before the check because the check reads mSavePath.
        parseInputParameters();
        if (!checkInputParameters()) {
            // On invalid input nothing else is set up and mPresenter stays null.
            finish();
        } else {
            setOrientation();
            findView();
            // The parsed values feed both findView (progress limits) and the presenter
            // constructor, and attachView runs before presenter.onCreate so the presenter can use
            // the view from its first step.
            mPresenter = createPresenter();
            mPresenter.attachView(this);

            mPresenter.onCreate(savedInstanceState);
            // Runs last because it reads parsed sizes and registers listeners that call
            // mPresenter.
            initView();
        }
    }

    private void setOrientation() {
        // Only ever switches to landscape; when the flag is off the orientation is left as
        // declared.
        if (mUseLandscape && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        // Releases the pixel memory of the preview bitmap; the isRecycled test avoids recycling
        // twice.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    /**
     * method to set the currentContentView.
     */
    protected void setContentView() {
        setContentView(R.layout.zenvelor_activity_recorder);
    }

    /**
     * Missing extras fall back to 360x360, 15 fps, 800000 bit rate and the default time limits;
     * empty or absent recorder and frame names get fixed defaults, but the save path has no
     * default, so a missing one fails the check.
     */
    protected void parseInputParameters() {
        mWidth = getIntent().getIntExtra(WIDTH, 360);
        mHeight = getIntent().getIntExtra(HEIGHT, 360);
        mFrameRate = getIntent().getIntExtra(FRAME_RATE, 15);
        mBitRate = getIntent().getIntExtra(BIT_RATE, 800 * 1000);
        mRecorderName = getIntent().getStringExtra(RECORDER_NAME);
        if (TextUtils.isEmpty(mRecorderName)) {
            mRecorderName = "FFmpegRecorder";
        }
        mFrameName = getIntent().getStringExtra(FRAME_NAME);
        if (TextUtils.isEmpty(mFrameName)) {
            mFrameName = "Frame";
        }
        mMinTime = getIntent().getIntExtra(MIN_TIME, DEFAULT_MIN_TIME);
        mMaxTime = getIntent().getIntExtra(MAX_TIME, DEFAULT_MAX_TIME);
        mSavePath = getIntent().getStringExtra(SAVE_PATH);
        mUseFrontCamera = getIntent().getBooleanExtra(USE_FRONT_CAMERA, false);
        mUseLandscape = getIntent().getBooleanExtra(USE_LANDSCAPE, false);
    }

    /**
     * Shows a toast for whichever case fails first (empty path, nonexistent path, not a directory)
     * and returns true only for an existing directory.
     */
    protected boolean checkInputParameters() {
        boolean result = false;
        if (TextUtils.isEmpty(mSavePath)) {
            Toast.makeText(this, "存储路径为空", Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(mSavePath);
            if (!file.exists()) {
                Toast.makeText(this, "存储路径不存在：" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } else if (!file.isDirectory()) {
                Toast.makeText(this, "存储路径不是文件夹：" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    protected void findView() {
        mBorderSl = (SquareLayout) findViewById(R.id.zenvelor_recorder_border_sl);

        mPreview = (CustomGLSurfaceView) findViewById(R.id.zenvelor_recorder_preview);
        mCloseView = (ImageView) findViewById(R.id.zenvelor_recorder_close_btn);
        mEffectView = (ImageView) findViewById(R.id.zenvelor_recorder_effect_btn);
        mSwitchCameraView = (ImageView) findViewById(R.id.zenvelor_recorder_switch_camera_btn);
        mFlashCameraView = (ImageView) findViewById(R.id.zenvelor_recorder_flash_btn);

        mRollbackView = (ImageView) findViewById(R.id.zenvelor_recorder_rollback_btn);
        mRecordView = (ImageView) findViewById(R.id.zenvelor_recorder_record_btn);
        mComposeView = (ImageView) findViewById(R.id.zenvelor_recorder_compose_btn);

        mSecondView = (TextView) findViewById(R.id.zenvelor_recorder_second_tv);
        mProgressView = (ProgressView) findViewById(R.id.zenvelor_recorder_progress_pv);
        // Created here but only styled in initView and shown from onComposeBegin.
        mProgressDialog = new ProgressDialog(this);

        mProgressView.setMinDuration(mMinTime);
        mProgressView.setMaxDuration(mMaxTime);
    }

    protected void initView() {
        // Float division keeps the fraction, e.g. 640 wide by 360 high gives a ratio of 0.5625
        // instead of 0.
        mBorderSl.setRatio(mHeight * 1.0f / (mWidth * 1.0f));
        if (mUseLandscape) {
            // In landscape the border layout is given orientation 1 and the progress bar is
            // widened to the full screen width in pixels.
            mBorderSl.setOrientation(1);

            ViewGroup.LayoutParams params = mProgressView.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            mProgressView.setLayoutParams(params);
        }

        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSwitchCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.switchCameraClick();
            }
        });

        mFlashCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.flashClick();
            }
        });

        mRollbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.deleteClick();
            }
        });

        // Returning true consumes the long press so the normal delete click does not also fire;
        // the chooser only opens when idle and at least one clip exists.
        mRollbackView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 0: not recording
                if (mPresenter.getRecordState() == Recorder.RECORD_STATE_IDLE &&
                        mProgressView.getProgressClipList().size() > 0) {
                    showDeleteDialog();
                }
                return true;
            }
        });

        // Toggles between starting and stopping; states other than idle and recording are ignored.
        mRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0: not recording, 1: recording
                if (mPresenter.getRecordState() == Recorder.RECORD_STATE_IDLE) {
                    mPresenter.recordClick();
                } else if (mPresenter.getRecordState() == Recorder.RECORD_STATE_RECORDING) {
                    mPresenter.stopClick();
                }
            }
        });

        // A long press while idle lets the user choose where to insert the next clip instead of
        // appending it.
        mRecordView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mPresenter.getRecordState() == Recorder.RECORD_STATE_IDLE) {
                    showAddDialog();
                }
                return true;
            }
        });

        mComposeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.composeClick();
            }
        });

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("正在合成视频");
        mProgressDialog.setCancelable(false);

        // Allocated only when null, so calling initView again reuses the existing buffers.
        if (frameV == null) {
            frameV = new byte[mWidth * mHeight * 4];
        }
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        }
    }

    protected RecorderPresenter createPresenter() {
        return new RecorderPresenter(mMinTime, mMaxTime, mSavePath, mUseFrontCamera);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public CustomGLSurfaceView getPreview() {
        return mPreview;
    }

    @Override
    public RecorderParameters getRecorderParameters() {
        // Builds a new parameter object from the parsed fields on each call, with effects
        // disabled.
        return new RecorderParameters.Builder()
                .setWidth(mWidth)
                .setHeight(mHeight)
                .setFrameRate(mFrameRate)
                .setBitRate(mBitRate)
                .setRecorder(mRecorderName)
                .setFrame(mFrameName)
                .setUseEffect(false)
                .setInputPixelFormat(21)
                .build();
    }

    @Override
    public void onJsonLoaded(JSONObject jsonObject) {
    }

    @Override
    public void onCameraPreviewed(boolean useFrontCamera) {

    }

    @Override
    public void onCameraClosed(boolean useFrontCamera) {

    }

    /**
     * Opening and switching the camera both refresh the switch icon and the flash button state.
     */
    @Override
    public void onCameraOpened(boolean useFrontCamera) {
        onCameraChange(useFrontCamera);
    }

    @Override
    public void onCameraSwitched(boolean useFrontCamera) {
        onCameraChange(useFrontCamera);
    }

    @Override
    public void onFlashChanged(boolean isOpening) {
        if (isOpening) {
            mFlashCameraView.setImageResource(R.mipmap.zenvelor_recorder_flash_on);
        } else {
            mFlashCameraView.setImageResource(R.mipmap.zenvelor_recorder_flash_off);
        }
    }

    @Override
    public void onRecordingFrame(BaseFrame frame) {
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named IMG_ plus the current date and time down to
     * milliseconds; the default folder is TESTFIR under external storage, created if absent.
     * Returns the file path, or an empty string when writing throws an IOException.
     */
    public String saveToFile(Bitmap bitmap) {
        FileOutputStream fout;
        BufferedOutputStream bos = null;
        if (mSaveDir == null || mSaveDir.isEmpty()) {
            mSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            mSaveDir += "/TESTFIR/";
            File file = new File(mSaveDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sDateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmssSSS");
        String date1 = sDateFormat.format(date);
        String jpegName = new File(mSaveDir, date1 + ".jpg").getPath();
        try {
            fout = new FileOutputStream(jpegName);
            bos = new BufferedOutputStream(fout);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The empty string is the failure signal to the caller.
            jpegName = "";
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jpegName;
    }

    @Override
    public void onRecording(int index, long interval) {
        // The progress bar is updated first so refreshSecondText sums the new interval.
        mProgressView.recording(index, interval);
        refreshSecondText();
    }

    @Override
    public void onRecordStart(int index) {
        mRecordView.setImageResource(R.mipmap.zenvelor_recorder_record_p);
        // Rollback and compose are hidden while recording and restored in onRecordStop, so neither
        // can be triggered during a take.
        mRollbackView.setVisibility(View.GONE);
        mComposeView.setVisibility(View.GONE);
    }

    @Override
    public void onRecordStop(int index) {
        mRecordView.setImageResource(R.mipmap.zenvelor_recorder_record_n);
        mRollbackView.setVisibility(View.VISIBLE);
        mComposeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComposeFinish(String savePath) {
        mProgressDialog.cancel();
        // Closes the dialog, reports the output path and leaves the screen.
        Toast.makeText(this, "视频录制成功，存储路径为：" + savePath, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onError(int code, String msg) {
        // The code is shown in hex, e.g. 255 appears as "ff:" followed by the message.
        Toast.makeText(this, Integer.toHexString(code) + ":" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClipAdded(int index) {
        mProgressView.add(index);
    }

    @Override
    public void onClipDeleted(int index) {
        mProgressView.remove(index);
        refreshSecondText();
    }

    @Override
    public void onClipStateChanged(int index, int status) {
        // Only statuses 2 and 3 change the progress bar, both to state 1; every other status is
        // ignored.
        if (status == 2 || status == 3) {
            mProgressView.changeState(index, 1);
        }
    }

    @Override
    public void onComposeBegin() {
        mProgressDialog.show();
    }

    @Override
    public void onComposing(int percent) {
        mProgressDialog.setProgress(percent);
    }

    /**
     * Sums the ClipBean intervals from the progress bar and shows them as seconds. Near the limit,
     * when the presenter's clips already reach mMaxTime, the label shows the maximum and the last
     * bean is stretched by the gap so the bar reaches its end: with max 20000, a sum of 19400 and
     * recorded clips of 20000, the label reads 20.0 and the last interval grows by 600.
     */
    protected void refreshSecondText() {
        List<ClipBean> refreshList = mProgressView.getProgressClipList();
        if (refreshList != null && refreshList.size() > 0) {
            int length = 0;
            for (ClipBean clipBean : refreshList) {
                length += clipBean.getTimeInterval();
            }

            // Integer division by 100 happens before dividing by 10.0, so the value is cut to one
            // decimal: 12345 becomes 123 and then 12.3.
            float sec = (float) (length / 100 / 10.0);
            if (length >= mMaxTime) {
                sec = (float) (mMaxTime / 100 / 10.0);
            } else if (needUpdateCurrentTime(length)) {
                sec = (float) (mMaxTime / 100 / 10.0);
                long dValue = mMaxTime - length;
                int size = refreshList.size();
                long vInterval = refreshList.get(size - 1).getTimeInterval();
                refreshList.get(size - 1).setTimeInterval(vInterval + dValue);
            }

            mSecondView.setText(sec + "");
        } else {
            // With no clips, or a null list, the label resets to zero.
            mSecondView.setText("0.0");
        }
    }

    /**
     * True when the displayed sum is within 1000 of the maximum and the durations the presenter
     * holds have reached it.
     */
    private boolean needUpdateCurrentTime(long length) {
        return length + TIME_1000_MS > mMaxTime && getRecordLength() >= mMaxTime;
    }

    /**
     * 已录制视频时长
     */
    public long getRecordLength() {
        long length = 0;
        if (mPresenter != null) {
            ReadOnlyList<Clip> clips = mPresenter.getClips();
            for (int i = 0; i < clips.size(); i++) {
                Clip clip = clips.get(i);
                if (clip != null) {
                    length += clip.getDuration();
                }
            }
        }
        return length;
    }

    protected void onCameraChange(boolean useFrontCamera) {
        // With the front camera the flash button is disabled and dimmed to 30% opacity, and it is
        // restored with the back camera.
        if (useFrontCamera) {
            mSwitchCameraView.setImageResource(R.mipmap.zenvelor_recorder_camera_p);
            mFlashCameraView.setEnabled(false);
            mFlashCameraView.setAlpha(0.3f);
        } else {
            mSwitchCameraView.setImageResource(R.mipmap.zenvelor_recorder_camera_n);
            mFlashCameraView.setEnabled(true);
            mFlashCameraView.setAlpha(1F);
        }
    }

    protected void showAddDialog() {
        // n clips give n+1 insertion points numbered 0 to n; the chosen position is passed
        // straight to recordClick(which).
        String[] items = new String[mProgressView.getProgressClipList().size() + 1];
        for (int i = 0; i <= mProgressView.getProgressClipList().size(); i++) {
            items[i] = "从第 " + i + " 点位置插入新录制视频";
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("指定录制")
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.recordClick(which);
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }

    protected void showDeleteDialog() {
        // Labels count from 1 for the user, but the zero-based position is passed to deleteClick,
        // so label 1 deletes index 0.
        String[] items = new String[mProgressView.getProgressClipList().size()];
        for (int i = 0; i <= mProgressView.getProgressClipList().size() - 1; i++) {
            items[i] = "删除第 " + (i +1) + " 段视频";
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("指定删除")
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.deleteClick(which);
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Joins every line without line separators; on an IOException it prints the trace and returns
     * whatever was read so far.
     */
    protected String inputStream2String(InputStream inputStream) {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {
            while ((line = in.readLine()) != null){
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }
}
