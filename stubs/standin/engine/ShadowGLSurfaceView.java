package standin.engine;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host's GL thread behind GLSurfaceView (which needs a display surface and an EGL driver),
 * as a Robolectric shadow: the renderer runs on a thread of its own; its surface is the view's size, made
 * before the first frame; each requestRender draws one frame and queueEvent runs there. GLES20 stays
 * Robolectric's, so nothing is drawn.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView realView;
    private GLSurfaceView.Renderer renderer;
    private ExecutorService glThread;
    private boolean surfaceMade;

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        glThread = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Implementation
    protected void requestRender() {
        if (glThread != null) {
            glThread.execute(this::drawFrame);
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (glThread != null) {
            glThread.execute(r);
        }
    }

    private void drawFrame() {
        if (!surfaceMade) {
            surfaceMade = true;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()));
        }
        renderer.onDrawFrame(null);
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
