/*
 * Builds encoder settings through static factories; the private constructor means instances come
 * only from those factories. createH264Config fills every instance field except videoQuality,
 * which stays 0. createMPEG4Config starts from it and swaps only the video codec id, and
 * createMPEG4HighConfig then reassigns the bitrate. The static lists hold candidate sample rates,
 * PCM encodings and input channel masks taken from Android's AudioFormat.
 */
package com.zenvelor.core.struct;

import android.media.AudioFormat;

public class RecorderConfig {
    public static final String h264_CONTAINER_FORMAT = "h264";
    public static final String DEFAULT_CONTAINER_FORMAT = "mp4";
    /**
     * 音频采样率
     */
    public static int[] SAMPLE_RATE_LIST = {44100, 48000, 22050, 16000, 11025, 8000};
    /**
     * Storing these int constants in short arrays compiles only because they are compile-time
     * constants whose values fit in a short.
     */
    public static short[] SAMPLE_FROMAT_LIST = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
    public static short[] SAMPLE_CHANNEL_LIST = {AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};

    public static final int DEFAULT_SAMPLE_RATE = 44100;

    public static final int AV_SAMPLE_FMT_NONE = -1;
    /**
     * Packed layouts are numbered 0 to 4 and their planar counterparts 5 to 9 in the same order.
     */
    public static final int AV_SAMPLE_FMT_U8 = 0;   ///< unsigned 8 bits
    public static final int AV_SAMPLE_FMT_S16 = 1;  ///< signed 16 bits
    public static final int AV_SAMPLE_FMT_S32 = 2;  ///< signed 32 bits
    public static final int AV_SAMPLE_FMT_FLT = 3;  ///< float
    public static final int AV_SAMPLE_FMT_DBL = 4;  ///< double

    public static final int AV_SAMPLE_FMT_U8P = 5;   ///< unsigned 8 bits, planar
    public static final int AV_SAMPLE_FMT_S16P = 6;  ///< signed 16 bits, planar
    public static final int AV_SAMPLE_FMT_S32P = 7;  ///< signed 32 bits, planar
    public static final int AV_SAMPLE_FMT_FLTP = 8;  ///< float, planar
    public static final int AV_SAMPLE_FMT_DBLP = 9;  ///< double, planar

    public static final int DEFAULT_FRAME_RATE = 24;
    /**
     * 视频码率
     */
    public static final int VIDEO_BITRATE_HIGH = 1200_000;
    /**
     * The default is the high bitrate, so configs built with or without the high factory both
     * carry 1,200,000.
     */
    public static final int DEFAULT_VIDEO_BITRATE = VIDEO_BITRATE_HIGH;
    public static final int DEFAULT_AUDIO_CHANNELS = 2;
    public static final int DEFAULT_TARGET_VIDEO_WIDTH = 360;
    public static final int DEFAULT_TARGET_VIDEO_HEIGHT = 360;

    public static final int LONG_VIDEO_WIDTH = 360;
    public static final int LONG_VIDEO_HEIGHT = 360;

    public static final int CONFIG_TYPE_MPEG4 = 0;
    public static final int CONFIG_TYPE_H264 = 1;

    public String format;

    public int sampleAudioRateInHz; //The sampling rate in hertz.
    public int sampleFormat;
    public int frameRate;
    public int videoBitrate;
    public int audioChannels;
    public int audioCodec;
    public int videoCodec;
    public int videoQuality;    //视频质量

    public int targetWidth; //the size of target video frame
    public int targetHeight;

    public static RecorderConfig createH264Config() {
        RecorderConfig c = new RecorderConfig();

        c.format = DEFAULT_CONTAINER_FORMAT;
        c.sampleAudioRateInHz = DEFAULT_SAMPLE_RATE;
        c.audioCodec = 86018; // AAC codec id
        c.audioChannels = DEFAULT_AUDIO_CHANNELS;
        // Planar float layout, value 8 in the list above.
        c.sampleFormat = AV_SAMPLE_FMT_FLTP;
        c.frameRate = DEFAULT_FRAME_RATE;
        c.videoBitrate = DEFAULT_VIDEO_BITRATE;
        c.videoCodec = 28; // H264 codec id
        c.targetWidth = DEFAULT_TARGET_VIDEO_WIDTH;
        c.targetHeight = DEFAULT_TARGET_VIDEO_HEIGHT;
        return c;
    }

    public static RecorderConfig createMPEG4HighConfig() {
        // The chain runs H264 then MPEG4 then this override, so only videoBitrate differs from
        // createMPEG4Config, and with the current constants it ends at the same value.
        RecorderConfig c = createMPEG4Config();
        c.videoBitrate = VIDEO_BITRATE_HIGH;
        return c;
    }

    public static RecorderConfig createMPEG4Config() {
        RecorderConfig c = createH264Config();
        c.videoCodec = 13; // MPEG4 codec id
        return c;
    }

    /**
     * Any type other than CONFIG_TYPE_H264, including an unknown one such as 5, takes the MPEG4
     * branch, so the result is never null.
     */
    public static RecorderConfig createRecorderConfig(int type) {
        RecorderConfig c = null;
        switch (type) {
            case CONFIG_TYPE_H264:
                c = createH264Config();
                break;
            case CONFIG_TYPE_MPEG4:
            default:
                c = createMPEG4Config();
                break;

        }

        return c;
    }

    private RecorderConfig() {}
}
