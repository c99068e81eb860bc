/*
 * Exports an edited video to an .mp4 file in one of two modes. When a timeline JSON is given, a
 * Timeline renders each frame with OpenGL on renderThread. Otherwise an FFmpegGrabber decodes the
 * input file on a pool thread. Either producer feeds the bounded frameQueue, and timeline audio
 * goes into frameCache. ProcessRunnable drains both into an FFmpegRecorder. The volatile flags
 * processing, renderFailed, encodeError and cancelled are shared across these threads: each side
 * stops its loop when the other side fails or the user cancels. Every outcome is sent through
 * sendMessage to ExportHandler on the main looper, which calls the listener for start, progress,
 * error, end or cancel.
 */
package com.zenvelor.editor.player;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.codec.ffmpeg.FFmpegException;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.FFmpegRecorder;
import com.zenvelor.codec.ffmpeg.Frame;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.preview.Preview;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.editor.ExportConfig;
import com.zenvelor.timeline.EmptyAudioFrame;
import com.zenvelor.timeline.FrameReleaser;
import com.zenvelor.timeline.MusicStage;
import com.zenvelor.timeline.Timeline;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频导出类
 */
public class VideoExporter {

    /**
     * 抓取源视频
     */
    private FFmpegGrabber sourceGrabber = null;

    /**
     * 背景音乐抓取器
     */
    private FFmpegGrabber musicGrabber = null;

    /**
     * 时间线
     */
    private Timeline timeline;

    /**
     * 是否是时间线模式
     */
    private boolean timelineMode = false;

    /**
     * 是否正在处理（渲染或抓取）
     */
    private volatile boolean processing = false;

    /**
     * 标识渲染的部分是否有错误
     */
    private volatile boolean renderFailed = false;

    /**
     * 正在导出
     */
    private volatile boolean exporting = false;

    /**
     * 标识编码部分是否有错误
     */
    private volatile boolean encodeError = false;

    /**
     * 是否被用户取消了
     * 用于消息回调中
     */
    private volatile boolean cancelled = false;

    /**
     * 输入视频文件路径(非时间线模式)
     */
    private String inputPath;

    /**
     * 时间线原始配置数据(时间线模式)
     */
    private JSONObject timelineJson;

    /**
     * 缓存的帧
     */
    private final FrameCache frameCache = new FrameCache();

    /**
     * 保存每一帧视频的队列
     */
    private final LinkedBlockingQueue<BaseFrame> frameQueue = new LinkedBlockingQueue<>(20);

    /**
     * 帧释放器
     */
    private final FrameReleaser frameReleaser = FrameReleaser.getInstance();

    /**
     * 导出配置
     */
    private ExportConfig exportConfig;

    /**
     * 导出信息
     */
    private ExportInfo exportInfo;

    /**
     * 最终的输出路径和宽高
     */
    private String outputPath;
    /**
     * Output size read by RenderRunnable when drawing and gathering frames. In timeline mode it is
     * first seeded from the export config and then overwritten in createRecorder. That happens
     * before RenderRunnable is queued, so the render thread sees the final values.
     */
    private int outputWidth;
    private int outputHeight;

    /**
     * 消息发送Handler
     */
    private final ExportHandler exportHandler = new ExportHandler(this, Looper.getMainLooper());

    /**
     * opengl渲染线程
     */
    private EglThread renderThread = new EglThread("ProcessThread");

    /**
     * 主线程Handler，用于投递任务到线程池
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 发送消息
     * @param msgType 消息类型：0 开始，1 进度，2 结束，3 错误，4 取消
     * @param obj 不同消息类型对应的数据
     */
    private void sendMessage(int msgType, Object obj) {
        // Message.obtain takes a message from the platform pool. what carries type 0–4, and obj
        // stays null for the start message, whose handler case never reads it.
        Message msg = Message.obtain();
        msg.what = msgType;
        if (obj != null) {
            msg.obj = obj;
        }
        // The handler runs on the main looper, so the listener is called later on the main thread,
        // never synchronously in the thread that sent the message.
        exportHandler.sendMessage(msg);
    }

