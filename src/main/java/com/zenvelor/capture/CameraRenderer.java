package com.zenvelor.capture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.zenvelor.core.ICamera;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.struct.TextureBundle;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 把相机画面（OES纹理）画到GLSurfaceView上，并把每帧纹理交给监听者。
 */
public class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public interface ICameraRendererListener {
        void onRendering(int textureId, TextureBundle textureBundle);

        void onJsonLoaded(JSONObject jsonObject);

        void onError(int code, String msg);
    }

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    private static final float[] VERTICES = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    private final ICamera camera;
    private final CustomGLSurfaceView glSurfaceView;
    private final ICameraRendererListener listener;
    private final int outputWidth;
    private final int outputHeight;
    private SurfaceTexture surfaceTexture;
    private boolean textureAttached;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer vertexBuffer;
    private int textureId;
    private int program;
    private volatile boolean enable = true;
    private int imageWidth;
    private int imageHeight;
    private int imageDegree;
    private JSONObject effectJson;

    public CameraRenderer(ICamera camera, CustomGLSurfaceView glSurfaceView, ICameraRendererListener listener,
                          int width, int height) {
        this.camera = camera;
        this.glSurfaceView = glSurfaceView;
        this.listener = listener;
        this.outputWidth = width;
        this.outputHeight = height;
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // 从API 26起相机表面可先于GL环境创建，相机无需等待GL线程
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupSurfaceTexture(new SurfaceTexture(false));
        }
    }

    private void setupSurfaceTexture(SurfaceTexture texture) {
        surfaceTexture = texture;
        surfaceTexture.setOnFrameAvailableListener(this);
        camera.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (surfaceTexture == null || textureAttached) {
            // 旧纹理仍绑定在已失效的GL环境上，需换用绑定新环境的SurfaceTexture
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
            }
            setupSurfaceTexture(new SurfaceTexture(textureId));
        } else {
            surfaceTexture.attachToGLContext(textureId);
        }
        textureAttached = true;
        program = createProgram();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!enable || surfaceTexture == null) {
            return;
        }
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (listener != null) {
            listener.onRendering(textureId, new TextureBundle(textureId, imageWidth, imageHeight, imageDegree));
        }
    }

    private int createProgram() {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertex);
        GLES20.glAttachShader(id, fragment);
        GLES20.glLinkProgram(id);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return id;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        glSurfaceView.requestRender();
    }

    public boolean isParsing() {
        return false;
    }

    /* 保存特效JSON并通知加载完成；画面不做特效处理 */
    public boolean parse(JSONObject jsonObject, String parsePath) throws Exception {
        effectJson = jsonObject;
        if (listener != null) {
            listener.onJsonLoaded(jsonObject);
        }
        return true;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setImageSize(int width, int height, int degree, boolean front) {
        imageWidth = width;
        imageHeight = height;
        imageDegree = degree;
    }

    public void release() {
        enable = false;
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
