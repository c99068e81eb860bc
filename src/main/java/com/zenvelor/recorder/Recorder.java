/*
 * Wraps a camera controller, an OpenGL camera renderer, an optional audio capturer and a
 * clip-based video recorder behind one object that records video as clips and composes them into
 * an output file. Callers construct it and call initialize() once; that call validates the
 * parameters and builds the modules in dependency order. After that, the camera, audio, recording
 * and clip methods each first pass through isAvailable(). Frames reach the video recorder by one
 * of two paths, chosen by the input pixel format: rendered textures from the renderer, or raw
 * preview bytes from the camera. Most module events and all caught errors become integer-coded
 * Messages posted to a main-looper handler, which calls the matching IRecorderListener method.
 * release() tears everything down once and leaves the object permanently unavailable.
 */
package com.zenvelor.recorder;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.zenvelor.capture.Audio;
import com.zenvelor.capture.CameraController;
import com.zenvelor.capture.CameraRenderer;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IAudio;
import com.zenvelor.core.IAudioListener;
import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.video.Recorder2;
import com.zenvelor.recorder.video.RecordListener;
import com.zenvelor.recorder.video.VideoRecorderImpl;

import java.io.File;

import org.json.JSONObject;

/**
 * 视频录制器。
 * */
public class Recorder {

    // Recorder状态码
    public static final int RECORD_STATE_IDLE = 0; /* 未录制 */
    public static final int RECORD_STATE_RECORDING = 1; /* 录制中 */
    public static final int RECORDER_STATE_COMPOSING = 2; /* 合成中 */

    // Camera状态码
    public static final int CAMERA_STATE_IDLE = 0x100; /* 相机处于闲置状态 */
    public static final int CAMERA_STATE_FOCUSING = 0x101; /* 自动聚焦中 */
    public static final int CAMERA_STATE_OPEN_DONE = 0x102; /* 相机打开完成 */
    public static final int CAMERA_STATE_OPEN_FAIL = 0x103; /* 相机打开失败 */
    public static final int CAMERA_STATE_DISABLED = 0x104; /* 相机禁用 */
    public static final int CAMERA_STATE_CLOSED = 0x105; /* 相机已关闭 */
    public static final int CAMERA_STATE_PREVIEW_STOPPED = 0x106; /* 预览暂停 */
    public static final int CAMERA_STATE_PREVIEW_STARTED = 0x107; /* 预览开始 */

    // 录制依赖
    protected RecorderParameters parameters; /* 录制参数 */
    protected IRecorderListener listener; /* 事件监听 */
    protected RecordListener videoRecorderListener; /* 视频录制事件监听 */

    protected IAudioListener audioListener; /* 录音事件监听 */
    protected Recorder2 videoRecorder; /* 视频录制器 */
    protected ICamera camera; /* 相机 */

    protected ICameraListener cameraListener; /* 相机事件监听 */
    protected CameraRenderer cameraRenderer; /* 相机画面渲染器 */

    protected IAudio audio; /* 录音器 */
    protected SurfaceHolder.Callback surfaceCallback; /* Surface事件监听 */

    protected Activity activity; /* Android Activity上下文 */
    protected CustomGLSurfaceView glSurfaceView; /* GLSurfaceView */

    protected RecorderConfig recorderConfig; /* Recorder配置信息 */
    protected OrientationEventListener orientationListener; /* 方向变动监听 */
    /**
     * Every postMessage call goes through this handler, which is released near the end of
     * release().
     */
    protected MemorySafetyHandler handler; /* 避免内存泄漏的Handler */

    // 状态变量
    protected int previewWidth; /* 预览宽 */
    protected int previewHeight; /* 预览高 */
    /**
     * Recomputed in CameraListener.onPreviewSizeConfirmed each time a preview size is confirmed.
     * While it is false, startRecord and startRecordAt refuse to record.
     */
    protected boolean resolutionSupported; /* 当前的输出分辨率是否支持该编码格式 */

    /**
     * Together with released, this gates every public operation through isAvailable(). Both flags
     * only ever change from false to true.
     */
    protected boolean initialized = false; /* 是否完成初始化 */
    protected boolean released = false; /* 是否释放了所有资源 */
    /**
     * Last valid device orientation in degrees, rounded by the orientation listener to 0, 90, 180
     * or 270. It stays 0 if orientation cannot be detected, and it is passed to the video recorder
     * whenever a clip starts.
     */
    protected int orientation; /* 设备方向 */
    /**
     * Overwritten during validation when the recorder generator's getSupportAudioType returns
     * non-null. It is passed to the Audio constructor. AudioListener forwards short[] samples only
     * when it is 1 and byte[] samples only when it is 16.
     */
    protected int audioType = 1; /* 源音频类型 */
    /**
     * Compared against the summed clip durations in VideoRecorderListener.onRecording; once that
     * sum reaches this value, recording is stopped from that callback.
     */
    protected long maxRecordLength; /* 最大录制时长 */

