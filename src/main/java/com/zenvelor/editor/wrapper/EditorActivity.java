/*
 * Hosts the editor screen. onCreate reads size, save path and JSON from the launching Intent,
 * validates them, and finishes at once when any check fails. On success it finds the preview
 * views, creates an EditorPresenter from the parsed JSON, attaches itself as the view and calls
 * the presenter's onCreate before setting listeners. As the IEditorView it receives playback and
 * export callbacks, swapping the play/pause icon, driving a progress dialog and showing toasts.
 * onPause and onDestroy forward to pause and release.
 */
package com.zenvelor.editor.wrapper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.preview.SquareLayout;
import com.zenvelor.editor.EditorParameters;
import com.zenvelor.editor.ExportConfig;
import com.dortefen.editorwrapper.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends Activity implements IEditorView {

    /**
     * Intent extra keys a caller uses to launch this activity; WIDTH and HEIGHT default to 540 and
     * 960 when absent.
     */
    public static final String INPUT_JSON = "input_json";
    public static final String SAVE_PATH = "save_path";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    protected int mWidth;
    protected int mHeight;
    protected SquareLayout mBorderSl;
    protected CustomGLSurfaceView mPreview;
    protected ImageView mPlayBtn;
    protected ImageView mCloseBtn;
    protected ImageView mProcessBtn;
    protected ProgressDialog mProgressDialog;

    protected String mSavePath;
    protected String mJson;
    protected JSONObject mJsonObject = null;
    protected EditorPresenter mPresenter;
    /**
     * Id taken from the last onJsonParsed result; the play button replays it, so resuming plays
     * the same id.
     */
    protected String mCurEffectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.zenvelor_activity_editor);
        parseInputParameters();
        // Views and presenter are only created when validation passes, so after finish() here
        // mPresenter stays null and onPause and onDestroy skip it.
        if(!checkInputParameters()) {
            finish();
        } else {
            findView();

            // The presenter's onCreate throws unless attachView ran first, so this order must be
            // kept.
            mPresenter = new EditorPresenter(mJsonObject);
            mPresenter.attachView(this);
            mPresenter.onCreate(savedInstanceState);
            initView();
        }
    }

    protected void parseInputParameters(){
        mWidth = getIntent().getIntExtra(WIDTH, 540);
        mHeight = getIntent().getIntExtra(HEIGHT, 960);
        mJson = getIntent().getStringExtra(INPUT_JSON);
        mSavePath = getIntent().getStringExtra(SAVE_PATH);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: save path non-empty,
     * existing and a directory, then JSON non-empty and parsable. mJsonObject is set only in the
     * last step.
     */
    protected boolean checkInputParameters(){
        if(TextUtils.isEmpty(mSavePath)) {
            Toast.makeText(EditorActivity.this, "存储路径为空", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            File dir = new File(mSavePath);
            if(!dir.exists()) {
                Toast.makeText(EditorActivity.this, "存储路径不存在："+dir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                return false;
            } else if(!dir.isDirectory()) {
                Toast.makeText(EditorActivity.this, "存储路径不是文件夹："+dir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if(TextUtils.isEmpty(mJson)) {
            Toast.makeText(EditorActivity.this, "入参json为空", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            try {
                // Any parse failure, not only JSONException, is caught and reported as a JSON
                // error.
                mJsonObject = new JSONObject(mJson);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(EditorActivity.this, "json异常", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    protected void findView(){
        mBorderSl = (SquareLayout) findViewById(R.id.zenvelor_editor_preview_sl);
        mPreview = (CustomGLSurfaceView) findViewById(R.id.zenvelor_editor_preview);
        mPlayBtn = (ImageView) findViewById(R.id.zenvelor_editor_play_btn);
        mCloseBtn = (ImageView) findViewById(R.id.zenvelor_editor_close_btn);
        mProcessBtn = (ImageView) findViewById(R.id.zenvelor_editor_done_btn);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  //设置为水平形式
        mProgressDialog.setMessage("正在处理视频...");  //设置消息显示
        // The 100 set here is reset to 0 by onExportStarted when the dialog is shown.
        mProgressDialog.setProgress(100); //显示进度
        // Not cancelable, so the user cannot dismiss it during export; onExportEnded is the only
        // place that closes it.
        mProgressDialog.setCancelable(false);
    }

    protected void initView() {
        // Ratio is height over width; the defaults give 960 / 540 ≈ 1.78.
        mBorderSl.setRatio(mHeight*1.0f / (mWidth*1.0f));
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPresenter != null) {
                    // Pauses while playing; otherwise plays mCurEffectId, which stays null until a
                    // JSON result arrives.
                    if(mPresenter.isPlaying()) {
                        mPresenter.pause();
                    } else {
                        mPresenter.play(mCurEffectId);
                    }
                }
            }
        });
        mProcessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export uses the same width, height and save path that were validated at startup.
                ExportConfig config = new ExportConfig.Builder()
                        .setWidth(mWidth)
                        .setHeight(mHeight)
                        .setVideoSavePath(mSavePath)
                        .build();
                mPresenter.export(config);
            }
        });
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the activity leaves the foreground; onResume does not restart
        // it.
        if(mPresenter != null && mPresenter.isPlaying()) {
            mPresenter.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mPresenter != null) {
            // release frees the Editor but does not detach this view from the presenter.
            mPresenter.release();
        }
    }

    @Override
    public CustomGLSurfaceView getPreview() {
        return mPreview;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public EditorParameters getEditorParameters() {
        // Built fresh on each call from the launch width and height.
        return new EditorParameters.Builder()
                .setWidth(mWidth)
                .setHeight(mHeight)
                .build();
    }

    @Override
    public void onJsonParsed(JSONObject parseResult) {
        if(mPresenter != null) {
            // Falls back to an empty id when the result is null, lacks "jsonId" or reading it
            // fails; playback starts with that id either way.
            String jsonId = "";
            if(parseResult != null) {
                if(parseResult.has("jsonId")) {
                    try {
                        jsonId = parseResult.getString("jsonId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            mCurEffectId = jsonId;
            mPresenter.play(jsonId);
        }
    }

    @Override
    public void onPlayPrepared() {

    }

    @Override
    public void onPlayStarted() {
        mPlayBtn.setImageResource(R.mipmap.zenvelor_editor_pause);
    }

    @Override
    public void onPlayPaused() {
        mPlayBtn.setImageResource(R.mipmap.zenvelor_editor_play);
    }

    @Override
    public void onPlaying(long progress) {

    }

    @Override
    public void onPlayResumed() {
        mPlayBtn.setImageResource(R.mipmap.zenvelor_editor_pause);
    }

    @Override
    public void onPlayStopped() {
        mPlayBtn.setImageResource(R.mipmap.zenvelor_editor_play);
    }

    @Override
    public void onPlayFinished() {

    }

    @Override
    public void onAudioTrackStarted() {

    }

    @Override
    public void onExportStarted() {
        mProgressDialog.show();
        mProgressDialog.setProgress(0);
    }

    @Override
    public void onExporting(int progress) {
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onExportCanceled() {

    }

    @Override
    public void onExportEnded(JSONObject exportResult) {
        mProgressDialog.cancel();
        Toast.makeText(this, "视频合成完成，结果：" + exportResult.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int what, String errorMsg) {
        // The code is shown in hexadecimal; for example, what = 4097 prints as 1001.
        Toast.makeText(this, "出现异常，错误码：" + Integer.toHexString(what)
                +"，错误信息：" + errorMsg, Toast.LENGTH_SHORT).show();
    }
}
