package com.dortefen.wmdalite.datastruct.bean;

/**
 * Parts of an upload's header.
 */
public class FullHeader {
	/** One field of an event. */
	public static class KeyValue {
		public String k;
		public String v;

		public KeyValue(String k, String v) {
			this.k = k;
			this.v = v;
		}
	}

	/** Time spent on a page since the last network statistics. */
	public static class NetStat {
		public String page;
		public long duration;

		public NetStat(String page, long duration) {
			this.page = page;
			this.duration = duration;
		}
	}
}
