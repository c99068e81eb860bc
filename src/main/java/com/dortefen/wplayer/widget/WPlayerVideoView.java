package com.dortefen.wplayer.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.dortefen.wplayer.player.IMediaPlayer;

import java.io.IOException;

/**
 * A video view over the host's MediaPlayer, drawn on a TextureView. Calls made before the video is
 * prepared are kept as the target state (play, seek position) and carried out once it is.
 */
public class WPlayerVideoView extends FrameLayout {

    private static final String TAG = "WPlayerVideoView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private final TextureView mTextureView;
    private int mPlayer = 1;
    private boolean mUseMediacodec;
    private boolean mIsLive;
    private boolean mUseBuffering;
    private int mBufferSize = -1;
    private int mBufferPercentage;
    private int mSeekWhenPrepared;

    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnPlayerStatusListener mOnPlayerStatusListener;

    /** The player handed to the listeners: its calls go through this view's state. */
    private final IMediaPlayer mPlayerHandle = new IMediaPlayer() {
        @Override
        public void start() {
            WPlayerVideoView.this.start();
        }

        @Override
        public void seekTo(long msec) {
            WPlayerVideoView.this.seekTo((int) msec);
        }
    };

    public WPlayerVideoView(Context context) {
        this(context, null);
    }

    public WPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                mSurface = new Surface(texture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                if (mSurface != null) {
                    mSurface.release();
                }
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Opens the path or url and prepares it. */
    public void setVideoPath(String path) {
        Log.d(TAG, "setVideoPath " + path + " player " + mPlayer + " mediacodec " + mUseMediacodec
                + " buffering " + mUseBuffering + " " + mBufferSize + " live " + mIsLive);
        mSeekWhenPrepared = 0;
        release(false);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> {
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mPlayerHandle);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mPlayerHandle);
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(mp -> {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mPlayerHandle);
            }
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) ->
                mOnInfoListener != null && mOnInfoListener.onInfo(mPlayerHandle, what, extra));
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            mBufferPercentage = percent;
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mPlayerHandle, percent);
            }
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            onError(what, extra);
            return true;
        });
        try {
            mMediaPlayer.setDataSource(path);
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            if (mOnPlayerStatusListener != null) {
                mOnPlayerStatusListener.onMediaPlayerPreparing(mPlayerHandle);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to open " + path, e);
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        requestLayout();
        invalidate();
    }

    private boolean onError(int what, int extra) {
        Log.e(TAG, "Error: " + what + "," + extra);
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        return mOnErrorListener != null && mOnErrorListener.onError(mPlayerHandle, what, extra);
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            if (mOnPlayerStatusListener != null) {
                mOnPlayerStatusListener.onMediaPlayerPlaying(mPlayerHandle);
            }
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
            if (mOnPlayerStatusListener != null) {
                mOnPlayerStatusListener.onMediaPlayerPaused(mPlayerHandle);
            }
        }
        mTargetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** The duration in ms, -1 until prepared. */
    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    public int getBufferPercentage() {
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        release(true);
    }

    /** Frees the player; the target state is kept unless cleared. */
    public void release(boolean cleartargetstate) {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
        mCurrentState = STATE_IDLE;
        if (cleartargetstate) {
            mTargetState = STATE_IDLE;
        }
        if (mOnPlayerStatusListener != null) {
            mOnPlayerStatusListener.onMediaPlayerRelease();
        }
    }

    /** No player here plays on in the background. */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        pause();
    }

    public void stopBackgroundPlay() {
        Log.d(TAG, "stopBackgroundPlay");
    }

    public TextureView getTextureView() {
        return mTextureView;
    }

    /** The player core: 1, 2 or 3; all play on the host's MediaPlayer here. */
    public void setPlayer(int player) {
        mPlayer = player;
    }

    public int getPlayer() {
        return mPlayer;
    }

    public void setUserMeidacodec(boolean useMediacodec) {
        mUseMediacodec = useMediacodec;
    }

    public void setIsLive(boolean isLive) {
        mIsLive = isLive;
    }

    /** Buffering for network sources, with the buffer size in bytes (-1 for the default). */
    public void setIsUseBuffing(boolean useBuffering, int bufferSize) {
        mUseBuffering = useBuffering;
        if (bufferSize > 0) {
            mBufferSize = bufferSize;
        }
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnPlayerStatusListener(IMediaPlayer.OnPlayerStatusListener l) {
        mOnPlayerStatusListener = l;
    }
}
