package com.zenvelor.yuv;

/**
 * 加载YUV转换动态库。
 */
public class YUVLoader {
    private static boolean loaded = false;

    public static synchronized void loadLibrariesOnce() {
        if (!loaded) {
            System.loadLibrary("yuv");
            loaded = true;
        }
    }
}
