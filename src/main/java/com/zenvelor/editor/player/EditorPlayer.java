/*
 * Plays an effects timeline built from JSON on a GLSurfaceView, with one AudioTrack and one writer
 * thread for each audio stage that has a positive sample rate. parseJson hands the JSON to a
 * worker thread, which rebuilds the Timeline and its audio under renderLock. play then moves the
 * Timeline through prepare, renderStart or renderResume, depending on the Timeline's state. Each
 * frame is rendered in onDrawFrame on the GL thread: it loads resources, renders, draws the
 * default texture through Preview, moves audio frames into per-stage queues, and posts the next
 * requestRender after a delay derived from the frame's delta time. Timeline events are relayed to
 * PlayerListener, and Runnables queued under an event name resume a parse or a play once the
 * Timeline reports a stop or a prepare.
 */
package com.zenvelor.editor.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zenvelor.core.ITimelineListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.preview.Preview;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.editor.EditorParameters;
import com.zenvelor.timeline.FrameReleaser;
import com.zenvelor.timeline.Timeline;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods run on the caller's thread. Frames render on the GL thread, parsing runs on an
 * EditorParseJson thread, and each AudioWriter runs on an audioExecutor thread. The volatile flags
 * below carry state between these threads.
 */
public class EditorPlayer {

    /**
     * onJsonParsed and onAudioTrackStarted are called from the EditorParseJson worker thread.
     * onError is called from whichever thread found the failure. None of these is necessarily the
     * main thread.
     */
    public interface PlayerListener {
        /**
         * 准备完毕
         */
        public void onPlayPrepared();

        /**
         * 开始播放
         */
        public void onPlayStarted();

        /**
         * 播放中
         * @param renderDuration 当前已渲染时长
         */
        public void onPlaying(long renderDuration);

        /**
         * 播放暂停
         */
        public void onPlayPaused();

        /**
         * 播放停止
         */
        public void onPlayStopped();

        /**
         * 播放结束
         */
        public void onPlayFinished();

        /**
         * 继续播放
         */
        public void onPlayResumed();

        /**
         * 出错
         * @param errcode 错误代码
         * @param message 错误信息
         */
        public void onError(int errcode, String message);

        /**
         * 解析完成
         */
        public void onJsonParsed(JSONObject result);

        /**
         * 启动AudioTrack
         */
        public void onAudioTrackStarted();
    }

    /**
     * Relays Timeline events to playerListener, and runs the Runnables queued in pendingCallbacks
     * when a prepare or a stop completes.
     */
    private ITimelineListener timelineListener;

    private EditorParameters parameters;
    private final HandlerThread renderThread;
    private final Handler renderHandler;
    private PlayerListener playerListener;
    //在主线程执行的Handler
    protected Handler mainHandler;
    /**
     * True from the moment parseJson accepts a request until the worker thread finishes or the
     * request is rejected. checkNotParsing refuses new parses while it is set.
     */
    protected volatile boolean parsing = false;
    /**
     * True only while timeline.prepare() runs inside play. A finally block resets it right after.
     */
    protected volatile boolean preparing = false;
    private Preview preview;

    /**
     * Json
     */
    private JSONObject pendingJson;
    /**
     * Id of the JSON last accepted by startParse, set before parsing finishes. play acts only on
     * this id, and parseJson treats a matching id as already handled.
     */
    private String parsedJsonId;

    /*
     * 按事件名缓存的待执行回调
     */
    protected final HashMap<String, LinkedList<Runnable>> pendingCallbacks = new HashMap<>();

    /**
     * Wall-clock time just before timeline.beforeRender(). renderEndMillis minus this value gives
     * the render cost that scheduleNextFrame uses.
     */
    private volatile long renderStartMillis = 0;

    /**
     * Taken after the frame is drawn and the adaptive timestamp is refreshed, so the measured cost
     * includes Preview drawing.
     */
    private volatile long renderEndMillis = 0;

    /**
     * Takes back every BaseFrame this class lets go: frames drained from queues, frames already
     * written, and frames with no matching queue.
     */
    private final FrameReleaser frameReleaser = FrameReleaser.getInstance();

    /**
     * One AudioTrack per stage id. The LinkedHashMap keeps creation order, which is the order
     * setTrackVolume walks. AudioWriter.recreateTrack replaces an entry in place.
     */
    private final LinkedHashMap<String, AudioTrack> audioTracks = new LinkedHashMap<>();

    /**
     * One writer per stage id. releaseAudio, suspendAudioWriters and the resume branch of play use
     * the map itself as their monitor.
     */
    private final HashMap<String, AudioWriter> audioWriters = new HashMap<>();

