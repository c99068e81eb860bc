package com.dortefen.wmdalite.datastruct.bean;

/**
 * What the last upload carried: its events and when it left.
 */
public class LastDataInfo {
	public int eventCount;
	public long sendTime;

	public LastDataInfo(int eventCount, long sendTime) {
		this.eventCount = eventCount;
		this.sendTime = sendTime;
	}
}