    /**
     * 开始导出
     * @param inputPath 输入文件路径
     * @param timelineJson 时间线json
     * @param exportConfig 导出配置
     * @return 是否导出了
     */
    public synchronized boolean startExport(final String inputPath, JSONObject timelineJson, ExportConfig exportConfig) {
        // Stays false on every early return and becomes true only once the worker has been
        // scheduled, so true means "started", not "finished".
        boolean success = false;
        try {
            // Bad arguments are reported through the error callback and the false return rather
            // than thrown. No start message precedes these early errors.
            if (exportConfig == null) {
                ErrorStruct errorStruct = new ErrorStruct();
                errorStruct.code = 8520195;
                errorStruct.msg = "输入的特效或配置为空";
                sendMessage(3, errorStruct);
                return success;
            }

            // The save path must be an existing directory; createRecorder later generates the file
            // name inside it.
            File file = new File(exportConfig.getVideoSavePath());
            if (!file.exists() || !file.isDirectory()) {
                ErrorStruct errorStruct = new ErrorStruct();
                errorStruct.code = 8520195;
                errorStruct.msg = "文件路径不存在：" + exportConfig.getVideoSavePath();
                sendMessage(3, errorStruct);
                return success;
            }

            // Together with the synchronized method this rejects overlapping exports. exporting is
            // cleared only in ProcessRunnable's finally, and processing only when the producer
            // thread ends.
            if (processing || exporting) {
                ErrorStruct errorStruct = new ErrorStruct();
                errorStruct.code = 8520195;
                errorStruct.msg = "目前正在进行导出，请稍后再试";
                sendMessage(3, errorStruct);
                return success;
            }

            this.inputPath = inputPath;
            this.timelineJson = timelineJson;
            this.exportConfig = exportConfig;
            // exporting is set before the start message, so any later call already sees the
            // exporter as busy.
            this.exporting = true;
            // The start message goes out before the input-file check, so in file mode a missing
            // input gives onExportStart followed by onExportError, with exporting reset.
            sendMessage(0, null);
            // The mode depends only on whether timelineJson is null; inputPath is not read in
            // timeline mode.
            timelineMode = timelineJson == null ? false : true;

            //非时间线模式，需要检查输入文件是否存在
            if (!timelineMode) {
                if (!(new File(this.inputPath).exists())) {
                    this.exporting = false;
                    ErrorStruct errorStruct = new ErrorStruct();
                    errorStruct.code = 8520195;
                    errorStruct.msg = "输入视频不存在：" + this.inputPath;
                    sendMessage(3, errorStruct);
                    return success;
                }
            }

            // The pipeline starts asynchronously through the main handler and the shared thread
            // pool. This method returns before any frame is processed, and later failures reach
            // the caller only through the listener.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThreadPoolHelper.getThreadPool().execute(new ProcessRunnable());
                }
            });
            success = true;


        } catch (Exception e) {
            // Unexpected exceptions during setup are reported with the same error code as the
            // argument checks, with the exception message as text.
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = 8520195;
            errorStruct.msg = e.getMessage();
            sendMessage(3, errorStruct);
        }
        return success;
    }

    /**
     * 渲染线程
     */
    private class RenderRunnable implements Runnable {
        @Override
        public void run() {
            // The Preview draws the timeline's default texture into an FBO of outputWidth x
            // outputHeight each iteration. It is cleared in finally on this same thread, which
            // owns the GL context.
            Preview preview = new Preview(true, 4096);
            try {
                // prepare and renderStart must run before the loop; the loop then runs for as long
                // as the timeline reports state 17.
                timeline.prepare();
                timeline.renderStart();
                BaseFrame videoFrame = null;
                long beforeTime;
                RenderResult result;
                // 状态 17 表示时间线仍在渲染
                while (timeline.getState() == 17) {
                    videoFrame = null;
                    // Resources are checked on every iteration before beforeRender, because the
                    // timeline may need new resources as it advances.
                    loadTimelineResource();
                    beforeTime = System.currentTimeMillis();
                    timeline.beforeRender();
                    result = timeline.render();
                    // A result code other than 1 is not an error: the iteration just produces no
                    // frame and the loop continues.
                    if (result.resultCode == 1) {
                        //处理成功
                        if (result.frameSegments == null || result.frameSegments.size() < 1 || result.renderContext == null) {
                            throw new Exception("处理失败，RenderResult无内容");
                        }

                        // The whole result goes to frameCache so ProcessRunnable can take its
                        // audio through pollStore, separately from the video frame.
                        frameCache.addResult(result);
                        //渲染视频帧
                        preview.onRender(result.renderContext.getDefaultTexture(), outputWidth, outputHeight);
                        // An FBO id above 0 means the preview produced output; otherwise
                        // videoFrame stays null and nothing is queued for this iteration.
                        if (preview.getFboId() > 0) {
                            videoFrame= new Frame();
                            videoFrame.gatherFromGL(preview.getFboId(), outputWidth, outputHeight);
                            // The frame takes the render context's timestamp, which the encoder
                            // loop uses for its ordering check and for progress.
                            videoFrame.setTimeStamp(result.renderContext.getTimestamp());
                            Log.d("EditorExporter", "Timeline 时间戳重置，视频帧时间戳：" + videoFrame.getTimeStamp());
                        }
                        // afterRender and refreshAdaptiveTimestamp run only after the pixels have
                        // been read back, so the gathered frame matches the timestamp set above.
                        timeline.afterRender();
                        timeline.refreshAdaptiveTimestamp();

                        if (videoFrame != null) {
                            // With only 20 slots this offer waits, for up to 300 seconds, while
                            // the encoder is behind. This back-pressure keeps rendering in step
                            // with encoding.
                            frameQueue.offer(videoFrame, 300L, TimeUnit.SECONDS);
                        }
                    }

                    if (videoFrame != null) {
                        Log.d("EditorExporter", "已处理好一帧");
                    } else {
                        Log.d("EditorExporter", "处理帧为空");
                    }

                    // Flags are checked once per iteration, so a cancel or encoder error takes
                    // effect after the current frame, not in the middle of a queue wait.
                    if (cancelled || encodeError) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Render errors are reported, and renderFailed then makes ProcessRunnable break
                // out of its loop, leaving success false and the partial file deleted.
                ErrorStruct errorStruct = new ErrorStruct();
                errorStruct.code = 8520193;
                errorStruct.msg = e.getMessage();
                sendMessage(3, errorStruct);
                renderFailed = true;
            } finally {
                // markDone tells frameCache that no more results will arrive; ProcessRunnable
                // keeps looping while hasPending reports buffered results.
                frameCache.markDone();
                preview.clear();
                try {
                    //未处于停止状态(19)时才调用 renderStop
                    if (timeline.getState() != 19) {
                        timeline.renderStop();
                    }
                } catch (Exception e) {
                    // A renderStop failure is reported with the CodeMessageException code when
                    // there is one. It does not set renderFailed, so the export can still end with
                    // success true.
                    ErrorStruct errorStruct = new ErrorStruct();
                    if (e instanceof CodeMessageException) {
                        errorStruct.code = ((CodeMessageException) e).getCode();
                    } else {
                        errorStruct.code = 8520193;
                    }
                    errorStruct.msg = e.getMessage();
                    sendMessage(3, errorStruct);
                }
                // processing is cleared last, so ProcessRunnable's finally wait ends only after
                // this thread has finished its own cleanup.
                processing = false;
            }
        }
    }

    /**
     * 合成线程：清除队列中的数据，然后编码输出
     */
    private class ProcessRunnable implements Runnable {
        @Override
        public void run() {
            FFmpegRecorder recorder = null;
            // The exporter is reused across exports, so the queue, cache and flags are reset at
            // the start of each run.
            frameQueue.clear();
            //重置导出器状态
            frameCache.clear();
            renderFailed = false;
            encodeError = false;
            cancelled = false;
            // Nulled so that, on failure, finally deletes only a file whose path was produced by
            // this run's createRecorder.
            outputPath = null;

            try {
                long timeTotal;
                if (timelineMode) {
                    timeline = new Timeline();
                    timeline.setExport(true);
                    //先给一个宽高，后面有解析了在重新赋值
                    //先使用导出配置的宽高，自适应分辨率与否都一样
                    outputWidth = exportConfig.getWidth();
                    outputHeight = exportConfig.getHeight();
                    timeline.setOutputSize(outputWidth, outputHeight);
                    timeline.parseJson(timelineJson, "export");
                    // The timeline leaves music out of its output; the recorder mixes it in
                    // instead through musicGrabber.
                    timeline.setRenderMusic(false); //不渲染音乐

                    exportInfo = timeline.getExportInfo();
                    LinkedList<MusicStage> musicStages = timeline.getMusicStages();
                    String musicPath = null;
                    // Only the last stage's path is kept; with no stages musicPath stays null and
                    // no music grabber is opened.
                    for (MusicStage musicStage : musicStages) {
                        musicPath = musicStage.getAudioPath();
                    }
                    //打开音频的Grabber
                    boolean grabberOpened = openMusicGrabber(musicPath);
                    // Rotation 0 here means createRecorder takes the unswapped size and sets no
                    // rotate metadata.
                    recorder = createRecorder(0);
                    if (grabberOpened) {
                        recorder.setMusicMixGrabber(musicGrabber);
                        recorder.setAudioMixMode(0);
                    }
                    // Audio is treated as absent only if there is no music and the video volume is
                    // 0. With music present, the stream is kept even at video volume 0.
                    if (!grabberOpened && exportConfig.getVideoVolume() == 0) {
                        //没音乐且视频里的声音音量为0，视为没有音频
                        recorder.setSourceHasAudioStream(false);
                    } else {
                        recorder.setSourceHasAudioStream(true);
                    }
                    // processing must be true before the producer is queued, or the encoder loop
                    // below could see no work and exit at once; the 200 ms sleep gives the
                    // producer a head start.
                    processing = true;
                    renderThread.queueEvent(new RenderRunnable());
                    Thread.sleep(200);
                    // The timeline length is the denominator for progress percentages.
                    timeTotal = timeline.getLength();
                } else {
                    // The duration key is reported in milliseconds. A missing key makes valueOf
                    // throw, which lands in the outer catch as an encode error.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    int degree;
                    try {
                        mediaMetadataRetriever.setDataSource(inputPath);
                        timeTotal = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        degree = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    } finally {
                        // Released in finally so the retriever is freed even when parsing the
                        // metadata throws.
                        mediaMetadataRetriever.release();
                    }
                    // The grabber is set to two-channel planar 16-bit audio before start.
                    sourceGrabber = new FFmpegGrabber(inputPath);
                    sourceGrabber.setImageMode(2);
                    sourceGrabber.setAudioChannels(2);
                    sourceGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
                    sourceGrabber.start();

                    //导出信息这里因为无法确定用户输入时宽高是否颠倒了，所以暂时根据实际情况先取一个
                    exportInfo = new ExportInfo();
                    // For 90 or 270 degrees the coded size is swapped to the displayed size; for
                    // example coded 1920x1080 at 90 becomes 1080x1920 in exportInfo.
                    if (degree == 90 || degree == 270) {
                        exportInfo.videoOutputWidth = sourceGrabber.getImageHeight();
                        exportInfo.videoOutputHeight = sourceGrabber.getImageWidth();
                    } else {
                        exportInfo.videoOutputWidth = sourceGrabber.getImageWidth();
                        exportInfo.videoOutputHeight = sourceGrabber.getImageHeight();
                    }
                    exportInfo.sampleAudioRateInHz = sourceGrabber.getSampleRate();
                    exportInfo.audioChannels = sourceGrabber.getAudioChannels();
                    exportInfo.frameRate = sourceGrabber.getFrameRate();

                    // With adaptive resolution, createRecorder swaps back for 90/270, so the
                    // 1080x1920 example encodes at 1920x1080. The 90 travels as rotate metadata
                    // instead.
                    recorder = createRecorder(degree);
                    processing = true;
                    // The grabber runs on a pool thread, reached through the main handler the same
                    // way ProcessRunnable itself is started.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ThreadPoolHelper.getThreadPool().execute(new GrabRunnable());
                        }
                    });
                    Thread.sleep(200);
                }

                // The recorder starts only after the producer has been scheduled; timeTotal is
                // handed to it for its own use.
                recorder.initialize();
                recorder.start();
                recorder.setTimeTotal(timeTotal);

                //循环合成，直到处理结束且队列和缓存都为空
                while (processing || frameQueue.size() > 0 || frameCache.hasPending()) {
                    Log.d("EditorExporter", "合成循环，mIsProcessing：" + processing + "，视频队列长度：" + frameQueue.size());
                    boolean success = false;
                    if (frameQueue.size() > 0) {
                        BaseFrame baseFrame = frameQueue.poll();
                        if (baseFrame != null) {
                            if (baseFrame.hasVideoFrame()) {
                                //这里有个控制，如果已经编码到的时间超过了帧的时间，则不处理后续操作
                                if (recorder.getTimeStamp() <= baseFrame.getTimeStamp()) {
                                    Log.d("EditorExporter", "合成视频帧，时间戳：" + baseFrame.getTimeStamp());
                                    recorder.recordFrameNoException((Frame) baseFrame);
                                    // The timestamp is clamped to timeTotal so progress never
                                    // exceeds 100; for example 4500 of 9000 gives 50, and 9500 of
                                    // 9000 gives 100.
                                    int progress = (int)(Math.min(baseFrame.getTimeStamp(), timeTotal) * 100 / timeTotal);
                                    sendMessage(1, progress);
                                    success = true;
                                }
                            } else if (baseFrame.hasAudioFrame()) {
                                //音频帧直接编码
                                Log.d("EditorExporter", "合成音频帧，时间戳：" + baseFrame.getTimeStamp());
                                recorder.recordFrameNoException((Frame) baseFrame);
                                success = true;
                            }
                        }
                        //回收，不管帧有没有合成出去
                        frameReleaser.release(baseFrame);
                    }

                    // One store is consumed per iteration, alongside at most one queued frame, so
                    // video and audio advance together.
                    if (frameCache.hasPending()) {
                        FrameStore frameStore = frameCache.pollStore();
                        if (frameStore != null) {
                            Map<String, ArrayList<BaseFrame>> frameListMap = frameStore.takeFrames();
                            // The number of map entries is the number of audio tracks in this
                            // store, and it picks the handling below.
                            switch (frameListMap.size()) {
                                case 1://只有一路
                                    for (Map.Entry<String, ArrayList<BaseFrame>> entry : frameListMap.entrySet()) {
                                        ArrayList<BaseFrame> frameList = entry.getValue();
                                        if (frameList != null) {
                                            for (BaseFrame baseFrame : frameList) {
                                                // A placeholder silent frame is written as 2048 zero
                                                // samples instead of being encoded as a Frame.
                                                if (baseFrame instanceof EmptyAudioFrame) {
                                                    Log.d("EditorExporter", "合成音频空帧，时间戳：" + baseFrame.getTimeStamp());
                                                    short[] emptyData = new short[2 * 1024];
                                                    recorder.recordAudioSample(emptyData, 1, emptyData.length);
                                                } else {
                                                    Log.d("EditorExporter", "合成音频帧，时间戳：" + baseFrame.getTimeStamp());
                                                    recorder.recordFrameNoException((Frame) baseFrame);
                                                }
                                                frameReleaser.release(baseFrame);
                                            }
                                            // The list is cleared so the store keeps no references
                                            // to frames that have just been released.
                                            frameList.clear();
                                        }
                                    }
                                    break;
                                // Two tracks are mixed into one. A list with exactly one frame
                                // becomes the target, and the other list becomes the backgrounds.
                                // If both lists hold one frame, the first one seen is the target.
                                case 2://两路合一路
                                    ArrayList<BaseFrame> targetAudioFrameList = null;
                                    Frame[] backgrounds = null;
                                    for (ArrayList<BaseFrame> frameList : frameListMap.values()) {
                                        if (frameList.size() == 1) {
                                            if (targetAudioFrameList != null) {
                                                if (backgrounds == null) {
                                                    backgrounds = new Frame[frameList.size()];
                                                    for (int i = 0; i < frameList.size(); i ++) {
                                                        backgrounds[i] = (Frame)frameList.get(i);
                                                    }
                                                }
                                            } else {
                                                targetAudioFrameList = frameList;
                                            }
                                        } else {
                                            backgrounds = new Frame[frameList.size()];
                                            for (int i = 0; i < frameList.size(); i ++) {
                                                backgrounds[i] = (Frame)frameList.get(i);
                                            }
                                        }
                                    }

                                    // The backgrounds are mixed into the target frame, and only
                                    // the target is then encoded.
                                    recorder.mixAudios((Frame) targetAudioFrameList.get(0), backgrounds);
                                    recorder.recordFrameNoException((Frame) targetAudioFrameList.get(0));

                                    for (BaseFrame frame : targetAudioFrameList) {
                                        frameReleaser.release(frame);
                                    }

                                    // Background frames are released only after the mix and the
                                    // encode have used them.
                                    for (Frame frame : backgrounds) {
                                        frameReleaser.release(frame);
                                    }

                                    targetAudioFrameList.clear();
                                    break;
                                // Any other track count, zero or more than two, is logged and its
                                // frames are freed without being encoded.
                                default:
                                    Log.d("EditorExporter", "合成音频异常");
                                    for (ArrayList<BaseFrame> frameList : frameListMap.values()) {
                                        if (frameList != null) {
                                            for (BaseFrame baseFrame : frameList) {
                                                frameReleaser.release(baseFrame);
                                            }
                                        }
                                    }
                                    break;
                            }
                            // success is set so this iteration does not sleep.
                            frameStore.clear();
                            success = true;
                        }
                    }

                    // A producer failure or a cancel stops encoding at once; frames still buffered
                    // are freed in finally.
                    if (renderFailed || cancelled) {
                        break;
                    }

                    // Sleeps 50 ms when nothing was encoded, so an empty queue does not cause a
                    // busy spin.
                    if (!success) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // encodeError also stops the render and grab loops, which check it on every
                // iteration.
                encodeError = true;
                ErrorStruct errorStruct = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    errorStruct.code = ((CodeMessageException) e).getCode();
                } else {
                    errorStruct.code = 8520194;
                }

                errorStruct.msg = e.getMessage();
                sendMessage(3, errorStruct);
            } finally {
                // exporting is cleared first, but startExport still refuses while processing
                // remains true.
                exporting = false;
                if (recorder != null) {
                    try {
                        // A stop failure marks encodeError, so the file is deleted and success is
                        // false, but no error message is sent.
                        recorder.stop();
                    } catch (FFmpegException e) {
                        encodeError = true;
                        e.printStackTrace();
                    }
                    recorder.release();
                }

                //等待渲染或抓取线程退出，期间释放队列中的帧以免其阻塞
                while (processing) {
                    BaseFrame pendingFrame = frameQueue.poll();
                    if (pendingFrame != null) {
                        frameReleaser.release(pendingFrame);
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interrupt restores the flag and abandons the wait, then cleanup
                            // continues.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                // The timeline and grabbers are released only after the producer has stopped, so
                // they are not freed while the producer still uses them.
                if (timeline != null) {
                    timeline.release();
                    timeline = null;
                }

                if (sourceGrabber != null) {
                    sourceGrabber.release();
                    sourceGrabber = null;
                }

                if (musicGrabber != null) {
                    musicGrabber.release();
                    musicGrabber = null;
                }

                // Frames left in the cache and the queue are released, so nothing from this run
                // carries over.
                frameCache.release();

                while (frameQueue != null && !frameQueue.isEmpty()) {
                    BaseFrame baseFrame = frameQueue.poll();
                    frameReleaser.release(baseFrame);
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    // success is true only if nothing failed and nothing was cancelled; otherwise
                    // the partial output is deleted and no path is reported.
                    jsonObject.put("success", !renderFailed && !encodeError && !cancelled);
                    if (renderFailed || encodeError || cancelled) {
                        if (outputPath != null) {
                            File file = new File(outputPath);
                            file.delete();
                        }
                    } else {
                        jsonObject.put("videoSavePath", outputPath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A cancel sends type 4, and the handler ignores its payload. In every other case
                // type 2 is sent, even after an error, so the listener may receive onExportError
                // and then onExportEnd with success false.
                sendMessage(cancelled ? 4 : 2, jsonObject);
            }
        }
    }

    /**
     * 抓取线程，用于非时间线模式
     */
    private class GrabRunnable implements Runnable {
        @Override
        public void run() {
            try {
                boolean hasFrame;
                // grabFrame refills this one buffer on every call, so each grabbed frame is copied
                // into a new Frame before it is queued.
                Frame bufferedFrame = new Frame();
                // A single result with one segment, keyed "1", is reused for every audio frame
                // that goes through frameCache.
                RenderResult result = new RenderResult();
                FrameSegment videoSegment = new FrameSegment();
                videoSegment.stageId = "1";
                videoSegment.stageName = "VideoStage";
                result.frameSegments = new LinkedHashMap<>();
                result.frameSegments.put("1", videoSegment);
                BaseFrame baseFrame;
                do {
                    // The flags are checked before each grab, so a cancel stops decoding after the
                    // current frame.
                    if (cancelled || encodeError) {
                        break;
                    }
                    // false ends the loop; end of stream and a failed grab are treated alike.
                    hasFrame = sourceGrabber.grabFrame(bufferedFrame);
                    if (hasFrame) {
                        baseFrame = new Frame(bufferedFrame);
                        Log.d("EditorExporter", "抓取一帧，该帧是否含有视频: " + baseFrame.hasVideoFrame());
                        if (baseFrame.hasVideoFrame()) {
                            // Video frames go through the bounded queue, so decoding waits
                            // whenever the encoder is behind.
                            frameQueue.offer(baseFrame, 300L, TimeUnit.SECONDS);
                        } else if (baseFrame.hasAudioFrame()) {
                            if (timelineMode) {
                                videoSegment.frameAbsoluteTimestamp = baseFrame.getTimeStamp();
                                videoSegment.audioQueue.offer(baseFrame, 300L, TimeUnit.SECONDS);
                                frameCache.addResult(result);
                            } else {
                                frameQueue.offer(baseFrame, 300L, TimeUnit.SECONDS);
                            }
                        } else {
                            // Frames with neither video nor audio are freed at once.
                            frameReleaser.release(baseFrame);
                        }
                    } else {
                        Log.d("EditorExporter", "抓取失败");
                    }
                } while (hasFrame);
            } catch (Exception e) {
                ErrorStruct errorStruct = new ErrorStruct();
                errorStruct.code = 8520193;
                errorStruct.msg = e.getMessage();
                sendMessage(3, errorStruct);
                // Grab failures reuse renderFailed, so the encoder loop stops exactly as it does
                // for a render error.
                renderFailed = true;
            } finally {
                // processing is cleared before markDone, releasing the encoder's finally wait.
                processing = false;
                frameCache.markDone();
            }
        }
    }

    /**
     * 创建合成器
     * @param rotate 视频旋转角度
     */
    private FFmpegRecorder createRecorder(int rotate) throws Exception {
        // outputPath holds the directory until the generated file path replaces it below.
        outputPath = exportConfig.getVideoSavePath();
        // Adaptive resolution takes its size from exportInfo, otherwise from the config. In file
        // mode a 90 or 270 rotation swaps width and height in either case.
        if (exportConfig.isAdaptiveResolution()) {
            if (!timelineMode && (rotate == 90 || rotate == 270)) {
                outputWidth = exportInfo.videoOutputHeight;
                outputHeight = exportInfo.videoOutputWidth;
            } else {
                outputWidth = exportInfo.videoOutputWidth;
                outputHeight = exportInfo.videoOutputHeight;
            }
        } else {
            if (!timelineMode && (rotate == 90 || rotate == 270)) {
                outputWidth = exportConfig.getHeight();
                outputHeight = exportConfig.getWidth();
            } else {
                outputWidth = exportConfig.getWidth();
                outputHeight = exportConfig.getHeight();
            }
        }
        int audioChannel = exportInfo.audioChannels;
        // The frame rate is truncated to an int, and anything outside 15–30 becomes 24; for
        // example 60 gives 24 and 29.97 gives 29.
        int frameRate = (int)exportInfo.frameRate;
        int sampleAudioRate = exportInfo.sampleAudioRateInHz;
        int bit = exportConfig.getBitRate();

        if (frameRate > 30 || frameRate < 15) {
            frameRate = 24;
        }

        // Audio is always encoded at ExportInfo.SAMPLE_AUDIO_RATE_IN_HZ, whatever the source rate.
        sampleAudioRate = ExportInfo.SAMPLE_AUDIO_RATE_IN_HZ;

        // A missing directory throws CodeMessageException, which ProcessRunnable reports with this
        // code.
        File file = new File(outputPath);
        if (!file.exists()) {
            throw new CodeMessageException(8520196,
                    "文件路径不存在：" + outputPath);
        }
        // The file name is generated from the current time and placed inside the save directory.
        outputPath = file.getAbsolutePath() + "/" + VideoFileUtil.createName(System.currentTimeMillis()) + ".mp4";

        RecorderConfig recorderConfig;
        // Encoder format 1 selects the H.264 config; any other value selects MPEG-4.
        if (exportConfig.getEncoderFormat() == 1) {
            recorderConfig = RecorderConfig.createH264Config();
        } else {
            recorderConfig = RecorderConfig.createMPEG4Config();
        }
        FFmpegRecorder recorder = new FFmpegRecorder(outputPath, outputWidth, outputHeight, audioChannel, frameRate, bit,
                recorderConfig.videoQuality, recorderConfig.videoCodec, recorderConfig.audioCodec, sampleAudioRate);
        // Rotate metadata is written only in file mode; timeline output is rendered upright.
        if (!timelineMode) {
            recorder.setRotate(String.valueOf(rotate));
        }
        //设置原声和音乐的混音音量
        if (exportConfig != null) {
            // The video and music volumes from the config set the mix ratio used when music is
            // mixed with the source audio.
            recorder.setMusicMixVolumeRate(exportConfig.getVideoVolume(), exportConfig.getMusicVolume());
        }
        return recorder;
    }

    /**
     * 打开背景音乐的Grabber
     * @param musicPath 音乐地址
     * @return 背景音乐Grabber开启成功了吗
     */
    private boolean openMusicGrabber(String musicPath) {
        // Returns true only if the path is non-empty and start succeeded.
        boolean isOpened = false;
        if (!TextUtils.isEmpty(musicPath)) {
            musicGrabber = new FFmpegGrabber(musicPath);
            // Music is resampled to 44100 Hz, two channels, planar 16-bit before start.
            musicGrabber.setSampleRate(44100);
            musicGrabber.setAudioChannels(2);
            musicGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            try {
                // If start fails, the grabber stays in musicGrabber, is never attached to the
                // recorder, and is released in ProcessRunnable's finally.
                musicGrabber.start();
                isOpened = true;
            } catch (Exception e) {
                //打开失败时视为没有背景音乐
            }
        }
        return isOpened;
    }

    /**
     * 加载时间线资源
     * @throws Exception
     */
    private void loadTimelineResource() throws Exception {
        // A missing timeline is logged and skipped rather than thrown.
        if (timeline == null) {
            Log.e("EditorExporter", "renderTimeline: Timeline为空");
            return;
        }
        //加载资源
        if (timeline.needLoadResource()) {
            // Load failures propagate unchanged to RenderRunnable's catch, which reports them and
            // sets renderFailed.
            try {
                timeline.loadResource();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * 取消导出
     */
    public void cancel() {
        // Only sets the flag. The render, grab and encode loops notice it at their next check, and
        // the run ends with a type 4 message.
        cancelled = true;
    }

    //--------------------- Handler ---------------------//
    /**
     * 为了防止内存泄露
     */
    private static class ExportHandler extends MemorySafetyHandler<VideoExporter> {

        /**
         * Binds the handler to the main looper given by VideoExporter.
         */
        public ExportHandler(VideoExporter targetEntity, Looper looper) {
            super(targetEntity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The exporter is reached through mOperatedEntityReference. If that yields null, or no
            // listener is set, the message is dropped.
            VideoExporter exporter = mOperatedEntityReference.get();
            if (exporter == null) {
                return;
            }

            if (exporter.listener == null) {
                return;
            }

            // Types 0–4 map one-to-one to the listener methods; other values are ignored.
            switch (msg.what) {
                case 0:
                    exporter.listener.onExportStart();
                    break;
                case 1:
                    Integer progress = (Integer) msg.obj;
                    exporter.listener.onExporting(progress);
                    break;
                case 3:
                    ErrorStruct errorStruct = (ErrorStruct) msg.obj;
                    exporter.listener.onExportError(errorStruct.code, errorStruct.msg);
                    break;
                case 2:
                    JSONObject jsonObject =  (JSONObject) msg.obj;
                    exporter.listener.onExportEnd(jsonObject);
                    break;
                case 4:
                    exporter.listener.onExportCancel();
                    break;
            }
        }
    }

    //--------------------- Listener ---------------------//

    /**
     * 消息回调
     */
    private ExportListener listener;

    /**
     * The listener is read only when a message is handled on the main looper, so a listener set on
     * the main thread right after startExport still receives onExportStart.
     */
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * 导出回调接口
     */
    public interface ExportListener {
        /**
         * 开始导出
         */
        public void onExportStart();
        /**
         * 导出进度
         * @param progress 百分比
         */
        public void onExporting(int progress);
        /**
         * 错误回调
         * @param code 错误码
         * @param errorMsg 错误提示
         */
        public void onExportError(int code, String errorMsg);
        /**
         * 导出结束
         * @param jsonObject
         */
        public void onExportEnd(JSONObject jsonObject);

        /**
         * 取消导出回调
         */
        void onExportCancel();
    }

}