    /* 构造器 */
    public Recorder(Activity activity, CustomGLSurfaceView surfaceView, RecorderParameters parameters
        , long maxRecordLength, IRecorderListener listener) {
        // Done in the constructor, so the registration comes before initialize() and before every
        // module that call creates.
        AndroidGlobalResource.registerApplication(activity);
        this.activity = activity;
        this.glSurfaceView = surfaceView;
        this.parameters = parameters;
        this.maxRecordLength = maxRecordLength;
        this.listener = listener;
        // The handler is bound to the main looper, so listener callbacks dispatched through
        // postMessage run on the main thread, whichever thread posted them.
        this.handler = new MainHandler(this, Looper.getMainLooper());
        // The preview size stays 0x0 and resolutionSupported stays false until the camera confirms
        // a preview size, so any start of recording is refused before that.
        this.previewWidth = 0;
        this.previewHeight = 0;
        this.resolutionSupported = false;
    }

    /**
     *  初始化。
     *
     *  该方法仅在Recorder创建成功后调用一次。
     *
     *  @return true：当前未完成初始化且未释放全部资源时进行了初始化
     *          false：当前已完成初始化或已释放全部资源时不做操作，或参数校验失败
     * */
    public boolean initialize() {
        // 已完成初始化或者已释放全部资源时不做操作
        if (this.initialized || this.released) {
            return false;
        }

        // 参数合法性校验
        try {
            // Runs before any module is created, so a bad parameter leaves the recorder
            // uninitialized and isAvailable() keeps rejecting calls. As a side effect it also sets
            // audioType, which createAudio reads.
            validateParameters();
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                // Fallback code for exceptions that carry no code of their own. The same catch
                // pattern, each with its own fallback code, recurs in the other wrapped operations
                // below.
                error.code = 8454658;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }
        // 创建各模块
        createConfig();
        createCamera();
        createCameraRenderer();
        // The SimpleRecorder type gets no audio capturer. In that case audio stays null:
        // startAudio and stopAudio do nothing and still return true, while checkAudioPermission
        // returns false.
        if(!"SimpleRecorder".equals(parameters.getRecorder())){
            createAudio();
        }
        createVideoRecorder();
        setupOrientationListener();
        this.initialized = true;
        // Success is reported asynchronously as message 1, which the handler turns into
        // onInitialized(). This method has already returned true by the time the listener hears of
        // it.
        postMessage(1, null);

        return true;
    }

    /**
     *  加载特效。
     *
     *  @param jsonObject 特效json
     *  @param parsePath 解析地址
     *
     *  @return 解析调用的结果；未完成初始化或已释放资源、正在加载特效、出现异常时返回false
     * */
    public synchronized boolean loadJson(JSONObject jsonObject, String parsePath) {
        // Synchronized, so the isParsing check and the parse call cannot be interleaved with
        // another loadJson call on this recorder.
        if (!isAvailable()) {
            return false;
        }
        // 禁止在解析未完成前连续调用该接口
        if (cameraRenderer.isParsing()) {
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = 8454659;
            errorStruct.msg = "正在加载特效，请勿重复调用。";
            postMessage(0, errorStruct);
            return false;
        }

        try {
            // The parse result is returned directly. The loaded JSON itself reaches the listener
            // later, through CameraRendererListener.onJsonLoaded, as message 1280.
            return cameraRenderer.parse(jsonObject, parsePath);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454659;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }
    }

    // 相机相关操作以及回调。
    public boolean openCamera(boolean frontCamera) {
        // Each camera wrapper below follows the same pattern. It returns false, or -1 for state
        // queries, when isAvailable() fails; otherwise it returns the controller's result.
        // Outcomes such as open, close and switch are also reported asynchronously through
        // CameraListener.
        if (!isAvailable()) {
            return false;
        }
        return camera.openCamera(frontCamera);
    }

    public boolean closeCamera() {
        if (!isAvailable()) {
            return false;
        }
        return camera.closeCamera();
    }

    public boolean switchCamera() {
        if (!isAvailable()) {
            return false;
        }
        // Rendering is paused before the switch. CameraListener.onPreviewSizeConfirmed turns it
        // back on once the new camera reports its preview size.
        cameraRenderer.setEnable(false);
        return camera.switchCamera();
    }

    public int getCameraState() {
        if (!isAvailable()) {
            // -1 is distinct from every CAMERA_STATE_* constant above, so callers can tell an
            // unavailable recorder from a real camera state.
            return -1;
        }
        return camera.getCameraState();
    }

    public boolean isCameraFront() {
        if (!isAvailable()) {
            return false;
        }
        return camera.isCameraFront();
    }

    public boolean isCameraSupported(){
        if (!isAvailable()){
            return false;
        }
        return camera.isCameraSupported();
    }

    public boolean isFrontCameraSupported(){
        if (!isAvailable()){
            return false;
        }
        return camera.isFrontCameraSupported();
    }

    public boolean checkCameraPermission(){
        if (!isAvailable()){
            return false;
        }
        return camera.checkCameraPermission();
    }

    public boolean focus(float displayX, float displayY) {
        if (!isAvailable()) {
            return false;
        }
        return camera.focus(displayX, displayY);
    }

