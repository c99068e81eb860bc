package com.dortefen.wmdalite.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortefen.wmdalite.logic.BusinessLogic;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks every ten minutes whether the device id is there and events are due.
 */
class TaskScheduler implements Runnable {
	private static final long PERIOD = 10 * 60 * 1000L;
	private static final Map<Context, TaskScheduler> instances = new HashMap<>();
	private final Context mContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	private TaskScheduler(Context context) {
		mContext = context;
	}

	static TaskScheduler getInstance(Context context) {
		synchronized (instances) {
			TaskScheduler scheduler = instances.get(context);
			if (scheduler == null) {
				scheduler = new TaskScheduler(context);
				instances.put(context, scheduler);
			}
			return scheduler;
		}
	}

	synchronized void start() {
		if (!started) {
			started = true;
			handler.postDelayed(this, PERIOD);
		}
	}

	@Override
	public void run() {
		BusinessLogic.getInstance(mContext).syncDeviceIdAndEvents();
		handler.postDelayed(this, PERIOD);
	}
}
