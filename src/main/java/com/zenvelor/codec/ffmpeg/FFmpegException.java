package com.zenvelor.codec.ffmpeg;

/**
 * 音视频引擎异常。
 */
public class FFmpegException extends Exception {
    public FFmpegException(String msg) {
        super(msg);
    }
}