    public boolean zoom(int zoomIndex) {
        if (!isAvailable()) {
            return false;
        }
        return camera.zoom(zoomIndex);
    }

    public boolean takePhoto() {
        if (!isAvailable()) {
            return false;
        }
        // CameraListener.onTakenPhoto has an empty body, so photo data from this call is not
        // forwarded to the listener.
        return camera.takePhoto();
    }

    // 录音相关接口实现和回调。
    public boolean checkAudioPermission(){
        if (!isAvailable()) {
            return false;
        }
        // Returns false both when the recorder is unavailable and when no capturer exists, as with
        // the SimpleRecorder type.
        return audio != null && audio.checkAudioPermission();
    }

    public boolean startAudio(){
        if (!isAvailable()) {
            return false;
        }
        try {
            // With no capturer this does nothing and the method still returns true.
            if(audio != null) {
                audio.start();
            }
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454660;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }
        return true;
    }

    public boolean stopAudio(){
        if (!isAvailable()) {
            return false;
        }
        try {
            if(audio != null) {
                audio.stop();
            }
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454661;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }
        return true;
    }

    // 闪光灯相关接口以及回调
    public boolean openFlash() {
        if (!isAvailable()) {
            return false;
        }
        // Flash changes are also reported asynchronously, as messages 259 (opened) and 260
        // (closed).
        return camera.openFlash();
    }

    public boolean closeFlash() {
        if (!isAvailable()) {
            return false;
        }
        return camera.closeFlash();
    }

    public boolean isFlashOpen() {
        if (!isAvailable()) {
            return false;
        }
        return camera.isFlashOpen();
    }

    public boolean isFlashSupported() {
        if (!isAvailable()) {
            return false;
        }
        return camera.isFlashSupported();
    }



    // 录制相关接口以及回调
    public boolean setRecordSpeed(float recordSpeed) {
        if (!isAvailable()) {
            return false;
        }
        return videoRecorder.setRecordSpeed(recordSpeed);
    }

    public float getRecordSpeed() {
        if (!isAvailable()) {
            return -1;
        }
        return videoRecorder.getRecordSpeed();
    }

    public boolean startRecord() {
        if (!isAvailable()) {
            return false;
        }

        // Fails before a preview size has been confirmed, or when the output size does not suit
        // the recorder type. In either case verifyResolution also posts the explanatory error.
        if (!verifyResolution()) {
            return false;
        }

        try {
            // The current camera, preview rotation and facing are handed to the recorder on every
            // start, so a clip started after switchCamera() uses the camera then in use.
            videoRecorder.setCamera(camera.getCamera(), camera.getPreviewDegree(), camera.isCameraFront());
            // Passes the orientation last rounded by the orientation listener: 0, 90, 180 or 270.
            videoRecorder.startRecord(this.orientation);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454662;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }

        return true;
    }

    public boolean startRecordAt(int index) {
        if (!isAvailable()) {
            return false;
        }

        if (!verifyResolution()) {
            return false;
        }

        try {
            videoRecorder.setCamera(camera.getCamera(), camera.getPreviewDegree(), camera.isCameraFront());
            // Same as startRecord, except that the index is passed through to the recorder's
            // startRecordAt.
            videoRecorder.startRecordAt(this.orientation, index);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454662;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }

        return true;
    }

    public boolean stopRecord() {
        if (!isAvailable()) {
            return false;
        }

        try {
            // Stopping is not checked against resolutionSupported, so a recording can be stopped
            // whenever the recorder is available.
            videoRecorder.stopRecord(true);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454663;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }

        return true;
    }

    public int getRecordState() {
        if (!isAvailable()) {
            return -1;
        }
        // Returns -1 when unavailable, which is distinct from the RECORD_STATE_* values 0 to 2.
        return videoRecorder.getRecordState();
    }

    public ReadOnlyList<Clip> getClips() {
        if (!isAvailable()) {
            // Returns null when unavailable; getRecordLength treats that as a total of 0.
            return null;
        }
        return videoRecorder.getClips();
    }

    public long getRecordLength() {
        // Sums getDuration() over all clips in list order; for example, clips of 1200 and 800 give
        // 2000. Returns 0 when the recorder is unavailable or has no clips; in the uninitialized
        // case, isAvailable() also posts an error.
        long totalLength = 0;
        ReadOnlyList<Clip> clips = getClips();
        if (clips == null) {
            return totalLength;
        }
        for (int i = 0; i < clips.size(); i++) {
            totalLength += clips.get(i).getDuration();
        }
        return totalLength;
    }

    public boolean deleteClip() {
        if (!isAvailable()) {
            return false;
        }

        try {
            // The deletion itself is reported when the recorder calls onClipDeleted, which is
            // posted as message 770.
            videoRecorder.deleteClip();
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454664;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }

        return true;
    }

    public boolean deleteClip(int index) {
        if (!isAvailable()) {
            return false;
        }

        try {
            // Shares its fallback error code with the no-argument deleteClip.
            videoRecorder.deleteClip(index);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454664;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }

        return true;
    }

