package com.dortefen.wplayer.cache;

import java.io.File;

class FileUtils {

    /** Deletes the file at that path; true if it is gone. */
    static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }
}
