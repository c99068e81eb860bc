/*
 * Hosts an Android video-trimming view inside React Native. setInitPath drives setup: it reads the
 * clip duration, builds an EditorPresenter from a JSON asset, starts the player, and extracts 7
 * frames on a thread pool that are posted back to the main thread to build the range slider.
 * Slider moves go to clipVideo, which rewrites the first timeline stage of the shared
 * mDefaultJson, reloads it, and seeks and pauses the player. mStartTime and mEndTime hold the
 * chosen range in milliseconds; startPlay, startClip and the 500 ms progress loop all read it.
 * Results and player state go back to JavaScript as events named by the Events enum.
 */
package com.rentafen.video.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentafen.video.view.rangeSlider.RangeSliderConfig;
import com.rentafen.video.view.rangeSlider.RangeSliderHelp;
import com.rentafen.video.view.rangeSlider.RangeSliderManager;
import com.rentafen.video.view.rangeSlider.VideoProgressView;
import com.rentafen.weiliaoke.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.zenvelor.action.ActionGeneratorRegister;
import com.zenvelor.codec.ffmpeg.FFmpegClip;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.editor.EditorParameters;
import com.zenvelor.editor.wrapper.EditorPresenter;
import com.zenvelor.editor.wrapper.IEditorView;
import com.zenvelor.timeline.ResourceManager;
import com.zenvelor.timeline.TimelineGeneratorRegister;
import com.dortefen.wplayer.api.WBPlayerPresenter;
import com.dortefen.wplayer.player.IMediaPlayer;
import com.dortefen.wplayer.widget.WPlayerVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives editor callbacks as the IEditorView attached in setInitPath; several callbacks are left
 * empty.
 */
public class ClipView extends FrameLayout implements IEditorView {

    private JSONObject mDefaultJson = null;
    private String jsonId = "default";
    private RangeSliderManager mRangerSliderManager;

    private String mVideoPath;
    private long mVideoDuration;
    private long mStartTime;
    private long mEndTime;
    private WBPlayerPresenter mWBPlayerPresenter;
    private EditorPresenter mEffectPresenter;
    private CustomGLSurfaceView mPreview;
    private boolean isClip;
    private boolean canPlay;
    /**
     * Both limits are static, so setDuration on any instance changes them for every ClipView.
     */
    public static long mMinTime = 5000;
    public static long mMaxTime = 60000;

    /**
     * Bound to the main looper so getVideoImages can hand its frames back to the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    protected int mHeight;
    protected int mWidth;
    /**
     * The no-argument Handler constructor binds this to the looper of the thread that constructs
     * the view.
     */
    private final VideoProgressUpdater updater = new VideoProgressUpdater();

    /**
     * After applying the range, isClip is set; while it stays set, onPlayStopped sends no
     * playStatus event, until onJsonParsed clears it.
     */
    private RangeSliderManager.OnDurationChangeListener mOnDurationChangeListener = new RangeSliderManager.OnDurationChangeListener() {
        @Override
        public void onDurationChange(long startTime, long endTime) {
            Log.v("rnClip", "onDurationChange");
            clipVideo(startTime, endTime);
            isClip = true;
        }

        @Override
        public void onSliderError(String out) {
            Log.v("rnClip", "onSliderError");
            // Slider errors reach JavaScript as onEditError, with the text under "msg".
            WritableMap event = Arguments.createMap();
            event.putString("msg", out);
            rctEventEmitter.receiveEvent(getId(), Events.EVENT_EDIT_ERROR.toString(), event);
        }
    };
    protected Activity currentActivity;
    private RCTEventEmitter rctEventEmitter;

    public ClipView(ThemedReactContext context) {
        super(context);
        // The generators are registered here, before initEffect can build an EditorPresenter.
        ActionGeneratorRegister.register();
        TimelineGeneratorRegister.register();
        currentActivity  = context.getCurrentActivity();
        rctEventEmitter = context.getJSModule(RCTEventEmitter.class);
        initView(context);
    }

