package com.zenvelor.recorder;

/**
 * 录制参数。未设置的项取Builder中的默认值：FFmpegRecorder、Frame、NV21预览帧输入（21）。
 */
public class RecorderParameters {
    private int width;
    private int height;
    private int frameRate;
    private int bitRate;
    private String recorder;
    private String frame;
    private boolean useEffect;
    private boolean useSoundTouch;
    private int inputPixelFormat;
    private int encoderFormat;

    private RecorderParameters() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getRecorder() {
        return recorder;
    }

    public String getFrame() {
        return frame;
    }

    public boolean isUseEffect() {
        return useEffect;
    }

    public boolean isUseSoundTouch() {
        return useSoundTouch;
    }

    /* 21：相机NV21预览数据；43：渲染后的纹理 */
    public int getInputPixelFormat() {
        return inputPixelFormat;
    }

    /* 0：MPEG4；1：H264 */
    public int getEncoderFormat() {
        return encoderFormat;
    }

    public static class Builder {
        private final RecorderParameters parameters = new RecorderParameters();

        public Builder() {
            parameters.width = 360;
            parameters.height = 360;
            parameters.frameRate = 24;
            parameters.bitRate = 1200000;
            parameters.recorder = "FFmpegRecorder";
            parameters.frame = "Frame";
            parameters.inputPixelFormat = 21;
            parameters.encoderFormat = 1;
        }

        public Builder setWidth(int width) {
            parameters.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            parameters.height = height;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            parameters.frameRate = frameRate;
            return this;
        }

        public Builder setBitRate(int bitRate) {
            parameters.bitRate = bitRate;
            return this;
        }

        public Builder setRecorder(String recorder) {
            parameters.recorder = recorder;
            return this;
        }

        public Builder setFrame(String frame) {
            parameters.frame = frame;
            return this;
        }

        public Builder setUseEffect(boolean useEffect) {
            parameters.useEffect = useEffect;
            return this;
        }

        public Builder setInputPixelFormat(int inputPixelFormat) {
            parameters.inputPixelFormat = inputPixelFormat;
            return this;
        }

        public Builder setEncoderFormat(int encoderFormat) {
            parameters.encoderFormat = encoderFormat;
            return this;
        }

        public RecorderParameters build() {
            return parameters;
        }
    }
}
