package com.zenvelor.core.preview;

import android.opengl.GLES20;

import com.zenvelor.core.struct.TextureBundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 把纹理按其方向绘制到当前画布，或绘制到自己的帧缓冲（离屏导出），需在GL线程调用。
 */
public class Preview {
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;attribute vec2 aTexCoord;"
            + "uniform mat4 uMatrix;varying vec2 vTexCoord;"
            + "void main(){gl_Position=uMatrix*aPosition;vTexCoord=aTexCoord;}";
    private static final String FRAGMENT_SHADER = "precision mediump float;varying vec2 vTexCoord;"
            + "uniform sampler2D sTexture;void main(){gl_FragColor=texture2D(sTexture,vTexCoord);}";
    private static final float[] VERTICES = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    private final boolean offscreen;
    private final int maxSize;
    private final FloatBuffer vertexBuffer;
    private int program = 0;
    private final int[] fbo = new int[]{0};
    private final int[] fboTexture = new int[]{0};
    private int fboWidth;
    private int fboHeight;

    public Preview(boolean offscreen, int maxSize) {
        this.offscreen = offscreen;
        this.maxSize = maxSize;
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
    }

    public void onRender(TextureBundle texture, int width, int height) {
        if (texture == null || texture.textureId <= 0 || width <= 0 || height <= 0) {
            return;
        }
        width = Math.min(width, maxSize);
        height = Math.min(height, maxSize);
        if (offscreen) {
            prepareFbo(width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        }
        if (program == 0) {
            program = createProgram();
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
        float[] matrix = new float[16];
        android.opengl.Matrix.setRotateM(matrix, 0, -texture.orientation, 0f, 0f, 1f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (offscreen) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /* 离屏时为绘制结果所在的纹理，读回像素用 */
    public int getFboId() {
        return fboTexture[0];
    }

    public void clear() {
        if (fbo[0] != 0) {
            GLES20.glDeleteFramebuffers(1, fbo, 0);
            GLES20.glDeleteTextures(1, fboTexture, 0);
            fbo[0] = 0;
            fboTexture[0] = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private void prepareFbo(int width, int height) {
        if (fbo[0] != 0 && fboWidth == width && fboHeight == height) {
            return;
        }
        clear();
        GLES20.glGenTextures(1, fboTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                fboTexture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        fboWidth = width;
        fboHeight = height;
    }

    private static int createProgram() {
        int id = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(id, vertexShader);
        GLES20.glAttachShader(id, fragmentShader);
        GLES20.glLinkProgram(id);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return id;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
