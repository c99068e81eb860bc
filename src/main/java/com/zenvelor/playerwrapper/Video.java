package com.zenvelor.playerwrapper;

import android.content.Context;

import java.io.File;

/**
 * The sample videos of the player screen, each with its cache file.
 */
public enum Video {

    ORANGE_1("orange1.mp4");

    private final String fileName;

    Video(String fileName) {
        this.fileName = fileName;
    }

    public File getCacheFile(Context context) {
        return new File(context.getExternalCacheDir(), fileName);
    }
}
