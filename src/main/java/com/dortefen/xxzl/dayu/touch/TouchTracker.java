package com.dortefen.xxzl.dayu.touch;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 基本手势信息采集器。
 */
public class TouchTracker {
	private Activity activity;

	private HashMap<Object, TouchTrace> traces = new HashMap<>();
	private ArrayList<Object> order = new ArrayList<>();

	public TouchTracker(Activity activity) {
		this.activity = activity;
	}

	public void onTouch(MotionEvent event) {

		if (order.size() == 0)
			return;

		Object obj = order.get(order.size() - 1);
		TouchTrace trace = traces.get(obj);

		if (trace == null) {
			trace = new TouchTrace(30, SystemClock.uptimeMillis());
			traces.put(obj, trace);
		}

		trace.add(event);
	}

	public void start(Object obj) {
		order.remove(obj);
		order.add(obj);

		TouchTrace trace = traces.get(obj);

		if (trace == null) {
			trace = new TouchTrace(30, SystemClock.uptimeMillis());
			traces.put(obj, trace);
		} else {
			trace.setTime(SystemClock.uptimeMillis());
		}
	}

	public void stop(Object obj) {
		order.remove(obj);
		traces.remove(obj);
	}

	public String getEvents(Object obj) {
		return traces.containsKey(obj) ? traces.get(obj).serialize() : "";
	}
}
