/*
 * Records a short face video while the user reads a number aloud, uploads it, and reports the
 * result through CertifyRouter's callback. A tap on the record button, once the audio, storage and
 * camera permissions are granted, starts a three-second countdown and the record session.
 * TimerHandler ticks each second and starts recording at zero, then stops it after 6 s so the file
 * can be uploaded. A pause during recording, going back, a missing number or the upload response
 * each end in finishWithResult, which finishes the activity and delivers only the first result.
 */
package com.dortefen.certify.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AuthState;
import com.dortefen.certify.http.DisplayUtils;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.PermissionHelper;
import com.dortefen.certify.http.RecordSession;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.CertifyRouter;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;
import com.dortefen.certify.widget.CircleImageView;
import com.dortefen.certify.widget.ProgressDrawable;
import com.dortefen.certify.widget.ProgressTextView;
import com.dortefen.certify.widget.VideoRecorderView;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;

public class VideoRecordFragment extends CertifyFragment {

    /**
     * Created in onCreate; it holds the fragment weakly, so queued ticks do not keep the fragment
     * alive.
     */
    private TimerHandler handler;
    private String countdownTip = "等倒计时结束后开始录制";
    private String prepareTip = "请保持人脸在视频框中完整、光照充足\n点击“开始录制”，并均匀朗读数字";
    private String recordingTip = "请在6s内均匀朗读数字";
    private TextView tipText;
    private TextView timeText;
    private VideoRecorderView videoView;
    private CircleImageView recordButton;
    private ProgressDrawable progressDrawable;
    private ProgressTextView progressText;
    /**
     * Started in startCountdown, stopped in onPause and released in onDestroy.
     */
    private RecordSession recordSession;
    /**
     * Read from the arguments when the countdown starts; shown for reading aloud and sent as
     * cwLabels. When it is empty, recording does not begin.
     */
    private String certNumber = "";
    private String orderId = "";
    private String token = "";
    /**
     * True only between startRecording and finishRecording; onPause uses it to report a cancel.
     */
    private boolean recording = false;
    private boolean resultSent = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new TimerHandler(this);
        recordSession = new RecordSession(getActivity());
        progressDrawable = new ProgressDrawable(Color.parseColor("#FF552E"), Color.parseColor("#19FF552E"), DisplayUtils.dpToPx(6.0f, getActivity()), DisplayUtils.dpToPx(14.0f, getActivity()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xa_recvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView = (VideoRecorderView) findView(R.id.surfaceView);
        recordButton = (CircleImageView) findView(R.id.btnRec);
        recordButton.setImageDrawable(progressDrawable);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission request code 10. If the check returns false nothing starts and a
                // later tap tries again; if it returns true the button is disabled and dimmed to
                // alpha 122 until onResume restores it.
                if (PermissionHelper.checkPermissions(VideoRecordFragment.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 10)) {
                    v.setEnabled(false);
                    progressDrawable.setAlpha(122);
                    startCountdown();
                }
            }
        });
        progressText = (ProgressTextView) findView(R.id.txtShowing);
        timeText = (TextView) findView(R.id.txtDjTime);
        tipText = (TextView) findView(R.id.textView);
    }

    /**
     * Works only after onCreateView has returned a view.
     */
    private View findView(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("人脸认证");
        // Each resume restarts the preview and resets the button, so recording can be started
        // again after a pause.
        videoView.startPreview();
        progressDrawable.stop();
        progressDrawable.setAlpha(255);
        recordButton.setDrawShadow(true);
        recordButton.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending countdown ticks and the stop timer so none fire while paused.
        handler.removeMessages(2);
        handler.removeMessages(1);
        videoView.stopPreview();
        recordSession.stop();
        if (recording) {
            finishWithResult(ErrorCode.CANCEL.getCode(), "人脸认证未完成");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recordSession.release();
    }

    @Override
    public boolean canGoBack() {
        // Reports a cancel, which also finishes the activity, and returns false.
        finishWithResult(ErrorCode.CANCEL.getCode(), ErrorCode.CANCEL.getMsg());
        return false;
    }

    private void startCountdown() {
        tipText.setText(countdownTip);
        timeText.setVisibility(View.VISIBLE);
        timeText.setText(String.valueOf(3));
        // An immediate what 1 with arg1 3 makes the handler show 3, 2 and 1 one second apart and
        // start recording when arg1 reaches 0, about three seconds after the tap.
        handler.sendMessage(Message.obtain(null, 1, 3, 0));
        // These are read on the main thread before the first tick can run, so startRecording sees
        // them.
        certNumber = getArguments().getString("number");
        token = getArguments().getString("token");
        orderId = getArguments().getString("orderId");
        requestToken();
    }

    /**
     * Posts the file as multipart together with the token, number, order id and type; success maps
     * to SUCCESS, and any error maps to faceauth_error with the server message.
     */
    private void uploadVideo(String video) {
        new HttpRequest.RequestBuilder(getActivity())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/uploadVideo"))
                .addParam("cwToken", token)
                .usePost()
                .addParam("cwLabels", certNumber)
                .addParam("videoType", "mp4")
                .addParam("orderId", orderId)
                .addFilePart("video", "video/mp4", new File(video))
                .setListener(new ErrorHandler(getActivity()))
                .addInterceptor(new JsonResponseParser<ApiResponse<AuthState>>(new TypeToken<ApiResponse<AuthState>>() {
                }))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> apiResult) {
                        finishWithResult(ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getMsg());
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        finishWithResult(ErrorCode.faceauth_error.getCode(), msg);
                    }
                }).build().enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void requestToken() {
        recordSession.start(recordSession.getConfig());
    }

    private void startRecording() {
        // A tick can arrive after the fragment is detached; nothing is recorded then.
        if (getActivity() == null) {
            return;
        }
        // An empty or null number shows a dialog whose button reports a cancel through canGoBack.
        if (TextUtils.isEmpty(certNumber)) {
            showDialog("请求超时", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canGoBack();
                }
            });
        } else {
            recording = true;
            tipText.setText(recordingTip);
            timeText.setVisibility(View.INVISIBLE);
            progressText.setText(certNumber);
            // The same 6000 ms as the delayed what 2 message below, which stops the recording.
            progressText.start(6000);
            progressDrawable.start();
            progressDrawable.setAlpha(255);
            recordButton.setDrawShadow(false);
            // The recording goes to a fixed file name in the cache directory.
            videoView.startRecord(new File(getActivity().getCacheDir(), "recorder.mp4").getAbsolutePath());
            handler.sendEmptyMessageDelayed(2, 6000);
        }
    }

    /**
     * recording is cleared first, so a pause during the upload does not also report a cancel.
     */
    private void finishRecording() {
        recording = false;
        videoView.stopRecord();
        uploadVideo(videoView.getFile());
    }

    private void finishWithResult(int errCode, String errMsg) {
        // Only the first call acts, so a result is delivered once. The activity, if still
        // attached, is finished first. The result is delivered only if a callback is registered.
        if (resultSent) {
            return;
        }
        resultSent = true;
        if (getActivity() != null) {
            getActivity().finish();
        }
        if (CertifyRouter.getInstance().getCallback() != null) {
            CertifyRouter.getInstance().getCallback().onCertifyResult(errCode, errMsg);
        }
    }

    // what 1: countdown tick (arg1 = seconds left), what 2: recording time is up
    private static class TimerHandler extends Handler {

        private WeakReference<VideoRecordFragment> fragmentRef;

        private TimerHandler(VideoRecordFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment has been collected are dropped.
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    int time = msg.arg1;
                    // arg1 counts the seconds down: 0 starts recording; any other value is shown
                    // and arg1 - 1 is queued one second later.
                    if (time == 0) {
                        fragmentRef.get().startRecording();
                    } else {
                        fragmentRef.get().timeText.setText(String.valueOf(time));
                        sendMessageDelayed(Message.obtain(null, 1, time - 1, 0), 1000);
                    }
                    break;
                case 2:
                    fragmentRef.get().finishRecording();
                    break;
                default:
                    break;
            }
        }
    }
}
