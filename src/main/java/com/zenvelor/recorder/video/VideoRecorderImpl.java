package com.zenvelor.recorder.video;

import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.RecorderParameters;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分段视频录制器：每段由一个ClipRecorder写入临时文件，合成时按顺序读出各段写入一个文件。
 */
public class VideoRecorderImpl implements Recorder2 {
    private static final String TAG = "VideoRecorderImpl";

    private final RecorderParameters parameters;
    private final String tempDir;
    private final RecorderConfig config;
    private final int audioSampleRate;
    private RecordListener listener;

    private final List<Clip> clips = Collections.synchronizedList(new ArrayList<Clip>());
    private final List<ClipRecorder> clipRecorders = Collections.synchronizedList(new ArrayList<ClipRecorder>());
    private final ReadOnlyList<Clip> readOnlyClips = new ReadOnlyList<>(clips);
    private final FrameDropStrategy dropStrategy = new FrameDropStrategy();

    private volatile int recordState = 0;
    private int clipIndex;
    private ClipRecorder currentRecorder;
    private Clip currentClip;
    private long clipStartTime;
    private float recordSpeed = 1.0f;
    private Camera camera;
    private int cameraDegree;
    private boolean cameraFront;
    private int previewWidth;
    private int previewHeight;

    public VideoRecorderImpl(RecorderParameters parameters, String tempDir, RecorderConfig config, int clipIndex,
                             int audioSampleRate, RecordListener listener) {
        this.parameters = parameters;
        this.tempDir = tempDir;
        this.config = config;
        this.clipIndex = clipIndex;
        this.audioSampleRate = audioSampleRate;
        this.listener = listener;
        new File(tempDir).mkdirs();
    }

    /* 速度大于0，录制时间戳按速度缩放 */
    @Override
    public boolean setRecordSpeed(float speed) {
        if (speed <= 0 || recordState == 1) {
            return false;
        }
        recordSpeed = speed;
        return true;
    }

    @Override
    public float getRecordSpeed() {
        return recordSpeed;
    }

    @Override
    public void setCamera(Camera camera, int degree, boolean front) {
        this.camera = camera;
        this.cameraDegree = degree;
        this.cameraFront = front;
    }

    @Override
    public void startRecord(int orientation) throws Exception {
        startRecordAt(orientation, clips.size());
    }

    @Override
    public synchronized void startRecordAt(int orientation, int index) throws Exception {
        if (recordState != 0) {
            throw new CodeMessageException(8454662, "正在录制或合成，无法开始录制");
        }
        if (index < 0 || index > clips.size()) {
            throw new CodeMessageException(8454662, "片段位置超出范围：" + index);
        }
        String baseName = VideoFileUtil.createName(System.currentTimeMillis()) + "_" + (clipIndex++);
        String clipPath = tempDir + baseName + "_raw.mp4";
        BaseRecorder recorder = createRecorder(clipPath);
        try {
            recorder.setCamera(camera, cameraDegree, cameraFront);
            recorder.setPreviewSize(previewWidth, previewHeight);
            recorder.initialize();
            recorder.startRecording();
        } catch (Exception e) {
            recorder.release();
            throw e;
        }

        Clip clip = new Clip();
        clip.orientation = orientation;
        clip.state = 1;
        clip.path = clipPath;
        ClipRecorder clipRecorder = new ClipRecorder(new ClipFinishedCallback());
        clipRecorder.recorder = recorder;
        clipRecorder.clipPath = clipPath;
        clipRecorder.outputDir = tempDir;
        clipRecorder.fileBaseName = baseName;
        clipRecorder.currentClip = clip;
        clipRecorder.startTime = SystemClock.elapsedRealtime();
        clips.add(index, clip);
        clipRecorders.add(index, clipRecorder);

        currentClip = clip;
        currentRecorder = clipRecorder;
        clipStartTime = clipRecorder.startTime;
        dropStrategy.reset();
        clipRecorder.start();
        recordState = 1;
        listener.onClipAdded(index);
        listener.onRecordStarted(index);
    }

    /* 参数：输出路径、宽、高、声道数、帧率、码率、视频质量、视频编码、音频编码、采样率 */
    private BaseRecorder createRecorder(String path) throws Exception {
        int sampleRate = audioSampleRate > 0 ? audioSampleRate : config.sampleAudioRateInHz;
        BaseRecorder recorder = EntityGeneratorProtocol.generateEntity(parameters.getRecorder(), new Object[]{path,
                parameters.getWidth(), parameters.getHeight(), config.audioChannels, parameters.getFrameRate(),
                parameters.getBitRate(), config.videoQuality, config.videoCodec, config.audioCodec, sampleRate});
        if (recorder == null) {
            throw new CodeMessageException(8454662, "无法生成录制器：" + parameters.getRecorder());
        }
        return recorder;
    }

