/*
 * Wraps a video player view for React Native: it plays a file or URL through a local caching proxy
 * and reports load, progress, play-status and stop events to JavaScript, keyed by this view's id.
 * The constructor finds the player view and takes a screen-dim wake lock. Playback waits for
 * initPath, which stores the path and runs initData to build the player, wire its listeners, start
 * playback and the progress timer, and read duration metadata. Window focus pauses or resumes
 * playback and holds or frees the wake lock, while detach tears the player down and clears the
 * video view so the next focus gain rebuilds it from the stored path.
 */
package com.rentafen.video.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentafen.utils.CacheProxy;
import com.rentafen.weiliaoke.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.zenvelor.videocache.CacheListener;
import com.zenvelor.videocache.HttpProxyCacheServer;
import com.dortefen.wplayer.api.WBPlayerPresenter;
import com.dortefen.wplayer.player.IMediaPlayer;
import com.dortefen.wplayer.widget.WPlayerVideoView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Only the cache listener role is registered (with the proxy); the player gets separate anonymous
 * listeners in initData.
 */
public class VideoPreview extends FrameLayout implements  CacheListener,IMediaPlayer.OnCompletionListener,IMediaPlayer.OnInfoListener{

    private RCTEventEmitter rctEventEmitter;
    private Activity currentActivity;

    private WPlayerVideoView mVideoView;

    private WBPlayerPresenter mWBPlayerPresenter;

    /**
     * When true, reaching the end seeks to 0 and restarts instead of emitting onPlayStop.
     */
    private boolean loopPlay = false;

    private PowerManager pManager;
    PowerManager.WakeLock m_wklk;

    /**
     * Runs on the looper of the thread that built the view, because the Handler is created with no
     * explicit looper.
     */
    private final VideoProgressUpdater updater = new VideoProgressUpdater();

    /**
     * Each message emits one progress event and queues the next after SECOND milliseconds, so
     * events keep coming until stop() removes the pending message.
     */
    private final class VideoProgressUpdater extends Handler{
        public void start() {
            sendEmptyMessage(0);
        }

