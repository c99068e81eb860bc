package com.dortefen.wmdalite.datastruct.bean;

/**
 * A change of the usage counts: an app open, seconds of use, a page view.
 */
public class UpdateAppUsedInfo {
	public boolean open;
	public long used;
	public boolean pageView;

	public UpdateAppUsedInfo(boolean open, long used, boolean pageView) {
		this.open = open;
		this.used = used;
		this.pageView = pageView;
	}
}