    @Override
    public synchronized void stopRecord(boolean keepClip) throws Exception {
        if (recordState != 1) {
            return;
        }
        recordState = 0;
        int index = clips.indexOf(currentClip);
        currentClip.state = 2;
        currentRecorder.finish(keepClip);
        ClipRecorder stopped = currentRecorder;
        currentRecorder = null;
        currentClip = null;
        listener.onRecordStopped(index);
        listener.onClipStateChanged(index);
        if (!keepClip) {
            removeClip(index, stopped);
        }
    }

    @Override
    public int getRecordState() {
        return recordState;
    }

    @Override
    public ReadOnlyList<Clip> getClips() {
        return readOnlyClips;
    }

    @Override
    public Clip getClip(int index) {
        return clips.get(index);
    }

    @Override
    public void deleteClip() throws Exception {
        deleteClip(clips.size() - 1);
    }

    @Override
    public synchronized void deleteClip(int index) throws Exception {
        if (recordState != 0) {
            throw new CodeMessageException(8454664, "正在录制或合成，无法删除片段");
        }
        if (index < 0 || index >= clips.size()) {
            throw new CodeMessageException(8454664, "没有可删除的片段：" + index);
        }
        removeClip(index, clipRecorders.get(index));
    }

    /* 删除片段并释放其录制器，录制器会删除片段文件 */
    private void removeClip(int index, ClipRecorder clipRecorder) {
        clips.remove(index);
        clipRecorders.remove(clipRecorder);
        clipRecorder.release();
        listener.onClipDeleted(index);
    }

    @Override
    public synchronized void moveClip(int fromIndex, int toIndex) throws Exception {
        if (recordState != 0) {
            throw new CodeMessageException(8454665, "正在录制或合成，无法移动片段");
        }
        if (fromIndex < 0 || fromIndex >= clips.size() || toIndex < 0 || toIndex >= clips.size()) {
            throw new CodeMessageException(8454665, "片段位置超出范围：" + fromIndex + "," + toIndex);
        }
        clips.add(toIndex, clips.remove(fromIndex));
        clipRecorders.add(toIndex, clipRecorders.remove(fromIndex));
        listener.onClipMoved(fromIndex, toIndex);
    }

