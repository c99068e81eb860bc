package com.zenvelor.editor;

/**
 * 导出配置：保存目录、尺寸（或按源自适应）、码率、编码格式（1为H264）与原声、音乐音量。
 */
public class ExportConfig {
    private final String videoSavePath;
    private final boolean adaptiveResolution;
    private final int width;
    private final int height;
    private final int bitRate;
    private final int encoderFormat;
    private final float videoVolume;
    private final float musicVolume;

    private ExportConfig(Builder builder) {
        videoSavePath = builder.videoSavePath;
        adaptiveResolution = builder.adaptiveResolution;
        width = builder.width;
        height = builder.height;
        bitRate = builder.bitRate;
        encoderFormat = builder.encoderFormat;
        videoVolume = builder.videoVolume;
        musicVolume = builder.musicVolume;
    }

    public String getVideoSavePath() {
        return videoSavePath;
    }

    public boolean isAdaptiveResolution() {
        return adaptiveResolution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getEncoderFormat() {
        return encoderFormat;
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public static class Builder {
        private String videoSavePath;
        private boolean adaptiveResolution = false;
        private int width = 540;
        private int height = 960;
        private int bitRate = 2000000;
        private int encoderFormat = 1;
        private float videoVolume = 1f;
        private float musicVolume = 1f;

        public Builder setVideoSavePath(String videoSavePath) {
            this.videoSavePath = videoSavePath;
            return this;
        }

        public Builder setAdaptiveResolution(boolean adaptiveResolution) {
            this.adaptiveResolution = adaptiveResolution;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public ExportConfig build() {
            return new ExportConfig(this);
        }
    }
}
