package com.dortefen.wplayer.player;

/**
 * The player that WPlayerVideoView hands to its listeners, and those listeners. The info codes
 * are the host MediaPlayer's (3 rendering start, 701/702 buffering start/end, ...).
 */
public interface IMediaPlayer {

    void start();

    void seekTo(long msec);

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /** The player's state changes. */
    interface OnPlayerStatusListener {
        void onMediaPlayerIdle();

        void onMediaPlayerPreparing(IMediaPlayer mp);

        void onMediaPlayerPaused(IMediaPlayer mp);

        void onMediaPlayerPlaying(IMediaPlayer mp);

        void onMediaPlayerRelease();
    }
}