    /**
     * 先结束正在录制的片段，再在线程池中等待各片段写完，按顺序写入outputDir下的新文件。
     * 完成时回调JSON：out_path为文件路径，duration为总时长。
     */
    @Override
    public synchronized void compose(String outputDir) throws Exception {
        stopRecord(true);
        if (recordState != 0) {
            throw new CodeMessageException(8454672, "正在合成");
        }
        if (clips.isEmpty()) {
            throw new CodeMessageException(8454672, "没有可合成的片段");
        }
        new File(outputDir).mkdirs();
        final String outputPath = new File(outputDir, VideoFileUtil.createName(System.currentTimeMillis()) + ".mp4")
                .getAbsolutePath();
        final List<Clip> composeClips = new ArrayList<>(clips);
        recordState = 2;
        ThreadPoolHelper.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onComposeBegin();
                    long duration = composeClips(composeClips, outputPath);
                    recordState = 0;
                    JSONObject result = new JSONObject();
                    result.put("out_path", outputPath);
                    result.put("duration", duration);
                    listener.onComposeFinished(result.toString());
                } catch (Exception e) {
                    Log.d(TAG, "compose failed: " + e.getMessage());
                    recordState = 0;
                    listener.onError(8454672, "合成失败：" + e.getMessage());
                }
            }
        });
    }

    private long composeClips(List<Clip> composeClips, String outputPath) throws Exception {
        for (Clip clip : composeClips) {
            for (int wait = 0; clip.state != 3; wait += 20) {
                if (wait > 10000) {
                    throw new CodeMessageException(8454672, "片段未写完：" + clip.path);
                }
                Thread.sleep(20);
            }
        }
        BaseRecorder recorder = createRecorder(outputPath);
        BaseFrame frame = null;
        long offset = 0;
        try {
            recorder.initialize();
            recorder.startRecording();
            frame = EntityGeneratorProtocol.generateEntity(parameters.getFrame(), null);
            for (int i = 0; i < composeClips.size(); i++) {
                Clip clip = composeClips.get(i);
                FFmpegGrabber grabber = EntityGeneratorProtocol.generateEntity("FFmpegGrabber", new Object[]{clip.path});
                try {
                    grabber.start();
                    while (grabber.grabFrame((com.zenvelor.codec.ffmpeg.Frame) frame)) {
                        if (frame.hasVideoFrame()) {
                            recorder.setTimeStamp(offset + frame.getTimeStamp());
                            recorder.recordVideoFrame(frame);
                        }
                        if (frame.hasAudioFrame()) {
                            recorder.recordAudioSample(frame.getSampleData(), 1, frame.getSampleSize());
                        }
                    }
                } finally {
                    grabber.release();
                }
                offset += clip.getDuration();
                listener.onComposing((i + 1) * 100 / composeClips.size());
            }
        } finally {
            try {
                recorder.stopRecording();
            } finally {
                recorder.release();
                if (frame != null) {
                    frame.release();
                }
            }
        }
        return offset;
    }

    @Override
    public void release() throws Exception {
        stopRecord(false);
        synchronized (this) {
            for (ClipRecorder clipRecorder : clipRecorders) {
                clipRecorder.release();
            }
            clipRecorders.clear();
            clips.clear();
        }
        listener = null;
    }

    /* 纹理输入由引擎的帧从当前GL环境读取 */
    @Override
    public void recordTexture(int textureId, TextureBundle textureBundle) {
        if (recordState != 1) {
            return;
        }
        try {
            BaseFrame frame = EntityGeneratorProtocol.generateEntity(parameters.getFrame(), null);
            frame.gatherFromGL(textureId, textureBundle.width, textureBundle.height);
            queueVideoFrame(frame);
        } catch (Exception e) {
            listener.onError(8454662, "读取纹理失败：" + e.getMessage());
        }
    }

    @Override
    public void recordPreviewFrame(byte[] data, int width, int height, int degree, boolean front) {
        if (recordState != 1) {
            return;
        }
        try {
            BaseFrame frame = EntityGeneratorProtocol.generateEntity(parameters.getFrame(), null);
            frame.copyYUVData(data, width, height, 26, degree, front);
            queueVideoFrame(frame);
        } catch (Exception e) {
            listener.onError(8454662, "读取预览帧失败：" + e.getMessage());
        }
    }

    /* 按帧丢弃策略入队，更新当前片段时长 */
    private synchronized void queueVideoFrame(BaseFrame frame) {
        ClipRecorder clipRecorder = currentRecorder;
        if (recordState != 1 || clipRecorder == null) {
            frame.release();
            return;
        }
        dropStrategy.updateQueueSize(clipRecorder.videoFrameQueue.size());
        if (dropStrategy.shouldDropFrame()) {
            frame.release();
            return;
        }
        long timestamp = (long) ((SystemClock.elapsedRealtime() - clipStartTime) / recordSpeed);
        frame.setTimeStamp(timestamp);
        currentClip.duration = timestamp;
        listener.onRecordingFrame(frame);
        clipRecorder.videoFrameQueue.add(new VideoFrame(frame, timestamp));
        listener.onRecording(clips.indexOf(currentClip), timestamp);
    }

    @Override
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    @Override
    public void recordAudio(int size, short[] samples) {
        ClipRecorder clipRecorder = currentRecorder;
        if (recordState == 1 && clipRecorder != null) {
            AudioSample sample = new AudioSample();
            sample.samples = samples;
            sample.count = size;
            clipRecorder.audioSampleQueue.add(sample);
        }
    }

    @Override
    public void recordAudio(int size, byte[] samples) {
        ClipRecorder clipRecorder = currentRecorder;
        if (recordState == 1 && clipRecorder != null) {
            AudioSample sample = new AudioSample();
            sample.sampleBuffer = samples;
            sample.count = size;
            clipRecorder.audioSampleQueue.add(sample);
        }
    }

    /* 片段写完：通知状态与最终路径 */
    private class ClipFinishedCallback implements ClipRecorder.ClipCallback {
        @Override
        public void onClipFinished(Clip clip) {
            int index = clips.indexOf(clip);
            RecordListener recordListener = listener;
            if (index >= 0 && recordListener != null) {
                recordListener.onClipStateChanged(index);
                recordListener.onClipDataChanged(index, clip.path);
            }
        }
    }
}
