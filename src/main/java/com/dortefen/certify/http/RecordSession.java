package com.dortefen.certify.http;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the audio focus while a video is recorded, so other sound pauses and does not go into the
 * recording. The config is the kind of focus asked for.
 */
public class RecordSession {

    private AudioManager audioManager;
    private boolean started;

    public RecordSession(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getConfig() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
    }

    public void start(int config) {
        if (audioManager != null && !started) {
            started = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, config) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public void stop() {
        if (audioManager != null && started) {
            audioManager.abandonAudioFocus(null);
            started = false;
        }
    }

    public void release() {
        stop();
        audioManager = null;
    }
}
