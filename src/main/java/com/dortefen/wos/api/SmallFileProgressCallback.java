package com.dortefen.wos.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the bytes sent so far to the task on the main thread, as publishProgress would, once per
 * whole percent of the file.
 */
public class SmallFileProgressCallback implements ProgressCallback {

    private final WUploader.UploadTask mTask;
    private final long mFileSize;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mLastPercent = -1;

    public SmallFileProgressCallback(WUploader.UploadTask task, long fileSize) {
        this.mTask = task;
        this.mFileSize = fileSize;
    }

    @Override
    public void onProgress(final long cur, long max) {
        long percent = mFileSize > 0 ? cur * 100 / mFileSize : 100;
        if (percent == mLastPercent) {
            return;
        }
        mLastPercent = percent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTask.onProgressUpdate(cur, mFileSize);
            }
        });
    }
}
