package com.zenvelor.tools;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Video helpers of the editor views.
 */
public class ZenveLorUtils {

    private static final String TAG = "ZenveLorUtils";

    /** The frame closest to that time (ms) of a local video, scaled to width x height; null if none. */
    public static Bitmap getFrameAtTime(String path, long timeMs, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            Log.e(TAG, "getFrameAtTime " + path + " at " + timeMs + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
