/*
 * Runs tasks on one fixed pool of three threads that all instances share; mainHandler posts to the
 * main thread.
 */
package cn.com.chinatelecom.gateway.lib.login;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static Executor threadPool = Executors.newFixedThreadPool(3);
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
