package com.common.gmacs.core;

/**
 * Uploads the audio files of messages to the IM file server.
 */
public class MediaToolManager {

    private static volatile MediaToolManager instance;

    public interface UploadListener {
        void done(int errorCode, String errorMessage, String url);
    }

    public static MediaToolManager getInstance() {
        if (instance == null) {
            synchronized (MediaToolManager.class) {
                if (instance == null) {
                    instance = new MediaToolManager();
                }
            }
        }
        return instance;
    }

    public void uploadAudioFile(String path, UploadListener listener) {
        ImageToolManager.upload(path, "audio", listener);
    }
}
