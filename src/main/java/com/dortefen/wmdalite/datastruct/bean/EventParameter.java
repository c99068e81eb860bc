package com.dortefen.wmdalite.datastruct.bean;

import com.dortefen.wmdalite.Logger;

import java.util.ArrayList;

/**
 * One event: 1 a custom event, 2 a page view.
 */
public class EventParameter {
	public String eventid;
	public int type;
	public String did;
	public long time;
	public ArrayList<FullHeader.KeyValue> kv;

	public EventParameter(String eventid, int type, String did, ArrayList<FullHeader.KeyValue> kv) {
		this.eventid = eventid;
		this.type = type;
		this.did = did;
		this.time = Logger.currentSeconds();
		this.kv = kv;
	}
}