    public boolean moveClip(int from, int to) {
        if (!isAvailable()) {
            return false;
        }
        try {
            // The move is reported through onClipMoved, which is posted as message 769 with both
            // indices.
            videoRecorder.moveClip(from, to);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454665;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }
        return true;
    }

    public boolean compose(String outputPath) {
        if (!isAvailable()) {
            return false;
        }
        try {
            // Returning true only means compose did not throw. Begin, progress and the output path
            // arrive later as messages 1024, 1025 and 1026.
            videoRecorder.compose(outputPath);
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454672;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
            return false;
        }
        return true;
    }

    public static boolean clearDefaultCache(Context context) {
        // Builds the same temp directory path that createVideoRecorder hands to the video
        // recorder. Being static, it needs no Recorder instance.
        String cacheFileDir = VideoFileUtil.getExternalFilesDir(context).getAbsolutePath()
            + "/zenvelor_recorder/temp/";
        File directory = new File(cacheFileDir);
        // Returns true whenever the directory existed, without checking what deleteDir removed.
        // Returns false when the path is missing or is not a directory.
        if (directory.exists() && directory.isDirectory()) {
            VideoFileUtil.deleteDir(directory);
            return true;
        }
        return false;
    }

    /* 回收内存。 */
    public void release() {
        // 已释放过时不做操作
        if (this.released) {
            // A second call does nothing. This also runs when initialize() never succeeded, which
            // is why each module is null-checked before use.
            return;
        }

        // 回收方向监听
        if (orientationListener != null) {
            // Disabled first, so no further orientation updates arrive while the modules are being
            // torn down.
            orientationListener.disable();
        }

        if (audio != null) {
            try {
                // A failing release is reported but does not stop the teardown, and the field is
                // cleared either way.
                audio.release();
            } catch (Exception e) {
                ErrorStruct error = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    error.code = ((CodeMessageException) e).getCode();
                } else {
                    error.code = 8454673;
                }
                error.msg = e.getMessage();
                postMessage(0, error);
            }
            audio = null;
        }
        audioListener = null;
        // 回收相机资源
        if (camera != null) {
            camera.release();
            camera = null;
        }
        cameraListener = null;
        surfaceCallback = null;

