package com.zenvelor.core.codec;

import android.opengl.GLES20;

import com.zenvelor.core.struct.TextureBundle;

import java.nio.ByteBuffer;

/**
 * 把解码出的帧数据上传为GLES2纹理，需在GL线程调用。
 */
public class YUVToRGBTexture {
    private final boolean rgba;
    private final int rotation;
    private int width;
    private int height;
    private byte[] data;
    private final int[] textures = new int[]{0};

    public YUVToRGBTexture(boolean rgba, int rotation) {
        this.rgba = rgba;
        this.rotation = rotation;
    }

    public void setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /* 上传数据并把纹理id、旋转角度写入bundle */
    public void onRender(TextureBundle out, int width, int height) {
        if (data == null || width <= 0 || height <= 0) {
            return;
        }
        if (textures[0] == 0) {
            GLES20.glGenTextures(1, textures, 0);
        }
        int format = rgba ? GLES20.GL_RGBA : GLES20.GL_LUMINANCE;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        out.textureId = textures[0];
        out.orientation = rotation;
    }

    public void release() {
        if (textures[0] != 0) {
            GLES20.glDeleteTextures(1, textures, 0);
            textures[0] = 0;
        }
    }
}
