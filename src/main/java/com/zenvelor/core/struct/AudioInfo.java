package com.zenvelor.core.struct;

/**
 * 音频参数。
 */
public class AudioInfo {
    public String stageId;
    public int sampleRate;
    public int audioChannels;
    public int audioFormat;
}
