/*
 * Registers the app with the OPPO push SDK using a key and secret read from the app's manifest
 * meta-data. doRegister checks in turn for credentials, the main process and the
 * com.coloros.mcssdk.a_2.q check, and only then calls the SDK with a PushCallback. The callback
 * reports back into onRegisterSuccess or onRegisterFailed. Success hands the register id to Push
 * as an "oppo" token and cancels retries. Failure queues doRegister on a single-thread
 * RetryScheduler that waits a growing delay before each attempt.
 */
package com.dortefen.wbpush.coloros;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.coloros.mcssdk.e.e;
import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OppoPushManager {

    /**
     * The array length sets the retry limit: three retries, waiting 2000, 4000 and 8000 ms before
     * the first, second and third.
     */
    private static final int[] RETRY_DELAYS = new int[]{2000, 4000, 8000};

    /**
     * These are meta-data keys looked up in the manifest's application block, not the credentials
     * themselves.
     */
    private String appKeyMetaName = "OPPO_APP_KEY";
    private String appKey;

    private String appSecretMetaName = "OPPO_APP_SECRET";
    private String appSecret;

    /**
     * Set only by loadMetaData. It stays false when the meta-data bundle is missing or either
     * value is null or empty, and doRegister then returns at once.
     */
    private boolean hasCredentials = false;
    /**
     * Retries go through this single runnable, so each retried attempt runs the same credential,
     * process and SDK checks as a direct doRegister call.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            doRegister();
        }
    };

    private final Context mContext;
    private RetryScheduler retryScheduler;
    private PushCallback pushCallback;


    public OppoPushManager(@NonNull Context context) {
        // The scheduler and callback are built before loadMetaData runs, so they exist even when
        // no credentials are found.
        this.retryScheduler = new RetryScheduler(RETRY_DELAYS, retryRunnable);
        this.mContext = context;
        this.pushCallback = new PushCallback(new WeakReference<>(this));
        loadMetaData();
    }

    /**
     * 加载Metadata
     */
    private void loadMetaData() {
        try {
            // Without GET_META_DATA the returned metaData is null and no credentials are read.
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString(appKeyMetaName);
                appSecret = appInfo.metaData.getString(appSecretMetaName);

                if(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)){
                    hasCredentials = false;
                }else{
                    hasCredentials = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            hasCredentials = false;
        }
    }

    /**
     * 注册oppo push
     */
    public void doRegister() {
        if (!hasCredentials) {
            PushLog.error("COSPushManager", "doRegister: 未配置APP_KEY等信息");
            return;
        }

        if (!PushLog.isMainProcess(mContext)) {
            PushLog.error("COSPushManager", "doRegister: 未在主进程初始化");
            return;
        }

        // Registration is skipped, with only a log line, when this check returns false; no retry
        // is queued in that case.
        if (!com.coloros.mcssdk.a_2.q(mContext)) {
            PushLog.error("COSPushManager", "doRegister: 不支持OPush");
            return;
        }

        try {
            // A thrown exception is only logged. Only a non-zero code reaching the callback's
            // d(int, String) leads to a retry.
            com.coloros.mcssdk.a_2.K().a(mContext, appKey, appSecret, pushCallback);
        } catch (Exception e) {
            PushLog.error("COSPushManager", e.getMessage() + "   in doRegister");
        }
    }

    /**
     * Each call queues at most one delayed attempt. Repeated failures walk through RETRY_DELAYS
     * until retryCount reaches its length.
     */
    private void onRegisterFailed(int code, String msg) {
        if (retryScheduler != null) {
            retryScheduler.scheduleRetry();
        } else {
            retryScheduler = new RetryScheduler(RETRY_DELAYS, retryRunnable);
        }
    }

    /**
     * cancel shuts the scheduler's executor down for good, and the scheduler is not replaced here.
     * After a success, later failures in the same manager queue no retries.
     */
    private void onRegisterSuccess(int code, String registerId) {
        if (retryScheduler != null) {
            retryScheduler.cancel();
        }
        if (code == 0 && mContext != null) {
            Push.getInstance().onTokenArrive("oppo", registerId, true);
        }
    }

    /**
     * Holds the manager through a WeakReference, so once the manager has been collected the
     * callbacks only log. Only d(int, String) feeds back into the manager; every other override
     * just logs.
     */
    private static class PushCallback implements com.coloros.mcssdk.d.b {
        private WeakReference<OppoPushManager> owner;

        private PushCallback(WeakReference<OppoPushManager> owner) {
            this.owner = owner;
        }

        /**
         * On code 0 the msg argument is the register id that is passed to onRegisterSuccess. Any
         * other code is treated as a failure and triggers a retry.
         */
        @Override
        public void d(int code, String msg) {
            OppoPushManager manager = null;
            if (owner != null) {
                manager = owner.get();
            }
            if (code == 0) {
                log("注册成功", "registerId:" + msg);
                if (manager != null) {
                    manager.onRegisterSuccess(code, msg);
                }
            } else {
                log("注册失败", "code=" + code + ",msg=" + msg);
                if (manager != null) {
                    manager.onRegisterFailed(code, msg);
                }}
        }

        @Override
        public void j(int code) {
            if (code == 0) {
                log("注销成功", "code=" + code);
            } else {
                log("注销失败", "code=" + code);
            }
        }

        @Override
        public void a(int code, List<e> results) {
            if (code == 0) {
                log("获取别名成功", "code=" + code + ",msg=" + Arrays.toString(results.toArray()));
            } else {
                log("获取别名失败", "code=" + code);
            }
        }

        @Override
        public void b(int code, List<e> results) {
            if (code == 0) {
                log("设置别名成功", "code=" + code + ",msg=" + Arrays.toString(results.toArray()));
            } else {
                log("设置别名失败", "code=" + code);
            }
        }

        @Override
        public void c(int code, List<e> results) {
            if (code == 0) {
                log("取消别名成功", "code=" + code + ",msg=" + Arrays.toString(results.toArray()));
            } else {
                log("取消别名失败", "code=" + code);
            }

        }

        /**
         * These three list callbacks ignore their results entirely.
         */
        @Override
        public void d(int code, List<e> results) {

        }

        @Override
        public void e(int code, List<e> results) {

        }

        @Override
        public void f(int code, List<e> results) {

        }

        @Override
        public void g(int code, List<e> results) {
            if (code == 0) {
                log("设置标签成功", "code=" + code + ",msg=" + Arrays.toString(results.toArray()));
            } else {
                log("设置标签失败", "code=" + code);
            }
        }

        @Override
        public void h(int code, List<e> results) {
            if (code == 0) {
                log("取消标签成功", "code=" + code + ",msg=" + Arrays.toString(results.toArray()));
            } else {
                log("取消标签失败", "code=" + code);
            }
        }

        @Override
        public void i(int code, List<e> results) {
            if (code == 0) {
                log("获取标签成功", "code=" + code + ",msg=" + Arrays.toString(results.toArray()));
            } else {
                log("获取标签失败", "code=" + code);
            }
        }

        /**
         * Logged as normal only when both code and status are 0. For example, code=0 with status=1
         * is logged as an error.
         */
        @Override
        public void f(int code, int status) {
            if (code == 0 && status == 0) {
                log("Push状态正常", "code=" + code + ",status=" + status);
            } else {
                log("Push状态错误", "code=" + code + ",status=" + status);
            }
        }

        @Override
        public void g(int code, int status) {
            if (code == 0 && status == 0) {
                log("通知状态正常", "code=" + code + ",status=" + status);
            } else {
                log("通知状态错误", "code=" + code + ",status=" + status);
            }
        }

        @Override
        public void e(int code, String result) {
            log("SetPushTime", "code=" + code + ",result:" + result);
        }

        private void log(String tag, String msg){
            PushLog.info(tag, msg);
        }
    }

    /**
     * Runs delayed retries one at a time on its own thread. The count is kept across failures, and
     * the scheduler stops for good once cancel is called.
     */
    private static class RetryScheduler {

        private int maxRetries;//最大重试次数

        private int retryCount = 0;

        private int[] delays;
        private Runnable task;
        private Executor executor;

        /**
         * Written by cancel on the caller's thread and read on the executor thread, so volatile
         * makes the change visible to a waiting retry.
         */
        private volatile boolean cancelled = false;

        private RetryScheduler(int[] delayMillis, Runnable runnable) {
            // A null or empty delay array would leave no retry limit, so it is rejected when the
            // scheduler is built.
            if (delayMillis == null || delayMillis.length <= 0) {
                throw new IllegalArgumentException("error argument！");
            }
            this.maxRetries = delayMillis.length;
            this.delays = delayMillis;
            task = runnable;
            executor = Executors.newSingleThreadExecutor();
        }

        private void scheduleRetry() {
            if (retryCount < maxRetries && !cancelled) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PushLog.info("COSPushManager", "try " + retryCount + "\u3000 register");
                        // Checked again when the task actually runs, because cancel may have been
                        // called, or the count raised, while it sat in the queue.
                        if (retryCount < maxRetries && !cancelled) {
                            try {
                                // An interrupt ends the wait early, and the attempt still runs
                                // unless the scheduler was cancelled.
                                Thread.sleep(delays[retryCount]);
                            } catch (InterruptedException ignored) {
                            }
                            if (task != null && !cancelled) {
                                task.run();
                                // The count rises only after the attempt returns. The log line
                                // above therefore shows the zero-based index: "try 0" sleeps 2000
                                // ms, "try 2" sleeps 8000 ms.
                                retryCount++;
                            }
                        } else {
                            PushLog.info("COSPushManager", "retry failed, and maximum retrial number has been reached ");
                        }
                    }
                });
            }
        }

        /**
         * cancelled is never cleared, so after this the scheduler queues no further retries, and
         * its executor is shut down so the worker thread ends.
         */
        private void cancel() {
            cancelled = true;
            retryCount = 0;
            ((ExecutorService) executor).shutdown();
        }
    }
}
