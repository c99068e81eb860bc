package com.zenvelor.core.struct;

/**
 * 导出时由Timeline或源文件给出的输出信息。
 */
public class ExportInfo {
    public static final int SAMPLE_AUDIO_RATE_IN_HZ = 44100;

    public int videoOutputWidth;
    public int videoOutputHeight;
    public int sampleAudioRateInHz;
    public int audioChannels;
    public double frameRate;
}