    /**
     * Per-stage audio frame queues. queueAudioFrames fills them on the GL thread, and each
     * AudioWriter drains its own queue on an executor thread, hence the concurrent types.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<BaseFrame>> audioQueues = new ConcurrentHashMap<>();

    private volatile boolean playing = false;

    private volatile boolean pendingStop = false;

    /**
     * Set when the surface is destroyed. The next onDrawFrame redraws lastTexture once instead of
     * rendering a new Timeline frame.
     */
    private volatile boolean surfaceRedrawNeeded = false;

    /**
     * Field-by-field copy of the last default texture. textureId starts at -1, and onDrawFrame
     * redraws only when it is positive.
     */
    private final TextureBundle lastTexture = new TextureBundle(-1, 0, 0, 0);

    private Timeline timeline;

    private CustomGLSurfaceView glView;

    private GlRenderer glRenderer;

    /**
     * Time of the previous scheduleNextFrame. play sets it to -1, so the first frame after a start
     * or resume reports 0 ms to setLastRenderTime.
     */
    protected long lastRenderMillis;

    /**
     * Target frame interval, read from the RenderContext of the last rendered frame.
     */
    private long renderDeltaMillis;

    /**
     * Surface size from onSurfaceChanged, passed to every Preview.onRender call.
     */
    private int surfaceWidth;

    private int surfaceHeight;

    /**
     * No core threads and a SynchronousQueue: each execute hands the writer straight to an idle
     * thread or starts a new one. Idle threads end after 30 s. An AudioWriter loops until it is
     * stopped, so each live writer keeps one thread.
     */
    private final ExecutorService audioExecutor = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE,
            30L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    
    /**
     * Lowest positive sample rate among the parsed audio stages, set by startAudioTracks.
     */
    int audioSampleRate;

    /**
     * Time of the previous onDrawFrame call. It starts at 0.
     */
    long lastDrawMillis;

    /**
     * Gap between the last two onDrawFrame calls, used to shorten the next render delay.
     */
    long drawIntervalMillis;

    /**
     * Set when a parse arrives while the GL thread is inside a Timeline frame. onDrawFrame starts
     * that parse after releasing renderLock.
     */
    private volatile boolean pendingParse = false;

    /**
     * onDrawFrame renders a Timeline frame only while this is true, and clears it when it does.
     * The parse worker asks for a render again if this is still set once parsing ends.
     */
    private volatile boolean renderRequested = false;

    /**
     * True while onDrawFrame holds renderLock for a Timeline frame. startParse reads it to decide
     * whether to defer parsing.
     */
    private volatile boolean inRenderFrame = false;

    /**
     * The parse worker holds this lock for the whole rebuild. The GL thread only calls tryLock, so
     * it skips a frame rather than wait.
     */
    private final ReentrantLock renderLock = new ReentrantLock();

    /**
     * 创建EditorPlayer对象
     * 调用parseJson，可以加载特效数据
     * 调用play，可以播放特效视频
     * @param glView
     * @param parameters
     * @param listener
     */
    public EditorPlayer(CustomGLSurfaceView glView, EditorParameters parameters, PlayerListener listener) {
        // Both event names are registered up front, so pendingCallbacks.get in parseJson and play
        // never returns null.
        pendingCallbacks.put("renderPrepare", new LinkedList<Runnable>());
        pendingCallbacks.put("renderStop", new LinkedList<Runnable>());

        timelineListener = new TimelineEventListener();
        playerListener = listener;
        this.parameters = parameters;

        // This thread only runs the delayed requestRender posts made by scheduleNextFrame.
        renderThread = new HandlerThread("TimelineRenderThread");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        this.glView = glView;

        glRenderer = new GlRenderer();
        this.glView.setEGLContextClientVersion(2);
        this.glView.setRenderer(glRenderer);
        // With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only on requestRender or on surface events,
        // so the delayed posts from scheduleNextFrame set the frame rate.
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.glView.getHolder().addCallback(new SurfaceCallback());

        preview = new Preview(false, 4096);
    }

