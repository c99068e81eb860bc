package com.zenvelor.core.other;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 只弱引用所操作对象的Handler，避免内存泄漏。
 */
public class MemorySafetyHandler<T> extends Handler {
    protected WeakReference<T> mOperatedEntityReference;

    public MemorySafetyHandler(T entity, Looper looper) {
        super(looper);
        mOperatedEntityReference = new WeakReference<>(entity);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /* 清除消息与引用 */
    public void release() {
        removeCallbacksAndMessages(null);
        mOperatedEntityReference.clear();
    }
}
