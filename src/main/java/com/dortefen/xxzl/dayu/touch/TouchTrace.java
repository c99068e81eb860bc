package com.dortefen.xxzl.dayu.touch;

import android.view.MotionEvent;

import com.dortefen.xxzl.dayu.util.CryptoUtils;

import java.util.LinkedList;

/**
 * 一个手势之坐标序列 基于此坐标序列可以判断手势行为特征
 */
public class TouchTrace {
	private static class TouchPoint {
		private int x; // 坐标 x 轴
		private int y; // 坐标 y 轴
		private int action; // 动作 1按下 2抬起
		private long time; // 相对会话开始的时间, 毫秒
		public TouchPoint(MotionEvent event, long sessionStartTime) {
			this.x = (int) event.getX();
			this.y = (int) event.getY();
			this.time = event.getEventTime() - sessionStartTime;
			this.action = (event.getAction() == MotionEvent.ACTION_DOWN) ? 1 : 2;
		}
	}

	// 当前 session 所有动作
	private LinkedList<TouchPoint> events = new LinkedList<>();

	private int maxSize;

	private long lastTime;

	public TouchTrace(int maxSize, long lastTime) {
		this.maxSize = maxSize;
		this.lastTime = lastTime;
	}

	
	public String serialize() {
		if (events.isEmpty())
			return "";
		StringBuilder builder = new StringBuilder();
		builder.append("{\"a\":\"");
		for (TouchPoint e : events)
			builder.append(e.x).append(",").append(e.y).append(",")
					.append(e.action).append(",").append(e.time).append("|");
		builder.deleteCharAt(builder.length() - 1);
		builder.append("\"}");
		String jsonString=builder.toString();
		return CryptoUtils.aesEncrypt("ENCRYPT_KEY_HERE",jsonString);
	}

	public void setTime(long time) {
		this.lastTime = time;
	}

	public void add(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP)
			events.add(new TouchPoint(event, lastTime));
		if (events.size() > maxSize)
			events.removeFirst();
	}
}