    /******** Json实现 ********/
    /**
     * 异步解析Json文件，必须在play前调用。调用此方法后在onJsonParsed()才说明解析完毕。
     * @param json
     * @param jsonId
     * @return 是否开始解析
     */
    public boolean parseJson(final JSONObject json, String jsonId) {
        // A matching id returns true without doing any work. startParse stores the id before
        // parsing ends, so this also holds while that same JSON is still being parsed.
        if (parsedJsonId != null && parsedJsonId.equals(jsonId)) {
            return true;
        }

        if (!checkNotParsing()) {
            return false;
        }

        if (!checkPreviewReady()) {
            return false;
        } else {
            // This is set before any parse is dispatched, so a second call is rejected by
            // checkNotParsing. It is cleared by the parse thread's finally block, by parseJsonAsync
            // when json is null, or below if the state is rejected.
            parsing = true;
        }

        final String _jsonId = jsonId;
        final JSONObject _json = json;

        // With no Timeline yet there is nothing to stop, so parsing starts at once.
        if (timeline == null) {
            startParse(_json, _jsonId);
            return true;
        }

        // States 2 and 19 parse immediately. States 16, 17 and 18 first ask the Timeline to stop
        // and queue the parse to run from onStopped. Any other state is reported and clears
        // parsing. The method returns true in all of these cases, so a rejected state reaches the
        // caller only through onError.
        int state = timeline.getState();
        try {
            switch (state) {
                case 2:
                case 19:
                    startParse(_json, _jsonId);
                    break;

                case 16:
                case 17:
                case 18:
                    // onStopped runs only the first queued callback for each stop event, so queued
                    // parses run one per stop, in FIFO order.
                    pendingCallbacks.get("renderStop").add(new Runnable() {
                        @Override
                        public void run() {
                            startParse(_json, _jsonId);
                        }
                    });
                    timeline.renderStop();

                    break;

                default:
                    throw new Exception("\u72b6\u6001\u503c\u5f02\u5e38\uff0c\u65e0\u6cd5\u89e3\u6790\u7279\u6548\uff0c\u72b6\u6001\u503c\uff1a" + state);
            }
        } catch (Exception ex) {
            if (ex instanceof CodeMessageException) {
                reportError(((CodeMessageException)ex).getCode(), ex.getMessage());
            } else {
                reportError(8519937, ex.getMessage());
            }

            parsing = false;
        }

        return true;
    }

    /**
     * Records the request, then parses now if possible. If onDrawFrame is inside a Timeline frame,
     * the parse is left to onDrawFrame through pendingParse, which later reads pendingJson and
     * parsedJsonId.
     */
    private void startParse(JSONObject json, String jsonId) {

        pendingJson = json;
        this.parsedJsonId = jsonId;

        if (inRenderFrame) {
            pendingParse = true;
        } else {
            parseJsonAsync(pendingJson, parsedJsonId);
        }
    }