    /**
     * Regaining focus seeks back to the start of the selected range; onSeekComplete resumes
     * playback only if canPlay is set.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            //Return to the current page
            if (mVideoView != null) {
                mVideoView.seekTo((int) mStartTime);
            } else {
                mEffectPresenter.onCreate(null);
            }
        } else {//Leave the current page
            if (mEffectPresenter != null) {
                mVideoView.pause();
            }
        }
    }

    private WPlayerVideoView mVideoView;
    private VideoProgressView mVideoProgressView;

    /**
     * The size is the whole display in pixels, not this view's bounds; initPlayer uses mHeight to
     * size the player.
     */
    public void initView(ThemedReactContext context) {
        LayoutInflater.from(context).inflate(R.layout.video_clip_view, this, true);
        mVideoView = (WPlayerVideoView) findViewById(R.id.edit_play_preview);
        mVideoProgressView = (VideoProgressView) findViewById(R.id.video_progress_view);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

    }

    /**
     * The duration comes back as milliseconds text; if it is missing, Long.valueOf throws, the
     * catch skips the remaining steps, and mEffectPresenter stays null, so setInitPath then skips
     * attachView. Example: with mMaxTime 60000, a 90000 ms video gets mEndTime 60000, and a 30000
     * ms video gets 30000.
     */
    public void initEffect() {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(mVideoPath);
            String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            mVideoDuration = Long.valueOf(time);

            // The path is registered under "#1" before the presenter is built from the default
            // JSON.
            ResourceManager.getInstance().registerVideo("#1", mVideoPath);
            // generateJson returns null if the asset can't be read or parsed.
            mDefaultJson=generateJson("zenvelor_editor_default.json");
            mEffectPresenter = new EditorPresenter(mDefaultJson);
            mStartTime = 0l;
            if (mVideoDuration > mMaxTime) {
                mEndTime = mMaxTime;
            } else {
                mEndTime = mVideoDuration;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mVideoPath set first; it configures and starts playback, then begins the 500 ms
     * polling loop.
     */
    public void initPlayer() {
        mWBPlayerPresenter = new WBPlayerPresenter(currentActivity);
        Log.v("rnPreview","VERSION:"+mWBPlayerPresenter.getAppVersionName(currentActivity));
        mWBPlayerPresenter.initPlayer();
        //Set the cache size. The cache size here is set to 15M
        mVideoView.setIsUseBuffing(true, 1024 * 1024 * 15);
        //Select hw decode or sw decode.  if true : hw.  else sw
        mVideoView.setUserMeidacodec(true);
        // The value 2 is passed to the player as it stands.
        mVideoView.setPlayer(2);
        mVideoView.setVideoPath(mVideoPath);
        //Start playback
        mVideoView.start();
        updater.start();
        // Reaching the end of the media reports playStatus false.
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                WritableMap event = Arguments.createMap();
                event.putBoolean("playStatus",false);
                rctEventEmitter.receiveEvent(getId(), Events.EVENT_PLAY_STATUS_CHANGE.toString(), event);
            }
        });
        mVideoView.setOnPlayerStatusListener(new IMediaPlayer.OnPlayerStatusListener() {
            @Override
            public void onMediaPlayerIdle() {
            }

            @Override
            public void onMediaPlayerPaused(IMediaPlayer iMediaPlayer) {

                WritableMap event = Arguments.createMap();
                event.putBoolean("playStatus",false);
                rctEventEmitter.receiveEvent(getId(), Events.EVENT_PLAY_STATUS_CHANGE.toString(), event);

            }

            @Override
            public void onMediaPlayerPreparing(IMediaPlayer iMediaPlayer) {
            }

            // A playing state is reported only if the player also says it is playing at that
            // moment.
            @Override
            public void onMediaPlayerPlaying(IMediaPlayer iMediaPlayer) {
                Log.v("onMediaPlayerPlaying",Boolean.toString(mVideoView.isPlaying()));
                if(mVideoView!=null && mVideoView.isPlaying()){
                    WritableMap event = Arguments.createMap();
                    event.putBoolean("playStatus",true);
                    rctEventEmitter.receiveEvent(getId(), Events.EVENT_PLAY_STATUS_CHANGE.toString(), event);

                }

            }

            @Override
            public void onMediaPlayerRelease() {
            }
        });
        // Seeks restart playback only while canPlay is set: clipVideo clears it, so seeks caused
        // by slider drags leave the video paused, and startPlay sets it.
        mVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                if(mVideoView!=null && canPlay) {
                    mVideoView.start();
                }
            }
        });
        // The duration is read again here. This parse is outside any try, so a missing duration
        // propagates out of initPlayer.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(mVideoPath);
        String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mVideoDuration = Long.valueOf(time);
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // The player is 105 pixels shorter than the screen; for example, 2340 gives 2235.
        lp.height = mHeight-105;
        mVideoView.setLayoutParams(lp);
    }

    /**
     * Order matters: initEffect supplies the duration and the presenter, attachView must precede
     * onCreate, and frame extraction uses the duration just read. A null path is ignored.
     */
    public void setInitPath(String initPath) {
        Log.v("rnPreview clip",String.valueOf(initPath));
        if (initPath != null) {
            mVideoPath = initPath;
            initEffect();
            initPlayer();
            if (mEffectPresenter != null) {
                mEffectPresenter.attachView(this);
                mEffectPresenter.onCreate(null);
            }
            getVideoImages(mVideoPath,7,mVideoDuration);
        }
    }
    /**
     * Seconds are converted to milliseconds in int arithmetic; for example, (3, 15) gives 3000 and
     * 15000. Only later initEffect calls apply the new maximum to mEndTime.
     */
    public void setDuration(int minTime,int maxTime){
        mMaxTime = maxTime*1000;
        mMinTime = minTime*1000;
    }
    /**
     * Playback doesn't start here: the seek to mStartTime completes, and onSeekComplete starts it
     * now that canPlay is true. Passing false does nothing.
     */
    public void startPlay(boolean startPlay){

        if(startPlay){
            if( mVideoView != null){
                canPlay = true;
                mVideoView.seekTo((int) mStartTime);
            }
        }

    }
    /**
     * Runs on the calling thread. It reads the rotation, cuts mStartTime to mEndTime into
     * "<current millis>clip.mp4" under the cache directory, and emits onClipComplete with that
     * path. Failures are only logged, and no event is sent.
     */
    public void startClip(boolean startClip){

        if(startClip){
            String cachePath = this.getContext().getExternalFilesDir("").getAbsolutePath() + "/zenvelor_editor/";

            File fileCheck = new File(cachePath);
            // The cache directory is created on demand, so the first clip can be written.
            if (!fileCheck.exists()) {
                fileCheck.mkdirs();
            }
            try {
                FFmpegGrabber grabber = null;
                grabber = new FFmpegGrabber(mVideoPath);
                String degree;
                try {
                    grabber.start();
                    degree = grabber.getVideoRotate();
                    Log.v("rnclip alex-w", "filepath=" + mVideoPath + " degree=" + degree);
                } finally {
                    // The grabber is released even if start or reading the rotation throws.
                    grabber.release();
                }

                String clipPath = cachePath+ new Date().getTime()+"clip.mp4";
                FFmpegClip.shortenVideo(mVideoPath, clipPath, degree, mStartTime, mEndTime);
                Log.v("rnclip","clipPath="+clipPath);
                WritableMap event = Arguments.createMap();
                event.putString("clipPath",clipPath);
                rctEventEmitter.receiveEvent(getId(), Events.EVENT_CLIP_COMPLETE.toString(), event);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Frames are extracted off the main thread; the slider is built back on it because
     * initRangeSlider creates views. If extraction throws, the error is logged and the slider is
     * never built.
     */
    public void getVideoImages(final String videoPath , final int count, final  long videoDuration){
        if(TextUtils.isEmpty(videoPath)){
        }
        ThreadPoolHelper.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Bitmap> bitmapList = RangeSliderHelp.getVideoFrames(videoPath,count,videoDuration);
                    Log.v("rnPreview",Integer.toString(bitmapList.size()));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initRangeSlider(bitmapList);
                            requestLayout();
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the first call builds the manager; frames from any later call are dropped.
     */
    private void initRangeSlider(List<Bitmap> bitmaps) {
        Log.v("rnPreview","initRangeSlider");
        if(mRangerSliderManager == null){
            RangeSliderConfig rangeSliderConfig = new RangeSliderConfig();
            rangeSliderConfig.setVideoDuration(mVideoDuration);
            rangeSliderConfig.setBitmaps(bitmaps);
            rangeSliderConfig.setOnDurationChangeListener(mOnDurationChangeListener);
            rangeSliderConfig.setVideoProgressView(mVideoProgressView);
            rangeSliderConfig.setEditType(1);
            rangeSliderConfig.setVideoPath(mVideoPath);
            mRangerSliderManager = new RangeSliderManager();
            mRangerSliderManager.init(getContext(),rangeSliderConfig);
        }
    }

    /**
     * Edits the first element of timeline.stages in mDefaultJson in place, storing values as
     * strings: start 2000 and end 12000 give start_point "2000" and length "10000". Each load gets
     * a fresh "clip"+millis id. Exceptions are swallowed; with no stages, getJSONObject(0) throws,
     * and the range and player are left as they were.
     */
    public void clipVideo(long startTime, long endTime) {

        try {
            JSONObject timelineJson = JsonUtil.getParameterFromJson(mDefaultJson, "timeline", new JSONObject());
            JSONArray stagesJson = JsonUtil.getParameterFromJson(timelineJson, "stages", new JSONArray());
            JSONObject jsonObject = stagesJson.getJSONObject(0);
            jsonObject.put("start_point", startTime+"");
            jsonObject.put("length", (endTime - startTime)+"");
            jsonId = "clip" + new Date().getTime();
            mEffectPresenter.loadJson(mDefaultJson, jsonId);
            // This is compared before mStartTime is updated. An unchanged start means the end
            // handle moved, so the player seeks to the new end to show that frame; otherwise it
            // seeks to the new start.
            if (mStartTime == startTime) {
                mVideoView.seekTo((int) endTime);
            } else {
                mVideoView.seekTo((int) startTime);
            }
            mStartTime = startTime;
            mEndTime = endTime;
            // The player is paused and canPlay cleared, so the seek above doesn't resume playback.
            mVideoView.pause();
            canPlay = false;
        } catch (Exception e) {
        }
    }
    /**
     * Measures and lays out this view at its current bounds, with exact specs.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    /**
     * The extra pass runs on a later main-thread turn, so children added after inflation, such as
     * the slider from initRangeSlider, get sized and placed.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        // Run an explicit measure + layout pass after each layout request.
        post(measureAndLayout);
    }

    /**
     * Reads a JSON file from the app assets, returning null on a missing file or bad JSON.
     */
    private JSONObject generateJson(String jsonFileName){
        JSONObject rootObject = null;
        try{

            InputStream isHome =  this.getContext().getAssets().open(jsonFileName);
            String json = inputStream2String(isHome);
            isHome.close();
            rootObject = new JSONObject(json);
        }  catch (Exception e){
            e.printStackTrace();
        }

        return  rootObject;
    }

    /**
     * Line breaks are dropped while joining lines, which leaves JSON valid because they are only
     * whitespace there. The stream's platform default charset is used, and the caller closes the
     * stream.
     */
    String inputStream2String(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Polled every 500 ms, so playback can run past mEndTime by up to one interval: with an end of
     * 12000, polls at 11900 and 12400 pause at 12400.
     */
    private void updateVideoProgress() {
        if (mVideoView != null) {
            DecimalFormat df=new DecimalFormat("0.00");
            if (mVideoView.getCurrentPosition() >= mEndTime) {
                mVideoView.pause();
            }
        }
    }

    /**
     * The loop restarts only once the player exists; stopping first keeps two self-rescheduling
     * loops from running at once.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mWBPlayerPresenter != null) {
            updater.stop();
            updater.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the loop on detach keeps queued messages from polling a view that is off
        // screen.
        updater.stop();
        super.onDetachedFromWindow();
    }

    @Override
    public CustomGLSurfaceView getPreview() {
        return mPreview;
    }

    /**
     * Default editor parameters are built on every call.
     */
    @Override
    public EditorParameters getEditorParameters() {
        return new EditorParameters.Builder().build();
    }

    @Override
    public void onJsonParsed(JSONObject jsonObject) {
        Log.v("rnClip", "onJsonParsed");
        // This ends the suppression window opened by onDurationChange.
        isClip = false;
        if (mEffectPresenter != null && jsonObject != null) {
            if (jsonObject.has("jsonId")) {
                try {
                    String jsonId = jsonObject.getString("jsonId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    @Override
    public void onPlayPrepared() {

    }

    @Override
    public void onPlayStarted() {
        WritableMap event = Arguments.createMap();
        event.putBoolean("playStatus",true);
        // Presenter playback start is reported as playStatus true.
        rctEventEmitter.receiveEvent(getId(), Events.EVENT_PLAY_STATUS_CHANGE.toString(), event);
    }

    @Override
    public void onPlayPaused() {
        Log.v("rnClip", "onPlayPaused");

    }

    @Override
    public void onPlaying(long currentTime) {
    }

    @Override
    public void onPlayResumed() {

    }

    @Override
    public void onPlayStopped() {
        Log.v("rnClip", "onPlayStopped");
        // Stop events caused by a reload after a slider change are suppressed here.
        if (!isClip) {
            WritableMap event = Arguments.createMap();
            event.putBoolean("playStatus",false);
           rctEventEmitter.receiveEvent(getId(), Events.EVENT_PLAY_STATUS_CHANGE.toString(), event);
        }

    }

    @Override
    public void onPlayFinished() {

    }


    @Override
    public void onAudioTrackStarted() {

    }


    @Override
    public void onExportStarted() {

        Log.v("rnClip", "onExportStarted");

    }

    @Override
    public void onExporting(int progress) {
        Log.v("rnClip", "onExporting  " + Integer.toString(progress));
        WritableMap event = Arguments.createMap();
        // Progress is sent as a string under the key "precent".
        event.putString("precent",Integer.toString(progress));
        rctEventEmitter.receiveEvent(getId(), Events.EVENT_EXPORT_PROGRESS.toString(), event);
    }

    @Override
    public void onExportCanceled() {
        Log.v("rnClip", "onExportCanceled");
    }

    @Override
    public void onExportEnded(JSONObject resultJson) {
        Log.v("rnClip", "onExportEnded");
        try {
            // Only a successful export emits onClipComplete. A missing "success" or
            // "videoSavePath" key throws JSONException, which is logged, and no event is sent.
            if (resultJson.getBoolean("success")) {
                String clipPath = resultJson.getString("videoSavePath");
                WritableMap event = Arguments.createMap();
                event.putString("clipPath",clipPath);
                Log.v("rnPreview",clipPath);
                rctEventEmitter.receiveEvent(getId(), Events.EVENT_CLIP_COMPLETE.toString(), event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(int errCode, String errMsg) {

    }

    @Override
    public Activity getActivity() {
        return currentActivity;
    }

    /**
     * Each constant's string is the JavaScript event name; receiveEvent is given toString(), not
     * name().
     */
    public enum Events {

        EVENT_CLIP_COMPLETE("onClipComplete"),
        EVENT_EDIT_ERROR("onEditError"),
        EVENT_EXPORT_PROGRESS("onExportProgress"),
        EVENT_PLAY_STATUS_CHANGE("onPlayStatusChange");


        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Message 0 reschedules itself every 500 ms once started. start posts one at once, and stop
     * removes any pending one, so calling start twice without stop runs two interleaved loops.
     */
    private final class VideoProgressUpdater extends Handler {

        public void start() {
            sendEmptyMessage(0);
        }

        public void stop() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updateVideoProgress();
            sendEmptyMessageDelayed(0, 500);
        }
    }
}
