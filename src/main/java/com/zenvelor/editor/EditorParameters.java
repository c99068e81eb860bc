package com.zenvelor.editor;

/**
 * 播放的输出尺寸，默认540x960。
 */
public class EditorParameters {
    private final int width;
    private final int height;

    private EditorParameters(Builder builder) {
        width = builder.width;
        height = builder.height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private int width = 540;
        private int height = 960;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public EditorParameters build() {
            return new EditorParameters(this);
        }
    }
}
