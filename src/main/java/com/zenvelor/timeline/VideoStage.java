/*
 * Turns one video resource into the frame segment that each render returns. At construction it
 * reads the file's duration, size and rotation, resolves the start offset and usable length in
 * source milliseconds, and opens one grabber for pictures and one for audio. Pictures come from a
 * grabber during the render call in direct mode, or otherwise from a background loop that keeps
 * the newest frame under a shared lock for the render call to copy. Each render uploads the
 * current picture as an RGB texture and fills the segment's audio queue up to the render clock,
 * using silent frames when the source has no audio. Adding the stage rewinds the grabbers to the
 * start offset, and a release requested during a render is put off until that render ends.
 */
package com.zenvelor.timeline;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.codec.YUVToRGBTexture;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.PercentageStruct;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderContextHelper;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;

import org.json.JSONObject;

/**
 * Video 舞台类，负责从输入源对视频采样获得Frame对象，并对Grabber本身进行必要管理。
 **/

public class VideoStage extends BaseStage {
    /**
     * Milliseconds of audio grabbed beyond the later of the last video timestamp and the render
     * clock, capped at endTimeMs.
     */
    private static final long AUDIO_WAIT_BUFFER = 100;

    //------------------------ 基本信息-----------------------
    private boolean directMode;
    // 输入路径
    protected String videoPath;
    // 输入参数：视频资源内的视频起点，若startIsPercentage = true，0.0 - 100.0 ，若为false，则为0.0 - （视频时长）
    protected double videoStartPoint;
    //视频资源内的输入文件的直接长度（截取长度），若lengthIsPercentage == true,则是 0.0~100.0， 若为false，则是输入时长值，单位毫秒
    protected double videoLength;
    // 以下是媒体的关键属性
    protected boolean lengthIsPercentage;
    /**
     * Start offset in source milliseconds, resolved from start_point: 25% of an 8000 ms video
     * gives 2000. The background loop and restartGrabbers seek to it, and every timestamp mapping
     * subtracts it.
     */
    protected long startOffsetMs;
    /**
     * Read from the from_end key, default false.
     */
    protected boolean fromEnd = false;
    protected boolean startIsPercentage = false;
    /**
     * Width, height and rotation come from the file's metadata; rotation is normalized into
     * 0..359.
     */
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int videoRotation = 0;
    protected long videoDuration = 0;

    //------------------------ 高效缓存区-----------------------
    private final TextureBundle mTextureBundle = new TextureBundle(-1, 0, 0, 0);
    /**
     * Newest picture published by the grabber loop under frameLock; grabFrames copies it and never
     * hands it out directly.
     */
    private BaseFrame latestFrame;
    /**
     * Render-side copy given to the segment as videoFrame; it is created once and then overwritten
     * in place by copyFrame.
     */
    private BaseFrame cachedFrame;
    /**
     * The one segment returned by every render, holding the last video and audio timestamps, the
     * last gap, the stage bounds and the audio queue.
     */
    private FrameSegment frameSegment;
    /**
     * End of the clip in source time, startOffsetMs plus the absolute length; audio is not grabbed
     * past it.
     */
    private long endTimeMs;

    //------------------------ 控制-----------------------
    private IGrabber videoGrabber;
    /**
     * Audio-only grabber, used in both modes and seeked with setAudioTimestamp.
     */
    private IGrabber audioGrabber;
    /**
     * True while grabFrames runs; it blocks re-entry and makes release() set releasePending
     * instead of freeing resources mid-render.
     */
    private boolean rendering;
    private boolean releasePending;
    private FrameReleaser frameReleaser;
    private RenderContextHelper renderContextHelper;
    int sourceIndex = -1;

    /**
     * Render clock in source milliseconds, written by grabFrames and read by the grabber loop to
     * decide whether to skip frames or sleep.
     */
    private long renderTimeMs;

