/*
 * Holds one cached byte range as public start and end fields. Equality compares both bounds, and
 * toString prints them joined by a dash.
 */
package com.zenvelor.videocache.downloadJson;

/**
 * 已缓存的区间，包含 start 和 end。
 */
public class CacheElement {
	public long start = 0;
	public long end = 0;

	public long getEnd() {
		return end;
	}

	public long getStart() {
		return start;
	}

	@Override
	public boolean equals(Object o){
		if (o instanceof CacheElement) {
			CacheElement cacheElement = (CacheElement) o;
			if (cacheElement.getStart() == start && cacheElement.getEnd() == end) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString(){
		return "=="+":"+start+"-"+end;
	}
}
