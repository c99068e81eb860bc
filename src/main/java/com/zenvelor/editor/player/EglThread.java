/*
 * Runs a dedicated HandlerThread that owns an offscreen EGL context, so GL work posted from any
 * thread executes where that context is current. The constructor starts the thread and blocks
 * until message 0 has built the display, config, context and a 2x2 pbuffer surface. queueEvent
 * appends a Runnable to a locked list and posts message 1000, which runs one event and re-posts
 * itself until the list drains. release posts message 4, which runs what remains, destroys the EGL
 * objects and quits the looper. initCondition is shared by init and by the one-shot pendingTask
 * path (message 1001).
 */
package com.zenvelor.editor.player;

import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglThread {
    /**
     * Attribute pairs terminated by EGL_NONE; chooseConfig passes this array unchanged to both
     * eglChooseConfig calls.
     */
    private static final int[] configSpec = {EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE};
    /**
     * True only on API 14 or higher when SurfaceTexture declares a no-argument release method; set
     * once by the static block.
     */
    public static final boolean surfaceTextureReleaseSupported;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLDisplay eglDisplay;
    private EGL10 egl;
    private EGLSurface eglSurface;
    /**
     * Closed before a message is sent and opened by the handler after message 0 or 1001, so a
     * caller can wait for that work.
     */
    private ConditionVariable initCondition = new ConditionVariable();
    private HandlerThread handlerThread;
    private RenderHandler handler;
    /**
     * Guarded by its own monitor, since queueEvent adds on the caller's thread while the handler
     * thread removes.
     */
    private ArrayList<Runnable> eventQueue = new ArrayList();
    /**
     * Volatile so a task stored by another thread is seen when message 1001 runs it on the handler
     * thread; it is cleared after running.
     */
    volatile Runnable pendingTask;

    public EglThread(String name) {
        this.handlerThread = new HandlerThread(name);
        this.handlerThread.start();
        this.handler = new RenderHandler(this.handlerThread.getLooper());
        // Blocks the constructing thread until initEgl finishes or 4000 ms pass, so the context
        // normally exists before any event is queued.
        this.handler.sendAndWait(0);
    }

    private static boolean isMethodAvailable(String className, String methodName, Class... parameterTypes) {
        boolean methodAvailable = false;

        try {
            // getDeclaredMethod throws when the class or a method with exactly these parameter
            // types is absent; any Throwable, linkage errors included, leaves the result false.
            Class.forName(className).getDeclaredMethod(methodName, parameterTypes);
            methodAvailable = true;
        } catch (Throwable e) {
            ;
        }

        return methodAvailable;
    }

    public void queueEvent(Runnable runnable) {
        synchronized(this.eventQueue) {
            this.eventQueue.add(runnable);
        }

        // Posting 1000 at the front only when none is pending avoids stacking runner messages,
        // because each run re-posts 1000 itself.
        if (!this.handler.hasMessages(1000)) {
            this.handler.sendMessageAtFrontOfQueue(this.handler.obtainMessage(1000));
        }

    }

    /**
     * Posts message 4 so the handler thread runs queued events, tears EGL down and quits. The
     * object can't be reused afterwards.
     */
    public void release() {
        this.handler.sendEmptyMessage(4);
    }

    /**
     * Two-pass lookup: the first eglChooseConfig call, with a null array, only reports the match
     * count in num_config[0]; the second fills an array of that size, and the first entry is
     * returned.
     */
    private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] num_config = new int[1];
        if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
            throw new RuntimeException("failed to eglMakeCurrent");
        } else {
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            } else {
                EGLConfig[] configs = new EGLConfig[numConfigs];
                if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) {
                    throw new IllegalArgumentException("eglChooseConfig#2 failed");
                } else {
                    return configs[0];
                }
            }
        }
    }

    static {
        // Evaluated once at class load; below API 14 the reflection check is skipped and the flag
        // is false.
        surfaceTextureReleaseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? isMethodAvailable("android.graphics.SurfaceTexture", "release") : false;
    }

    private class RenderHandler extends Handler {

        public RenderHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // 0: init EGL, 4: release EGL, 1000: run next queued event, 1001: run pending task and wake waiter
            switch(msg.what) {
                case 0:
                    this.initEgl();
                    initCondition.open();
                    break;
                case 4:
                    this.releaseEgl();
                    break;
                case 1000:
                    this.runNextEvent();
                    break;
                case 1001:
                    if (pendingTask != null) {
                        try {
                            pendingTask.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        pendingTask = null;
                    }

                    initCondition.open();
            }

        }

        /**
         * Runs one queued event per message, so other messages, such as 4, can be handled between
         * events.
         */
        private void runNextEvent() {
            Runnable next = null;
            synchronized(eventQueue) {
                if (!eventQueue.isEmpty()) {
                    next = eventQueue.remove(0);
                }
            }

            if (next != null) {
                try {
                    // A throwing event is logged and skipped; the finally block still re-posts
                    // 1000 so later events are not stranded.
                    next.run();
                } catch (Exception e) {
                    Log.e("FilterRenderer", e.toString());
                    e.printStackTrace();
                } finally {
                    // Re-posting even when the list has just become empty costs one extra message,
                    // which finds nothing and ends the chain.
                    if (!handler.hasMessages(1000)) {
                        handler.sendEmptyMessage(1000);
                    }

                }
            }

        }

        private void initEgl() {
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            } else {
                int[] version = new int[2];
                if (!egl.eglInitialize(eglDisplay, version)) {
                    throw new RuntimeException("eglInitialize failed");
                } else {
                    Log.v("FilterRenderer", "EGL version: " + version[0] + "." + version[1]);
                    eglConfig = chooseConfig(egl, eglDisplay);
                    int[] surfaceAttribs = new int[]{12440, 2, EGL10.EGL_NONE};
                    eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, surfaceAttribs);
                    if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
                        try {
                            int attribsPbuffer[] = {
                                    EGL10.EGL_WIDTH, 2,
                                    EGL10.EGL_HEIGHT, 2,
                                    EGL10.EGL_NONE
                            };
                            // A 2x2 pbuffer gives the context a surface it can be made current
                            // with, without needing a window.
                            eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attribsPbuffer);
                        } catch (UnsupportedOperationException e) {
                            throw new RuntimeException("failed to createWindowSurface");
                        }

                        if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                            // Binds the context to this handler thread; EGL contexts are current
                            // per thread, so GL calls must come through queueEvent or this
                            // handler.
                            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                                throw new RuntimeException("failed to eglMakeCurrent");
                            }
                        } else {
                            throw new RuntimeException("failed to createWindowSurface");
                        }
                    } else {
                        throw new RuntimeException("failed to createContext");
                    }
                }
            }
        }

        private void releaseEgl() {
            synchronized(eventQueue) {
                // The drain holds the queue lock while running each event, so queueEvent calls
                // from other threads wait until the remaining events finish.
                while(!eventQueue.isEmpty()) {
                    Runnable next = eventQueue.remove(0);

                    try {
                        next.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Teardown runs after the drain, so the remaining queued events still see a current
            // context.
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglTerminate(eglDisplay);
            eglSurface = null;
            eglContext = null;
            eglDisplay = null;
            // Quitting the looper ends the thread, after which the handler drops any further
            // messages.
            handlerThread.quit();
        }

        public void sendAndWait(int what) {
            // Closing first makes block wait for this message's open rather than return on an
            // earlier one; block(4000) returns after the timeout even if the handler never opens
            // it.
            initCondition.close();
            this.sendEmptyMessage(what);
            initCondition.block(4000L);
        }
    }
}