    /**
     * Builds a stage from params[0], a JSONObject, and params[1], a boolean for direct mode; other
     * types fail the casts with ClassCastException.
     */
    public static class VideoStageFactory implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            JSONObject json = (JSONObject) params[0];
            boolean directMode = (boolean) params[1];
            return (ENTITY) new VideoStage(json, directMode);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            // Returns null for any method name.
            return null;
        }

    }

    /**
     * Owns its own grabber and runs a loop paced by the measured frame interval. The render thread
     * controls it only through the volatile flags.
     */
    private class GrabberThread implements Runnable {
        private IGrabber grabber;
        private boolean started;
        private volatile boolean grabbing;
        private volatile boolean stopRequested;
        private volatile boolean released;
        private volatile boolean restartRequested;
        /**
         * Gap between the timestamps of the last two video frames, used as the sleep length; it
         * stays 0 until two frames have been seen.
         */
        private long frameIntervalMs;
        private long previousIntervalMs;
        /**
         * Wall-clock time of the previous tick; -1 means there is none, so the next delta counts
         * as 0 and paused time is not taken as lag.
         */
        private long lastTickMs;

        /**
         * A missing generator is thrown to the caller; failures while creating or starting
         * the grabber are printed and then thrown to the caller as well.
         */
        public void initGrabber(String filePath) throws CodeMessageException {
            // The grabber is created only when none exists, so a second call just clears grabbing.
            // When creation returns null, the exception thrown inside the try is caught and thrown
            // again with the same code.
            EntityGeneratorProtocol.EntityGenerator grabberGenerator = EntityGeneratorProtocol.getGenerator("FFmpegGrabber");
            if (grabberGenerator == null) {
                throw new CodeMessageException(197129,"无法找到FFmpegGrabber，请确认已经引用了codec库，并进行了注册");
            }
            if (grabber == null) {
                try {
                    grabber = grabberGenerator.generateEntity(new Object[]{filePath});
                    if (grabber == null) {
                        throw new CodeMessageException(197130,"无法生成FFmpegGrabber对象");
                    } else {
                        // Same setup as the direct-mode grabber in startGrabbers.
                        grabber.setImageMode(0);
                        grabber.setAudioChannels(2);
                        grabber.setOrientation(videoRotation);
                        grabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
                        grabber.setGrabEnable(true, false);
                        grabber.start();
                        started = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A grabber that was created but failed to start is released before the
                    // exception goes to the caller.
                    if (grabber != null) {
                        grabber.release();
                        grabber = null;
                    }
                    throw new CodeMessageException(197130, "无法生成FFmpegGrabber对象");
                }
            }
            // Starts idle; nothing is grabbed until setGrabbing(true).
            grabbing = false;
        }

        /**
         * Clearing lastTickMs stops the gap across a pause or resume from being counted as
         * grabbing lag.
         */
        public void setGrabbing(boolean isGrabbing) {
            grabbing = isGrabbing;
            lastTickMs = -1L;
        }

        /**
         * Requests restart and reseek on the loop's own thread instead of calling the grabber from
         * the caller. It leaves grabbing false, so the caller must call setGrabbing(true)
         * afterwards, as restartGrabbers does.
         */
        public void resetState() {
            grabbing = false;
            stopRequested = false;
            released = false;
            frameIntervalMs = 0L;
            lastTickMs = -1L;
            restartRequested = true;
        }

        /**
         * The loop stops the grabber on its next pass and then idles; the thread ends only on
         * release().
         */
        public void stop() {
            started = false;
            stopRequested = true;
            grabbing = false;
            lastTickMs = -1L;
        }

        /**
         * Ends the loop; the grabber and latestFrame are freed in run()'s finally block on the
         * loop's own thread.
         */
        public void release() {
            released = true;
            grabbing = false;
            lastTickMs = -1L;
        }

        /**
         * Each pass handles one case in priority order: a stop, a restart, idling, or one grab
         * tick.
         */
        @Override
        public void run() {
            BaseFrame tempFrame = null;
            try {
                // Scratch frame reused for every grab, including the frames dropped while
                // skipping.
                tempFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("Frame", new Object[]{});
                Object[] mFrameArgument = new Object[1];
                long currentDeltaMs = 0;
                long accumulateDeltaMs = 0;

                while (!released) {
                    if (stopRequested) {
                        grabber.stop();
                        previousIntervalMs = 0;
                        stopRequested = false;
                        currentDeltaMs = 0;
                    } else if (restartRequested) {
                        // Reseeks to startOffsetMs after a restart because restart alone does not
                        // keep the start offset.
                        grabber.restart();
                        if (startOffsetMs != 0) {
                            grabber.setTimestamp(startOffsetMs);
                        }
                        started = true;
                        restartRequested = false;
                    } else if (!grabbing) {
                        // Sleeps one measured interval between checks of the flags.
                        if (frameIntervalMs > 0)
                            Thread.sleep(frameIntervalMs);
                    } else {
                        long tickStartMs = System.currentTimeMillis();
                        boolean needUpdateInterval = true;
                        // When the last tick was more than 10 ms over both the current and the
                        // previous interval, the excess builds up and whole intervals of it are
                        // dropped. With an interval of 40, a previous interval of 40 and a delta
                        // of 95, 45 is added, giving one skip and leaving 5.
                        if (currentDeltaMs > frameIntervalMs + 10 &&
                                currentDeltaMs > previousIntervalMs + 10
                                && frameIntervalMs > 0) {
                            accumulateDeltaMs += currentDeltaMs - frameIntervalMs - 10;
                            int skipCount = (int) (accumulateDeltaMs / frameIntervalMs);
                            int count;
                            for (count = 0; count < skipCount; count++) {
                                if (latestFrame == null) {//not ready
                                    break;
                                }
                                // Skipping stops and the backlog is cleared once the published
                                // frame is already 100 ms or more ahead of the render clock.
                                if (latestFrame.getTimeStamp() >= renderTimeMs + 100) {//cached frame is new
                                    accumulateDeltaMs = 0;
                                    break;
                                }
                                grabber.grabFrame(tempFrame);
                                accumulateDeltaMs -= frameIntervalMs;
                                // The next interval would span dropped frames, so it is not
                                // measured.
                                needUpdateInterval = false;
                            }
                        }
                        // On failure the loop waits 100 ms and retries; lastTickMs is kept, so the
                        // wait shows up in the next delta.
                        boolean ok = grabber.grabFrame(tempFrame);
                        if (!ok) {
                            Log.d("VideoStage", "dev-x Stage 抓取失败");
                            Thread.sleep(100);
                            continue;
                        }
                        if (tempFrame.hasVideoFrame()) {
                            // Timestamps 1000 then 1040 give an interval of 40; previousIntervalMs
                            // keeps the old value for the lag checks.
                            if (latestFrame != null && needUpdateInterval) {
                                // 跳帧后的间隔不准确，不更新
                                previousIntervalMs = frameIntervalMs;
                                frameIntervalMs = tempFrame.getTimeStamp() - latestFrame.getTimeStamp();
                            }
                            // The lock keeps grabFrames from copying a half-written frame;
                            // latestFrame is built from tempFrame once and then overwritten in
                            // place.
                            synchronized (frameLock) {
                                if (latestFrame == null) {
                                    mFrameArgument[0] = tempFrame;
                                    latestFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("Frame", mFrameArgument);
                                } else {
                                    latestFrame.copyFrame(tempFrame, false);
                                }
                            }
                        }
                        if (lastTickMs == -1) {
                            currentDeltaMs = 0;
                        } else {
                            currentDeltaMs = System.currentTimeMillis() - lastTickMs;
                        }
                        lastTickMs = System.currentTimeMillis();

                        long tickEndMs = System.currentTimeMillis();
                        long tickCostMs = tickEndMs - tickStartMs;
                        // Sleeps for what remains of the interval: an interval of 40 with a cost
                        // of 5 sleeps 35. The sleep is skipped when the delta ran at least 10 ms
                        // over the previous interval and the published frame is no more than 200
                        // ms ahead of the render clock.
                        if (frameIntervalMs > tickCostMs) {
                            if ((previousIntervalMs + 10 <= currentDeltaMs && previousIntervalMs != 0) &&
                                    latestFrame.getTimeStamp() <= renderTimeMs + 200) {
                                // 抓取已滞后，不休眠
                            } else {
                                Thread.sleep(frameIntervalMs - tickCostMs);
                            }
                        }
                    }
                }
                // Frees the scratch frame on a normal exit; the finally block frees the grabber
                // and latestFrame on every exit.
                frameReleaser.release(tempFrame);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                grabber.release();
                grabber = null;
                frameReleaser.release(latestFrame);
                latestFrame = null;
            }
        }
    }

    /**
     * Sets the type to "video" and reads resource_id, defaulting to an empty string.
     */
    @Override
    protected void parseResource(JSONObject inputJson) throws Exception {
        resourceType = "video";
        resourceId = JsonUtil.getParameterFromJson(inputJson, "resource_id", "");
    }

    private GrabberThread grabberThread;

    /**
     * Guards latestFrame between the grabber loop and grabFrames.
     */
    private Object frameLock = new Object();
    /**
     * Reset to 1 by restartGrabbers and increased once per grabFrames call that completes.
     */
    private int frameCounter = 1;
    /**
     * Four bytes per pixel at source size: 1920x1080 takes 8,294,400 bytes.
     */
    private byte[] rgbBuffer;
    // YUV转RGB纹理渲染工具
    private YUVToRGBTexture yuvToRgb;

    /**
     * The order matters: parseVideoSource needs resourceId, parseLength needs videoLength, the
     * grabbers need the path and rotation, and the buffer needs the size. Any failure is thrown
     * out of the constructor.
     */
    public VideoStage(JSONObject inputJson, boolean directMode) throws Exception {
        super();
        this.directMode = directMode;
        this.frameSegment = new FrameSegment();
        this.inputJson = inputJson;
        frameReleaser = FrameReleaser.getInstance();
        renderContextHelper = RenderContextHelper.getInstance(this);
        parseName(inputJson);
        parseResource(inputJson);
        parseVideoSource(inputJson);
        if (!JsonUtil.hasParameter(inputJson, "timeline")) {
            throw new CodeMessageException(197134, "Stage没有timeline属性");
        }
        parseBase(inputJson);
        parseStartPoint(inputJson);
        parseLength(inputJson);
        startGrabbers();
        // The converter gets the source rotation, and the source width and height.
        yuvToRgb = new YUVToRGBTexture(true, videoRotation);
        yuvToRgb.setWidthAndHeight(videoWidth, videoHeight);
        if (rgbBuffer == null) {
            rgbBuffer = new byte[videoWidth * videoHeight * 4];
        }
        this.frameSegment.stageName = this.stageName;
        this.frameSegment.stageId = this.stageId;
    }

    /**
     * Looks up the resource path, reads its metadata, then resolves start_point and length into
     * startOffsetMs and videoLength in milliseconds.
     */
    private void parseVideoSource(JSONObject inputJson) throws Exception {
        StageResource resourceInfo = ResourceManager.getInstance().getResource(resourceId);
        if (resourceInfo == null || TextUtils.isEmpty(resourceInfo.path)) {
            throw new CodeMessageException(197122, "Video资源或输入路径为空，请检查Json。");
        }
        videoPath = resourceInfo.path;

        // The retriever is released in the finally block even when a metadata read fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(videoPath);
            } catch (IllegalArgumentException e) {
                throw new CodeMessageException(197123, "视频输入原路径解析出错：" + videoPath);
            }
            // A missing metadata key makes valueOf throw NumberFormatException, which goes to the
            // caller.
            videoDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } finally {
            retriever.release();
        }
        // Maps negative rotations into range: -90 gives 270.
        videoRotation = (videoRotation + 360) % 360;
        if (videoDuration <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            throw new CodeMessageException(197124,
                    "Video资源解析出错，Duration：" + videoDuration + "，Width：" + videoWidth + "，Height：" + videoHeight);
        }
        // The base duration is the whole file, not the clipped length.
        duration = videoDuration;
        fromEnd = (boolean) JsonUtil.getParameterFromJson(inputJson, "from_end", new Boolean(false));
        // start_point is a percentage or milliseconds, default "0". A percentage must be below
        // 100, while an absolute value may equal the duration.
        PercentageStruct startPoint = JsonUtil.parsePercentage(JsonUtil.getParameterFromJson(inputJson, "start_point", "0"));
        videoStartPoint = startPoint.value;
        startIsPercentage = startPoint.isPercentage;
        if (startIsPercentage) {
            if (videoStartPoint < 0.0f || videoStartPoint >= 100f) {
                throw new CodeMessageException(197125, "videoStartPoint不合法，videoStartPoint："
                        + videoStartPoint + "%");
            }
            startOffsetMs = (long) (videoDuration * videoStartPoint / 100);
        } else {
            if (videoStartPoint < 0.0f || videoStartPoint > videoDuration) {
                throw new CodeMessageException(197125, "videoStartPoint不合法，videoStartPoint："
                        + videoStartPoint + "，videoDuration：" + videoDuration);
            }
            startOffsetMs = (long) videoStartPoint;
        }
        // videoLength为输入视频资源可取得的最大长度
        PercentageStruct videoLengthStruct = JsonUtil.parsePercentage(JsonUtil.getParameterFromJson(inputJson, "length", "0"));
        videoLength = videoLengthStruct.value;
        lengthIsPercentage = videoLengthStruct.isPercentage;
        if (videoLength <= 0) {
            throw new CodeMessageException(197126,
                    "videoLength = " + videoLength + "，无效，videoLength长度或百分比必须大于零。");
        } else if (lengthIsPercentage) {
            if (videoLength > 100) {
                throw new CodeMessageException(197126,
                        "videoLength = " + videoLength + "%，无效，videoLength百分比不可超过100%");
            }
            // videoLength取整数。
            videoLength = (long) (videoDuration * videoLength / 100);
        } else {
            videoLength = (long) videoLength;
        }
        // Clamps the length to what follows the offset: offset 2000, length 7000 and duration 8000
        // give 6000.
        if (startOffsetMs + videoLength > videoDuration) {
            videoLength = videoDuration - startOffsetMs;
        }
    }

    /**
     * Reads timeline.length. When it is empty, the clipped source length is used as an absolute
     * length.
     */
    @Override
    protected void parseLength(JSONObject inputJson) throws Exception {
        JSONObject timelineJson = inputJson.getJSONObject("timeline");
        String lengthStr = JsonUtil.getParameterFromJson(timelineJson, "length", "");
        if (TextUtils.isEmpty(lengthStr)) {
            length = videoLength;
            isLengthPercentage = false;
            //timeline中未设置视频时长，使用videoLength
            setAbsoluteLength((long) videoLength);
        } else {
            PercentageStruct percentageStruct = JsonUtil.parsePercentage(lengthStr);
            length = percentageStruct.value;
            isLengthPercentage = percentageStruct.isPercentage;
            if (length <= 0) {
                throw new CodeMessageException(131333,
                        "Length非法，length = " + length + "无效，其长度或百分比必须大于零。");
            }
            // A percentage is resolved later against the duration; a length in ms is taken as is.
            if (!isLengthPercentage) {
                setAbsoluteLength((long) length);
            }
        }
    }

    /**
     * Empties any queued audio first, then opens either a direct video grabber or the background
     * loop, and in both modes an audio-only grabber.
     */
    private void startGrabbers() throws Exception {
        EntityGeneratorProtocol.EntityGenerator grabberGenerator = EntityGeneratorProtocol.getGenerator("FFmpegGrabber");
        if (grabberGenerator == null) {
            throw new CodeMessageException(197129, "无法找到FFmpegGrabber，请确认已经引用了codec库，并进行了注册");
        } else {
            drainAudioQueue();
            if (directMode) {//渲染时直接抓取视频 (不开线程)
                if (videoGrabber == null) {
                    videoGrabber = grabberGenerator.generateEntity(new Object[]{videoPath});
                    if (videoGrabber == null) {
                        throw new CodeMessageException(197130, "无法生成FFmpegGrabber对象");
                    } else {
                        // 初始化grabber，读取视频数据
                        videoGrabber.setImageMode(0);
                        videoGrabber.setAudioChannels(2);
                        videoGrabber.setOrientation(videoRotation);
                        videoGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
                        videoGrabber.setGrabEnable(true, false);
                        videoGrabber.start();
                    }
                }
            } else {
                // initGrabber throws before the thread starts, so no loop runs without a grabber.
                grabberThread = new GrabberThread();
                grabberThread.initGrabber(videoPath);
                new Thread(grabberThread, "grabber_thread").start();
            }

            // The rate is forced to 44100 only in direct mode; otherwise the grabber's own rate is
            // reported by getAudioInfo.
            if (audioGrabber == null) {//初始化grabber，读取音频数据
                audioGrabber = grabberGenerator.generateEntity(new Object[]{videoPath});
                if (audioGrabber == null) {
                    throw new CodeMessageException(197130, "无法生成FFmpegGrabber对象");
                } else {
                    audioGrabber.setImageMode(2);
                    audioGrabber.setAudioChannels(2);
                    audioGrabber.setOrientation(videoRotation);
                    if (directMode) {
                        audioGrabber.setSampleRate(44100);
                    }
                    audioGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
                    audioGrabber.setGrabEnable(false, true);
                    audioGrabber.start();
                }
            }
        }
    }

    /**
     * Rewinds the grabbers to the start offset and sizes the output texture.
     */
    @Override
    public void onAdded(RenderContext renderContext) {
        fitTextureSize(renderContext);
    }


    @Override
    public void beforeRender(RenderContext renderContext) {
    }

    /**
     * The texture is updated only when grabFrames left a video frame. In threaded mode videoFrame
     * is null when no new frame arrived, so the last texture stays. The same segment object is
     * returned every time.
     */
    @Override
    public FrameSegment render(RenderContext renderContext) {
        grabFrames(renderContext);
        FrameSegment frameSegment = this.frameSegment;

        //paint
        if (frameSegment.videoFrame != null) {
            frameSegment.videoFrame.copyDataToParam(rgbBuffer);
            yuvToRgb.setData(rgbBuffer);
            yuvToRgb.onRender(mTextureBundle, videoWidth, videoHeight);
            renderContextHelper.setTexture(renderContext, "stage", stageId, mTextureBundle);
        }

        frameSegment.frameAbsoluteTimestamp = renderContext.getRenderAbsoluteDur();
        return frameSegment;
    }

    @Override
    public void afterRender(RenderContext renderContext) {
    }

    /**
     * Pausing and resuming only affect threaded mode; in direct mode grabbing happens only during
     * render.
     */
    @Override
    public void pausedRender() {
        if (grabberThread != null) {
            grabberThread.setGrabbing(false);
        }
    }

    @Override
    public void resumedRender() {
        if (grabberThread != null) {
            grabberThread.setGrabbing(true);
        }
    }

    /**
     * Seeds the silent-audio clock at the stage start, rewinds the grabbers, and scales the
     * rotated size to cover the output. For an output of 1080x1920 and a video of 1920x1080, the
     * height becomes 1920 and the width round(1920 x 1.7778) = 3413. It always returns true.
     */
    private boolean fitTextureSize(RenderContext renderContext) {
        scale = absoluteStartPoint;
        restartGrabbers();
        int width = videoWidth;
        int height = videoHeight;
        if (videoRotation == 90 || videoRotation == 270) {
            width = videoHeight;
            height = videoWidth;
        }
        if (outputWidth > 0 && outputHeight > 0) {//有输出尺寸，则做等比例适配
            float targetAspect = (float) outputWidth / (float) outputHeight;
            float videoAspect = (float) width / (float) height;
            if (targetAspect == videoAspect) {//长宽比一样，用输出尺寸
                width = outputWidth;
                height = outputHeight;
            } else if (targetAspect < videoAspect) {//视频比输出更宽，则高度为目标
                height = outputHeight;
                width = Math.round(height * videoAspect);
            } else if (targetAspect > videoAspect) {//视频比输出更窄，则宽度为目标
                width = outputWidth;
                height = Math.round(width / videoAspect);
            }
        }
        mTextureBundle.width = width;
        mTextureBundle.height = height;
        mTextureBundle.orientation = videoRotation;
        return true;
    }

    /**
     * Resetting the segment before seeding both timestamps with startOffsetMs means the first gap
     * is measured from the offset. A failure is printed, and the counters are still reset.
     */
    private void restartGrabbers() {
        try {
            if (directMode) {
                videoGrabber.restart();
            } else {
                if (grabberThread != null) {
                    // The loop restarts and seeks on its own thread; only the audio grabber is
                    // seeked here in that mode.
                    grabberThread.resetState();
                }
            }
            audioGrabber.restart();
            frameSegment.reset();
            if (startOffsetMs != 0) {
                if (directMode) {
                    videoGrabber.setTimestamp(startOffsetMs);
                }
                audioGrabber.setAudioTimestamp(startOffsetMs);
            }
            if (grabberThread != null) {
                grabberThread.setGrabbing(true);
            }
            frameSegment.lastVideoTimeStamp = startOffsetMs;
            frameSegment.lastAudioTimeStamp = startOffsetMs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        frameCounter = 1;
        renderTimeMs = 0;
    }

    /**
     * 当Stage被删除时调用
     */
    @Override
    public void onRemoved(RenderContext renderContext) {
        // Stops the grabbers without releasing them; the background thread stays alive and idle
        // until release().
        if (grabberThread != null) {
            grabberThread.stop();
        }
        if (videoGrabber != null) {
            videoGrabber.stop();
        }
        if (audioGrabber != null) {
            audioGrabber.stop();
        }
        drainAudioQueue();
    }

    /**
     * Milliseconds between the timestamps of the last two accepted video frames.
     */
    @Override
    public long getFrameDeltaTime() {
        return frameSegment.lastGap;
    }

    /**
     * Only stageId is set once the audio grabber has been released and nulled.
     */
    @Override
    public AudioInfo getAudioInfo() {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.stageId = stageId;
        if (audioGrabber != null) {
            audioInfo.sampleRate = audioGrabber.getSampleRate();
            audioInfo.audioChannels = audioGrabber.getAudioChannels();
            audioInfo.audioFormat = audioGrabber.getSampleFormat();
        }
        return audioInfo;
    }

    /**
     * Reads from whichever grabber supplies video in the current mode; the result is left at its
     * defaults when that grabber is gone.
     */
    @Override
    public ExportInfo getExportInfo() {
        ExportInfo exportInfo = new ExportInfo();
        if (directMode) {
            if (videoGrabber != null) {
                exportInfo.videoOutputWidth = videoGrabber.getImageWidth();
                exportInfo.videoOutputHeight = videoGrabber.getImageHeight();
                exportInfo.sampleAudioRateInHz = videoGrabber.getSampleRate();
                exportInfo.audioChannels = videoGrabber.getAudioChannels();
                exportInfo.frameRate = videoGrabber.getFrameRate();
            }
        } else {
            if (grabberThread != null && grabberThread.grabber != null) {
                exportInfo.videoOutputWidth = grabberThread.grabber.getImageWidth();
                exportInfo.videoOutputHeight = grabberThread.grabber.getImageHeight();
                exportInfo.sampleAudioRateInHz = grabberThread.grabber.getSampleRate();
                exportInfo.audioChannels = grabberThread.grabber.getAudioChannels();
                exportInfo.frameRate = grabberThread.grabber.getFrameRate();
            }
        }
        return exportInfo;
    }

    /**
     * Falls back to 25 when no video grabber is available.
     */
    @Override
    public double getFrameRate() {
        double frameRate = (double) 25.0f;
        if (directMode) {
            if (videoGrabber != null) {
                frameRate = videoGrabber.getFrameRate();
            }
        } else {
            if (grabberThread != null && grabberThread.grabber != null) {
                frameRate = grabberThread.grabber.getFrameRate();
            }
        }
        return frameRate;
    }

    @Override
    public void setAbsoluteStartPoint(long startPoint) {
        super.setAbsoluteStartPoint(startPoint);
        frameSegment.stageAbsoluteStartPoint = startPoint;
    }

    /**
     * Also fixes the end in source time: offset 2000 and length 4000 give endTimeMs 6000.
     */
    @Override
    public void setAbsoluteLength(long length) {
        super.setAbsoluteLength(length);
        this.endTimeMs = startOffsetMs + length;
        frameSegment.stageAbsoluteLength = length;
    }

    /**
     * A release during grabFrames is carried out in that method's finally block instead.
     */
    @Override
    public void release() {
        if (!rendering) {
            releaseResources();
        } else {
            releasePending = true;
        }
    }

    /**
     * The background grabber is released by its own loop, not here; the audio grabber is nulled so
     * getAudioInfo leaves its fields unset.
     */
    private void releaseResources() {
        if (grabberThread != null) {
            grabberThread.setGrabbing(false);
            grabberThread.release();
        }
        if (videoGrabber != null) {
            videoGrabber.release();
        }
        if (audioGrabber != null) {
            audioGrabber.release();
            audioGrabber = null;
        }
        if (cachedFrame != null) {
            frameReleaser.release(cachedFrame);
        }
        yuvToRgb.release();
        rgbBuffer = null;
    }

    /**
     * Synchronized, and guarded by the rendering flag, so only one grab runs at a time. It returns
     * false when already running or when a step fails.
     */
    private synchronized boolean grabFrames(RenderContext renderContext) {
        if (rendering) {
            return false;
        }
        rendering = true;
        BaseFrame tempFrame = null;
        try {
            boolean request = false;
            tempFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("Frame", null);
            if (tempFrame == null) {
                return false;
            }
            boolean status = false;
            Object[] mFrameArgument = new Object[1];
            if (directMode) {
                // Grabs until a packet carrying video arrives and skips the others; on failure the
                // segment keeps its previous videoFrame.
                do {
                    status = videoGrabber.grabFrame(tempFrame);
                    if (!status) {
                        Log.d("VideoStage", "Stage 抓取失败");
                        break;
                    }
                    if (tempFrame.hasVideoFrame()) {
                        if (cachedFrame == null) {
                            mFrameArgument[0] = tempFrame;
                            cachedFrame = (BaseFrame)
                                    EntityGeneratorProtocol.generateEntity("Frame", mFrameArgument);
                        } else {
                            cachedFrame.copyFrame(tempFrame, false);
                        }
                        request = true;
                        frameSegment.videoFrame = cachedFrame;
                        frameSegment.lastGap = cachedFrame.getTimeStamp() - frameSegment.lastVideoTimeStamp;
                        frameSegment.lastVideoTimeStamp = cachedFrame.getTimeStamp();
                        break;
                    }
                } while (status);
            } else {
                synchronized (frameLock) {
                    // Only a frame whose timestamp differs from the one last consumed counts as
                    // new.
                    if (latestFrame != null && latestFrame.getTimeStamp() != frameSegment.lastVideoTimeStamp) {
                        if (cachedFrame == null) {
                            mFrameArgument[0] = latestFrame;
                            cachedFrame = (BaseFrame)
                                    EntityGeneratorProtocol.generateEntity("Frame", mFrameArgument);
                        } else {
                            cachedFrame.copyFrame(latestFrame, false);
                        }
                        request = true;
                    }
                }
                if (request) {
                    frameSegment.videoFrame = cachedFrame;
                    // The frame is shown, but the timestamps only advance when it is less than
                    // 1000 ms past the last one: from 2000, a frame at 3500 is shown and
                    // lastVideoTimeStamp stays 2000. Smaller timestamps are always taken.
                    if (cachedFrame.getTimeStamp() < frameSegment.lastVideoTimeStamp + 1000) { //保护异常数据
                        frameSegment.lastGap = cachedFrame.getTimeStamp() - frameSegment.lastVideoTimeStamp;
                        frameSegment.lastVideoTimeStamp = cachedFrame.getTimeStamp();
                    }
                } else {
                    frameSegment.videoFrame = null;
                }
            }

            // The render clock is moved into source time, as the frames are: with offset 2000 and
            // absoluteStartPoint 5000, timeline time 5040 gives 2040.
            renderTimeMs = renderContext.getRenderAbsoluteDur() - absoluteStartPoint + startOffsetMs;
            // Audio is fetched when a new picture arrived or audio has fallen behind the render
            // clock, but only once video has started and while audio is short of endTimeMs.
            if ((request || (frameSegment.lastAudioTimeStamp < renderTimeMs
                    && frameSegment.lastAudioTimeStamp > 0))
                    && frameSegment.lastAudioTimeStamp < endTimeMs && frameSegment.lastVideoTimeStamp > 0) {
                //如果有视频Frame或者Audio落后太多
                long minCountAudioTime = Math.max(frameSegment.lastVideoTimeStamp, renderTimeMs);
                if (minCountAudioTime < frameSegment.lastAudioTimeStamp) {
                    minCountAudioTime = frameSegment.lastAudioTimeStamp;
                }
                boolean validState;
                do {
                    validState = audioGrabber.grabFrame(tempFrame);
                    if (!validState) {
                        Log.d("VideoStage", "Stage 抓取音频失败");
                        break;
                    }
                    if (tempFrame.hasAudioFrame()) {
                        mFrameArgument[0] = tempFrame;
                        BaseFrame finalTempFrame = (BaseFrame)
                                EntityGeneratorProtocol.generateEntity("Frame", mFrameArgument);
                        // Drops audio more than 5 ms before the offset; the rest is mapped to the
                        // timeline: 2050 with offset 2000 and stage start 5000 becomes 5050.
                        if (finalTempFrame.getTimeStamp() < startOffsetMs - 5) {
                            frameReleaser.release(finalTempFrame);
                        } else {
                            finalTempFrame.setAbsoluteTimeStamp(
                                    finalTempFrame.getTimeStamp() - startOffsetMs + absoluteStartPoint);
                            frameSegment.audioQueue.offer(finalTempFrame);
                            frameSegment.lastAudioTimeStamp = finalTempFrame.getTimeStamp();
                        }
                    }
                } while (validState &&
                        frameSegment.lastAudioTimeStamp < (Math.min(minCountAudioTime + AUDIO_WAIT_BUFFER, endTimeMs)));
            }

            // Every queued audio frame is a separate copy, so the scratch frame can be freed here.
            frameReleaser.release(tempFrame);
            // 如果视频没有声音，需要自行构造声音队列。
            if (!audioGrabber.hasAudioStream() && frameSegment.videoFrame != null) {
                // For a source without audio, silent frames are queued 23.256 ms apart until they
                // reach the video position on the timeline. With the stage and scale at 0 and video
                // 100 ms past the offset, frames at 0, 23, 46, 69 and 93 ms are queued, and scale
                // ends at 116.28.
                while (scale <= frameSegment.videoFrame.getTimeStamp() - startOffsetMs + absoluteStartPoint) {
                    EmptyAudioFrame emptyAudioFrame = new EmptyAudioFrame();
                    emptyAudioFrame.setTimeStamp((long) scale);
                    emptyAudioFrame.setAbsoluteTimeStamp((long) scale);
                    frameSegment.audioQueue.offer(emptyAudioFrame);
                    scale += 23.256F;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The pending release runs once the grab is over; videoFrame is cleared first so the
            // render call that follows skips painting freed data.
            rendering = false;
            if (releasePending) {
                frameSegment.videoFrame = null;
                releaseResources();
            }
        }
        // Reached only when the grab completed; early returns and exceptions leave the counter
        // unchanged.
        frameCounter++;
        return true;
    }

    /**
     * Frees every queued audio frame before resetting the segment, so reset never drops frames
     * that were not released.
     */
    private void drainAudioQueue() {
        BaseFrame frame = null;
        do {
            if (frame != null) {
                frameReleaser.release(frame);
            }
            // 释放掉所有音频数据
            frame = frameSegment.audioQueue.poll();
        } while (frame != null);
        frameSegment.reset();
    }
}