    private void parseJsonAsync(final JSONObject json, final String jsonId) {
        // The parse is posted to the main thread, which then starts a separate thread for the
        // work. The GL thread and the main thread never block on parsing. Release, create, parse
        // and audio setup all happen on that worker thread, which holds renderLock meanwhile, so
        // onDrawFrame skips its render and the render asked for meanwhile is asked again at the
        // end. A failed parse clears parsedJsonId, so the same id can be parsed again.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (json != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            renderLock.lock();
                            try {
                                // The old tracks, queues and writers are torn down first, then the
                                // old Timeline, so nothing from the previous JSON carries into the
                                // new one.
                                releaseAudio();
                                if (timeline != null) {
                                    releaseTimeline();
                                }

                                // createTimeline sets the output size from parameters before
                                // parsing. startAudioTracks reads getAudiosInfo, so it has to
                                // follow timeline.parseJson.
                                createTimeline();
                                timeline.parseJson(json, jsonId);
                                startAudioTracks();
                                // onJsonParsed is sent while renderLock is still held and before
                                // parsing is cleared.
                                timelineListener.onJsonParsed(jsonId);
                            } catch (Exception e) {
                                parsedJsonId = null;
                                // The partial audio and Timeline from the failed attempt are torn
                                // down, so checkTimelineReady fails in play until a new parse
                                // succeeds.
                                releaseAudio();
                                if (timeline != null) {
                                    releaseTimeline();
                                }
                                if (e instanceof CodeMessageException) {
                                    reportError(((CodeMessageException)e).getCode(), e.getMessage());
                                } else {
                                    reportError(8519937, e.getMessage());
                                }
                            } finally {
                                renderLock.unlock();
                                parsing = false;
                                if (renderRequested) {
                                    glView.requestRender();
                                }
                            }
                        }
                    }, "EditorParseJson").start();
                } else {
                    // A null json starts no thread. Clearing parsedJsonId lets a later call with
                    // the same id be accepted.
                    parsedJsonId = null;
                    parsing = false;
                }
            }
        });
    }

    private void releaseTimeline() {
        timeline.release();
        timeline = null;
    }

    /**
     * Releases every AudioTrack and hands each queued frame back to frameReleaser before clearing
     * the maps. The writers are only flagged to stop, and they leave their loop on its next pass.
     */
    private void releaseAudio() {
        //释放audiotrack
        for (Map.Entry<String, AudioTrack> entry : audioTracks.entrySet()) {
            AudioTrack track = entry.getValue();
            if (track != null) {
                track.release();
            }

            ConcurrentLinkedQueue<BaseFrame> frameQueue = audioQueues.get(entry.getKey());
            if (frameQueue != null) {
                // Frames are polled one at a time so each one goes back to frameReleaser rather
                // than being dropped by clear().
                BaseFrame baseFrame = frameQueue.poll();
                while (baseFrame != null) {
                    frameReleaser.release(baseFrame);
                    baseFrame = frameQueue.poll();
                }
            }
        }
        audioTracks.clear();
        audioQueues.clear();

        //停止audioWriter
        synchronized (audioWriters) {
            if (audioWriters != null && !audioWriters.isEmpty()) {
                for (Map.Entry<String, AudioWriter> entry : audioWriters.entrySet()) {
                    AudioWriter writer = entry.getValue();
                    writer.stop();
                }
            }

            audioWriters.clear();
        }
    }

    private void createTimeline() {
        timeline = new Timeline();
        timeline.setOutputSize(parameters.getWidth(), parameters.getHeight());
        timeline.setListener(timelineListener);
    }

    /**
     * For each stage with a positive sampleRate, builds a 16-bit PCM track, a queue and a running
     * writer. Stages without a positive rate get no queue, so queueAudioFrames releases their
     * frames at once. Example: rates 44100, 48000 and 22050 leave audioSampleRate at 22050.
     */
    private void startAudioTracks() {
        LinkedList<AudioInfo> audioInfoList = timeline.getAudiosInfo();
        int sampleRate = 0;
        for (int i = 0; i < audioInfoList.size(); i++) {
            AudioInfo audioInfo = audioInfoList.get(i);
            if (audioInfo.sampleRate > 0) {
                if (sampleRate == 0) {
                    sampleRate = audioInfo.sampleRate;
                    audioSampleRate = audioInfo.sampleRate;
                } else {
                    if (audioInfo.sampleRate < audioSampleRate) {
                        audioSampleRate = audioInfo.sampleRate;
                    }
                }
                // The track and the queue have to be in their maps before new AudioWriter runs,
                // because its constructor looks both up by stage id.
                createAudioTrack(audioInfo.stageId, audioInfo.sampleRate, audioInfo.audioChannels, 2);
                audioQueues.put(audioInfo.stageId, new ConcurrentLinkedQueue<BaseFrame>());
                AudioWriter writer = new AudioWriter(audioInfo.stageId);
                writer.setWriting(true);
                // Writing is enabled before execute, so the writer begins draining as soon as
                // frames arrive.
                audioExecutor.execute(writer);

                audioWriters.put(audioInfo.stageId, writer);
            }
        }
    }

    /**
     * Maps a channel count of 1 or 2 to a mono or stereo mask; any other count leaves 0. Maps the
     * byte-width code 1, 2 or 4 to 8-bit, 16-bit or float PCM. Then builds a streaming track with
     * twice the minimum buffer, at half volume.
     */
    private void createAudioTrack(String stageId, int sampleRateInHz, int channel, int format) {
        int conf = 0;

        if (channel == 1) {
            conf = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channel == 2) {
            conf = AudioFormat.CHANNEL_OUT_STEREO;
        }

        switch (format) {
            case 1:
                format = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 2:
                format = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 4:
                format = AudioFormat.ENCODING_PCM_FLOAT;
                break;
            default:
                format = AudioFormat.ENCODING_INVALID;
        }

        int playMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, conf, format);
        // 创建AudioTrack
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, conf, format, playMinBufSize * 2, AudioTrack.MODE_STREAM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            track.setVolume(0.5f);
        } else {
            track.setStereoVolume(0.5f, 0.5f);
        }

        // The track is stored even if it failed to initialize. Only an initialized track is
        // started and reported through onAudioTrackStarted.
        audioTracks.put(stageId, track);
        if (track.getState() == AudioTrack.STATE_INITIALIZED) {
            //start the audiotrack.
            track.play();
            //callback
            if (playerListener != null) {
                playerListener.onAudioTrackStarted();
            }
        }
    }

    /**
     * 异步解析完毕后，播放视频
     * 在PlayerListener.onJsonParsed()回调后播放
     * @param jsonId
     */
    public void play(final String jsonId) {

        // Only the id last accepted by parseJson can play. A different or null id is ignored, with
        // no error reported.
        if (parsedJsonId == null || !parsedJsonId.equals(jsonId)) {return;}

        if (!checkTimelineReady()) {
            return;
        }
        if (!checkPreviewReady()) {
            return;
        }

        int state = timeline.getState();
        try {
            switch (state) {
                // States 2 and 19 need a prepare first. A play(jsonId) is queued for onPrepared,
                // which re-enters this switch with the Timeline's new state.
                case 2:
                case 19:
                    if (!checkNotPreparing()) {
                        return;
                    }
                    preparing = true;
                    try {
                        pendingCallbacks.get("renderPrepare").add(new Runnable() {
                            @Override
                            public void run() {
                                play(jsonId);
                            }
                        });
                        timeline.prepare();
                    } catch (Exception e) {
                        if (e instanceof CodeMessageException) {
                            reportError(((CodeMessageException)e).getCode(), e.getMessage());
                        } else {
                            reportError(8519941, e.getMessage());
                        }
                    } finally {
                        preparing = false;
                    }
                    break;

                case 16:
                    // -1 makes the first scheduled frame report zero elapsed time. renderRequested
                    // is set before requestRender because onDrawFrame renders nothing without it.
                    lastRenderMillis = -1;
                    timeline.renderStart();
                    renderRequested = true;

                    glView.requestRender();

                    playing = true;
                    // Writers that were paused start draining their queues again.
                    if (audioWriters != null && !audioWriters.isEmpty()) {
                        for (Map.Entry<String, AudioWriter> entry : audioWriters.entrySet()) {
                            AudioWriter writer = entry.getValue();
                            writer.setWriting(true);
                        }
                    }
                    break;

                // Same as the start branch but resumes the Timeline, and this branch locks
                // audioWriters while switching the writers on.
                case 18:
                    lastRenderMillis = -1;
                    timeline.renderResume();
                    renderRequested = true;

                    glView.requestRender();

                    playing = true;
                    synchronized (audioWriters) {
                        if (audioWriters != null && !audioWriters.isEmpty()) {
                            for (Map.Entry<String, AudioWriter> entry : audioWriters.entrySet()) {
                                AudioWriter writer = entry.getValue();
                                writer.setWriting(true);
                            }
                        }
                    }
                    break;

                default:
                    throw new Exception("\u64ad\u653e\u5931\u8d25\uff0cTimeline\u72b6\u6001\u503c\u5f02\u5e38\uff1a" + state);
            }

        } catch (Exception e) {
            if (e instanceof CodeMessageException) {
                reportError(((CodeMessageException)e).getCode(), e.getMessage());
            } else {
                reportError(8519941, e.getMessage());
            }
        }
    }

    /**
     * 暂停播放，暂停后调用play()继续播放
     */
    public void pause() {

        if (!checkTimelineReady()) {
            return;
        }

        if (!checkPreviewReady()) {
            return;
        }

        // Writers stop writing but keep their queues, so frames already queued are played after
        // the next play() resumes.
        try {
            timeline.renderPause();
            suspendAudioWriters(false);
        } catch (Exception ex) {
            if (ex instanceof CodeMessageException) {
                reportError(((CodeMessageException)ex).getCode(), ex.getMessage());
            } else {
                reportError(8519942, ex.getMessage());
            }
        }
    }

    /**
     * clear=true also makes each writer, on its own thread, drop its queued frames and rebuild its
     * AudioTrack with the old settings.
     */
    private void suspendAudioWriters(boolean clear) {
        synchronized (audioWriters) {
            if (audioWriters == null || audioWriters.isEmpty()) {
                return;
            }

            for (Map.Entry<String, AudioWriter> entry : audioWriters.entrySet()) {
                AudioWriter writer = entry.getValue();
                writer.setWriting(false);
                if (clear) {
                    writer.clear();
                }
            }
        }
    }

    /**
     * 停止播放，停止后调用play()，会重新开始播放
     */
    public void stop(boolean removeFrame) {

        if (!checkTimelineReady()) {
            return;
        }

        if (!checkPreviewReady()) {
            return;
        }

        try {
            // removeFrame=true discards queued audio and rebuilds the tracks. false keeps the
            // queued audio, as pause does.
            timeline.renderStop();
            suspendAudioWriters(removeFrame);
        } catch (Exception ex) {
            if (ex instanceof CodeMessageException) {
                reportError(((CodeMessageException)ex).getCode(), ex.getMessage());
            } else {
                reportError(8519943, ex.getMessage());
            }
        }
    }

    /**
     * 设置视频的背景音频音量。
     * @param volume
     */
    public void setVideoVolume(float volume) {
        setTrackVolume("video", volume);
    }

    /**
     * 设置覆盖音乐音量。
     * @param volume
     */
    public void setMusicVolume(float volume) {
        setTrackVolume("music", volume);
    }

    /**
     * Keys containing "music" count as music tracks and all others as video. The music branch sets
     * every music track, while the video branch stops after the first non-music track in creation
     * order.
     */
    private void setTrackVolume(String setType, float volume) {
        for (Map.Entry<String, AudioTrack> entry : audioTracks.entrySet()) {
            AudioTrack track = entry.getValue();
            if ("music".equals(setType) && entry.getKey().contains("music")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    track.setVolume(volume);
                } else {
                    track.setStereoVolume(volume, volume);
                }
            } else if ("video".equals(setType) && !entry.getKey().contains("music")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    track.setVolume(volume);
                } else {
                    track.setStereoVolume(volume, volume);
                }
                break;
            }
        }
    }
    /**
     * 获得当前的播放状态。
     * @return Timeline的状态值，Timeline未初始化时返回-1
     */
    public int getState() {
        // Besides returning -1, a missing Timeline is reported through onError. AudioWriter calls
        // this once for each frame it polls.
        if (!checkTimelineReady()) {
            return -1;
        }
        return timeline.getState();
    }

    /**
     * 释放音频、Timeline和Preview占用的资源
     */
    public void release() {
        // Same teardown order as a new parse, followed by clearing the Preview.
        releaseAudio();
        if (timeline != null) {
            releaseTimeline();
        }
        preview.clear();
    }

    /**
     * Each check reports its own error code through onError when it fails, and returns whether the
     * caller may go on.
     */
    private boolean checkNotParsing() {
        if (parsing) {
            reportError(8519937, "\u6b63\u5728\u89e3\u6790Json\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c");
        }
        return !parsing;
    }

    private boolean checkNotPreparing() {
        if (preparing) {
            reportError(8519938, "\u6b63\u5728\u51c6\u5907\u89c6\u9891\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c");
        }
        return !preparing;
    }

    private boolean checkPreviewReady() {
        boolean result = preview != null;
        if (!result) {
            reportError(8519939, "\u6ca1\u6709Preview");
        }
        return result;
    }

    private boolean checkTimelineReady() {
        boolean result = timeline != null;
        if (!result) {
            reportError(8519940, "Timeline\u6ca1\u6709\u521d\u59cb\u5316\uff0c\u8bf7\u5148\u8c03\u7528parse()\u65b9\u6cd5");
        }
        return result;
    }

    private void reportError(int code, String message) {
        if (playerListener != null) {
            playerListener.onError(code, message);
        }
    }

    /**
     * Runs on the GL thread under renderLock before each Timeline frame. A load failure is
     * reported, then stop(false) stops the Timeline and keeps the queued audio.
     */
    private void loadResources() {
        if (timeline == null) {
            Log.e("EditorPlayer", "renderTimeline: Timeline\u4e3a\u7a7a");
            return;
        }
        if (timeline.needLoadResource()) {
            try {
                timeline.loadResource();
            } catch (Exception ex) {
                if (ex instanceof CodeMessageException) {
                    reportError(((CodeMessageException) ex).getCode(), ex.getMessage());
                } else {
                    reportError(8519944, ex.getMessage());
                }

                stop(false);
            }
        }
    }

    /**
     * Only states 17 and 19 render. The do/while(false) lets each break skip the remaining steps.
     * A result code other than 1 ends the frame before scheduleNextFrame, so no further frame is
     * posted until something else requests one.
     */
    private void renderFrame() {
        if (timeline == null) {
            Log.e("EditorPlayer", "renderTimeline: Timeline\u4e3a\u7a7a");
            return;
        }

        int state = timeline.getState();

        do {
            if (!(state == 17 || state == 19)) {
                break;
            }

            renderStartMillis = System.currentTimeMillis();
            timeline.beforeRender();
            RenderResult result = timeline.render();

            if (result.resultCode != 1) {
                break;
            }

            queueAudioFrames(result);

            //获得默认纹理，并使用Preview提供的方法进行预览绘制
            TextureBundle bundle = result.renderContext.getDefaultTexture();
            // The fields are copied rather than keeping a reference to the bundle, so a later
            // surface redraw uses this frame's texture id, size and orientation.
            lastTexture.textureId = bundle.textureId;
            lastTexture.width = bundle.width;
            lastTexture.height = bundle.height;
            lastTexture.orientation = bundle.orientation;
            preview.onRender(bundle, surfaceWidth, surfaceHeight);

            //告诉Timeline完成渲染
            timeline.afterRender();

            //获得帧间隔，刷新自适应时间戳
            renderDeltaMillis = result.renderContext.getDeltaTime();
            timeline.refreshAdaptiveTimestamp();

            //获得时间间隔后，安排下一次渲染执行时间
            renderEndMillis = System.currentTimeMillis();
            scheduleNextFrame(result.renderContext);

        } while (false);
    }

    /**
     * Moves every audio frame from the result's segments into the matching writer queue:
     * frameSegments by stage id, and musicSegments by "music:" plus the key. Frames with no queue
     * go straight back to frameReleaser. A null or empty frameSegments returns before any music
     * segment is read.
     */
    private void queueAudioFrames(RenderResult result) {
        if (result.frameSegments == null) return;
        if (result.frameSegments.size() < 1) return;

        for (Map.Entry<String, FrameSegment> entry : result.frameSegments.entrySet()) {
            BaseFrame frame = null;
            ConcurrentLinkedQueue<BaseFrame> frameQueue = audioQueues.get(entry.getKey());

            FrameSegment segment = entry.getValue();
            if (segment != null && segment.audioQueue.size() > 0) {
                while (true) {
                    frame = segment.audioQueue.poll();
                    if (frame != null) {
                        if (frameQueue != null) {
                            frameQueue.offer(frame);
                        } else {
                            frameReleaser.release(frame);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        if (result.musicSegments == null) return;
        if (result.musicSegments.size() < 1) return;

        for (Map.Entry entry : result.musicSegments.entrySet()) {
            BaseFrame frame = null;
            ConcurrentLinkedQueue<BaseFrame> frameQueue = audioQueues.get("music:" + (String) entry.getKey());

            FrameSegment segment = (FrameSegment) entry.getValue();
            if (segment != null && segment.audioQueue.size() > 0) {
                while (true) {
                    frame = segment.audioQueue.poll();
                    if (frame != null) {
                        if (frameQueue != null) {
                            frameQueue.offer(frame);
                        } else {
                            frameReleaser.release(frame);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * In state 19, audio writing is paused and stopClear is called, with no next frame. In state
     * 17, the next requestRender is posted after the frame delta minus the render cost, shortened
     * further by how far the last draw interval exceeded the delta. Example: delta 33, cost 10,
     * draw interval 40 gives 23 - 7 = 16 ms. Any other state posts nothing.
     */
    private void scheduleNextFrame(final RenderContext context) {
        int state = timeline.getState();

        if (state == 19) {
            suspendAudioWriters(false);
            timeline.stopClear();
        } else if (state == 17) {
            long delay = 0;

            long executeTime = renderEndMillis - renderStartMillis;
            // A frame that took at least the delta gets a delay of 0. Draw intervals of 60 ms or
            // more are left unadjusted.
            if (renderDeltaMillis > executeTime) {
                delay = renderDeltaMillis - executeTime;
                //大于60的不需要调整
                if (drawIntervalMillis > renderDeltaMillis && drawIntervalMillis < 60L) {
                    delay -= drawIntervalMillis - renderDeltaMillis;
                }
            }

            if (lastRenderMillis == -1) {
                lastRenderMillis = System.currentTimeMillis();
            }
            // Reports the wall time since the previous frame was scheduled. The first frame after
            // play reports 0.
            timeline.setLastRenderTime(System.currentTimeMillis() - lastRenderMillis);
            lastRenderMillis = System.currentTimeMillis();

            // The posted runnable sets renderRequested and then calls requestRender; onDrawFrame
            // needs both to render.
            renderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renderRequested = true;
                    glView.requestRender();
                }
            }, delay);
        }
    }

    /**
     * Forwards each Timeline event to playerListener. onPrepared and onStopped also run one queued
     * continuation from pendingCallbacks.
     */
    private class TimelineEventListener implements ITimelineListener {
        @Override
        public void onJsonParsed(String jsonId) {

            if (playerListener != null) {
                // The id is wrapped as {"jsonId": id}. A put failure is only printed, and the
                // object is sent anyway.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("jsonId", jsonId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                playerListener.onJsonParsed(obj);
            }
        }

        @Override
        public void onPrepared(RenderContext context) {
            if (playerListener != null) {
                playerListener.onPlayPrepared();
            }

            // Runs the play(jsonId) queued by play, after the listener has received
            // onPlayPrepared.
            LinkedList<Runnable> callbacks = pendingCallbacks.get("renderPrepare");
            if (callbacks != null && callbacks.size() > 0) {
                callbacks.removeFirst().run();
            }
        }

        @Override
        public void onStarted(RenderContext context) {
            if (playerListener != null) {
                playerListener.onPlayStarted();
            }

        }

        @Override
        public void onPaused(RenderContext context) {
            if (playerListener != null) {
                playerListener.onPlayPaused();
            }
        }

        @Override
        public void onRendering(RenderContext context) {

            if (playerListener != null) {
                playerListener.onPlaying(context.getRenderAbsoluteDur());
            }
        }

        @Override
        public void onResumed(RenderContext context) {
            if (playerListener != null) {
                playerListener.onPlayResumed();
            }
        }

        @Override
        public void onStopped(RenderContext context) {

            if (playerListener != null) {
                playerListener.onPlayStopped();
            }

            // Runs the parse queued by parseJson, if there is one.
            LinkedList<Runnable> callbacks = pendingCallbacks.get("renderStop");
            if (callbacks != null && callbacks.size() > 0) {
                callbacks.removeFirst().run();
            }
        }

        @Override
        public void onFinished(RenderContext context) {

            if (playerListener != null) {
                playerListener.onPlayFinished();
            }
        }
    }

    /**
     * Loop on an executor thread for one stage. It handles a reset request, exits on stop, and
     * while writing is enabled moves one frame at a time from its queue into its AudioTrack.
     */
    private class AudioWriter implements Runnable {
        /**
         * sampleRate, channelConfig and audioFormat are captured by clear(), so recreateTrack can
         * rebuild a matching track.
         */
        private int sampleRate;
        private int channelConfig;
        private int audioFormat;
        private volatile boolean resetRequested;
        private volatile boolean stopRequested;
        private volatile boolean writeEnabled;
        /**
         * The queue and the track are looked up once, at construction. recreateTrack replaces the
         * track, but the queue stays the same.
         */
        ConcurrentLinkedQueue<BaseFrame> frameQueue;
        AudioTrack track;
        String trackId;
        short[] sampleBuffer = null;
        boolean frameWritten;

        public AudioWriter(String audioTrackId) {
            this.trackId = audioTrackId;
            this.frameQueue = audioQueues.get(this.trackId);
            this.track = audioTracks.get(this.trackId);
        }

        @Override
        public void run() {
            while (true) {
                //audiotrack is stopped and clear own framecache.
                if (resetRequested) {
                    //when not play audio anymore, clear audioqueue.
                    if (frameQueue != null && frameQueue.size() > 0) {
                        BaseFrame frame = frameQueue.poll();
                        while (frame != null) {
                            frameReleaser.release(frame);
                            frame = frameQueue.poll();
                        }
                        frameQueue.clear();
                    }

                    //recreate audio track.
                    track.release();
                    // recreateTrack reads the settings that clear() captured from the old track.
                    recreateTrack();
                    resetRequested = false;
                }
                //stop the looper, like when activity destroy.
                if (stopRequested) {
                    break;
                }

                if (writeEnabled) {
                    frameWritten = false;
                    if (frameQueue != null && !frameQueue.isEmpty()) {
                        BaseFrame audioFrame = frameQueue.poll();
                        if (audioFrame != null) {
                            frameWritten = true;
                            // This getState belongs to EditorPlayer, not to the track. In any
                            // state other than 17 the frame is released unwritten, so audio polled
                            // in those states is dropped.
                            if (getState() == 17) {
                                // The buffer is reused while the sample count stays the same. For
                                // example, consecutive 2048-sample frames share one array.
                                if (sampleBuffer == null || audioFrame.getSampleSize() != sampleBuffer.length) {
                                    sampleBuffer = new short[audioFrame.getSampleSize()];
                                }
                                audioFrame.copySampleDataToParam(sampleBuffer);
                                if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    // In MODE_STREAM this short[] write blocks until the data fits
                                    // in the track buffer, which paces the loop to playback.
                                    track.write(sampleBuffer, 0, sampleBuffer.length);
                                }
                            }
                            frameReleaser.release(audioFrame);
                        }
                    }
                    // When no frame was taken, the loop sleeps 50 ms before polling again. An
                    // interrupt is only printed.
                    if (!frameWritten) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Builds a new streaming track from the captured settings with twice the minimum buffer.
         * It starts the track and stores it under trackId, so volume calls reach it.
         */
        public void recreateTrack() {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, minBufferSize * 2,
                    AudioTrack.MODE_STREAM);
            track.play();
            audioTracks.put(trackId, track);
        }

        public void setWriting(boolean writing) {
            this.writeEnabled = writing;
        }

        /**
         * Reads the settings from the current track on the calling thread. The run loop does the
         * draining and the rebuild.
         */
        public void clear() {
            sampleRate = track.getSampleRate();
            channelConfig = track.getChannelConfiguration();
            audioFormat = track.getAudioFormat();
            this.resetRequested = true;
        }

        public void stop() {
            this.stopRequested = true;
        }
    }

    /**
     * Only destruction has an effect: it marks the last texture to be redrawn when drawing
     * resumes.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            //标记需要将最后的渲染内容重新绘制
            surfaceRedrawNeeded = true;
        }
    }

    private class GlRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Stored for renderFrame and for the surface redraw, both of which pass it to
            // Preview.onRender.
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The first call sees lastDrawMillis as 0, which gives an interval far above 60 ms;
            // scheduleNextFrame ignores intervals that large.
            drawIntervalMillis = System.currentTimeMillis() - lastDrawMillis;
            lastDrawMillis = System.currentTimeMillis();
            // A pending surface redraw takes precedence and skips the Timeline render for this
            // call. renderRequested is left set.
            if (surfaceRedrawNeeded && lastTexture.textureId > 0 && preview != null) {
                preview.onRender(lastTexture, surfaceWidth, surfaceHeight);
                surfaceRedrawNeeded = false;
            } else if (renderRequested && renderLock.tryLock()) {
                inRenderFrame = true;

                // Cleared before rendering, so a request posted by scheduleNextFrame during this
                // frame is not lost.
                renderRequested = false;
                //Timeline渲染
                //加载资源
                loadResources();

                //执行渲染
                renderFrame();
                renderLock.unlock();

                inRenderFrame = false;

                // The deferred parse starts only after renderLock is released, because the parse
                // worker has to take that lock.
                if (pendingParse) {
                    pendingParse = false;
                    parseJsonAsync(pendingJson, parsedJsonId);
                }
            }
        }
    }
}