        // 回收视频录制器资源
        if (videoRecorder != null) {
            try {
                // Handled like the audio release above: the error is posted, the field is cleared,
                // and the teardown continues.
                videoRecorder.release();
            } catch (Exception e) {
                ErrorStruct error = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    error.code = ((CodeMessageException) e).getCode();
                } else {
                    error.code = 8454673;
                }
                error.msg = e.getMessage();
                postMessage(0, error);
            }
            videoRecorder = null;

        }
        videoRecorderListener = null;

        // 回收渲染器
        if (cameraRenderer != null) {
            cameraRenderer.release();
            cameraRenderer = null;
        }

        // 释放Handler
        handler.release();

        // 回收Activity、GLSurfaceView引用
        activity = null;
        glSurfaceView = null;

        // 标记
        this.released = true;
        // onReleased is called directly here rather than through the handler, so it runs on the
        // thread that called release(), before release() returns.
        if (this.listener != null) {
            this.listener.onReleased();
        }
    }

    /* 参数校验 */
    protected void validateParameters() throws Exception {
        // 帧率
        if (parameters.getFrameRate() < 15 || parameters.getFrameRate() > 30) {
            throw new CodeMessageException(8454657, "录制帧率取值范围必须大于等于15,小于等于30");
        }

        // 码率
        if (parameters.getBitRate() < 600000 || parameters.getBitRate() > 5000000) {
            throw new CodeMessageException(8454657, "录制码率取值范围必须大于等于600000,小于等于5000000");
        }

        // 编码格式
        if (parameters.getEncoderFormat() != 0 && parameters.getEncoderFormat() != 1) {
            // Only 0 and 1 are accepted; createConfig later hands this value to
            // RecorderConfig.createRecorderConfig.
            throw new CodeMessageException(8454657, "编码格式设置错误，请选择支持的编码格式");
        }

        EntityGeneratorProtocol.EntityGenerator recorderGenerator = null;

        // Recorder、Frame
        String recorderName = parameters.getRecorder();
        // Each recorder type needs its own generator registered. FFmpegRecorder also needs the
        // Frame generator, HardRecorder needs HardCodecFrame, and SoftRecorder needs the one named
        // by parameters.getFrame(). Any other name, including null, reaches the final else and
        // throws.
        if ("FFmpegRecorder".equals(recorderName)) {
            recorderGenerator = EntityGeneratorProtocol.getGenerator(recorderName);
            if (recorderGenerator == null) {
                throw new CodeMessageException(8454657
                    , "无法找到FFmpegRecorder生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
            if (EntityGeneratorProtocol.getGenerator("Frame") == null) {
                throw new CodeMessageException(8454657
                    , "无法找到Frame生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        } else if ("SimpleRecorder".equals(recorderName)) {
            recorderGenerator = EntityGeneratorProtocol.getGenerator(recorderName);
            if (recorderGenerator == null) {
                throw new CodeMessageException(8454657
                    , "无法找到SimpleRecorder生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        } else if ("HardRecorder".equals(recorderName)) {
            recorderGenerator = EntityGeneratorProtocol.getGenerator(recorderName);
            if (recorderGenerator == null) {
                throw new CodeMessageException(8454657
                    , "无法找到HardRecorder生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
            if (EntityGeneratorProtocol.getGenerator("HardCodecFrame") == null) {
                throw new CodeMessageException(8454657
                    , "无法找到HardCodecFrame生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        } else if ("SoftRecorder".equals(recorderName)) {
            recorderGenerator = EntityGeneratorProtocol.getGenerator(recorderName);
            if (recorderGenerator == null) {
                throw new CodeMessageException(8454657
                    , "无法找到SoftRecorder生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
            if (EntityGeneratorProtocol.getGenerator(parameters.getFrame()) == null) {
                throw new CodeMessageException(8454657
                    , "无法找到HardCodecFrame生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        } else {
            throw new CodeMessageException(8454657
                , "不支持的Recorder类型：" + recorderName);
        }

        // Audio
        if(null!=recorderGenerator){
            // The recorder class reports its audio sample type through a static method invoked by
            // name. A null result keeps audioType at its default of 1.
            Integer tmpAudioType = (Integer) recorderGenerator.invokeStaticMethod("getSupportAudioType", null);
            if (tmpAudioType != null) {
                audioType = tmpAudioType;
            }
        }

        // Timeline、Frame
        if (parameters.isUseEffect()) {
            if (EntityGeneratorProtocol.getGenerator("Timeline") == null) {
                throw new CodeMessageException(8454657
                    , "无法找到Timeline生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
            if (EntityGeneratorProtocol.getGenerator("Frame") == null) {
                throw new CodeMessageException(8454657
                    , "无法找到Frame生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        }

        // SoundTouch
        if (parameters.isUseSoundTouch()) {
            // Only checked when SoundTouch is enabled; otherwise its absence is accepted.
            if (EntityGeneratorProtocol.getGenerator("SoundTouch") == null) {
                throw new CodeMessageException(8454657
                    , "无法找到SoundTouch生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        }
    }

    /* 创建Recorder配置信息 */
    protected void createConfig() {
        // The validated encoder format selects the base config. Output size, frame rate and
        // bitrate are then copied from the parameters, and createAudio and createVideoRecorder
        // both read the result.
        recorderConfig = RecorderConfig.createRecorderConfig(parameters.getEncoderFormat());
        recorderConfig.targetWidth = parameters.getWidth();
        recorderConfig.targetHeight = parameters.getHeight();
        recorderConfig.frameRate = parameters.getFrameRate();
        recorderConfig.videoBitrate = parameters.getBitRate();
    }

    /**
     * Bridges renderer callbacks into the recorder. Rendered textures feed the video recorder,
     * while loaded JSON and errors become handler messages 1280 and 0.
     */
    protected class CameraRendererListener implements CameraRenderer.ICameraRendererListener {

        @Override
        public void onRendering(int textureId, TextureBundle textureBundle) {
            // Copies the field into a local, so the null check and the call see the same reference
            // even if release() clears the field in between.
            Recorder2 recorder = videoRecorder;
            // Textures are recorded only for input pixel format 43. Format 21 uses the preview
            // byte path in CameraListener instead, so for each of those two formats only one path
            // feeds frames.
            if (recorder != null && parameters.getInputPixelFormat() == 43) {
                recorder.recordTexture(textureId, textureBundle);
            }
        }

        @Override
        public void onJsonLoaded(JSONObject jsonObject) {
            postMessage(1280, jsonObject);
        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct error = new ErrorStruct();
            error.code = code;
            error.msg = msg;
            postMessage(0, error);
        }
    }

    /* 创建CameraRenderer */
    protected void createCameraRenderer() {
        // Needs camera and glSurfaceView already set, which is why createCamera runs first in
        // initialize(). The renderer is sized to the requested output width and height.
        cameraRenderer = new CameraRenderer(camera, glSurfaceView, new CameraRendererListener()
            , parameters.getWidth(), parameters.getHeight());
    }

    /**
     * Turns camera callbacks into handler messages: 256 opened, 261 previewed, 257 closed, 258
     * switched, 259 and 260 flash, 0 error. It also feeds preview bytes and the confirmed preview
     * size to the renderer and the video recorder.
     */
    protected class CameraListener implements ICameraListener {

        @Override
        public void onCameraPreOpen() {
            // DO NOTHING
        }

        @Override
        public void onCameraOpened(boolean success) {
            postMessage(256, success);
        }

        @Override
        public void onCameraPreviewed(boolean success) {
            postMessage(261, success);
        }

        @Override
        public void onCameraClosed(boolean success) {
            postMessage(257, success);
        }

        @Override
        public void onCameraSwitched(boolean success) {
            postMessage(258, success);
        }

        @Override
        public void onFlashOpened() {
            postMessage(259, null);
        }

        @Override
        public void onFlashClosed() {
            postMessage(260, null);
        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct error = new ErrorStruct();
            error.code = code;
            error.msg = msg;
            postMessage(0, error);
        }

        @Override
        public void onPreviewFrame(byte[] datas, int width, int height, int format, boolean isFront) {
            // Raw preview bytes are recorded only for input pixel format 21, the same condition
            // that createCamera uses for its byte-frame flag.
            if (videoRecorder != null && parameters.getInputPixelFormat() == 21) {
                videoRecorder.recordPreviewFrame(datas, width, height, format, isFront);
            }
        }

        @Override
        public void onPreviewSizeConfirmed(int width, int height, int degree) {
            // Stored so that verifyResolution can include the camera size in its error text.
            previewWidth = width;
            previewHeight = height;
            if (cameraRenderer != null) {
                // Re-enables rendering after switchCamera() disabled it, and asks the view for a
                // new frame before the renderer receives the new image size, rotation and facing.
                cameraRenderer.setEnable(true);
                glSurfaceView.requestRender();
                cameraRenderer.setImageSize(width, height, degree, camera.isCameraFront());
            }
            if (videoRecorder != null) {
                videoRecorder.setPreviewSize(width, height);
            }
            // Support is recomputed on every confirmation, so switching to a camera with a
            // different preview size can allow or block recording. verifyResolution then posts an
            // error at once if the new size is unsupported, before any recording is attempted.
            resolutionSupported = isSizeSupported(parameters.getWidth(), parameters.getHeight()
                , previewWidth, previewHeight, degree);
            verifyResolution();
        }

        @Override
        public void onTakenPhoto(byte[] data, int format) {
        }

        @Override
        public void onGetCameraOptimalSize(int width, int height) {
            // DO NOTHING.
        }
    }

    /* 创建Camera */
    protected void createCamera() {
        cameraListener = new CameraListener();
        // The last argument asks the controller for byte preview frames; it is true only for input
        // pixel format 21.
        camera = new CameraController(activity, cameraListener, parameters.getWidth(), parameters.getHeight()
            , parameters.getInputPixelFormat() == 21);
    }

    /**
     * Passes captured samples to the video recorder in whichever sample type audioType selects,
     * and reports capture errors as message 0.
     */
    protected class AudioListener implements IAudioListener {


        @Override
        public void onAudioOutput(short[] samples, int size) {
            // With audioType 1 only this short[] overload records; for any other value these
            // samples are dropped.
            if (videoRecorder != null && 1 == audioType) {
                videoRecorder.recordAudio(size, samples);
            }
        }

        @Override
        public void onAudioOutput(byte[] samples, int size) {
            if (videoRecorder != null && 16 == audioType) {
                videoRecorder.recordAudio(size, samples);
            }
        }

        @Override
        public void onAudioError(int code, String msg) {
            ErrorStruct error = new ErrorStruct();
            error.code = code;
            error.msg = msg;
            postMessage(0, error);
        }
    }

    /* 创建Audio */
    protected void createAudio() {
        audioListener = new AudioListener();
        audio = new Audio(recorderConfig, audioListener, audioType);
        try {
            // A failure here is reported but does not fail initialize(). The capturer object is
            // kept, and createVideoRecorder still reads its sample rate.
            audio.initialize();
        } catch (Exception e) {
            ErrorStruct error = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                error.code = ((CodeMessageException) e).getCode();
            } else {
                error.code = 8454674;
            }
            error.msg = e.getMessage();
            postMessage(0, error);
        }
    }

    /**
     * Relays recorder events to the listener. Most become handler messages in the 512, 768 and
     * 1024 ranges, but onRecordingFrame goes to the listener directly, on whatever thread calls
     * it.
     */
    protected class VideoRecorderListener implements RecordListener {
        @Override
        public void onRecordStarted(int index) {
            postMessage(512, new Integer(index));
        }
        @Override
        public void onRecordingFrame(BaseFrame frame){
            if(listener != null) {
                listener.onRecordingFrame(frame);
            }
        }
        @Override
        public void onRecording(int index, long complete) {
            // Once the summed clip durations reach maxRecordLength, stopRecord() is called from
            // inside this callback, and the progress message is still posted afterwards. For
            // example, with a cap of 15000 and clips totalling 15010, recording stops.
            if ((int) getRecordLength() >= maxRecordLength) {
                stopRecord();
            }
            // Packed as Object[] {Integer, Long}; the handler's case 513 unpacks them in that
            // order.
            Object[] args = {new Integer(index), new Long(complete)};
            postMessage(513, args);
        }

        @Override
        public void onRecordStopped(int index) {
            postMessage(514, new Integer(index));
        }

        @Override
        public void onClipAdded(int index) {
            postMessage(768, new Integer(index));
        }

        @Override
        public void onClipMoved(int from, int to) {
            // Autoboxed into an Integer[], which case 769 casts back. If the array type did not
            // match, the handler's catch would swallow the resulting exception and the event would
            // be lost.
            Integer[] args = {from, to};
            postMessage(769, args);
        }

        @Override
        public void onClipDeleted(int index) {
            postMessage(770, new Integer(index));
        }

        @Override
        public void onClipStateChanged(int index) {
            postMessage(771, new Integer(index));
        }

        @Override
        public void onClipDataChanged(int from, String toFile){
            // Packed as Object[] {Integer, String}, which case 772 unpacks.
            Object[] args = {new Integer(from), toFile};
            postMessage(772, args);
        }

        @Override
        public void onComposeBegin() {
            postMessage(1024, null);
        }

        @Override
        public void onComposing(int progress) {
            postMessage(1025, progress);
        }

        @Override
        public void onComposeFinished(String outputPath) {
            postMessage(1026, outputPath);
        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct error = new ErrorStruct();
            error.code = code;
            error.msg = msg;
            postMessage(0, error);
        }
    }

    /* 创建VideoRecorder */
    protected void createVideoRecorder() {
        videoRecorderListener = new VideoRecorderListener();
        // Clips go under the app's external files directory in zenvelor_recorder/temp, the same
        // directory that clearDefaultCache deletes.
        String targetPath = VideoFileUtil.getExternalFilesDir(activity.getApplicationContext()).getAbsolutePath()
            + "/zenvelor_recorder/temp/";
        // The sample rate comes from the capturer when one exists, and is 0 otherwise, as with
        // SimpleRecorder.
        videoRecorder = new VideoRecorderImpl(parameters, targetPath, recorderConfig, 0
            , audio==null?0:audio.getAudioInfo().sampleRate, videoRecorderListener);
    }

    /* 创建方向监听 */
    protected void setupOrientationListener() {
        orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientationValue) {
                // Rounds the sensor angle to the nearest multiple of 90 and folds 360 back to 0.
                // For example, 44 gives 0, 46 gives 90, and 316 gives 0 (361 / 90 = 4, times 90 =
                // 360, mod 360 = 0). The unknown value -1 is ignored, so the last valid one is kept.
                if (orientationValue == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                Recorder.this.orientation = (orientationValue + 45) / 90 * 90 % 360;
            }
        };

        // If the device cannot report orientation, the listener is never enabled and orientation
        // stays at 0. release() still calls disable() on it.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /* 校验分辨率是否被支持 */
    protected boolean verifyResolution() {
        // While the size is unsupported, every call posts an error naming both the requested
        // output size and the camera preview size. Before any preview exists, the camera size
        // reads 0*0.
        if (!resolutionSupported) {
            ErrorStruct error = new ErrorStruct();
            error.code = 8454676;
            error.msg = "该分辨率不支持此编码格式，输出宽高："
                + parameters.getWidth() + "*" + parameters.getHeight()
                + "，相机宽高：" + previewWidth + "*" + previewHeight;
            postMessage(0, error);
        }
        return resolutionSupported;
    }

    protected boolean isSizeSupported(int width, int height
        , int previewWidth, int previewHeight, int degree) {
        boolean supported = true;

        // A preview rotated by 90 or 270 degrees is compared in its displayed orientation: for
        // example, 1280x720 at 90 degrees becomes 720x1280, which matches a 720x1280 output.
        if (degree == 90 || degree == 270) { // swap width, height
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }

        String recorderName = parameters.getRecorder();
        // Odd dimensions are rejected for every recorder type; for example, 721x1280 fails.
        if (width % 2 != 0 || height % 2 != 0) { // 宽高必须为偶数
            supported = false;
        } else if ("FFmpegRecorder".equals(recorderName)) {
            // DO NOTHING.
        } else if ("SimpleRecorder".equals(recorderName)) {
            // SimpleRecorder needs an exact match after the swap.
            if (width != previewWidth || height != previewHeight) { // 必须与预览尺寸一致
                supported = false;
            }
        } else if ("HardRecorder".equals(recorderName)) {
            // HardRecorder only needs equal aspect ratios, compared as floats: a 540x960 output
            // against a 720x1280 preview gives 0.5625 on both sides and passes.
            if ((float) width / height != (float) previewWidth / previewHeight) { // 必须等比例
                supported = false;
            }
        } else if ("SoftRecorder".equals(recorderName)) {
            // DO NOTHING.
        } else {
            // Unknown recorder types are unsupported; validateParameters has already rejected them
            // during initialize().
            supported = false;
        }

        return supported;
    }

    protected boolean isAvailable() {
        // Only the uninitialized case posts an error. After release(), calls are refused without
        // any message.
        if (!initialized) {
            ErrorStruct error = new ErrorStruct();
            error.code = 8454675;
            error.msg = "Recorder未初始化，请先调用initialize()方法。";
            postMessage(0, error);
            return false;
        }
        if (released) {
            return false;
        }
        return true;
    }

    protected void postMessage(int what, Object obj) {
        // Takes a pooled Message and leaves obj unset when null. The handler casts obj according
        // to what, so the posted object type must match the case that reads it.
        Message message = Message.obtain();
        message.what = what;
        if (obj != null) {
            message.obj = obj;
        }
        handler.sendMessage(message);
    }

    /**
     * Dispatches posted messages on the main looper to the matching IRecorderListener method,
     * reaching the Recorder through the reference held by MemorySafetyHandler.
     */
    protected static class MainHandler extends MemorySafetyHandler<Recorder> {

        public MainHandler(Recorder referencedObject, Looper looper) {
            super(referencedObject, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Recorder that;
            try{
                that = mOperatedEntityReference.get();
                // If the reference yields null, the message is dropped.
                if (that == null){
                    return;
                }
                switch (msg.what) {
                    // ------------- 错误处理 -------------
                    case 0: {
                        // Each case checks the listener first, so a Recorder built with a null
                        // listener ignores every event.
                        if (that.listener != null) {
                            ErrorStruct error = (ErrorStruct) msg.obj;
                            that.listener.onError(error.code, error.msg);
                        }
                        break;
                    }
                    // ------------- 录制器 -------------
                    case 1: {
                        if (that.listener != null) {
                            that.listener.onInitialized();
                        }

                        break;
                    }
                    case 2: {
                        if (that.listener != null) {
                            that.listener.onReleased();
                        }
                        break;
                    }
                    // ------------- 相机 -------------
                    case 256: {
                        if (that.listener != null) {
                            Boolean success = (Boolean) msg.obj;
                            that.listener.onCameraOpened(success);
                        }
                        break;
                    }
                    case 261: {
                        if (that.listener != null) {
                            Boolean success = (Boolean) msg.obj;
                            that.listener.onCameraPreviewed(success);
                        }
                        break;
                    }
                    case 257: {
                        if (that.listener != null) {
                            Boolean success = (Boolean) msg.obj;
                            that.listener.onCameraClosed(success);
                        }

                        break;
                    }
                    case 258: {
                        if (that.listener != null) {
                            Boolean success = (Boolean) msg.obj;
                            that.listener.onCameraSwitched(success);
                        }
                        break;
                    }
                    // ------------- 闪光灯 -------------
                    case 259: {
                        if (that.listener != null) {

                            that.listener.onFlashOpened();
                        }
                        break;
                    }
                    case 260: {
                        if (that.listener != null) {
                            that.listener.onFlashClosed();
                        }
                        break;
                    }
                    // ------------- 录制相关 -------------
                    case 512: {
                        if (that.listener != null) {
                            Integer index = (Integer) msg.obj;
                            that.listener.onRecordStarted(index);
                        }
                        break;
                    }
                    case 513: {
                        if (that.listener != null) {
                            Object[] args = (Object[]) msg.obj;
                            Integer index = (Integer) args[0];
                            // The order matches the Object[] built in
                            // VideoRecorderListener.onRecording: index first, then completed
                            // length.
                            Long complete = (Long) args[1];
                            that.listener.onRecording(index, complete);
                        }

                        break;
                    }
                    case 514: {
                        if (that.listener != null) {
                            Integer index = (Integer) msg.obj;
                            that.listener.onRecordStopped(index);
                        }
                        break;
                    }
                    case 768: {
                        if (that.listener != null) {
                            Integer index = (Integer) msg.obj;
                            that.listener.onClipAdded(index);
                        }
                        break;
                    }
                    case 769: {
                        if (that.listener != null) {
                            Integer[] args = (Integer[]) msg.obj;
                            that.listener.onClipMoved(args[0], args[1]);
                        }

                        break;
                    }
                    case 770: {
                        if (that.listener != null) {
                            Integer index = (Integer) msg.obj;
                            that.listener.onClipDeleted(index);
                        }
                        break;
                    }
                    case 771: {
                        if (that.listener != null) {
                            Integer index = (Integer) msg.obj;
                            that.listener.onClipStateChanged(index);
                        }
                        break;
                    }
                    case 772 :{
                        if (that.listener != null) {
                            Object[] args = (Object[]) msg.obj;
                            that.listener.onClipDataChanged((Integer)args[0], (String)args[1]);
                        }
                        break;
                    }
                    case 1024: {
                        if (that.listener != null) {
                            that.listener.onComposeBegin();
                        }
                        break;
                    }
                    case 1025: {
                        if (that.listener != null) {
                            Integer progress = (Integer) msg.obj;
                            that.listener.onComposing(progress);
                        }
                        break;
                    }
                    case 1026: {
                        if (that.listener != null) {
                            String outputPath = (String) msg.obj;
                            that.listener.onComposeFinished(outputPath);
                        }
                        break;
                    }
                    // ------------- 特效加载 -------------
                    case 1280: {
                        if (that.listener != null) {
                            // A null obj is passed through as null rather than cast.
                            JSONObject jsonObject = (msg.obj != null) ? (JSONObject) (msg.obj) : null;
                            that.listener.onJsonLoaded(jsonObject);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (Exception e){
                // Any exception from a bad cast or from the listener itself is printed and
                // swallowed, so a failing callback does not propagate out of the main looper's
                // dispatch.
                e.printStackTrace();
            }
        }
    }

}