        public void stop() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updateVideoProgress();
            sendEmptyMessageDelayed(0,SECOND);
        }
    }

    private String mVideoPath;
    private String proxyUrl;
    /**
     * Set by pausePlay and read by the first-play check, so a pause asked for before playback
     * begins still takes effect.
     */
    private boolean isPause;

    /**
     * True from a load until the first Playing callback, which runs the delayed autoplay check
     * once.
     */
    private boolean isFirst = true;

    private int[] players = new int[]{2, 1, 3};

    private boolean autoPlay = false;

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.v("rnPreview ","onWindowFocusChanged");
        if(hasWindowFocus){
            if(mVideoView!=null){
                Log.v("rnPreview ","mvideoview");
                isFirst = true;
                mVideoView.start();
            }else{
                initView(getContext());
                initData();
            }

            // the wake lock is reference counted, so only acquire it once
            if (null != m_wklk && !m_wklk.isHeld()) {
                m_wklk.acquire();
            }
        }else{
            if(mVideoView!=null&&mVideoView.isPlaying()){
                mVideoView.pause();
            }
            if (m_wklk.isHeld()) {
                m_wklk.release();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.v("rnPreview detachwindow","");
        // initData starts the updater again when the view comes back.
        updater.stop();
        if (mVideoView != null) {
            CacheProxy.getProxy(currentActivity).unregisterCacheListener(this);
            CacheProxy.getProxy(currentActivity).shutdown(mVideoPath);
            mVideoView.stopPlayback();
            mVideoView.release(true);

            if (mWBPlayerPresenter != null) {
                mWBPlayerPresenter.onEndPlayerNative();
            }
        }
        // A null video view makes the next focus gain find the video view and initialise the player again.
        mVideoView = null;
        if (m_wklk.isHeld()) {
            m_wklk.release();
        }

    }

    /**
     * Needs a current activity, since it supplies the power service and later the player presenter
     * and cache proxy.
     */
    public VideoPreview(ThemedReactContext context) {
        super(context);
        rctEventEmitter = context.getJSModule(RCTEventEmitter.class);
        currentActivity = context.getCurrentActivity();
        initView(context);
        m_wklk = ((PowerManager) (currentActivity
                .getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");
        m_wklk.acquire();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        post(measureAndLayout);
    }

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
     * Inflates only when there are no children, so repeated calls from focus gain or reload don't
     * stack a second layout; the video view is always looked up again because detach sets it to
     * null.
     */
    public void initView(Context context) {
        if (getChildCount() == 0) {
            LayoutInflater.from(context).inflate(R.layout.video_preview_view, this, true);
        }
        mVideoView = this
                .findViewById(R.id.video_play_preview);
    }

    public void initData() {
        Log.v("rnPreview","initData");
        // Every load re-arms the first-play check, so a video that is not autoplaying stops again.
        isFirst = true;
        mWBPlayerPresenter = new WBPlayerPresenter(currentActivity);
        Log.v("rnPreview","VERSION:"+mWBPlayerPresenter.getAppVersionName(currentActivity));
        mWBPlayerPresenter.initPlayer();

        // The size argument works out to 1024*1024*15 = 15728640.
        mVideoView.setIsUseBuffing(true,1024*1024*15);

        mVideoView.setPlayer(2);
        // Playback reads the proxy URL while the listener is registered against the original path,
        // matching the unregister and shutdown done on detach.
        HttpProxyCacheServer proxy = CacheProxy.getProxy(currentActivity);
        proxy.registerCacheListener(this, mVideoPath);
        proxyUrl = proxy.getProxyUrl(mVideoPath);
        Log.v("rnPreview", "Use proxy url " + proxyUrl + " instead of original url " + mVideoPath);
        mVideoView.setVideoPath(proxyUrl);

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mediaPlayer) {
                if(loopPlay){
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }else{
                    rctEventEmitter.receiveEvent(getId(),Events.EVENT_PLAY_STOP.toString(),Arguments.createMap());
                }
            }
        });

        // seekTime pauses before seeking, so playback is restarted here and reported as playing
        // (status false).
        mVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mediaPlayer) {
                mediaPlayer.start();
                playStatusEvent(false);
            }
        });

        // onPlayStatus carries true when paused or released and false after a seek resumes
        // playback.
        mVideoView.setOnPlayerStatusListener(new IMediaPlayer.OnPlayerStatusListener() {
            @Override
            public void onMediaPlayerIdle() {

            }

            @Override
            public void onMediaPlayerPaused(IMediaPlayer mediaPlayer) {
                Log.v("rnPreview","onMediaPlayerPaused");

                playStatusEvent(true);
            }

            @Override
            public void onMediaPlayerPreparing(IMediaPlayer mediaPlayer) {
                // Playback starts as soon as the player prepares; the first-play check decides
                // whether it keeps running.
                mediaPlayer.start();
            }

            @Override
            public void onMediaPlayerPlaying(IMediaPlayer mediaPlayer) {
                Log.v("rnPreview", "onMediaPlayerPlaying");
                if(isFirst){
                    // After 300 ms the video is paused unless autoPlay is on and no pause was
                    // requested, e.g. autoPlay false leaves the first frame showing. The null
                    // check covers a detach inside that delay.
                    mVideoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!autoPlay||isPause){
                                if(mVideoView!=null){
                                    mVideoView.pause();
                                }

                            }
                            requestLayout();
                        }
                    },300);
                    isFirst = false;
                }
            }

            @Override
            public void onMediaPlayerRelease() {
                playStatusEvent(true);
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });

        // Errors are returned as handled and send no event to JavaScript.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                return true;
            }
        });


        mVideoView.start();
        updater.start();

        MediaMetadataRetriever retrieverNet = new MediaMetadataRetriever();
        try {
            if(mVideoPath.indexOf("http://") == -1&&mVideoPath.indexOf("https://") == -1){
                retrieverNet.setDataSource(mVideoPath);
            }else{
                retrieverNet.setDataSource(mVideoPath, new HashMap<String, String>());
            }
            // A missing key yields null, which makes the number parse throw, so the catch below
            // skips onLoadComplete. Width and height are only logged.
            long duration = Long.valueOf(retrieverNet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.valueOf(retrieverNet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(retrieverNet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            Log.v("rnPreview width", Integer.toString(width));
            Log.v("rnPreview height", Integer.toString(height));

            WritableMap event = Arguments.createMap();
            DecimalFormat    df   = new DecimalFormat("0.00");
            // Milliseconds become seconds with two decimals, e.g. 83456 ms gives "83.46".
            String durationSecond = df.format(duration/1000f);
            event.putString("totalTime",durationSecond);

            Log.v("rnPreview",Long.toString(duration));
            rctEventEmitter.receiveEvent(getId(), Events.EVENT_LOAD_COMPLETE.toString(), event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The retriever is released whether or not the reads succeeded.
        try { retrieverNet.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
    }

    public void playStatusEvent(boolean status){
        WritableMap event = Arguments.createMap();
        event.putBoolean("status",status);
        rctEventEmitter.receiveEvent(getId(), Events.EVENT_PLAY_STATUS.toString(), event);
    }

    public void initPath(String path){
        Log.v("rnPreview",path);
        mVideoPath = path;
        initData();
    }

    public void setInitPath(String path){
        initPath(path);
    }

    public void setLoopPlay(boolean boo){
        loopPlay = boo;
    }

    public void setAutoPlay(boolean boo){
        autoPlay = boo;
    }

    /**
     * A position of 0 is ignored, so this cannot seek back to the start; any other value is passed
     * unchanged to seekTo and playback resumes in the seek-complete listener.
     */
    public void seekTime(int position){
        Log.v("rnPreview seekTime",Integer.toString(position));
        if(position!=0&&mVideoView!=null){
            mVideoView.pause();
            mVideoView.seekTo(position);
        }
    }

    /**
     * true pauses only when playing; false always calls start. Both do nothing but record isPause
     * when no video view exists.
     */
    public void pausePlay(boolean status){
        isPause = status;
        if(mVideoView!=null){
            if(status){
                if(mVideoView.isPlaying()){
                    mVideoView.pause();
                }
            }else{
                mVideoView.start();
            }
        }
    }

    /**
     * false does nothing. true rebuilds the player only if none has been built yet, otherwise it
     * restarts the re-found video view.
     */
    public void reloadVideo(boolean boo){
        if(boo){
            isFirst = true;
            initView(getContext());
            if(mWBPlayerPresenter==null){
                initData();
            }else{
                mVideoView.start();
            }

        }
    }

    /**
     * Resizes the child video view only, not this frame; the value goes straight into its layout
     * params.
     */
    public void setVideoWidth(int width){
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        lp.width = width;
        mVideoView.setLayoutParams(lp);
    }

    public void setVideoHeight(int height){
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        lp.height = height;
        mVideoView.setLayoutParams(lp);
    }

    /**
     * Sends nothing while the video view is null, as after detach. Position 12340 ms is sent as
     * "12.34".
     */
    private void updateVideoProgress() {
        if(mVideoView!=null){
            DecimalFormat    df   = new DecimalFormat("0.00");
            String duration = df.format(mVideoView.getCurrentPosition()/1000f);
            WritableMap event = Arguments.createMap();
            event.putString("currentTime",duration);
            rctEventEmitter.receiveEvent(getId(), Events.EVENTS_UPDATE_TIME.toString(), event);
        }
    }


    /**
     * toString gives the JavaScript event name passed to receiveEvent, not the constant's name.
     */
    public enum Events {
        EVENT_LOAD_COMPLETE("onLoadComplete"),
        EVENTS_UPDATE_TIME("onUpdateTime"),
        EVENT_EXPORT_COMPLETE("onExportComplete"),
        EVENT_PLAY_STATUS("onPlayStatus"),
        EVENT_PLAY_STOP("onPlayStop");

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
     * Delay in milliseconds between progress events.
     */
    final static int SECOND = 500;

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        Log.v("rnPreview","onCacheAvailable");
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.v("rnPreview","onCompletion");
    }
}
