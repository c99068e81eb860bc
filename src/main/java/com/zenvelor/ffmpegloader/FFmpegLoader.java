package com.zenvelor.ffmpegloader;

/**
 * 加载FFmpeg动态库。
 */
public class FFmpegLoader {
    private static boolean loaded = false;

    public static synchronized void loadLibrariesOnce() {
        if (!loaded) {
            System.loadLibrary("ffmpeg");
            loaded = true;
        }
    }
}
